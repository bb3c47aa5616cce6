/*
 * Emails an exported PDF of a document to a saved home address, after asking for setup when no
 * address is stored. The constructor either opens the setup dialog or calls sendReport, which may
 * ask for a PDF password before starting a MailSender task. MailSender writes the PDF to an export
 * path in doWork; onFinished then attaches it to an email intent and opens a chooser. The chooser
 * is built one way from Android N onward and another way on older releases, and both read the
 * address, body text and date option saved by the setup dialog.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

public class ReportMailer {

    /**
     * Shared by the dialogs and MailSender, which read the title, safe title and modified time
     * from it.
     */
    Document report;
    Activity activity;

    /**
     * With showsetup true, the dialog only saves settings. With an empty stored address, the
     * dialog saves them and then sends.
     */
    public ReportMailer(Activity activity, Document report, boolean showsetup) {
        this.activity = activity;
        this.report = report;

        if (Preferences.getHomeMail(activity).length() == 0 || showsetup) {
            showSetupDialog(this.activity, showsetup);
        } else {
            sendReport();
        }
    }

    private void sendReport() {
        // A password is asked for only when encryption is on and the advanced writer is selected;
        // the task starts from the dialog's click callback, so nothing is exported before that.
        if (!(Preferences.isPdfEncryption(activity) && Preferences.getPdfWriter(activity) == PdfExporter.PdfWriterMode.PDF_WRITER_ADVANCED)) {
            new MailSender(activity, false);
        } else {
            // ask password
            PdfExporter.showPasswordDialog(activity, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new MailSender(activity, false);
                }
            });
        }
    }

    /**
     * Which of doWork and onFinished runs first is decided by ProgressWorkTask; onFinished reads
     * filePath, which only doWork sets.
     */
    class MailSender extends ProgressWorkTask {
        private boolean exportFlag = false;
        private String filePath;

        MailSender(Activity activity, boolean export) {
            super(activity);
            exportFlag = export;

        }

        @Override
        public void doWork() {
            // get path
            filePath = FileUtils.buildExportPath(activity, report.getSafeTitle());

            // write the document content
            PdfExporter.writeDocumentToFile(report, activity, filePath, Preferences.isPdfEncryption(activity));
        }

        @Override
        public void onFinished() {
            PackageManager pm = activity.getPackageManager();
            String subject = report.getTitle();
            // The date is appended in the default locale's date format, giving a subject of the
            // form "Title (date)".
            if (Preferences.isHomeMailDate(activity)) {
                subject += " (" + DateFormat.getDateInstance().format(report.getModifiedTime()) + ")";
            }

            // The attachment goes out as a content Uri from FileUtils rather than a file path;
            // receivers need the permissions granted below to read it.
            Uri filePathUri = FileUtils.getUriForFile(activity, new File(filePath));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Exclude apps that accept SEND but do not handle SENDTO mailto: links

                Intent intentOpen = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));

                // This probe intent carries no extras; it only lists apps that accept an rfc822
                // SEND.
                Intent it = new Intent(Intent.ACTION_SEND, Uri.fromParts("mailto", Preferences.getHomeMail(activity), null));
                it.setType("message/rfc822");
                List<ResolveInfo> qAct = pm.queryIntentActivities(it, PackageManager.MATCH_DEFAULT_ONLY);
                List<ResolveInfo> qActOpen = pm.queryIntentActivities(intentOpen, PackageManager.MATCH_DEFAULT_ONLY);
                ArrayList<ComponentName> excludeActivities = new ArrayList<>();
                ArrayList<ComponentName> intentOpenActivities = new ArrayList<>();
                // A SEND handler is excluded when its package has no SENDTO mailto: handler. With
                // SEND apps A and B and only A answering mailto:, B's activity goes into
                // excludeActivities and A stays in the chooser.
                for (ResolveInfo resolve : qAct) {
                    boolean bFound = false;
                    for (ResolveInfo resolveIntentOpen : qActOpen) {
                        // Matching is by package name only, so any activity of a package that
                        // handles mailto: is kept.
                        if (resolve.activityInfo.packageName.compareTo(resolveIntentOpen.activityInfo.packageName) == 0) {
                            bFound = true;
                            intentOpenActivities.add(new ComponentName(resolve.activityInfo.packageName, resolve.activityInfo.name));
                            break;
                        }
                    }
                    if (!bFound) {
                        excludeActivities.add(new ComponentName(resolve.activityInfo.packageName, resolve.activityInfo.name));
                    }
                }

                Intent emailIntent = new Intent(Intent.ACTION_SEND, Uri.fromParts("mailto", Preferences.getHomeMail(activity), null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                emailIntent.putExtra(Intent.EXTRA_TEXT, Preferences.getHomeMailText(activity));
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_STREAM,

                        filePathUri
                );

                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{Preferences.getHomeMail(activity)});
                emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                emailIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);


                // Each app that can take the intent is granted read and write access to the Uri
                // itself, on top of the intent flags, because the chooser passes the intent on to
                // whichever app the user picks.
                List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(emailIntent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    activity.grantUriPermission(packageName, filePathUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
                Intent shareIntent = Intent.createChooser(emailIntent, "");
                // The exclusion list goes on the chooser intent, not on emailIntent, because the
                // chooser reads that extra.
                shareIntent.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, excludeActivities.toArray(new ComponentName[excludeActivities.size()]));
                activity.startActivity(shareIntent);
            } else {
                    // Only mailto: handlers are offered here, and each gets an explicit SEND
                    // intent aimed at its own component.
                    int flags = PackageManager.GET_SIGNATURES;
                    Intent it = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                    List<ResolveInfo> resInfo = pm.queryIntentActivities(it, flags);
                    List<LabeledIntent> targetedShareIntents = new ArrayList<LabeledIntent>();
                    for (ResolveInfo info : resInfo) {
                        Intent intent = new Intent();
                        String packageName = info.activityInfo.packageName;
                        intent.setPackage(packageName);
                        intent.setComponent(new ComponentName(packageName, info.activityInfo.name));
                        intent.setAction(Intent.ACTION_SEND);
                        intent.setType("message/rfc822");
                        intent.putExtra(Intent.EXTRA_EMAIL,
                                new String[]{Preferences.getHomeMail(activity)});
                        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        intent.putExtra(Intent.EXTRA_TEXT, Preferences.getHomeMailText(activity));
                        intent.putExtra(Intent.EXTRA_STREAM,
                                filePathUri
                        );
                        // The label and icon come from the resolved app, so each chooser entry
                        // shows that app.
                        targetedShareIntents.add(new LabeledIntent(intent, packageName, info.loadLabel(pm), info.icon));
                    }
                    try {
                        // The last targeted intent becomes the chooser's base and the rest are
                        // passed as initial intents. With no mailto: handlers, remove(-1) throws
                        // and the catch shows the toast.
                        Intent chooser = targetedShareIntents.remove(targetedShareIntents.size() - 1);
                        chooser = Intent.createChooser(chooser, "");
                        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new LabeledIntent[targetedShareIntents.size()]));
                        activity.startActivity(chooser);
                    } catch (Exception ex) {
                        Toast.makeText(activity, "No email client found", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }



        /**
         * The delayed flag is the constructor's showsetup. When true, pressing OK only stores the
         * settings; when false, it also starts sending.
         */
        private void showSetupDialog(Activity activity, final boolean delayed) {
            final Dialog dlg = new Dialog(this.activity);

        Rect r = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.sethomemail, null);

        // The width is three quarters of the visible frame's shorter side; a 1080 by 1920 frame
        // gives 810 pixels, so the dialog fits in either orientation.
        v.setMinimumWidth((Math.min(r.width(), r.height()) * 3 / 4));

        dlg.setContentView(v);

            dlg.setTitle(this.activity.getString(R.string.quickmail));
            final EditText emailText = (EditText) dlg.findViewById(R.id.email);
            final String email = Preferences.getHomeMail(activity);
            // Fields are filled only when a value is stored, so empty settings leave the layout's
            // own text in place.
            if (email.length() != 0) {
                emailText.setText(email);
            }
            final EditText bodyText = (EditText) dlg.findViewById(R.id.body_text);
            final String body = Preferences.getHomeMailText(activity);
            if (body.length() != 0) {
                bodyText.setText(body);
            }
            final CheckBox addDate = (CheckBox) dlg.findViewById(R.id.add_date);
            addDate.setChecked(Preferences.isHomeMailDate(activity));

            (dlg.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancel saves nothing and sends nothing, so a first-time user with no address
                    // gets no email.
                    dlg.dismiss();
                }

            });
            (dlg.findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    String newEmail = emailText.getText().toString();
                    // An empty address is stored as given; the next constructor call will then
                    // show this dialog again instead of sending.
                    Preferences.setHomeMail(ReportMailer.this.activity, newEmail);

                    String body = bodyText.getText().toString();
                    Preferences.setHomeMailText(ReportMailer.this.activity, body);
                    Preferences.setHomeMailDate(ReportMailer.this.activity, addDate.isChecked());

                    // The dialog is closed before sending, so a password dialog or progress UI
                    // from sendReport is not shown behind it.
                    dlg.dismiss();

                    if (!delayed) {
                        sendReport();
                    }
                }
            });

            dlg.show();
        }

    }

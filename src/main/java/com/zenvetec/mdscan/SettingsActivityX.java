/*
 * Builds the app's settings screens: the activity shows a header list and swaps each category's
 * preference fragment into R.id.settings on a back stack, keeping the toolbar title in step with
 * the visible screen and across recreation. Callers open it through launchSettings, which records
 * the UI theme in a static field, and pass its result to handleActivityResult, which restarts the
 * caller when the theme differs on return. Each category fragment inflates its XML in onCreate,
 * removes items the device, storage model or licence does not support, and attaches change
 * listeners that call storage, cloud, OCR and backup helpers. A change listener returning false
 * leaves the old stored value in place, which several switches use to reject a change. A shared
 * summary listener keeps the text under list and text items in step with their stored string
 * values.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;
import androidx.preference.TwoStatePreference;

import java.io.File;

/**
 * Settings activity hosting the preference fragments.
 */
public class SettingsActivityX extends ToolbarActivity implements
        PreferenceFragmentCompat.OnPreferenceStartFragmentCallback
{
    @Override
    protected String getHelpTopic() {
        return "";
    }

    @Override
    protected Intent getBackIntent() {
        return null;
    }

    /**
     * Forwards to the static handler; its boolean result is dropped here because the activity has
     * nothing to fall back to.
     */
    @Override
    public void onScanResult(ComponentActivity activity, int requestCode, int resultCode, Intent data) {
        handleActivityResult(activity, requestCode, resultCode, data);
    }

    /**
     * Static so any activity that called launchSettings can route its own result here. It returns
     * true for the settings request code whether or not a restart happens, and false for any other
     * code so the caller can go on handling it.
     */
    static boolean handleActivityResult(Activity context, int requestCode, int resultCode, Intent data) {

        if (requestCode == AppConfig.requestCodeSettings) {
            // savedThemeState was captured by launchSettings just before settings opened. Example:
            // saved 1, user picks theme 2, so the colours are re-applied and the caller restarts.
            // If launchSettings never ran in this process the field is still -1, so any theme
            // value other than -1 counts as a change.
            if (savedThemeState != Preferences.getUiTheme(context)) {
                AppConfig.applyThemeColor(context);
                // Re-applying the colour alone does not re-inflate views already on screen, so the
                // caller activity is rebuilt with the new theme.
                restartActivity(context);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     *
     * @see #summaryChangeListener
     */
    private static void bindSummary(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(summaryChangeListener);

        // Trigger the listener immediately with the preference's
        // current value.
        summaryChangeListener.onPreferenceChange(preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static Preference.OnPreferenceChangeListener summaryChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // bindSummary feeds this listener the value read with getString, so it may only be
            // bound to preferences stored as strings, because SharedPreferences.getString throws
            // ClassCastException when the key holds another type. A ListPreference whose value is
            // not among its entry values gets a null summary, for example a stored "" on a list
            // with values "0" and "1".
            String stringValue = newValue.toString();
            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                preference.setSummary(
                        index >= 0
                                ? listPreference.getEntries()[index]
                                : null);
            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(stringValue);
            }
            // Returning true lets the preference store the new value; the summary is already set
            // by then.
            return true;
        }
    };

    /**
     * Behaves the same way as summaryChangeListener: a list entry's label becomes the summary, and
     * any other value becomes its string form.
     */
    private static Preference.OnPreferenceChangeListener summaryChangeListenerCopy = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String stringValue = newValue.toString();
            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                preference.setSummary(
                        index >= 0
                                ? listPreference.getEntries()[index]
                                : null);
            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(stringValue);
            }

            return true;
        }
    };

    /**
     * Reuses the activity's own launch intent, so the new instance gets the same action and
     * extras. Animations are turned off three times: before finish, on the intent, and before
     * startActivity, so both the exit and the entry happen without a visible transition. The old
     * instance is finished before the new one starts.
     */
    public static void restartActivity(Activity context) {
        Intent intent = context.getIntent();
        context.overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.finish();

        context.overridePendingTransition(0, 0);
        context.startActivity(intent);
    }


    /**
     * Static so the theme seen before launch outlives the caller being paused and is still there
     * when the result arrives on whichever instance handles it. -1 means no snapshot has been
     * taken in this process.
     */
    private static int savedThemeState = -1;

    /**
     * The theme snapshot must be taken before the intent is sent, since handleActivityResult
     * compares against it. CLEAR_TOP brings an existing settings instance forward and drops any
     * activities above it instead of stacking a second one, and the settings request code is what
     * handleActivityResult recognises.
     */
    public static void launchSettings(Activity context) {
        savedThemeState = Preferences.getUiTheme(context);
        Intent intent = new Intent(context, SettingsActivityX.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        FileUtils.startActivityForResult(context, intent, AppConfig.requestCodeSettings);
    }

    /**
     * Results for the in-app request code go only to ActivityHooks2 and stop here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Opt-out results go to the activity hook and are not passed on to super or to the
        // fragments.
        if (requestCode == AppConfig.requestCodeInApp) {
            ActivityHooks2.onActivityResultHook(requestCode, resultCode, data);
            return;
        }
        // Every other code goes to the super implementation, which lets FragmentActivity deliver
        // results of requests started from fragments, such as the folder-picker request handled in
        // AutosavePreferenceFragment.onActivityResult.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.settings_activity);

        // The header fragment is added only on first creation; after recreation FragmentManager
        // restores the fragments itself, so adding it again would put a second copy under the
        // restored one. In that case only the title saved in onSaveInstanceState needs restoring.
        if (bundle == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.settings, new HeaderFragment()).commit();
        } else {
            this.setTitle(bundle.getCharSequence("settingsActivityTitle"));
        }

        // onPreferenceStartFragment sets the title to the opened category; once the back stack is
        // empty the header list is showing again, so the title goes back to the generic settings
        // string.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (getSupportFragmentManager().getBackStackEntryCount() == 0)
                    setTitle(R.string.settings);
            }
        });

        // getSupportActionBar can be null when the theme supplies no action bar, so the up arrow
        // is enabled only when one exists.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Runs on every onCreate, including each recreation after a configuration change.
        YandexDriveUtils2.init(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow acts like the back key: it pops the current category fragment, or
        // leaves settings when the header is showing.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // ContextMenuHelper gets the first chance at permission results; the super implementation
        // sees only those it reports as not handled.
        if (!ContextMenuHelper.handlePermissionResult(this, requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The title is not restored on its own after recreation, so it is saved under the key that
     * onCreate reads back; both places must use the same key string.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Keep the current title across recreation
        bundle.putCharSequence("settingsActivityTitle", getTitle());
    }

    @Override
    public boolean onSupportNavigateUp() {
        // popBackStackImmediate returns false when no category fragment is stacked, and only then
        // does the default up navigation run.
        if (getSupportFragmentManager().popBackStackImmediate()) {
            return true;
        }
        return super.onSupportNavigateUp();
    }

    /**
     * PreferenceFragmentCompat calls this when a preference carrying a fragment class name is
     * clicked. The class is created through the FragmentFactory, gets the preference's extras as
     * its arguments, and replaces the current screen with a back-stack entry so back returns to
     * the caller. Returning true tells the library the navigation has been handled.
     */
    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
        // Instantiate the new fragment
        Bundle args = pref.getExtras();
        Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), pref.getFragment());
        fragment.setArguments(args);
        // The caller becomes the target fragment, so the new screen can reach it through
        // getTargetFragment.
        fragment.setTargetFragment(caller, 0);

        // Replace the existing fragment with the new one
        getSupportFragmentManager().beginTransaction().replace(R.id.settings, fragment).addToBackStack(null).commit();
        // The back-stack listener in onCreate resets this title when the stack empties again.
        setTitle(pref.getTitle());
        return true;
    }

    /**
     * Load our root preference headers
     */
    public static class HeaderFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Only the root header list is inflated here; each category's items live in its own
            // fragment's XML.
            setPreferencesFromResource(R.xml.preference_headers, rootKey);

            // With scoped storage the folder entry is removed from the header list.
            if (DocumentTreeAccessKt.isScopedStorageAvailable()) {
                Preference prefFolder = findPreference("set_folder");
                PreferenceGroup group = (prefFolder != null) ? ((PreferenceGroup) getPreferenceScreen()) : null;
                if (group != null) {
                    group.removePreference(prefFolder);
                }
            }
        }

        /**
         * Handle preferences clicks.
         */
        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            // getKey() is compared directly, so every header clicked here needs a key. When the
            // OCR feature is locked, the not-in-free message is shown and false is returned
            // without calling the super implementation, which is what would open the header's
            // fragment, so the OCR screen stays closed.
            if (preference.getKey().compareTo("set_ocr") == 0) {
                if (FeatureGate.isFeatureLocked(getActivity(), R.id.ocr_install_pref)) {
                    Utils.notInFreeMessage(getActivity(), R.id.ocr_install_pref);
                    return false;
                }
            }

            return super.onPreferenceTreeClick(preference);
        }
    }

    /**
     * This fragment shows general preferences only.
     */
    public static class GeneralPreferenceFragment extends PreferenceFragmentCompat {

        /**
         * Holds the useoldcamera item after it has been removed from the screen so it can be added
         * back. It stays null until systemcamera has been switched on in this fragment instance,
         * so switching it off before that adds nothing back.
         */
        Preference useOldCameraPref = null;

        /**
         * The ReportMailer instance is not stored; whatever it does comes from its constructor,
         * which receives the current Document and true.
         */
        class MailClickListener implements Preference.OnPreferenceClickListener {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new ReportMailer(getActivity(), Document.getInstance(), true);

                return true;
            }
        }

        /**
         * Left empty because this fragment inflates its XML in onCreate, after super.onCreate has
         * set up the PreferenceManager that addPreferencesFromResource needs.
         */
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);

            setHasOptionsMenu(true);

            FragmentActivity activity = getActivity();
            // Outside SettingsActivityX the fragment keeps all inflated items as they are and
            // attaches no listeners or summaries.
            if (!(activity instanceof SettingsActivityX)) {
                return;
            }

            // The promocode item is removed whenever it is present in the XML.
            Preference promocodePref = (Preference) findPreference("promocode");
            if (promocodePref != null) {
                PreferenceGroup group = getPreferenceScreen();
                if (group != null) {
                    group.removePreference(promocodePref);
                }
            }

            Preference optOutPref = (Preference) findPreference("opt_out_ads_watermarks");
            if (optOutPref != null) {
                // The opt-out item stays only when ads are in use and the feature is still locked.
                // Its click listener returns false, so after the not-in-free message the click
                // still goes on to the fragment's tree-click handling and any intent on the item.
                if ((AdsManager.useAds == 0) || !FeatureGate.isFeatureLocked(getActivity(), R.id.opt_out_ads_watermarks)) {
                    PreferenceGroup group = getPreferenceScreen();
                    if (group != null) {
                        group.removePreference(optOutPref);
                    }
                } else {
                    optOutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            Utils.notInFreeMessage(getActivity(), R.id.opt_out_ads_watermarks);
                            return false;
                        }
                    });
                }
            }

            // The privacy item is removed whenever it is present.
            Preference privacyPref = findPreference("privacy");
            if (privacyPref != null) {
                PreferenceGroup group = getPreferenceScreen();
                if (group != null) {
                    group.removePreference(privacyPref);
                }
            }

            Preference prefMail = findPreference("home_mail");
            if (prefMail != null) {
                // The summary shows the stored mail address, and a click starts a report through
                // MailClickListener.
                bindSummary(prefMail);
                prefMail.setOnPreferenceClickListener(new MailClickListener());
            }

            Preference prefName = findPreference("default_name");
            if (prefName != null) {
                bindSummary(prefName);
            }

            Preference prefService = findPreference("send_link_service");
            if (prefService != null) {
                // When DriveBackup reports no Play services, the list keeps entries 1 and 2 and
                // drops entry 0, so the XML must define at least three entries. Example: labels
                // [A, B, C] become [B, C]; a stored value that matched A no longer matches, so
                // bindSummary clears the summary.
                if (!DriveBackup.isPlayServicesAvailable(getActivity())) {
                    if (prefService instanceof ListPreference) {
                        ListPreference prefListService = (ListPreference) prefService;
                        CharSequence[] entries = prefListService.getEntries();
                        CharSequence[] entriesValues = prefListService.getEntryValues();
                        CharSequence[] entries2 = new CharSequence[2];
                        CharSequence[] entriesValues2 = new CharSequence[2];
                        entries2[0] = entries[1];
                        entriesValues2[0] = entriesValues[1];
                        entries2[1] = entries[2];
                        entriesValues2[1] = entriesValues[2];
                        prefListService.setEntries(entries2);
                        prefListService.setEntryValues(entriesValues2);
                    }

                    // Both branches bind the summary; the only difference is the trimmed list.
                    bindSummary(prefService);
                } else {
                    bindSummary(prefService);
                }
            }

            Preference cameraApi = findPreference("camera_api");
            if (cameraApi != null) {
                // The cast is unchecked, so camera_api must be a ListPreference in the XML. If the
                // camera API is unsupported, entries 0 and 2 are kept and entry 1 is dropped,
                // which again requires at least three entries.
                ListPreference cameraApiList = (ListPreference) cameraApi;
                if (!CameraUtils.isApiSupported(getActivity())) {
                    CharSequence[] entries = cameraApiList.getEntries();
                    CharSequence[] entriesValues = cameraApiList.getEntryValues();
                    CharSequence[] entries2 = new CharSequence[2];
                    CharSequence[] entriesValues2 = new CharSequence[2];
                    entries2[0] = entries[0];
                    entriesValues2[0] = entriesValues[0];
                    entries2[1] = entries[2];
                    entriesValues2[1] = entriesValues[2];
                    cameraApiList.setEntries(entries2);
                    cameraApiList.setEntryValues(entriesValues2);
                }

                bindSummary(cameraApi);
            }


            Preference cameraPref = findPreference("systemcamera");
            if (cameraPref != null) {
                // The new value is a Boolean because systemcamera is a two-state item. Switching
                // it on looks up useoldcamera and removes it; switching it off re-adds the
                // instance removed earlier. Returning true saves the switch in both cases.
                cameraPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object o) {
                        boolean albumSort = (Boolean) o;
                        if (albumSort) {
                            useOldCameraPref = findPreference("useoldcamera");
                            PreferenceGroup group = getPreferenceScreen();
                            if ((useOldCameraPref != null) && (group != null)) {
                                group.removePreference(useOldCameraPref); // hides
                            }
                        } else {
                            PreferenceGroup group = getPreferenceScreen();
                            if ((useOldCameraPref != null) && (group != null)) {
                                group.addPreference(useOldCameraPref); // shows
                            }
                        }
                        return true;
                    }
                });
            }

            {
                // Whenever the gdprdata item exists in the XML, opening this screen resets consent
                // through ConsentHelper and then removes the item, so the reset happens on each
                // creation of the fragment.
                Preference gdprPref = findPreference("gdprdata");
                if (gdprPref != null) {

                    ConsentHelper.resetConsent(activity);

                    PreferenceGroup group = (gdprPref != null) ? ((PreferenceGroup) getPreferenceScreen()) : null;
                    if (group != null) {
                        group.removePreference(gdprPref); // hide
                    }
                }
            }

            {
                // The cast requires opensignal to be a SwitchPreference. When OpenSignalUtils
                // reports the feature is not available, the switch is removed; otherwise switching
                // it on shows the prompt and switching it off both disables and stops the feature.
                SwitchPreference os = (SwitchPreference) findPreference("opensignal");
                if (os != null) {
                    if (OpenSignalUtils.isAvailable(getActivity())) {
                        os.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                            @Override
                            public boolean onPreferenceChange(Preference preference, Object o) {
                                boolean enabled = (Boolean) o;
                                if (enabled) {
                                    // getView() is read when the switch changes, after the view
                                    // exists, not during onCreate where it would still be null.
                                    OpenSignalUtils.showPrompt(getActivity(), getView());
                                } else {
                                    OpenSignalUtils.disable(getActivity());
                                    OpenSignalUtils.stop(getActivity());
                                }
                                return true;
                            }
                        });
                    } else {
                        PreferenceGroup group = getPreferenceScreen();
                        if (group != null) {
                            group.removePreference(os);
                        }
                    }
                }
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {

            int id = item.getItemId();
            // The home item here opens a fresh SettingsActivityX instead of popping the back
            // stack; the same handler is repeated in each category fragment.
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivityX.class));
                return true;
            }

            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * This fragment shows AutosavePreferenceFragment preferences only.
     */
    public static class AutosavePreferenceFragment extends PreferenceFragmentCompat {

        /**
         * Registered in onCreate, which comes before the STARTED state the Activity Result API
         * requires for registration. showAutosaveWarning launches it, so the warning may only be
         * shown after onCreate has run.
         */
        private ActivityResultLauncher<Intent> folderPickerLauncher = null;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        }

        /**
         * Re-reads the stored Dropbox autosave flag and sets the switch to match, so the switch
         * follows changes stored outside its own listener. setChecked also writes the value back
         * to the shared preferences.
         */
        public void updateDropboxPref() {
            SwitchPreference pref = (SwitchPreference) findPreference("autosave_dropbox");
            if (pref != null) {
                boolean enabled = Preferences.isAutosaveDropbox(getActivity());
                ((TwoStatePreference) pref).setChecked(enabled);
            }
        }

        /**
         * Same as updateDropboxPref for autosave_dev; called after a folder pick fails or is
         * cancelled, so the switch turns off again.
         */
        public void updateDevPref() {
            SwitchPreference pref = (SwitchPreference) findPreference("autosave_dev");
            if (pref != null) {
                boolean enabled = Preferences.isAutosaveDev(getActivity());
                ((TwoStatePreference) pref).setChecked(enabled);
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Handles results for request code 13116 the same way as the folderPickerLauncher
            // callback. On OK, a persistable read and write grant on the picked tree is taken so
            // access lasts across restarts, and the URI becomes the stored PDF location; any other
            // result code turns autosave_dev back off and refreshes the switch.
            if (requestCode == 13116) {
                Uri uri = null;
                if (resultCode == Activity.RESULT_OK) {
                    uri = data.getData();
                    getActivity().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Preferences.setPdfsUri(getActivity(), uri);
                } else {
                    Preferences.setAutosaveDev(getActivity(), false);
                    updateDevPref();
                }
            }

            // Super runs for every request code, including 13116.
            super.onActivityResult(requestCode, resultCode, data);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_autosave);

            setHasOptionsMenu(true);

            Preference prefdev = findPreference("autosave_dev");
            if (prefdev != null) {
                // With scoped storage, turning the switch on starts the warning and folder-picker flow.
                // Elsewhere the initial URI is only shown as the summary and no listener is
                // attached.
                if (DocumentTreeAccessKt.isScopedStorageAvailable()) {
                    // Returning true from onAutosaveToggled saves the on value before any folder
                    // is chosen; a failed or cancelled pick later writes false and calls
                    // updateDevPref to bring the switch back in line.
                    prefdev.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object o) {
                            return onAutosaveToggled(preference, o);
                        }
                    });
                } else {
                    // just shows
                    prefdev.setSummary(Preferences.getPdfsUri(getActivity()).toString());
                }
            }

            Preference prefdrive = findPreference("autosave_drive");
            if (prefdrive != null) {
                // The autosave_drive item is removed when Play services are missing. Otherwise on
                // starts a sign-in and off signs out; both return true, so the switch is saved
                // before sign-in finishes.
                if (!DriveBackup.isPlayServicesAvailable(getActivity())) {
                    // hide
                    PreferenceGroup group = getPreferenceScreen();
                    if (group != null) {
                        group.removePreference(prefdrive);
                    }
                } else {
                    prefdrive.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object o) {
                            boolean enabled = (Boolean) o;
                            if (enabled) {
                                DriveUploader2 drive = new DriveUploader2();
                                drive.startSignIn(getActivity());
                            } else {
                                DriveUploader2 drive = new DriveUploader2();
                                drive.signOutFromDrive(getActivity());
                            }
                            return true;
                        }
                    });

                }
            }

            Preference prefdriveYa = findPreference("autosave_yandex_drive");
            if (prefdriveYa != null) {
                // The item is removed when AdsManager.checkInet returns false at the moment the
                // screen is built; it is not checked again while the screen is open.
                if (!AdsManager.checkInet(getActivity())) {
                    // hide
                    PreferenceGroup group = getPreferenceScreen();
                    if (group != null) {
                        group.removePreference(prefdriveYa);
                    }
                } else {
                    prefdriveYa.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object o) {
                            boolean enabled = (Boolean) o;
                            if (enabled) {
                                YandexDriveUtils2 drive = new YandexDriveUtils2();
                                drive.connect(getActivity());
                            } else {
                                YandexDriveUtils2 drive = new YandexDriveUtils2();
                                drive.disconnect(getActivity());
                            }
                            return true;
                        }
                    });

                }
            }

            // When switching on, a false from ensureAuthorized makes the listener return false, so
            // the switch stays off and nothing is stored. onResume later calls
            // DropboxAuth.syncSettingsLink, which can then refresh the screen. Switching off
            // revokes access and saves off.
            Preference prefdropbox = findPreference("autosave_dropbox");
            if (prefdropbox != null) {
                prefdropbox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object o) {
                        boolean enabled = (Boolean) o;
                        if (enabled) {
                            DropboxAuth dropbox = new DropboxAuth();
                            if (!dropbox.ensureAuthorized(getActivity())) {
                                return false; // do not save new value
                            }
                        } else {
                            DropboxAuth dropbox = new DropboxAuth();
                            dropbox.revokeAccess(getActivity());
                        }
                        return true;
                    }
                });
            }

            // Switching on hands the preference itself to OneDriveSession.connect; switching off
            // disconnects. The new value is always stored.
            Preference prefonedrive = findPreference("autosave_onedrive");
            if (prefonedrive != null) {
                prefonedrive.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object o) {
                        boolean enabled = (Boolean) o;
                        if (enabled) {
                            OneDriveSession onedrive = new OneDriveSession();
                            onedrive.connect(getActivity(), preference);
                        } else {
                            OneDriveSession onedrive = new OneDriveSession();
                            onedrive.disconnect(getActivity());
                        }
                        return true;
                    }
                });
            }

            // Only switching on has an effect: the settings dialog is shown with a
            // WebDavCancelListener that unchecks the switch on cancel. The on value is stored
            // right away, before the dialog is answered.
            Preference prefwebdav = findPreference("autosave_webdav");
            if (prefwebdav != null) {
                prefwebdav.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object o) {
                        boolean enabled = (Boolean) o;
                        if (enabled) {
                            // prompt user
                            WebDavCancelListener cb = new WebDavCancelListener(preference);
                            WebDavHelper.showSettings(getActivity(), cb);
                        }
                        return true;
                    }
                });
            }

            // Switching on calls initAutosaveFolderName before the value is stored; switching off
            // only stores off.
            Preference prefjpegs = findPreference("autosave_jpegs");
            if (prefjpegs != null) {
                prefjpegs.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object o) {
                        boolean enabled = (Boolean) o;
                        if (enabled) {
                            Preferences.initAutosaveFolderName(getActivity());
                        }
                        return true;
                    }
                });
            }

            Preference prefAutosaveFolderName = findPreference("autosave_folder_name");
            if (prefAutosaveFolderName != null) {
                // bindSummary right after replaces this summary with the string stored under
                // autosave_folder_name, which is empty if nothing has been stored under that key
                // yet.
                prefAutosaveFolderName.setSummary(Preferences.getAutosaveFolderName(getActivity()));
                bindSummary(prefAutosaveFolderName);
            }

            // The callback mirrors onActivityResult for 13116. On RESULT_OK it takes the
            // persistable grant and stores the tree URI as the PDF location; on any other code,
            // such as the user backing out of the picker, autosave_dev is set to false and the
            // switch is refreshed.
            folderPickerLauncher = registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            if (result.getResultCode() == Activity.RESULT_OK) {
                                Intent data = result.getData();
                                Uri uri = data.getData();
                                getActivity().getContentResolver().takePersistableUriPermission(
                                        uri,
                                        Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                );
                                Preferences.setPdfsUri(getActivity(), uri);
                            } else {
                                Preferences.setAutosaveDev(getActivity(), false);
                                updateDevPref();
                            }
                        }
                    });
        }

        /**
         * Only the on transition shows the warning. Returning true stores the new value at once,
         * whether or not a folder is picked later.
         */
        private boolean onAutosaveToggled(Preference preference, Object o) {
            boolean enabled = (Boolean) o;
            if (enabled) {
                showAutosaveWarning();
            }
            return true;
        }

        /**
         * The dialog has only an OK button. OK opens the document-tree picker at the currently
         * stored PDF URI, and cancelling with back or an outside tap turns autosave_dev off.
         * setFlags replaces any flags on the intent with the read and write grant flags.
         */
        private void showAutosaveWarning() {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setMessage(R.string.autosave_failure);

            alert.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                Intent folderPickerIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                folderPickerIntent.setFlags(
                        Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                );
                folderPickerIntent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Preferences.getPdfsUri(getActivity()));
                folderPickerLauncher.launch(folderPickerIntent);
            });


            // The cancel listener does not fire when OK is pressed, so after OK only the picker's
            // result decides the switch state.
            alert.setOnCancelListener(dialog -> {
                onFolderPickCancelled(dialog);
            });
            alert.show();
        }

        /**
         * The dialog argument is not used; the stored flag is written first and the switch is then
         * read back from storage.
         */
        private void onFolderPickCancelled(DialogInterface dialog) {
            Preferences.setAutosaveDev(getActivity(), false);
            updateDevPref();
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {

            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivityX.class));
                return true;
            }

            return super.onOptionsItemSelected(item);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Runs on every resume, including return from an authorization screen started by
            // ensureAuthorized.
            DropboxAuth.syncSettingsLink(this);
        }
    }

    public static class WebDavCancelListener implements WebDavHelper.ConfirmCallback {

        /**
         * Any preference that is not a SwitchPreference leaves the field null, so onCancel then
         * does nothing.
         */
        WebDavCancelListener(Preference preference) {
            if (preference instanceof SwitchPreference) {
                switchPreference = (SwitchPreference) preference;
            }
        }

        /**
         * Confirming needs no action because the on value was already stored when the switch
         * changed.
         */
        @Override
        public void onConfirm() {
        }

        @Override
        public void onCancel() {
            if (switchPreference != null) {
                // setChecked(false) both unchecks the switch and stores false.
                switchPreference.setChecked(false);
            }
        }

        /**
         * Java runs this initializer before the constructor body, so the assignment made in the
         * constructor is not overwritten by it.
         */
        private SwitchPreference switchPreference = null;
    }

    /**
     * This fragment shows output preferences only.
     */
    public static class OutputPreferenceFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        }


        /**
         * Builds the summary from the stored list value. For Custom it appends the stored size,
         * which is kept in inches and converted to millimetres when units is 0. Example: a stored
         * size of 8.5 by 11 with units 0 gives about 215.9 by 279.4, so the summary reads like
         * "Custom (215.9x279.4mm)". A value not in the list gives a null summary.
         */
        private void updateSummary(Preference preference) {
            ListPreference listPreference = (ListPreference) preference;
            String stringValue = listPreference.getValue();

            int index = listPreference.findIndexOfValue(stringValue);
            String summary = ((index >= 0)
                    ? listPreference.getEntries()[index].toString()
                    : "");

            if (stringValue.equals("Custom")) {
                // getCustomPaperSize fills the two-slot array in place: slot 0 is the width and
                // slot 1 the height.
                float[] res = new float[2];
                Preferences.getCustomPaperSize(getActivity(), res);

                if (Preferences.getUnits(getActivity()) == 0) {
                    res[0] *= 25.4;
                    res[1] *= 25.4;
                }

                String width = Float.toString(res[0]);
                String height = Float.toString(res[1]);

                summary = summary + " (" + width + "x" + height;

                if (Preferences.getUnits(getActivity()) == 0) {
                    summary = summary + "mm)";
                } else {
                    summary = summary + "\")";
                }
            }

            preference.setSummary((index >= 0) ? summary : null);
        }

        /**
         * Builds the custom size dialog: the unit spinner starts at the stored units, and the
         * width and height fields start at the stored size shown in those units.
         */
        private void showCustomSizeDialog(final Preference preference) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            View v = getActivity().getLayoutInflater().inflate(R.layout.size_picker_layout, null);
            builder.setView(v);

            Spinner spinner = (Spinner) v.findViewById(R.id.size_units);

            ArrayAdapter<CharSequence> spinner_adapter = ArrayAdapter.createFromResource(getActivity(), R.array.size_units, android.R.layout.simple_spinner_item);
            spinner_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(spinner_adapter);
            spinner.setSelection(Preferences.getUnits(getActivity()));

            final EditText width = (EditText) v.findViewById(R.id.custom_width);
            final EditText height = (EditText) v.findViewById(R.id.custom_height);

            float[] res = new float[2];
            Preferences.getCustomPaperSize(getActivity(), res);

            // Millimetre values are cut to one decimal by truncating toward zero, not rounding.
            // Example: 297.04 mm becomes 2970.4, then 2970, then 297.0.
            if (Preferences.getUnits(getActivity()) == 0) {
                res[0] *= 25.4;
                res[1] *= 25.4;

                int tmp;
                tmp = (int) (res[0] * 10);
                res[0] = tmp / 10f;
                tmp = (int) (res[1] * 10);
                res[1] = tmp / 10f;
            }

            width.setText(Float.toString(res[0]));
            height.setText(Float.toString(res[1]));

            // The Spinner also reports its initial selection once laid out; i then equals the
            // stored units, so neither conversion branch runs and only the same unit is stored
            // again.
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    float w, h;
                    try {
                        w = Float.parseFloat(width.getText().toString());
                        h = Float.parseFloat(height.getText().toString());
                    } catch (NumberFormatException e) {
                        // With unparseable text the new unit is stored and the fields are left as
                        // typed, without conversion.
                        Preferences.setUnits(getActivity(), i);
                        return;
                    }
                    // Stored unit 0 is millimetres; picking index 1 converts to inches rounded
                    // half up to two decimals by adding 0.005 before truncating. Example: 210 mm
                    // gives 8.2677, then 8.2727, then 827, then 8.27.
                    if (Preferences.getUnits(getActivity()) == 0) {
                        if (i == 1) {
                            w /= 25.4f;
                            h /= 25.4f;

                            w += 0.005f;
                            h += 0.005f;
                            int tmp;
                            tmp = (int) (w * 100);
                            w = tmp / 100f;
                            tmp = (int) (h * 100);
                            h = tmp / 100f;
                            width.setText(Float.toString(w));
                            height.setText(Float.toString(h));
                        }
                    } else {
                        // Going from inches to millimetres rounds half up to one decimal. Example:
                        // 8.27 gives 210.058, then 210.108, then 2101, then 210.1.
                        if (i == 0) {
                            w *= 25.4f;
                            h *= 25.4f;

                            w += 0.05f;
                            h += 0.05f;
                            int tmp;
                            tmp = (int) (w * 10);
                            w = tmp / 10f;
                            tmp = (int) (h * 10);
                            h = tmp / 10f;
                            width.setText(Float.toString(w));
                            height.setText(Float.toString(h));
                        }
                    }

                    // The unit is stored last, so the checks above compare the old stored unit
                    // with the new selection i.
                    Preferences.setUnits(getActivity(), i);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

            // OK parses both fields; if either fails to parse the dialog closes and nothing is
            // stored. Millimetre input is divided by 25.4 so the stored size is always in inches,
            // matching the read side in updateSummary.
            builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String widthString = width.getText().toString();
                            String heightString = height.getText().toString();

                            float w, h;
                            try {
                                w = Float.parseFloat(widthString);
                                h = Float.parseFloat(heightString);
                            } catch (NumberFormatException e) {
                                return;
                            }

                            if (Preferences.getUnits(getActivity()) == 0) {
                                w /= 25.4f;
                                h /= 25.4f;
                            }

                            Preferences.setCustPaperSize(getActivity(), new float[]{w, h});

                            // edit label

                            ListPreference listPreference = (ListPreference) preference;
                            String stringValue = "Custom";

                            int index = listPreference.findIndexOfValue(stringValue);
                            String summary = "";

                            if (index >= 0) {
                                summary = listPreference.getEntries()[index].toString();

                                // The summary uses the strings exactly as typed, not the converted
                                // inch values that were stored.
                                summary = summary + " (" + widthString + "x" + heightString;

                                if (Preferences.getUnits(getActivity()) == 0) {
                                    summary = summary + "mm)";
                                } else {
                                    summary = summary + "\")";
                                }
                            }

                            // setValue stores Custom without calling the change listener, so the
                            // listener that opened this dialog is not triggered again.
                            listPreference.setValue("Custom");

                            preference.setSummary((index >= 0) ? summary : null);
                        }
                    });

            builder.setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Canceled.
                        }
                    });

            builder.show();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_output);

            setHasOptionsMenu(true);

            // The play_game item is removed whenever it is present.
            Preference gamePref = findPreference("play_game");
            if (gamePref != null) {
                PreferenceGroup group = (gamePref != null) ? ((PreferenceGroup) getPreferenceScreen()) : null;
                if (group != null) {
                    group.removePreference(gamePref); // hide
                }
            }

            Preference pdfwriterPref = findPreference("pdf_writer");
            if (pdfwriterPref != null) {
                bindSummary(pdfwriterPref);
            }

            {
                // Exactly one of the two paper-size lists is kept: with an A4 default the imperial
                // list is removed and the metric one kept, and otherwise the reverse. The two
                // ternaries must stay mirror images of each other.
                String prefix = (PaperSizeUtils.getDefaultPaperSize() == PaperSizeUtils.A4) ? "papersize_imperial" : "papersize_metric";

                Preference papersizePref = findPreference(prefix);
                if (papersizePref != null) {
                    PreferenceGroup group = (papersizePref != null) ? ((PreferenceGroup) getPreferenceScreen()) : null;
                    if (group != null) {
                        group.removePreference(papersizePref); // hide
                    }
                }

                prefix = (PaperSizeUtils.getDefaultPaperSize() == PaperSizeUtils.A4) ? "papersize_metric" : "papersize_imperial";

                papersizePref = findPreference(prefix);
                if (papersizePref != null) {
                    updateSummary(papersizePref);

                    // Captured into a local so the anonymous listener can look the list up again
                    // by key.
                    String key = prefix;
                    papersizePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            String stringValue = newValue.toString();

                            // Choosing Custom opens the size dialog and returns false, so the list
                            // value is not stored yet; OK in the dialog stores Custom itself, and
                            // Cancel leaves the previous value and summary.
                            if (stringValue.equals("Custom")) {
                                Preference customPref = findPreference(key);

                                showCustomSizeDialog(customPref);
                                return false; // Do not write anything to prefs
                            }

                            // Any other choice only updates the summary from the list labels;
                            // returning true stores it.
                            ListPreference listPreference = (ListPreference) preference;
                            int index = listPreference.findIndexOfValue(stringValue);


                            String summary = ((index >= 0)
                                    ? listPreference.getEntries()[index].toString()
                                    : "");

                            // Set the summary to reflect the new value.
                            preference.setSummary((index >= 0) ? summary : null);
                            return true;
                        }
                    });
                }
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {

            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivityX.class));
                return true;
            }

            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * This fragment shows folder preferences only.
     */
    public static class FoldersPreferenceFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_folders);

            setHasOptionsMenu(true);

            // Make sure the folder settings are initialised
            AppConfig.initialize(getActivity());

            getPreferenceScreen();

            // Bind the summaries of EditText/List/Dialog/Ringtone preferences
            // to their values. When their values change, their summaries are
            // updated to reflect the new value, per the Android Design
            // guidelines.
            bindSummary(findPreference("pdfsdir"));
            // bindSummary calls methods on its argument, so the pdfsdir, pagesdir and mdscandir
            // keys must all exist in pref_folders or this throws a NullPointerException.
            Preference prefpages = findPreference("pagesdir");
            bindSummary(prefpages);
            bindSummary(prefpages);
            bindSummary(findPreference("mdscandir"));

            // The click listeners are attached only inside SettingsActivityX, and findPreference
            // is used without a null check, so the same three keys are required here.
            if (getActivity() instanceof SettingsActivityX) {
                Preference p = findPreference("pdfsdir");
                p.setOnPreferenceClickListener(new PdfsFolderClickListener());

                p = findPreference("pagesdir");
                p.setOnPreferenceClickListener(new PagesFolderClickListener());

                p = findPreference("mdscandir");
                p.setOnPreferenceClickListener(new MdscanFolderClickListener());
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {

            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivityX.class));
                return true;
            }

            return super.onOptionsItemSelected(item);
        }

        class PdfsFolderClickListener implements Preference.OnPreferenceClickListener {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                {
                    // Utils.SetDirWithOwnedAlert receives the picker's success flag and the setDir
                    // override. A value written through Preferences does not pass through the
                    // item's change listener, so setDir sets the summary to the new path by hand.
                    filepicker.FileCallback callback = new filepicker.FileCallback() {
                        public void onFileSelected(String path, boolean success) {
                            new Utils.SetDirWithOwnedAlert(getActivity(), success) {
                                void setDir(Activity activity) {
                                    Preferences.setPdfsDir(getActivity(), path);

                                    preference.setSummary(path);
                                }
                            };
                        }
                    };

                    filepicker.FileChooser picker = new filepicker.FileChooser(getActivity(), filepicker.DialogType.FOLDER_SAVE_PDF, callback, null);
                    picker.show();
                }

                return true;
            }
        }

        class PagesFolderClickListener implements Preference.OnPreferenceClickListener {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Same flow as PdfsFolderClickListener, with the image-folder dialog type and the
                // pages folder setting.
                filepicker.FileCallback callback = new filepicker.FileCallback() {
                    public void onFileSelected(String path, boolean success) {
                        new Utils.SetDirWithOwnedAlert(getActivity(), success) {
                            void setDir(Activity activity) {
                                Preferences.setPagesDir(getActivity(), path);

                                preference.setSummary(path);
                            }
                        };
                    }
                };

                filepicker.FileChooser picker = new filepicker.FileChooser(getActivity(), filepicker.DialogType.FOLDER_SAVE_IMG, callback, null);
                picker.show();
                return true;
            }
        }

        class MdscanFolderClickListener implements Preference.OnPreferenceClickListener {
            @Override

            public boolean onPreferenceClick(Preference preference) {
                // Same flow for the data folder; after storing the path, setDir also calls
                // AppConfig.ensureProjectsFolder for the new location.
                filepicker.FileCallback callback = new filepicker.FileCallback() {
                    public void onFileSelected(String path, boolean selectAll) {
                        new Utils.SetDirWithOwnedAlert(getActivity(), selectAll) {
                            void setDir(Activity activity) {
                                Preferences.setMdscanDir(getActivity(), path);

                                preference.setSummary(path);

                                AppConfig.ensureProjectsFolder(getActivity());
                            }
                        };
                    }
                };

                filepicker.FileChooser picker = new filepicker.FileChooser(getActivity(), filepicker.DialogType.FOLDER_SAVE_DATA, callback, null);
                picker.show();
                return true;
            }
        }
    }

    /**
     * This fragment shows UI preferences only.
     */
    public static class InterfacePreferenceFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_interface);

            setHasOptionsMenu(true);

            // Only summaries are bound here; a theme change is handled later by
            // handleActivityResult when settings closes.
            bindSummary(findPreference("ui_layout"));
            bindSummary(findPreference("ui_theme"));
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {

            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivityX.class));
                return true;
            }

            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * This fragment shows OCR preferences only.
     */
    public static class OcrPreferenceFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        }

        /**
         * Kept as fields so both items can be added back to the screen after removal, when the
         * engine list changes to engine 0.
         */
        Preference installOcrPref;
        Preference uninstallOcrPref;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_ocr);

            setHasOptionsMenu(true);

            FragmentActivity context = getActivity();

            // installOcrPref is used without a null check, so install_ocr must exist in pref_ocr.
            installOcrPref = findPreference("install_ocr");
            // The install item is shown only when installing is supported and OCR is licensed.
            // In every other case it is removed from the screen.
            if ((FeatureGate.ocrDownload && !FeatureGate.isFeatureLocked(context, R.id.ocr_feature))) {
                installOcrPref.setOnPreferenceClickListener(new InstallOcrClickListener());
            } else {
                PreferenceGroup group = getPreferenceScreen();
                if (group != null) {
                    group.removePreference(installOcrPref); // hide
                }
            }


            uninstallOcrPref = findPreference("uninstall_ocr");
            // The uninstall item is shown only when installing is supported, at least one engine
            // or language is installed, and OCR is licensed.
            if ((FeatureGate.ocrDownload && (OcrLanguageManager.getScriptCount(getActivity()) + OcrLanguageManager.getInstalledCount(getActivity())) != 0 && !FeatureGate.isFeatureLocked(context, R.id.ocr_feature))) {
                // A click opens the uninstall dialog; the item is removed otherwise, and
                // uninstall_ocr must also exist in the XML.
                uninstallOcrPref.setOnPreferenceClickListener(new UninstallOcrClickListener());
            } else {
                PreferenceGroup group = getPreferenceScreen();
                if (group != null) {
                    group.removePreference(uninstallOcrPref); // hide
                }
            }

            Preference prefocr = findPreference("add_text_to_pdf");
            if (prefocr != null) {
                // The add_text_to_pdf item is removed unless the locale allows text in PDFs.
                if (!Utils.canTextInPDF()) {
                    PreferenceGroup group = (prefocr != null) ? ((PreferenceGroup) getPreferenceScreen()) : null;
                    if (group != null) {
                        group.removePreference(prefocr); // hide
                    }
                }
            }

            // The summary is bound before the list is trimmed, so the first summary is looked up
            // in the full entry list. The listener set further down replaces summaryChangeListener
            // on this item.
            bindSummary(findPreference("ocr_engine"));
            {
                // The XML list is read by fixed positions: 0 is always kept, 1 and 2 need Play
                // services, 3 needs ScannerDefaults.isFeatureEnabled, and 4 needs
                // ScannerDefaults.isAutoCapture, so it must have at least five entries.
                ListPreference pref = (ListPreference) findPreference("ocr_engine");
                CharSequence entries[] = pref.getEntries();
                CharSequence entriesValues[] = pref.getEntryValues();

                boolean showGoogle = DriveBackup.isPlayServicesAvailable(getActivity());

                // Example: Play services present, feature enabled, auto capture off gives 3 + 1 +
                // 0 = 4 slots holding entries 0, 1, 2 and 3. Without Play services and with both
                // flags on it gives 1 + 1 + 1 = 3 slots holding entries 0, 3 and 4.
                int size = (showGoogle ? 3 : 1) + (ScannerDefaults.isFeatureEnabled() ? 1 : 0) + (ScannerDefaults.isAutoCapture() ? 1 : 0);

                // Copy only the engines that are available here
                CharSequence[] entries2 = new CharSequence[size];
                CharSequence[] entriesValues2 = new CharSequence[size];
                int pos = 0;
                entries2[pos] = entries[0];
                entriesValues2[pos] = entriesValues[0];
                pos += 1;

                if (showGoogle) {
                    entries2[1] = entries[1];
                    entriesValues2[1] = entriesValues[1];

                    entries2[2] = entries[2];
                    entriesValues2[2] = entriesValues[2];

                    // pos now points past the three leading entries, so the optional ones fill the
                    // next free slots.
                    pos = 3;
                }
                {
                    if (ScannerDefaults.isFeatureEnabled()) {
                        entries2[pos] = entries[3];
                        entriesValues2[pos] = entriesValues[3];
                        pos += 1;
                    }
                }
                // This is the last slot to fill, so pos is not advanced afterwards.
                if (ScannerDefaults.isAutoCapture()) {
                    entries2[pos] = entries[4];
                    entriesValues2[pos] = entriesValues[4];
                }

                pref.setEntries(entries2);
                pref.setEntryValues(entriesValues2);

                pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        {
                            String value = (String) newValue;
                            // Entry values must be integer strings; a non-numeric value throws
                            // NumberFormatException here.
                            int engine = Integer.parseInt(value);

                            PreferenceGroup group = getPreferenceScreen();
                            // Choosing engine 0 while downloads are enabled shows the install item
                            // again and the uninstall item when getScriptCount is above 0. A
                            // PreferenceGroup treats adding an item it already holds as a no-op.
                            if (engine == 0 && FeatureGate.ocrDownload) {
                                // install
                                if (group != null) {
                                    if (installOcrPref != null) {
                                        group.addPreference(installOcrPref);
                                    }
                                    if ((uninstallOcrPref != null) && (OcrLanguageManager.getScriptCount(getActivity()) > 0)) {
                                        group.addPreference(uninstallOcrPref);
                                    }
                                }

                                if (installOcrPref != null) {
                                    // The click listeners are set again on each switch to engine 0
                                    // and do the same as InstallOcrClickListener and
                                    // UninstallOcrClickListener.
                                    installOcrPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                                        @Override
                                        public boolean onPreferenceClick(Preference preference) {
                                            OcrLanguageManager.showDownloadDialog(getActivity());
                                            return true;
                                        }
                                    });
                                }

                                if ((uninstallOcrPref != null) && (OcrLanguageManager.getScriptCount(getActivity()) > 0)) {
                                    uninstallOcrPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                                        @Override
                                        public boolean onPreferenceClick(Preference preference) {
                                            OcrLanguageManager.showUninstallDialog(getActivity());
                                            return true;
                                        }
                                    });
                                }
                            } else {
                                // Do not install

                                Preference found = findPreference("install_ocr");
                                // The references are refreshed from the screen when the items are
                                // still there, then both items are removed.
                                if (found != null) installOcrPref = found;
                                found = findPreference("uninstall_ocr");
                                if (found != null) uninstallOcrPref = found;

                                if (group != null) {
                                    if (installOcrPref != null)
                                        group.removePreference(installOcrPref); // hide
                                    if (uninstallOcrPref != null)
                                        group.removePreference(uninstallOcrPref); // hide
                                }
                            }

                            // Choosing engine 2 sets the Tess script flag to true; no other engine
                            // changes it here.
                            if (engine == 2) {
                                Preferences.setUseTessScript(getActivity(), true);
                            }
                        }

                        {
                            // The summary shows the label of the chosen entry, or is cleared when
                            // the value is not in the trimmed list; returning true stores the
                            // value.
                            ListPreference listPreference = (ListPreference) preference;

                            String stringValue = (String) newValue;
                            int index = listPreference.findIndexOfValue(stringValue);

                            // Set the summary to reflect the new value.
                            preference.setSummary(
                                    index >= 0
                                            ? listPreference.getEntries()[index]
                                            : null);
                        }

                        return true;
                    }
                });
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {

            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivityX.class));
                return true;
            }

            return super.onOptionsItemSelected(item);
        }

        class InstallOcrClickListener implements Preference.OnPreferenceClickListener {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens the download dialog from OcrLanguageManager; returning true marks the
                // click handled.
                OcrLanguageManager.showDownloadDialog(getActivity());
                return true;
            }
        }

        class UninstallOcrClickListener implements Preference.OnPreferenceClickListener {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens the uninstall dialog from OcrLanguageManager; returning true marks the
                // click handled.
                OcrLanguageManager.showUninstallDialog(getActivity());

                return true;
            }
        }
    }

    public static class MemoryPreferenceFragment extends PreferenceFragmentCompat {

        @Override
        public void onResume() {
            super.onResume();
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.pref_memory);

            setHasOptionsMenu(true);

            Preference notStoreOriginalPref = findPreference("notstoreoriginal");
            if (notStoreOriginalPref != null) {
                // The listener returns true at once, so turning the switch on is stored whatever
                // the user answers; only the positive button clears the cache files, and abort
                // leaves them in place with the switch still on.
                notStoreOriginalPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object o) {
                        boolean enabled = (Boolean) o;
                        if (enabled) {
                            // delete cached originals
                            new AlertDialog.Builder(getActivity())
                                    .setMessage(R.string.confirmDeleteOriginals)
                                    .setNegativeButton(R.string.csabort, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    })
                                    .setPositiveButton(R.string.csdoit, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            Document.clearCacheFiles(getActivity());
                                        }
                                    }).show();

                        }
                        return true;
                    }
                });
            }

            Preference noBackupPref = findPreference("nobackup");
            if (noBackupPref != null) {
                // With scoped storage the backup option is removed. Elsewhere, turning it on cancels the
                // backup worker and turning it off schedules it again.
                if (DocumentTreeAccessKt.isScopedStorageAvailable()) {
                    PreferenceGroup group = getPreferenceScreen();
                    if (group != null) {
                        group.removePreference(noBackupPref); // hide
                    }
                } else {
                    // Returning true stores the switch after the worker has been cancelled or
                    // scheduled.
                    noBackupPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object o) {
                            boolean enabled = (Boolean) o;
                            if (enabled) {
                                BackupWorker.cancel(getActivity()); // stop worker
                            } else {
                                BackupWorker.schedule(getActivity());
                            }

                            return true;
                        }
                    });
                }
            }

            Preference storeOnSdPref = findPreference("store_on_sd");
            if (storeOnSdPref != null) {
                // Under scoped storage the item stays only when getExternalFilesDirs lists a
                // second volume; without scoped storage it is always removed.
                if (DocumentTreeAccessKt.isScopedStorageAvailable()) {
                    File[] extDirs = getActivity().getExternalFilesDirs(null);

                    if (extDirs.length < 2) {
                        PreferenceGroup group = getPreferenceScreen();
                        if (group != null) {
                            group.removePreference(storeOnSdPref); // hide
                        }
                    } else {
                        storeOnSdPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                            @Override
                            public boolean onPreferenceChange(Preference preference, Object o) {
                                boolean enabled = (Boolean) o;
                                if (enabled) {

                                    //SD card
                                    File[] extDirs = getActivity().getExternalFilesDirs(null);
                                    // The volume is checked again on each change because a card
                                    // present when the screen opened may be gone now. Returning
                                    // false keeps the old value, and a toast explains why.
                                    if (extDirs.length < 2) {
                                        Toast.makeText(getContext(),
                                                getString(R.string.no_sd_card),
                                                Toast.LENGTH_LONG).show();

                                        return false;
                                    } else {
                                        File extDir = extDirs[1];

                                        // Index 1 is the first volume after the primary one; only
                                        // a state equal to MEDIA_MOUNTED accepts the switch.
                                        String state = Environment.getExternalStorageState(extDir);
                                        if (state.compareTo(Environment.MEDIA_MOUNTED) != 0) {
                                            Toast.makeText(getContext(),
                                                    getString(R.string.no_sd_card),
                                                    Toast.LENGTH_LONG).show();

                                            return false;
                                        } else {
                                            String path = extDir.getPath();
                                            // The data folder moves to the card's app folder, and
                                            // the folders-created flag is cleared for the new
                                            // location before ensureProjectsFolder runs.
                                            Preferences.setMdscanDir(getActivity(), path);
                                            Preferences.setFoldersCreated(getActivity(), false);

                                            AppConfig.ensureProjectsFolder(getActivity());
                                        }
                                    }
                                } else {
                                    //Phone memory
                                    {
                                        // Switching off moves the data folder back to the app
                                        // folder on primary external storage, with the same flag
                                        // reset and folder setup as the card branch.
                                        String path = getActivity().getExternalFilesDir(null).getPath();

                                        Preferences.setMdscanDir(getActivity(), path);
                                        Preferences.setFoldersCreated(getActivity(), false);

                                        AppConfig.ensureProjectsFolder(getActivity());
                                    }
                                }
                                return true;
                            }
                        });
                    }
                } else {
                    PreferenceGroup group = getPreferenceScreen();
                    if (group != null) {
                        group.removePreference(storeOnSdPref); // hide
                    }
                }
            }

            Preference memoryManagerPref = findPreference("memory_manager");
            if (memoryManagerPref != null) {
                memoryManagerPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Returning false lets the click also continue to the fragment's
                        // tree-click handling after the memory manager is shown.
                        MemoryManager.show(getActivity());
                        return false;
                    }
                });
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {

            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivityX.class));
                return true;
            }

            return super.onOptionsItemSelected(item);
        }
    }
}

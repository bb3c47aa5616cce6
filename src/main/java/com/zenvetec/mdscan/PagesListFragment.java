/*
 * Shows the pages of the shared Document as a list and turns menu, context-menu, drag and dialog
 * actions into edits of that document: deleting, pasting, moving, renaming, changing the page size
 * and recognizing text. Most actions change Document first, then rebuild or reload the PageAdapter
 * and restore the first visible row so the list keeps its scroll position. When the activity
 * layout has a page detail view, edits stop or reset that view, and the hosting activity learns of
 * page changes through RefreshListener. Text recognition runs one task per page on a thread pool;
 * the tasks report counts to a main-thread Handler that drives a progress dialog. contextMenuInfo
 * carries the long-pressed row from onCreateContextMenu to the action handlers and is cleared
 * after each context action.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PagesListFragment extends BaseListFragment implements UriUtils.PickerCallback {
    /**
     * Sum of bounds[0] over the recognized pages of one run. processPages resets it, and the
     * result dialog shows it unchanged.
     */
    private int sumOfFirstBounds;
    /**
     * Sum of bounds[1] over the recognized pages. The result dialog divides it by the page count,
     * so 80, 90 and 70 on three pages show as 80.
     */
    private float sumOfSecondBounds;
    /**
     * Pages finished in the current recognition run, failed ones included. The timer and the
     * workers send it as the progress value, and the run completes when it reaches the page count.
     */
    private int processedCount;
    /**
     * Adapter currently shown in the language dialog. It is replaced whenever the script checkbox
     * toggles, and the OK button reads the checked items from whichever adapter is current at that
     * moment.
     */
    private CheckListAdapter selectionAdapter;

    /**
     * Implemented by the hosting activity, since onAttach throws otherwise. It is called when the
     * current page changes or the detail view has to show a page again.
     */
    public interface RefreshListener {
        void onRefresh();
    }

    /**
     * Listener with an empty body, held before onAttach and after onDetach so that callers can
     * invoke onRefresh without a null check.
     */
    private static RefreshListener noopRefreshListener = new RefreshListener() {
        @Override
        public void onRefresh() {
        }

    };

    /**
     * Picks the recognition language, then runs processPages. It returns early when there are no
     * pages or the feature is locked, and engines 3 and 4 use the single-choice list of
     * showSortDialog instead. Otherwise a lone language or a lone script is stored and used at
     * once without asking. The checklist dialog is built only when more than one entry exists.
     */
    private void showSelectDialog() {

        if (Document.getInstance().getPageCount() == 0) return;

        if (FeatureGate.isFeatureLocked(getActivity(), R.id.action_one_page_pdf)) {
            Utils.notInFreeMessage(getActivity(), R.id.action_one_page_pdf);
            return;
        }

        if (Preferences.isOcrEngine3(getActivity()) || Preferences.isOcrEngine4(getActivity())) {
            showSortDialog();
        } else {

            final CharSequence[] primaryNames = OcrLanguageManager.getLanguageLabels();
            final CharSequence[] secondaryNames = OcrLanguageManager.getScriptCodes();

            // When both lists are empty nothing can be recognized, so a message is shown and no
            // scan starts.
            if ((primaryNames == null || primaryNames.length == 0) && (secondaryNames == null || secondaryNames.length == 0)) {
                AlertDialog.Builder adialog = new AlertDialog.Builder(getActivity());
                adialog.setMessage(R.string.no_languages_match);
                adialog.show();
                return;
            }

            final CharSequence[] primaryCodes = OcrLanguageManager.getLanguageCodes();

            // A null array counts as empty, so the checks and loops below work on count and count2
            // rather than on the arrays.
            final int count = primaryNames == null ? 0 : primaryNames.length;
            final int count2 = secondaryNames == null ? 0 : secondaryNames.length;

            // Exactly one language and no scripts: its code is stored and script mode is turned
            // off.
            if (count == 1 && count2 == 0) {
                Preferences.setOcrLanguage(getActivity(), (String) primaryCodes[0]);
                Preferences.setUseTessScript(getActivity(), false);
                processPages();
            } else if (count == 0 && count2 == 1) {
                Preferences.setOcrScript(getActivity(), (String) secondaryNames[0]);
                Preferences.setUseTessScript(getActivity(), true);
                processPages();
            } else {
                // Stored choices, used below to pre-check entries in the dialog.
                final String primaryLang = Preferences.getOcrLanguage(getActivity());
                final String secondaryLang = Preferences.getOcrScript(getActivity());

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                View dialogView = getActivity().getLayoutInflater().inflate(R.layout.widget_language_selection, null);
                final RecyclerView list = (RecyclerView) dialogView.findViewById(R.id.laguage_list);

                final CheckBox secondaryCheckbox = (CheckBox) dialogView.findViewById(R.id.use_secondary);


                // The checkbox switches between the language list and the script list, which only
                // matters when both lists have entries. Otherwise it is hidden and forced to match
                // the one list that exists. The preference is written as well, so the adapter
                // choice further down opens that list.
                if (count > 0 && count2 > 0) {
                    secondaryCheckbox.setChecked(Preferences.isUseTessScript(getActivity()));
                } else {
                    secondaryCheckbox.setChecked(count2 > 0);
                    secondaryCheckbox.setVisibility(View.INVISIBLE);
                    Preferences.setUseTessScript(getActivity(), count2 > 0);
                }

                list.setLayoutManager(new LinearLayoutManager(getActivity()));

                builder.setTitle(R.string.select_language)
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // With no checked item the dialog closes and no scan starts.
                            ArrayList<String> selection = selectionAdapter.getSelected();
                            if (selection.size() == 0) return;
                            // In script mode only the first checked item is stored.
                            if (secondaryCheckbox.isChecked()) {
                                Preferences.setOcrScript(getActivity(), selection.get(0));
                                Preferences.setUseTessScript(getActivity(), true);
                                processPages();
                            } else {
                                // Checked items are matched by display name, not by position. The
                                // codes of the matches are joined with "+" in list order, while
                                // the names are appended with no separator: checked names at
                                // positions 0 and 2, with codes x and y, give the code string
                                // "x+y".
                                String selectedPrimaryCodes = "";
                                String selectedPrimaryNames = "";
                                for (int i = 0; i < count; i++) {
                                    if (selection.contains((String) primaryNames[i])) {
                                        if (selectedPrimaryCodes.length() != 0) {
                                            selectedPrimaryCodes = selectedPrimaryCodes + "+";
                                        }
                                        selectedPrimaryCodes = selectedPrimaryCodes + primaryCodes[i];
                                        selectedPrimaryNames = selectedPrimaryNames + primaryNames[i];
                                    }
                                }
                                // When no checked name matched a language entry, nothing is stored
                                // and no scan starts.
                                if (selectedPrimaryCodes.length() > 0) {
                                    Preferences.setOcrLanguage(getActivity(), selectedPrimaryCodes);
                                    Preferences.setOcrLanguageNames(getActivity(), selectedPrimaryNames);
                                    Preferences.setUseTessScript(getActivity(), false);
                                    processPages();
                                }
                            }
                        }
                    });

                builder.setView(dialogView);
                builder.create();

                // Click listener handed to each adapter; its body is empty.
                View.OnClickListener itemListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                };

                // An array is allocated only for a non-null source. The loops below run to count
                // and count2, which are 0 for a null source, so a null array is never written.
                String[] tmpPrimary = null;
                if (primaryNames != null) tmpPrimary = new String[primaryNames.length];
                String[] tmpSecondary = null;
                if (secondaryNames != null) tmpSecondary = new String[secondaryNames.length];

                final String[] primary = tmpPrimary;
                final String[] secondary = tmpSecondary;
                final ArrayList<String> selectedPrimary = new ArrayList<String>();
                final ArrayList<String> selectedSecondary = new ArrayList<String>();

                // A script is pre-checked when its label equals the stored script exactly.
                for (int i = 0; i < count2; i++) {
                    if (secondaryLang.equals(secondaryNames[i])) {
                        selectedSecondary.add((String) secondaryNames[i]);
                    }
                    secondary[i] = (String) secondaryNames[i];
                }
                // A language is pre-checked when its code appears anywhere in the stored language
                // string, so a stored "x+y" pre-checks both x and y.
                for (int i = 0; i < count; i++) {
                    if (primaryLang.contains(primaryCodes[i])) {
                        selectedPrimary.add((String) primaryNames[i]);
                    }
                    primary[i] = (String) primaryNames[i];
                }

                // The dialog opens on the script list when script mode is stored and scripts
                // exist; otherwise it opens on the language list.
                if (Preferences.isUseTessScript(getActivity()) && secondary != null) {
                    selectionAdapter = new CheckListAdapter(secondary, selectedSecondary, itemListener, false);
                    list.setAdapter(selectionAdapter);
                } else {
                    selectionAdapter = new CheckListAdapter(primary, selectedPrimary, itemListener, true);
                    list.setAdapter(selectionAdapter);
                }

                // Each toggle builds a new adapter from the same arrays and pre-check lists, so
                // the other list opens again with its stored choices.
                secondaryCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            selectionAdapter = new CheckListAdapter(secondary, selectedSecondary, itemListener, false);
                            list.setAdapter(selectionAdapter);
                        } else {
                            selectionAdapter = new CheckListAdapter(primary, selectedPrimary, itemListener, true);
                            list.setAdapter(selectionAdapter);
                        }
                    }
                });

                builder.show();
            }
        }

    }

    private int activatedPosition = ListView.INVALID_POSITION;
    AdapterView.AdapterContextMenuInfo contextMenuInfo = null;
    public static String dontAskProcessExtra = "EXTRA_DONT_ASK_PROCESS";
    private boolean hasDetailPane = false; // true if details are shown in the same view (right side of a screen)
    private boolean processing = false; // disable some menu items while processing
    private boolean selectMode = false; // true if the items are selectable
    private RefreshListener refreshListener = noopRefreshListener;
    PageAdapter pagesAdapter;

    /**
     * Keeps the checked row and activatedPosition in step. With INVALID_POSITION the previously
     * checked row is unchecked instead.
     */
    private void setActivatedPosition(int position) {
        if (position == ListView.INVALID_POSITION) {
            getListView().setItemChecked(activatedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
        }
        activatedPosition = position;
    }

    /**
     * Called after processing, selectMode or the document storage changes, because
     * updateMenuVisibility reads these values.
     */
    private void refreshList() {
        refreshMenuState();
    }

    /**
     * Builds one of three title forms. In select mode it shows selected over total, for example
     * "Name, <selected> 2/5". With a detail pane it shows the current page as a 1-based index over
     * the total, so index 0 of 5 reads 1/5. Otherwise it shows the page count followed by the
     * pages label.
     */
    private void updateTitle(Activity activity) {

        String filename = Document.getInstance().getTitle();
        String title;

        if (selectMode == true) {
            title = filename + ", " + getString(R.string.selected) + " "
                    + Integer.toString(pagesAdapter.countSelected())
                    + "/" + Integer.toString(Document.getInstance().getPageCount());

        } else if (hasDetailPane) {
            title = filename + ", " + getString(R.string.page_capital) + " "
                    + Integer.toString(Document.getInstance().getCurrentIndex() + 1) + "/" + Integer.toString(Document.getInstance().getPageCount());

        } else {
            title = filename + ", " + Integer.toString(Document.getInstance().getPageCount()) + " " + getString(R.string.pages);

        }
        activity.setTitle(title);
    }

    /**
     * Opens the text view only when countExistingPages is non-zero; otherwise it shows a message.
     * With FLAG_ACTIVITY_CLEAR_TOP, an instance already in the task is brought forward and the
     * activities above it are closed.
     */
    private void viewAsText() {
        if (Document.getInstance().countExistingPages() == 0) {
            AlertDialog.Builder adialog = new AlertDialog.Builder(getActivity());
            adialog.setMessage(R.string.no_text);
            adialog.show();
        } else {
            Intent intent = new Intent(getActivity(), ViewAsTextActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * Asks whether to process the pending selected pages. action is the selected-page count passed
     * from onAttach and fills the second format argument. OK starts individual processing of the
     * selected pages with a progress view, Cancel clears the selection, and the neutral button
     * only closes the dialog.
     */
    private void showProcessPrompt(final Activity activityArg, int action) {
        final Activity activity = activityArg;
        AlertDialog.Builder adialog = new AlertDialog.Builder(activity);
        adialog.setMessage(String.format(getString(R.string.continue_processing), Document.getInstance().getTitle(), action));

        adialog.setPositiveButton(getString(R.string.action_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ImageProcessor processor = new ImageProcessor();
                processor.start(activity, true, Document.getInstance().countSelected(), ImageProcessor.ProcessMode.INDIVIDUAL);
                processor.showProgress(activity);
            }
        });
        adialog.setNegativeButton(getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Document.getInstance().clearSelection();
            }
        });
        adialog.setNeutralButton(R.string.discard, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        adialog.show();
    }

    /**
     * Starts the camera the same way as the take-new-image action, but without its feature check.
     */
    private void startAddPage() {
        CameraUtils.startCameraFromFragment(this, false);
    }

    /**
     * A true result means at least one page is flagged in the adapter. On false a message is shown
     * and every caller returns early.
     */
    private boolean ensureSelectionAvailable() {
        if (pagesAdapter.hasSelection()) return true;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.no_pages_selected)).setCancelable(true);
        AlertDialog adialog = builder.create();
        adialog.show();
        return false;
    }

    /**
     * Fills the PageList clipboard for a later paste through applyToSelected, and acts only when
     * reached from the context menu. Selection flag i is page i of the document, so every flagged
     * page is copied in order; with no flags, only the long-pressed page is copied. The clipboard
     * is cleared first, so each copy replaces the previous one.
     */
    private void exportSelected() {
        if (contextMenuInfo == null) return;

        PageList.clearPages();

        if (pagesAdapter.hasSelection()) {
            int count = pagesAdapter.getSelection().size();
            for (int i = 0; i < count; i++) {
                if (pagesAdapter.getSelection().get(i)) {
                    PageList.addPage(Document.getInstance().getPage(i));
                }
            }
        } else {
            PageList.addPage(Document.getInstance().getPage(contextMenuInfo.position));
        }

    }

    /**
     * Deletes all flagged pages after a confirm that cannot be dismissed by cancelling. The detail
     * view is stopped because the page it shows may be gone. The first visible row is read before
     * reload and restored afterwards, so the scroll position stays close to where it was.
     */
    private void confirmDeleteSelected() {

        if (!ensureSelectionAvailable()) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String msg = getString(R.string.confirm_delete_selected);
        String okstr = getString(R.string.action_ok);
        String cancel = getString(R.string.action_cancel);

        builder.setMessage(msg).setCancelable(false).setPositiveButton(okstr, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Document.getInstance().deletePages(getActivity(), pagesAdapter.getSelection());
                Document.getInstance().setDirty(true);
                if (hasDetailPane) {
                    ((PagesListActivity) getActivity()).stopPageFragment();
                }
                ListView listView = getListView();
                int pos = listView.getFirstVisiblePosition();
                pagesAdapter.reload();
                pagesAdapter.notifyDataSetChanged();
                listView.setSelectionFromTop(pos, 0);

            }
        }).setNegativeButton(cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Requires a selection. A second Document is created at the current document's folder path and
     * its title is prefilled. OK passes the field and that document to RenameClickListener, whose
     * task copies the flagged pages into it.
     */
    private void renamePage() {

        if (!ensureSelectionAvailable()) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.rename));

        final EditText input = new EditText(getActivity());
        final Document newState = new Document(getActivity(), Document.getInstance().getFolderPath());

        input.setText(newState.getTitle());
        builder.setView(input);

        builder.setPositiveButton(getString(android.R.string.ok), new RenameClickListener(this, input, newState));
        builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The new document's folder exists from the start; a cancel removes it again.
                Utils.deleteFolder(newState.getPath());
            }
        });
        builder.show();
    }

    /**
     * Runs text recognition over every page. The counters and cancelled are reset first, because
     * the workers and the handler share them across runs. Progress is shown as pages done out of
     * the page count. The Handler is created without a Looper argument, so it handles messages on
     * the calling thread; here that is the main thread, reached from dialog and menu clicks, while
     * the workers only send messages.
     */
    private void processPages() {
        if (Document.getInstance().getPageCount() == 0) return;
        if (!OcrLanguageManager.isReady(getActivity())) Document.getInstance().saveOcrLanguage(getActivity());

        // Set to 0 for the run; the cancel button changes it to 1.
        Document.getInstance().setPagesOrientation(0);
        processedCount = 0;
        sumOfSecondBounds = 0;
        sumOfFirstBounds = 0;

        cancelled = false;
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getActivity().getString(R.string.progress_scanning));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(0);
        // Back presses and outside touches are ignored, which leaves the negative button as the
        // way to cancel.
        progressDialog.setCancelable(false);
        progressDialog.setMax(Document.getInstance().getPageCount());

        // The timer resends processedCount every 100 ms so the dialog keeps updating between
        // worker messages. It is cancelled when the run completes.
        final Timer t = new Timer();
        // A one-element array so the anonymous handler can change it. It stops the completion
        // branch from running twice, since both a worker and the timer can report the final count.
        final boolean[] finished = new boolean[]{false};

        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                int sofar = msg.what; // -1 on error

                try {
                    // An error message closes the progress dialog without showing the result
                    // dialog.
                    if (sofar < 0) {
                        progressDialog.dismiss();
                    } else {
                        progressDialog.setProgress(msg.what);

                        String message = "";
                        // While OCR is not ready, the message adds getAverageValue as a
                        // percentage.
                        if (OcrLanguageManager.isReady(getActivity())) {
                            message = getActivity().getString(R.string.progress_scanning);
                        } else {
                            message = getActivity().getString(R.string.progress_scanning) + "(" + Integer.toString(Document.getInstance().getAverageValue()) + "%)";
                        }
                        progressDialog.setMessage(message);

                        // The run completes when the reported count equals the maximum, which is
                        // the page count. Unless cancelled, the result dialog shows
                        // sumOfFirstBounds and sumOfSecondBounds divided by the page count (240
                        // over 3 pages shows 80), OK opens the text view, and a save is scheduled.
                        // After a cancel, recycleAll runs instead.
                        if (msg.what == progressDialog.getMax() && !finished[0]) {
                            finished[0] = true;
                            t.cancel();

                            if (cancelled == false) {

                                progressDialog.dismiss();

                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(R.string.page_processed);
                                builder.setMessage(String.format(getActivity().getString(R.string.page_processed_message),
                                        sumOfFirstBounds, (int) (sumOfSecondBounds / Document.getInstance().getPageCount())));

                                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        viewAsText();
                                    }
                                });
                                builder.show();
                                Document.getInstance().scheduleSave(getActivity());

                            } else {
                                Document.getInstance().recycleAll();
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        };

        // Only marks the run as cancelled; the handler checks the flag once the last page has
        // reported.
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getActivity().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Document.getInstance().setPagesOrientation(1);
                cancelled = true;
            }
        });

        progressDialog.show();
        // One thread fewer than the processor count, with at least one: 4 processors give 3
        // threads, and 1 processor gives 1.
        final int nthreads = Math.max(AppConfig.getProcessorCount() - 1, 1);
        final int size2 = Document.getInstance().getPageCount();

        BoundsWorker workers[] = new BoundsWorker[nthreads];
        ExecutorService executor = Executors.newFixedThreadPool(nthreads);

        // One task per page index, queued by the pool. shutdown lets the queued tasks finish but
        // accepts no new ones.
        for (int i = 0; i < size2; i++) {
            executor.execute(new BoundsWorker(i, handler));
        }
        executor.shutdown();

        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(processedCount);
            }
        };

        // The first tick runs at once, then one runs every 100 ms.
        t.schedule(task, 0, 100);
    }

    /**
     * Recognizes the single page at pageIndex. The executor runs it as a Runnable, so run executes
     * on a pool thread.
     */
    private class BoundsWorker extends Thread {

        private int pageIndex;
        private Handler handler;

        BoundsWorker(int i, Handler h) {
            pageIndex = i;
            handler = h;
        }

        @Override
        public void run() {
            this.setUncaughtExceptionHandler(new UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    handler.sendEmptyMessage(-1);
                }
            });

            ScanPage page = Document.getInstance().getPage(pageIndex);

            // bounds stays null when recognition throws.
            int[] bounds = null;
            try {
                bounds = page.recognizeText(getActivity());
            } catch (Exception e) {
                // A page that fails is counted like one without bounds.
            }

            // workers run in parallel, so the shared counters are updated under a lock
            synchronized (PagesListFragment.this) {
                // A page without bounds adds nothing to the sums but still counts as processed, so
                // the run can still reach the page count.
                if (bounds != null) {
                    sumOfFirstBounds += bounds[0];
                    sumOfSecondBounds += bounds[1];
                }

                processedCount++;
                // The message is sent inside the lock, so the queued counts arrive in rising
                // order.
                handler.sendEmptyMessage(processedCount);
            }
        }
    }

    /**
     * Pastes the clipboard pages after the long-pressed position. Each insert also adds an
     * unselected flag at that position, which keeps flag i aligned with page i. With clipboard A,
     * B and position 3, B is inserted after 3 first and then A, leaving 3, A, B.
     */
    private void applyToSelected() {
        if (contextMenuInfo == null) return;

        int count = PageList.getPageCount();
        if (count == 0) return;

        Document appState = Document.getInstance();

        // From the last copied page to the first, so each lands before the one pasted after it.
        for (int i = count - 1; i >= 0; i--) {
            appState.insertPageAfter(getActivity(), contextMenuInfo.position, PageList.getPage(i));
            pagesAdapter.insertSelection(contextMenuInfo.position, false);
        }
        // The detail view is stopped because the pages after the insert point have moved to new
        // indexes.
        if (hasDetailPane) {
            ((PagesListActivity) getActivity()).stopPageFragment();
        }
        int pos = getListView().getFirstVisiblePosition();
        pagesAdapter.reload();
        getListView().setSelectionFromTop(pos, 0);
    }

    /**
     * Shows the long-pressed page's image over its row, sized to the row width. Nothing is shown
     * when the row view is missing.
     */
    private void showPreviewPopup() {
        if (contextMenuInfo == null) return;

        View itemView = contextMenuInfo.targetView;
        String imagePath = Document.getInstance().getPage(contextMenuInfo.position).getPageImagePath();

        if (itemView != null)
            PreviewToastView.showPreview(getActivity(), imagePath, itemView.getWidth(), itemView.getLeft() + 46, itemView.getTop() + 46);
    }

    /**
     * Opens the sort dialog on the selection flags, and needs at least one flagged page.
     */
    private void showSelectionOptions() {

        if (!ensureSelectionAvailable()) return;

        new PageSortDialog(getActivity(), pagesAdapter.getSelection());
    }

    private void registerContextMenu() {
        registerForContextMenu(getListView());
    }

    /**
     * Single-choice language list used for engines 3 and 4. The labels array and the values array
     * are read at the same index. The stored language preselects its entry, or the first entry
     * when it is not found. An empty chosen value is ignored and no scan runs.
     */
    private void showSortDialog() {

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        final String[] values = getResources().getStringArray(R.array.language_values_no_auto);
        String selectedLanguage = Preferences.getOcrLanguage(getActivity());

        // A one-element array so the click listener can update it.
        final int[] selected = new int[]{0};

        int nvalues = values.length;
        for (int i = 0; i < nvalues; i++) {
            if (selectedLanguage.compareTo(values[i]) == 0) {
                selected[0] = i;
                break;
            }
        }

        alert.setTitle(R.string.select_language).setSingleChoiceItems(R.array.language_no_auto, selected[0],
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        selected[0] = item;
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String sel = values[selected[0]];
                if (sel.length() > 0) {
                    Preferences.setOcrLanguage(getActivity(), sel);
                    processPages();
                }
            }
        });

        alert.show();
    }

    /**
     * Clears every flag, then reloads so the rows drop their checked state.
     */
    protected void clearSelection() {
        pagesAdapter.clearSelection();
        pagesAdapter.reload();
    }

    /**
     * In select mode a tap toggles that page's flag; otherwise the tapped page becomes current and
     * the activity is told to refresh. The title is updated in both cases, with the new count or
     * page number.
     */
    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        if (selectMode) {
            pagesAdapter.toggleSelection(position);
        } else {
            Document.setCurrentPage(position);
            refreshListener.onRefresh();
        }
        updateTitle(getActivity());
    }

    /**
     * true gives single-choice mode; false turns choice off.
     */
    public void setMultiChoice(boolean choice) {
        getListView().setChoiceMode(choice ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
    }

    /**
     * Scrolls the list to the document's current page, then refreshes the title to match.
     */
    public void restoreSelection() {
        int pos = Document.getInstance().getCurrentIndex();
        ListView list = getListView();
        list.setSelection(pos);
        updateTitle(getActivity());
    }

    /**
     * null when setupDragDrop found no list view.
     */
    private DragSortController dragHelper = null;

    /**
     * Wires drag, drop and removal to the adapter. Dragging starts enabled only while
     * swipe-to-delete is off. A drag started by the list forces it on, and it is set back from the
     * preference when the drag ends.
     */
    void setupDragDrop() {
        final ListView list = getListView();
        if (list != null) {
            dragHelper = new DragSortController(list, new DragSortController.ItemPressListener() {
                @Override
                public DragSortController.PressResult onItemPress(AbsListView listView, int position) {
                    // The item id, not the row position, is passed as the page index to delete.
                    final int id = (int) pagesAdapter.getItemId(position);

                    // The confirm dialog is posted to the UI thread so it is built there,
                    // whichever thread delivers the press.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            confirmDeletePage(id);
                        }
                    });

                    return null;
                }
            }, DragSortController.UndoMode.SINGLE_UNDO
            );

            dragHelper.setDragEnabled(!Preferences.isSwipeToDel(getActivity()));

        } else {
            dragHelper = null;
        }

        final DragDropListView dragList = (DragDropListView) list;
        dragList.setDropListener(new DragDropListView.DropListener() {

            // Moves the page, selects the row it landed on, saves at once and schedules another
            // save. With a detail pane, the moved page becomes current and is shown.
            @Override
            public void onDrop(int from, int to) {
                pagesAdapter.moveItem(from, to);
                dragList.setSelection(to);
                Document.getInstance().save();
                Document.getInstance().scheduleSave(getActivity());

                if (hasDetailPane) {
                    ((PagesListActivity) getActivity()).stopPageFragment();
                    Document.setCurrentPage(to);
                    refreshListener.onRefresh();
                }
            }
        });

        dragList.setRemoveListener(new DragDropListView.RemoveListener() {
            @Override
            public void remove(int which) {
                // Reports the removed row's item to the adapter as a selection change.
                PageAdapter adapter = pagesAdapter;
                adapter.onSelectionChanged(adapter.getItem(which));
            }
        });

        dragList.setDragListener(new DragDropListView.DragListener() {
            @Override
            public void onDragStarted() {
                dragHelper.setDragEnabled(true);
            }

            @Override
            public void onDragMoved(int start, int position) {
            }

            @Override
            public void onDragEnded() {
                dragHelper.setDragEnabled(!Preferences.isSwipeToDel(getActivity()));
            }
        });
    }

    /**
     * Set by the progress dialog's cancel button and read when the run reaches its last page.
     */
    private boolean cancelled = false;

    /**
     * Does nothing before an adapter exists. It passes selectMode to the adapter, reloads, and
     * restores the first visible row so the list does not jump to the top.
     */
    void refreshPreservingScroll() {
        if (pagesAdapter == null) return;
        int pos = getListView().getFirstVisiblePosition();
        pagesAdapter.setReorderMode(selectMode);
        pagesAdapter.reload();
        getListView().setSelectionFromTop(pos, 0);
    }

    /**
     * The fragment argument is ignored; every forwarded result goes through this fragment's own
     * onActivityResult.
     */
    @Override
    public void forwardActivityResult(Fragment fragment, int requestCode, int resultCode, Intent data) {
        onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Sets a fresh adapter, then starts individual processing of the currently selected pages with
     * a progress view.
     */
    public void initAdapter() {
        setListAdapter(pagesAdapter = new PageAdapter(getActivity()));
        ImageProcessor processor = new ImageProcessor();
        processor.start(getActivity(), true, Document.getInstance().countSelected(), ImageProcessor.ProcessMode.INDIVIDUAL);
        processor.showProgress(getActivity());
    }

    @Override
    public int getMenuResId() {
        return R.menu.main;
    }

    /**
     * Clears the processing flag and refreshes the menus. With a detail pane, the processing flag
     * hides both main menu groups.
     */
    public void resetProcessing() {
        processing = false;
        refreshList();
    }


    @Override
    public int getActionMenuResId() {
        return R.menu.pages_list_context;
    }

    /**
     * Dispatches options, toolbar and context actions. true means handled. The default case and
     * several handled cases return false, which lets onOptionsItemSelected and
     * onContextItemSelected also pass the item to the superclass.
     */
    @Override
    public boolean handleMenuAction(int menuId) {

        switch (menuId) {
            case R.id.action_take_new_image:
                if (FeatureGate.isFeatureLocked(getActivity(), R.id.action_one_page_pdf)) {
                    Utils.notInFreeMessage(getActivity(), 0);
                    break;
                }
                CameraUtils.startCameraFromFragment(this, false);
                break;
            case R.id.action_add_menu:
                ContextMenuHelper.showAddMenu(getActivity(), getView());
                break;
            case R.id.action_add_generic:
                startAddPage();
                break;
            case R.id.action_share_pdf:
                PdfExporter.showSaveDialog(this);
                break;
            case R.id.action_add:
                UriUtils.launchPickerFragment(this);
                break;
            case R.id.action_import:
                PdfExporter.pickPdfFromFragment(this, false, "");
                break;
            case R.id.action_empty:
                // After clearing, the adapter is rebuilt. With a detail pane the detail view is
                // stopped first, as the page it shows is gone, and reset to page index 0.
                Document.getInstance().clearPages();
                if (hasDetailPane) {
                    ((PagesListActivity) getActivity()).stopPageFragment();
                }
                setListAdapter(pagesAdapter = new PageAdapter(getActivity()));
                refreshList();

                updateTitle(getActivity());

                if (hasDetailPane) {
                    Document.setCurrentPage(0);
                    refreshListener.onRefresh();
                }
                return false;
            case R.id.action_tutorials:
                Utils.help(getActivity(), ((ToolbarActivity) getActivity()).getHelpTopic());
                return false;
            // applyToSelected and exportSelected return at once when contextMenuInfo is null, and
            // onContextItemSelected sets it to null after each context action.
            case R.id.action_apply_to_selected:
                applyToSelected();
                break;
            case R.id.action_select_none:
                clearSelection();
                break;
            case R.id.action_copy_selected:
                exportSelected();
                break;
            case R.id.action_show_batch:
                if (FeatureGate.isFeatureLocked(getActivity(), R.id.action_one_page_pdf)) {
                    Utils.notInFreeMessage(getActivity(), 0);
                    break;
                }
                new ReportMailer(getActivity(), Document.getInstance(), false);
                break;
            case R.id.action_preview:
                showPreviewPopup();
                break;
            case R.id.action_select_all:
                selectAll();
                break;
            // Without a ready OCR setup, and when not on engine 4, the language dialog runs first
            // and starts the scan itself. Otherwise the scan starts directly if the feature is
            // unlocked.
            case R.id.action_recognize_text:
                if (!OcrLanguageManager.isReady(getActivity()) && !Preferences.isOcrEngine4(getActivity())) {
                    showSelectDialog();
                } else {

                    if (FeatureGate.isFeatureLocked(getActivity(), R.id.action_one_page_pdf)) {
                        Utils.notInFreeMessage(getActivity(), R.id.action_one_page_pdf);
                    } else {
                        processPages();
                    }
                }
                break;
            case R.id.action_save:
                Document.getInstance().exportDocument(getActivity());
                break;
            case R.id.action_save_as_single_image:
                Document.getInstance().sendPdf(getActivity());
                break;
            // From the context menu, a selection deletes all flagged pages and no selection
            // deletes only the long-pressed page. Without context menu info the batch delete runs,
            // which requires a selection. The title update runs as soon as the dialog opens,
            // before the user answers.
            case R.id.action_delete_selected:
                if (contextMenuInfo != null) {
                    if (pagesAdapter.hasSelection()) {
                        confirmDeleteSelected();
                    } else {
                        int page_index = contextMenuInfo.position;
                        confirmDeletePage(page_index);
                    }
                } else {
                    confirmDeleteSelected();
                }
                updateTitle(getActivity());
                break;
            case R.id.action_share_post:
                Document.getInstance().sharePages(getActivity());
                break;
            // This case leaves select mode and schedules a save, while action_reorder_img below
            // enters select mode. Both reload with the new selectMode passed to the adapter.
            case R.id.action_reorder:
                selectMode = false;
                refreshPreservingScroll();

                refreshList();
                if (hasDetailPane) {
                    ((PagesListActivity) getActivity()).showTopPlaceholder();
                }

                updateTitle(getActivity());

                Document.getInstance().scheduleSave(getActivity());
                break;
            case R.id.action_reorder_img:
                selectMode = true;
                refreshPreservingScroll();
                refreshList();
                if (hasDetailPane) {
                    ((PagesListActivity) getActivity()).hideTopPlaceholder();
                }
                updateTitle(getActivity());
                break;
            case R.id.action_movetofolder:
                UriUtils.launchPickerFragment(this);
                break;
            // Each page-size action stores a size as the document's storage, rebuilds the adapter
            // and resets the detail view to page 0. Only this first action asks for confirmation,
            // and it runs the change inside the confirm callback.
            case R.id.action_cloud0:
                ConfirmDialogs.confirm(getActivity(), null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Document.getInstance().setStorage(PageSizes.getDefaultSize(getActivity()));

                        setListAdapter(pagesAdapter = new PageAdapter(getActivity()));
                        refreshList();
                        updateTitle(getActivity());

                        if (hasDetailPane) {
                            ((PagesListActivity) getActivity()).stopPageFragment();
                            Document.setCurrentPage(0);
                            refreshListener.onRefresh();
                        }
                    }
                });
                return false;
            case R.id.action_cloud1:
                Document.getInstance().setStorage(PageSizes.getA7Size(getActivity()));

                setListAdapter(pagesAdapter = new PageAdapter(getActivity()));
                refreshList();
                updateTitle(getActivity());

                if (hasDetailPane) {
                    ((PagesListActivity) getActivity()).stopPageFragment();
                    Document.setCurrentPage(0);
                    refreshListener.onRefresh();
                }
                return false;

            case R.id.action_cloud2:
                Document.getInstance().setStorage(PageSizes.getCardSize(getActivity()));

                setListAdapter(pagesAdapter = new PageAdapter(getActivity()));
                refreshList();
                updateTitle(getActivity());

                if (hasDetailPane) {
                    ((PagesListActivity) getActivity()).stopPageFragment();
                    Document.setCurrentPage(0);
                    refreshListener.onRefresh();
                }
                return false;
            case R.id.action_cloud3:
                Document.getInstance().setStorage(PageSizes.getSmallFormatSize(getActivity()));

                setListAdapter(pagesAdapter = new PageAdapter(getActivity()));
                refreshList();
                updateTitle(getActivity());

                if (hasDetailPane) {
                    ((PagesListActivity) getActivity()).stopPageFragment();
                    Document.setCurrentPage(0);
                    refreshListener.onRefresh();
                }
                return false;
            case R.id.action_cloud4:
                Document.getInstance().setStorage(PageSizes.getEnvelopeSize(getActivity()));

                setListAdapter(pagesAdapter = new PageAdapter(getActivity()));
                refreshList();
                updateTitle(getActivity());

                if (hasDetailPane) {
                    ((PagesListActivity) getActivity()).stopPageFragment();
                    Document.setCurrentPage(0);
                    refreshListener.onRefresh();
                }
                return false;

            // The result returns to onActivityResult with requestCodeAdjustment, which stops the
            // detail view and refreshes the list.
            case R.id.action_optimize_jpeg:
                Intent intent = new Intent(getActivity(), AdjustmentActivity.class);
                FileUtils.startFragmentForResult(this, intent, AppConfig.requestCodeAdjustment);
                break;

            case R.id.action_selection_options:
                showSelectionOptions();
                break;

            // renamePage only opens a dialog, so this title update runs before the rename is
            // confirmed.
            case R.id.action_rename_page:
                renamePage();
                updateTitle(getActivity());
                break;
            case R.id.action_rename:
                renameDocument();
                break;
            case R.id.action_view_as_text:
                viewAsText();
                break;
            default:
                return false;
        }

        return true;
    }

    /**
     * Deletes one page by index after a yes/no confirm. The message numbers pages from 1, so index
     * 0 reads as page 1. The scroll position is kept across the reload, as in the batch delete.
     */
    void confirmDeletePage(final int page_index) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String msg = getString(R.string.delete_this_page) + Integer.toString(page_index + 1) + "?";
        String yes = getString(android.R.string.yes);
        String no = getString(android.R.string.no);
        builder.setMessage(msg).setCancelable(false).setPositiveButton(yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Document.getInstance().deletePage(page_index, getActivity());
                Document.getInstance().setDirty(true);

                int pos = getListView().getFirstVisiblePosition();
                pagesAdapter.reload();
                if (hasDetailPane) {
                    ((PagesListActivity) getActivity()).stopPageFragment();
                }
                getListView().setSelectionFromTop(pos, 0);

            }
        }).setNegativeButton(no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Sets the processing flag and refreshes the menus; resetProcessing undoes it.
     */
    public void setProcessing() {
        processing = true;
        refreshList();
    }

    /**
     * Runs after the view exists, so the list can be wired for drag and drop. A detail pane is
     * assumed when the activity layout contains the page_fragment view. If an import task is
     * running, its progress is shown again.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // init
        if (getActivity().findViewById(R.id.page_fragment) != null) {
            hasDetailPane = true;
        } else {
            hasDetailPane = false;
        }

        setupDragDrop();

        ImageProcessor processor = AppConfig.getImportTask();
        if (processor != null) {
            processor.showProgress(getActivity());
        }


        // scan button:
        FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startAddPage();
                }
            });
        }
    }

    /**
     * Handles results in a fixed order and stops at the first branch that returns: PDF import,
     * then scan result, then camera or image result, then picker result. PDF write and adjustment
     * results are checked after those without returning.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK && requestCode == AppConfig.importPdfRequest) {
            PdfExporter.handleActivityResult(getActivity(), requestCode, resultCode, data, false, "");
            return;
        }

        // A scan result opens area selection when the preference asks for it, otherwise the page
        // view. Layout 0 uses PageActivity, other values use PagesListActivity, and only layout 1
        // adds start_expanded. Batch mode or a missing current page skips this branch.
        if (resultCode == Activity.RESULT_OK && CameraUtils.processScanResult(getActivity(), requestCode, resultCode, data, CameraUtils.CaptureMode.NEW_PAGE, "", null)
                && !CameraUtils.isBatchMode() && Document.getInstance().getPage(Document.getInstance().getCurrentIndex()) != null) {

            if (Preferences.isScannerShowSelArea(getContext())) {
                Intent intent = new Intent(getActivity(), SelectAreaActivity.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(getActivity(), Preferences.getUiLayout(getContext()) == 0 ? PageActivity.class : PagesListActivity.class);

                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if (Preferences.getUiLayout(getContext()) == 1) {
                    intent.putExtra("start_expanded", true);
                }
                startActivity(intent);
            }
            return;
        }

        // In batch mode this branch returns without opening any activity.
        if (resultCode == Activity.RESULT_OK && CameraUtils.processResult(getActivity(), requestCode, resultCode, data, CameraUtils.CaptureMode.NEW_PAGE, "", null)) {
            if (CameraUtils.isBatchMode()) {
                return;
            }
            if (hasDetailPane) {
                ((PagesListActivity) getActivity()).stopPageFragment();
            }

            ScanPage page = Document.getInstance().getPage(Document.getInstance().getCurrentIndex());

            // A page whose image has valid maker note info opens the page view directly and skips
            // area selection.
            if (page != null && new MakerNoteInfo(page.getPageImagePath()).isValid()) {
                Intent intent = new Intent(getActivity(), Preferences.getUiLayout(getActivity()) == 0 ? PageActivity.class : PagesListActivity.class);

                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if (Preferences.getUiLayout(getActivity()) == 1) {
                    intent.putExtra("start_expanded", true);
                }
                startActivity(intent);
                return;
            }

            // With autoselect on, a bounds calculation task starts before area selection opens.
            if (Preferences.isAutoselect(getActivity())) {
                AppConfig.startExportTask(getActivity(), ImageProcessor.ProcessType.PROCESS_CALCBOUNDS, false, false);
            }
            Intent intent = new Intent(getActivity(), SelectAreaActivity.class);
            startActivity(intent);
            return;
        }

        if (resultCode == Activity.RESULT_OK && UriUtils.handleFragmentResult(this, requestCode, resultCode, data, false, "")) {
            if (hasDetailPane) {
                ((PagesListActivity) getActivity()).stopPageFragment();
            }
            return;
        }

        if (requestCode == AppConfig.requestCodePdfWrite && resultCode == Activity.RESULT_OK) {
            PdfExporter.handleFragmentResult(this, requestCode, resultCode, data);
        }

        if (resultCode == Activity.RESULT_OK && requestCode == AppConfig.requestCodeAdjustment) {
            if (hasDetailPane) {
                ((PagesListActivity) getActivity()).stopPageFragment();
            }
            if (pagesAdapter != null) {
                pagesAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The activity must implement RefreshListener, or this throws, and must be an
     * AppCompatActivity for the cast. When selected pages are waiting, processing starts at once
     * if the intent carries dontAskProcessExtra; otherwise the user is asked first.
     */
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof RefreshListener)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        refreshListener = (RefreshListener) activity;
        ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(30);
        }

        // The selected-page count; zero means nothing is pending and no prompt or processing
        // starts.
        int inputMode = Document.getInstance().countSelected();
        if (inputMode != 0) {
            // check flag:
            if (activity.getIntent().getBooleanExtra(dontAskProcessExtra, false)) {
                // A running import task is left alone, so no second processor is started next to
                // it.
                if (AppConfig.getImportTask() == null) {
                    ImageProcessor processor = new ImageProcessor();
                    processor.start(activity, true, Document.getInstance().countSelected(), ImageProcessor.ProcessMode.INDIVIDUAL);
                    processor.showProgress(activity);
                }
            } else {
                showProcessPrompt(activity, inputMode);
            }
        }
        updateTitle(activity);
    }

    /**
     * contextMenuInfo is cleared after every context action whatever the result, so a later
     * options-menu action does not act on an old long-pressed row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean result = handleMenuAction(item.getItemId());
        if (!result) {
            contextMenuInfo = null;
            return super.onContextItemSelected(item);
        } else {
            contextMenuInfo = null;
            return true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Enables the options menu, and schedules a document save each time the fragment is
        // created.
        Document.getInstance().scheduleSave(getActivity());
    }

    /**
     * Keeps the long-pressed row's info for the action handlers. Outside select mode, edit group 2
     * shows only without a detail pane and the first edit group is hidden. Group 4, the paste
     * group, shows only while the clipboard holds pages.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.pages_list_item_context, menu);

        if (v == getListView()) {
            contextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;

            if (!selectMode) {
                menu.setGroupVisible(R.id.pages_list_edit_item2, !hasDetailPane);
                menu.setGroupVisible(R.id.pages_list_edit_item, false);
            }

            menu.setGroupVisible(R.id.pages_list_edit_item4, PageList.hasPages());
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflateMenu(menu, inflater);
    }

    /**
     * The layout's progress bar starts hidden.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_page_list, container, false);
        View progressBar = rootView.findViewById(R.id.progressbar);
        progressBar.setVisibility(View.GONE);

        return rootView;
    }

    /**
     * Replaces the activity listener with the empty one, so later calls do not reach the detached
     * activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        refreshListener = noopRefreshListener;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (!handleMenuAction(item.getItemId())) return super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Permission results go to ContextMenuHelper first; only the ones it does not handle reach the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (!ContextMenuHelper.handlePermissionResult(getActivity(), requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Builds a new adapter on each resume, then scrolls to the current page.
     */
    @Override
    public void onResume() {
        super.onResume();
        setListAdapter(pagesAdapter = new PageAdapter(getActivity()));
        restoreSelection();
    }

    /**
     * The row is saved only when one is activated; onViewCreated restores it under the same key.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (activatedPosition != ListView.INVALID_POSITION) {
            outState.putInt("activated_position", activatedPosition);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (savedInstanceState != null && savedInstanceState.containsKey("activated_position")) {
            setActivatedPosition(savedInstanceState.getInt("activated_position"));
        }
        // highlight background in pages list:

        if (Preferences.getUiTheme(getActivity()) == 3 && hasDetailPane) {
            view.setBackgroundColor(Color.LTGRAY);
        }

        restoreSelection();
        registerContextMenu();
    }

    /**
     * The recognize and view-as-text items are removed when text in PDF is unsupported. With a
     * detail pane, processing hides both main groups; otherwise selectMode chooses between the
     * main group and the select group. With no storage set the size group shows, and once storage
     * is set the other group shows instead.
     */
    @Override
    public void updateMenuVisibility(Menu menu) {

        if (menu == null) return;

        if (!Utils.canTextInPDF()) {
            menu.removeItem(R.id.action_recognize_text);
            menu.removeItem(R.id.action_view_as_text);
        }

        if (hasDetailPane) {

            if (processing) {
                menu.setGroupVisible(R.id.pages_list_menu_group, false);
                menu.setGroupVisible(R.id.pages_list_menu_select_group, false);
            } else if (selectMode) {
                menu.setGroupVisible(R.id.pages_list_menu_group, false);
                menu.setGroupVisible(R.id.pages_list_menu_select_group, true);
            } else {
                menu.setGroupVisible(R.id.pages_list_menu_group, true);
                menu.setGroupVisible(R.id.pages_list_menu_select_group, false);
            }
        } else {
            if (selectMode) {
                menu.setGroupVisible(R.id.pages_list_menu_group, false);
                menu.setGroupVisible(R.id.pages_list_menu_select_group, true);

            } else {
                menu.setGroupVisible(R.id.pages_list_menu_group, true);
                menu.setGroupVisible(R.id.pages_list_menu_select_group, false);
            }
        }

        if (Document.getInstance().getStorage() == null) {
            menu.setGroupVisible(R.id.pages_list_menu_cloud_group, true);
            menu.setGroupVisible(R.id.pages_list_menu_verydangerous_group, false);
        } else {
            menu.setGroupVisible(R.id.pages_list_menu_cloud_group, false);
            menu.setGroupVisible(R.id.pages_list_menu_verydangerous_group, true);
        }
    }

    /**
     * Order matters. The detail view is cancelled and its placeholder shown, a fresh adapter is
     * set, and then selectMode is cleared before refreshPreservingScroll passes it to the adapter.
     */
    public void leaveSelectMode() {
        if (hasDetailPane) {
            ((PagesListActivity) getActivity()).cancelPageFragment();
            ((PagesListActivity) getActivity()).showTopPlaceholder();
        }
        setListAdapter(pagesAdapter = new PageAdapter(getActivity()));
        selectMode = false;
        refreshPreservingScroll();
        refreshList();
        updateTitle(getActivity());
        Document.getInstance().scheduleSave(getActivity());
    }

    @Override
    public int getToolbarMenuResId() {
        if (hasDetailPane) {
            return R.menu.pages_list_detail;
        } else {
            return R.menu.pages_list;
        }
    }

    @Override
    public void startSelectArea() {
        Intent intent = new Intent(getActivity(), SelectAreaActivity.class);
        startActivity(intent);
    }

    @Override
    public void onPickFinished() {
        startSelectArea();
    }

    @Override
    public void onPickerOpened() {
        refreshPreservingScroll();
    }

    /**
     * Only the processed state reloads the list; other states are ignored.
     */
    public void onProcessStateChanged(ImageProcessor.ProcessState state) {
        if (state == ImageProcessor.ProcessState.STATE_PROCESSED) {
            refreshPreservingScroll();
        }
    }

    /**
     * Sets a fresh adapter. With a detail pane, that view is stopped while pages are selected and
     * cancelled otherwise.
     */
    public void onPagesUpdated(ImageProcessor.ProcessState state) {
        try {
            setListAdapter(pagesAdapter = new PageAdapter(getActivity()));
            int pos = getListView().getFirstVisiblePosition();
            if (hasDetailPane) {
                if (Document.getInstance().countSelected() > 0) {
                    ((PagesListActivity) getActivity()).stopPageFragment();
                } else {
                    ((PagesListActivity) getActivity()).cancelPageFragment();
                }
            }
            getListView().setSelectionFromTop(pos, 0);
        } catch (Exception e) {
        }
    }

    /**
     * Empty input becomes the platform's untitled string. The new title is saved and shown at
     * once.
     */
    protected void renameDocument() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.rename_document));

        final EditText input = new EditText(getActivity());

        input.setText(Document.getInstance().getTitle());
        builder.setView(input);

        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String newName = input.getText().toString();
                if (newName.length() == 0) {
                    newName = getActivity().getString(android.R.string.untitled);
                }
                Document.getInstance().setTitle(getActivity(), newName);
                Document.getInstance().save();
                updateTitle(getActivity());
            }
        });

        builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.show();

    }

    /**
     * Flags every page, then reloads so the rows show as checked.
     */
    protected void selectAll() {
        pagesAdapter.selectAll();
        pagesAdapter.reload();
    }

}

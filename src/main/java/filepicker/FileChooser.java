/*
 * Walks folders as a chain of list dialogs. Each show call lists dir and opens a new dialog.
 * Tapping a folder replaces dir and calls show again, while tapping a file or pressing OK ends in
 * select. dir is the only state the dialogs share: askNewFolder may change it and reopens the
 * listing on either button. select reports the absolute path and whether it lies under the app's
 * external storage folders.
 */
package filepicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.EditText;

import com.zenvetec.mdscan.Preferences;
import com.zenvetec.mdscan.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The app's own file chooser, used where no system document picker is available. It browses the
 * external storage in a list dialog. LOAD picks a file whose name ends with one of the filters
 * (all files without filters); the folder types pick the shown folder and can create a new one.
 */
public class FileChooser {
    private final Activity activity;
    private final DialogType type;
    private final FileCallback callback;
    private final String[] filters;
    /**
     * The folder now listed. It changes as the user moves around and is what OK returns for the
     * folder types.
     */
    private File dir;

    public FileChooser(Activity activity, DialogType type, FileCallback callback, String[] filters) {
        this.activity = activity;
        this.type = type;
        this.callback = callback;
        this.filters = filters;
        dir = Environment.getExternalStorageDirectory();
        // A PDF import starts in the folder of the previous import.
        if (type == DialogType.LOAD && filters != null && Arrays.asList(filters).contains(".pdf")) {
            String initial = Preferences.getPdfInitialDir(activity);
            // The saved folder is used only while it still exists as a directory; otherwise the
            // chooser starts at the external storage root.
            if (initial != null && new File(initial).isDirectory()) {
                dir = new File(initial);
            }
        }
    }

    public void show() {
        final List<File> entries = new ArrayList<>();
        List<String> names = new ArrayList<>();
        File parent = dir.getParentFile();
        // ".." appears only when the parent exists and is readable, so at the root the user cannot
        // go higher.
        if (parent != null && parent.canRead()) {
            entries.add(parent);
            names.add("..");
        }
        // listFiles gives null when dir cannot be read, and the dialog then shows at most the ".."
        // row.
        File[] files = dir.listFiles();
        if (files != null) {
            // Sorting by path puts both groups in name order. Folders come first with a trailing
            // "/", then matching files, and files appear only for LOAD.
            Arrays.sort(files);
            for (File f : files) {
                if (f.isDirectory()) {
                    entries.add(f);
                    names.add(f.getName() + "/");
                }
            }
            for (File f : files) {
                if (type == DialogType.LOAD && f.isFile() && matches(f.getName())) {
                    entries.add(f);
                    names.add(f.getName());
                }
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(dir.getPath())
                .setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // entries and names are filled in the same order, so which indexes the
                        // tapped row's File.
                        File f = entries.get(which);
                        if (f.isDirectory()) {
                            // setItems closes the tapped dialog, and show opens a fresh one for
                            // the chosen folder.
                            dir = f;
                            show();
                        } else {
                            select(f);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);
        // Only the folder types get OK, which picks the shown folder, and the new-folder button.
        if (type != DialogType.LOAD) {
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    select(dir);
                }
            });
            builder.setNeutralButton(R.string.newfolder, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    askNewFolder();
                }
            });
        }
        builder.show();
    }

    private void askNewFolder() {
        final EditText input = new EditText(activity);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.newfolder)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The name is taken relative to dir. An empty entry gives dir itself,
                        // which already is a directory, so nothing changes.
                        File folder = new File(dir, input.getText().toString().trim());
                        // If the folder cannot be created, dir stays as it was and the same
                        // listing opens again.
                        if (folder.isDirectory() || folder.mkdirs()) {
                            dir = folder;
                        }
                        show();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        show();
                    }
                })
                .show();
    }

    private boolean matches(String name) {
        // A null or empty filter array accepts every file.
        if (filters == null || filters.length == 0) {
            return true;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        for (String filter : filters) {
            // Case-insensitive suffix match: "Scan.PDF" matches the filter ".pdf".
            if (lower.endsWith(filter.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    private void select(File f) {
        callback.onFileSelected(f.getAbsolutePath(), isAppOwned(f));
    }

    private boolean isAppOwned(File f) {
        String path = f.getAbsolutePath();
        // getExternalFilesDirs returns one folder per storage volume, and null for a volume that
        // is unavailable, which is skipped.
        for (File appDir : activity.getExternalFilesDirs(null)) {
            // The parent of each files folder is the app's package folder, so any path under it
            // counts, not just paths under files.
            if (appDir != null && path.startsWith(appDir.getParentFile().getAbsolutePath())) {
                return true;
            }
        }
        return false;
    }
}

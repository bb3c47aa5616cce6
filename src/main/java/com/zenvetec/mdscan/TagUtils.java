package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import java.util.ArrayList;

/**
 * Asks for tags (separated by ',' or ';') and gives them to documents of a folder; the tags are
 * stored per document by Document.saveTagsFor.
 */
public class TagUtils {

    public interface TagsChangedListener {
        void onTagsChanged();
    }

    /**
     * docs are document names in folder (or "folder/document" when folder is empty). With replace
     * the entered tags replace each document's tags; otherwise they are added to them.
     */
    public static void addTags(final Activity activity, final ArrayList docs, final String folder,
                               final boolean replace, final TagsChangedListener listener) {
        final EditText input = new EditText(activity);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.add_tag)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ArrayList<String> entered = new ArrayList<>();
                        for (String t : input.getText().toString().split("[,;]")) {
                            t = t.trim();
                            if (t.length() > 0 && !entered.contains(t))
                                entered.add(t);
                        }
                        if (entered.isEmpty())
                            return;
                        String base = folder == null ? "" : folder;
                        for (Object o : docs) {
                            String doc = (String) o;
                            ArrayList tags = replace ? new ArrayList() : Document.getTagsFor(activity, base, doc);
                            if (tags == null)
                                tags = new ArrayList();
                            for (String t : entered)
                                if (!tags.contains(t))
                                    tags.add(t);
                            Document.saveTagsFor(activity, base, doc, tags);
                        }
                        if (listener != null)
                            listener.onTagsChanged();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}

/*
 * Backs a list view of scanned documents, either inside one folder or across all folders, where
 * each path has the form folder/document. reload fetches and sorts the path list, resets the
 * per-path selection flags and starts a background thread that fills a parallel thumbnail list.
 * That thread posts a message after each document so the list redraws. paths, selected and
 * thumbnails are indexed the same way, and items maps each visible row to an index in them. Every
 * notifyDataSetChanged rebuilds items from the current text and tag filters, and moveItem reorders
 * the three lists together.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.sql.Date;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class DocumentAdapter extends BaseAdapter {

    /**
     * Caches the row's child views so getView looks them up only when a row is first inflated and
     * reuses them when a row is recycled.
     */
    public static class ViewHolder {
        TextView title;
        TextView modified;
        TextView created;
        TextView size;
        ImageView mark;
        ImageView icon;
        ImageView grabber;
        ImageView dropbox;
        ImageView drive;
        ImageView onedrive;
        ImageView webdav;
        ImageView yandexDrive;
    }

    /**
     * One visible row: index points into paths, selected and thumbnails, and matchStart/matchEnd
     * give the highlighted character range, or -1 when no text filter matched. matchModified and
     * matchCreated record which date line held the match; when both are false, the match is in the
     * title.
     */
    public static class ItemState {
        int index;
        int matchStart;
        int matchEnd;
        boolean matchModified;
        boolean matchCreated;
    }

    String folder;
    /**
     * Static, so every adapter instance shares the same path list, and each reload replaces it for
     * all of them.
     */
    private static ArrayList paths = new ArrayList();
    /**
     * Static and parallel to paths: entry i is a Boolean flag for paths.get(i), not for visible
     * row i.
     */
    public static ArrayList selected = new ArrayList();
    /**
     * Parallel to paths and filled with nulls first; slots turn into bitmaps as the loader thread
     * finishes each document.
     */
    public ArrayList thumbnails;
    /**
     * Rebuilt on every notifyDataSetChanged; holds only matching rows while a filter is active.
     */
    public ItemState[] items;
    /**
     * Scratch results written by matchesText and copied into the ItemState right after a
     * successful match.
     */
    private int matchStart;
    private boolean matchModified;
    private boolean matchCreated;
    public LayoutInflater inflater;
    Activity activity;

    /**
     * When on, rows show the drag grabber; turning it off also clears the selection.
     */
    private boolean grabMode = false;
    /**
     * Set by recycleThumbnails to make the loader thread break out at its next iteration; volatile
     * because the two threads read and write it.
     */
    private volatile Boolean stopRequested = false;
    /**
     * Starts true so the first recycleThumbnails call does not wait; the loader sets it true when
     * its loop ends or stops.
     */
    private volatile Boolean loadDone = true;

    /**
     * Always stored upper-cased by setFilterText so it can be compared against upper-cased titles
     * and dates.
     */
    private String filterText = "";
    /**
     * Tags that a document must all carry to stay visible; null or empty disables tag filtering.
     */
    private ArrayList tagFilter = null;

    public DocumentAdapter(Activity a, String folder) {
        super();
        this.folder = folder;
        this.activity = a;

        // paths and items exist after this call, but the inflater is assigned only afterwards, so
        // the list must not draw rows during reload.
        reload();

        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private void loadThumbnails () {
        // Stops any earlier loader and frees its bitmaps before the thumbnail list is replaced.
        recycleThumbnails();

        stopRequested = false;
        loadDone = false;

        final int count = paths.size();
        // The loop works on this snapshot, so moveItem can reorder paths meanwhile; results are
        // placed by lookup in setThumbnail.
        final ArrayList loadPaths = new ArrayList(paths);

        thumbnails = new ArrayList();
        for (int i = 0; i < count; ++i) {
            thumbnails.add(null);
        }

        // The no-argument Handler binds to the looper of the thread calling loadThumbnails, so
        // notifyDataSetChanged runs there and not on the loader thread.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                notifyDataSetChanged();
            }
        };

        new Thread() {
            public void run() {
                loadDone = false;
                for (int i = 0; i < count; ++i) {
                    // Checked before each document, so a stop request takes effect after the
                    // current bitmap at most.
                    if (stopRequested) {
                        loadDone = true;
                        break;
                    }

                    try {
                        if (folder == null || folder.length() == 0) {
                            // In all-folders mode only paths that split into exactly two parts get
                            // a thumbnail; any other shape keeps its null slot.
                            String [] parts = ((String)loadPaths.get(i)).split("/");
                            if (parts.length == 2) {
                                // path has the form folder/document
                                setThumbnail(loadPaths.get(i), Document.getFirstPageBitmap(activity, parts[0], parts[1]));
                            }
                        }
                        else {
                            setThumbnail(loadPaths.get(i), Document.getFirstPageBitmap(activity, folder, (String) loadPaths.get(i)));
                        }
                    }
                    catch (Throwable ex) {
                    }

                    // Sent after every document, including failed ones, so each one triggers a
                    // filter rebuild and a redraw.
                    handler.sendEmptyMessage(0);
                }

                loadDone = true;
            }
        }.start();
    }

    /**
     * Stores the bitmap at the path's current index, which moveItem may have changed.
     */
    private synchronized void setThumbnail(Object path, Bitmap bitmap) {
        int index = paths.indexOf(path);
        if (index != -1) {
            thumbnails.set(index, bitmap);
        }
    }

    /**
     * A row is visible only if it passes both filters; the tag check runs first.
     */
    private boolean matches(int index) {

        return matchesTags(index) && matchesText(index);
    }

    /**
     * Tries the title, then the created date, then the modified date, and stops at the first hit.
     * Each hit sets matchStart and the two flags; returning true with an empty filter leaves them
     * untouched. Example: filter "INV" and title "Invoice 12" give "INVOICE 12", a match at 0 with
     * both flags false.
     */
    private boolean matchesText(int index) {
        if (filterText.length() == 0)
            return true;

        String t;

        if (folder == null || folder.length() == 0) {
            String [] parts = ((String)paths.get(index)).split("/");
            if (parts.length != 2)
                return false;

            // Filter by folder title also
            t = FolderUtils.readFolderName(activity, parts[0]) + "/" +
                    Document.getDocumentTitle(activity, parts[0], parts[1]);
        }
        else {
            t = Document.getDocumentTitle(activity, folder, (String) paths.get(index));
        }

        int pos = t.toUpperCase(Locale.getDefault()).indexOf(filterText);
        if (pos != -1) {
            matchStart = pos;
            matchModified = false;
            matchCreated = false;
            return true;
        }

        // The value from getLastModified is shown as the created date, so a match here sets
        // matchCreated.
        Date createdDate = new Date(Document.getLastModified(activity, folder, (String) paths.get(index)));
        t = DateFormat.getDateInstance().format(createdDate);
        pos = t.toUpperCase(Locale.getDefault()).indexOf(filterText);
        if (pos != -1) {
            matchStart = pos;
            matchModified = false;
            matchCreated = true;
            return true;
        }

        // getFileDate is shown as the modified date, so a match here sets matchModified.
        java.util.Date modifiedDate = Document.getFileDate(activity, folder, (String) paths.get(index));
        t = DateFormat.getDateInstance().format(modifiedDate);
        pos = t.toUpperCase(Locale.getDefault()).indexOf(filterText);
        if (pos != -1) {
            matchStart = pos;
            matchModified = true;
            matchCreated = false;
            return true;
        }

        return false;
    }

    /**
     * Requires every tag in the filter to be present, so adding tags narrows the list; a document
     * with no tags fails any non-empty filter.
     */
    private boolean matchesTags(int index) {
        if (tagFilter == null || tagFilter.size() == 0)
            return true;

        ArrayList tags;

        if (folder == null || folder.length() == 0) {
            String [] parts = ((String)paths.get(index)).split("/");
            if (parts.length != 2)
                return false;

            // path has the form folder/document
            tags = Document.getTagsFor(activity, parts[0], parts[1]);
        }
        else {
            tags = Document.getTagsFor(activity, folder, (String) paths.get(index));
        }

        if (tags == null || tags.size() == 0)
            return false;

        for (String tagToFind : (ArrayList<String>) tagFilter) {
            if (!tags.contains(tagToFind)) {
                return false;
            }
        }

        return true;
    }

    /**
     * On an empty list this clears selected and returns before items or thumbnails are rebuilt.
     */
    private void reload() {
        // An empty folder means all-folders mode, where paths come back as folder/document pairs.
        if (folder == null || folder.length() == 0)
            paths = FolderUtils.listAllFolderPaths(activity);
        else
            paths = FolderUtils.listSubfolders(activity, folder);

        int count = paths.size();
        if (count == 0) {
            selected = new ArrayList();
            return;
        }

        // Entries are created before sorting, but they hold only positions 0..count-1, so the sort
        // does not make them stale.
        items = new ItemState[count];
        selected = new ArrayList();

        for (int i = 0; i < count; ++i) {
            items[i] = new ItemState();
            items[i].index = i;
            items[i].matchStart = -1;
            items[i].matchEnd = -1;
            // Every path starts unselected, so any earlier selection is lost on reload.
            selected.add(false);
        }

        // Sorts paths in place before the thumbnail snapshot is taken, so thumbnails follow the
        // sorted order.
        FolderUtils.sortFolders(activity, folder, paths);

        loadThumbnails();
    }

    private void rebuildItems() {
        // We need to filter if the filter text is not empty or tags are selected
        int count = paths.size();

        // With no text and no tags, every path gets a row in stored order and no highlight.
        if (filterText.length() == 0 && (tagFilter == null || tagFilter.size() == 0)) {
            // all items visible
            items = new ItemState[count];
            for (int i = 0; i < count; ++i) {
                items[i] = new ItemState();
                items[i].index = i;
                items[i].matchStart = -1;
                items[i].matchEnd = -1;
            }

            return;
        }

        // search mode
        int matchCount = 0;
        // First pass only counts hits to size the array; the second pass calls matches again so
        // the scratch fields it reads belong to that same call.
        for (int i = 0; i < count; ++i) {
            if (matches(i))
                ++matchCount;
        }

        if (matchCount == 0) {
            // nothing selected
            // list is empty
            items = null;
        }

        items = new ItemState[matchCount];
        int ii = 0;
        for (int i = 0; i < count; ++i) {
            if (matches(i)) {
                items[ii] = new ItemState();
                items[ii].index = i;
                // matchEnd is matchStart plus the filter length. Example: a hit at 4 with filter
                // "SCAN" gives the range 4 to 8.
                items[ii].matchEnd = items[ii].matchStart = matchStart;
                items[ii].matchEnd += filterText.length();
                items[ii].matchModified = matchModified;
                items[ii].matchCreated = matchCreated;
                ++ii;
            }
        }
    }

    // does nothing by default
    public void onSelectionChanged(Object item) {
    }

    public void deleteDocs(final Activity activity) {
        // The task runs doWork and then onFinished, where the list is reloaded and redrawn to
        // reflect the change on disk.
        new ProgressWorkTask(activity) {
            @Override
            public void onFinished() {
                reload();
                notifyDataSetChanged();
            }

            @Override
            public void doWork() {
                DocumentOps ops = new DocumentOps();
                // Receives the full paths list together with the folder, not just the selected
                // paths.
                ops.deleteDocuments(activity, folder, paths);
            }
        };
    }


    public void moveDocs(final Activity activity) {
        new ProgressWorkTask(activity) {
            @Override
            public void onFinished() {
                reload();
                notifyDataSetChanged();
            }
            @Override
            public void doWork() {
                DocumentOps ops = new DocumentOps();
                ops.moveDocuments(activity, folder, paths);
            }
        };
    }

    public void copyDocs(final Activity activity) {
        new ProgressWorkTask(activity) {
            @Override
            public void onFinished() {
                reload();
                notifyDataSetChanged();
            }
            @Override
            public void doWork() {
                DocumentOps ops = new DocumentOps();
                ops.copyDocuments(activity, folder, paths);
            }
        };
    }


    /**
     * Returns the folder path shared by every selected document, or null when none is selected or
     * two of them differ.
     */
    public String getCommonValue(Activity activity) {
        String value = null;

        // Indices here are path indices, as selected is parallel to paths, so hidden rows that are
        // selected still count.
        final int count = selected.size();
        for (int i = 0; i < count; i++) {
            if ((Boolean) selected.get(i)) {
                String path = (String) paths.get(i);
                Document item = new Document(activity, folder, path);

                if (value == null) {
                    value = item.getFolderPath();
                }
                else {
                    if (value.equals(item.getFolderPath()) == false) {
                        return null;
                    }
                }
            }
        }

        return value;
    }

    /**
     * Takes the first selected entry in path order, not in visible-row order.
     */
    public String getFirstSelectedValue(Activity activity) {
        final int count = selected.size();
        for (int i = 0; i < count; i++) {
            if ((Boolean) selected.get(i)) {
                String path = (String) paths.get(i);
                Document item = new Document(activity, folder, path);

                return item.getFolderPath();
            }
        }

        return null;
    }

    public boolean hasSelection() {
        final int count = selected.size();
        for (int i = 0; i < count; i++) {
            if ((Boolean) selected.get(i)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Stops counting as soon as a second selected entry is found.
     */
    public boolean hasMultipleSelection() {
        int count = 0;

        final int selectedCount = selected.size();
        for (int i = 0; i < selectedCount; i++) {
            if ((Boolean) selected.get(i)) {
                ++count;
            }

            if (count >= 2)
                return true;
        }

        return false;
    }

    @Override
    public int getCount() {
        // items is null until a reload finds paths and no rebuild has happened yet.
        if (items == null)
            return 0;

        return items.length;
    }

    @Override
    public Object getItem(int position) {
        // Converts the visible position to its path index first, so filtering does not shift which
        // path is returned.
        return paths.get((int) getItemId(position));
    }

    @Override
    public long getItemId(int position) {
        return items[position].index;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolder holder;

        // New rows are inflated once and their views stored in the tag; recycled rows reuse the
        // stored holder.
        if (convertView == null) {
            holder = new ViewHolder();

            vi = inflater.inflate(R.layout.adaptor_documents_content, null);

            int uiTheme = Preferences.getUiTheme(activity);
            // Themes 3 and 4 get the gradient row background; others keep the layout's default.
            if (uiTheme == 3 || uiTheme == 4)
                vi.setBackgroundResource(R.drawable.folders_item_grad_std);

            holder.title = (TextView) vi.findViewById(R.id.title); // title
            holder.modified = (TextView) vi.findViewById(R.id.description); // date
            holder.created = (TextView) vi.findViewById(R.id.created); // date
            holder.size = (TextView) vi.findViewById(R.id.size); // size

            holder.mark = (ImageView) vi.findViewById(R.id.mark); // image
            holder.icon = (ImageView) vi.findViewById(R.id.icon); // image
            holder.grabber = (ImageView) vi.findViewById(R.id.grabber); // image
            holder.dropbox = (ImageView) vi.findViewById(R.id.dropbox); // image
            holder.drive = (ImageView) vi.findViewById(R.id.drive); // image
            holder.onedrive = (ImageView) vi.findViewById(R.id.onedrive); // image
            holder.webdav = (ImageView) vi.findViewById(R.id.webdav); // image
            holder.yandexDrive = (ImageView) vi.findViewById(R.id.yandex_drive); // image

            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }

        // From here on id indexes paths, selected and thumbnails, while position indexes items.
        final int id = items[position].index;

        String title = Document.getDescription(activity, folder, (String) paths.get(id));
        holder.title.setText(title);
        // The title is highlighted only when the match came from the title, because date matches
        // set one of the two flags.
        if (items[position].matchStart != -1 && items[position].matchModified == false && items[position].matchCreated == false) {
            Spannable t = new SpannableString(title);
            BackgroundColorSpan bgSpan = new BackgroundColorSpan(0xffff0000);
            t.setSpan(bgSpan, items[position].matchStart, items[position].matchEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.title.setText(t);
        }

        String s = activity.getString(R.string.size)
                + Document.getFormattedSize(activity, folder, (String) paths.get(id));
        holder.size.setText(s);

        String created = activity.getString(R.string.created);
        long createdTimestamp = Document.getLastModified(activity, folder, (String) paths.get(id));
        String t = DateFormat.getDateInstance().format(createdTimestamp);
        String createdDisplay = created + t;
        holder.created.setText(createdDisplay);
        if (items[position].matchStart != -1 && items[position].matchCreated) {
            Spannable st = new SpannableString(createdDisplay);
            int labelLen = created.length();
            BackgroundColorSpan bgSpan = new BackgroundColorSpan(0xffff0000);
            // The match offset was measured in the bare date, so the label length is added.
            // Example: label length 9 and a match from 2 to 5 color characters 11 to 14.
            st.setSpan(bgSpan, items[position].matchStart + labelLen, items[position].matchEnd + labelLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.created.setText(st);
        }

        String modified = activity.getString(R.string.modified);
        java.util.Date modifiedDate = Document.getFileDate(activity, folder, (String) paths.get(id));
        t = DateFormat.getDateInstance().format(modifiedDate);
        String modifiedDisplay = modified + t;
        holder.modified.setText(modifiedDisplay);
        if (items[position].matchStart != -1 && items[position].matchModified) {
            Spannable st = new SpannableString(modifiedDisplay);
            int labelLen = modified.length();
            BackgroundColorSpan bgSpan = new BackgroundColorSpan(0xffff0000);
            st.setSpan(bgSpan, items[position].matchStart + labelLen, items[position].matchEnd + labelLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.modified.setText(st);
        }

        // A slot may still be null while loading, or hold a bitmap freed by recycleThumbnails, so
        // both cases fall back to the empty icon.
        if (thumbnails != null
                && id < thumbnails.size()
                && thumbnails.get(id) != null
                && ! ((Bitmap)thumbnails.get(id)).isRecycled()) {
            holder.icon.setImageBitmap((Bitmap) thumbnails.get(id));
        }
        else {
            holder.icon.setImageResource(R.drawable.emptyicon);
        }

        holder.mark.setImageResource(R.drawable.check_on);

        if (position < selected.size()) {
            if ((Boolean) selected.get(id)) {
                holder.mark.setVisibility(ImageView.VISIBLE);
            } else {
                holder.mark.setVisibility(ImageView.INVISIBLE);
            }
        }
        else {
            // Preserve layout.
            holder.mark.setVisibility(ImageView.INVISIBLE);
        }

        if (position < selected.size() && grabMode) {
            holder.grabber.setImageResource(R.drawable.grabber);
        }
        else {
            holder.grabber.setImageBitmap(null);
        }

        // The export cache entry is looked up by the same timestamp shown as the created date.
        CacheEntry pdfExportInfo = (CacheEntry) PdfMetaCache.getInstance(activity).get(createdTimestamp);

        // Each of the five cloud icons shows only if its autosave preference is on, an entry
        // exists and that block's string field is non-empty. The exclamation variant is chosen
        // when the file date in milliseconds exceeds that block's numeric field.
        if (Preferences.isAutosaveDropbox(activity) && pdfExportInfo != null && pdfExportInfo.setUniqueName != null && pdfExportInfo.setUniqueName.length() != 0) {
            holder.dropbox.setVisibility(ImageView.VISIBLE);
            if (modifiedDate.getTime() > pdfExportInfo.modifiedTime) {
                holder.dropbox.setImageResource(R.drawable.dropbox_excl);
            }
            else {
                holder.dropbox.setImageResource(R.drawable.dropbox);
            }
        }
        else {
            holder.dropbox.setVisibility(ImageView.INVISIBLE);
        }

        if (Preferences.isAutosaveGdrive(activity) && pdfExportInfo != null && pdfExportInfo.generateUniqueName != null && pdfExportInfo.generateUniqueName.length() != 0) {
            holder.drive.setVisibility(ImageView.VISIBLE);
            if (modifiedDate.getTime() > pdfExportInfo.createdTime) {
                holder.drive.setImageResource(R.drawable.drive_excl);
            }
            else {
                holder.drive.setImageResource(R.drawable.drive);
            }
        }
        else {
            holder.drive.setVisibility(ImageView.INVISIBLE);
        }

        if (Preferences.isAutosaveOnedrive(activity) && pdfExportInfo != null && pdfExportInfo.folderUri != null && pdfExportInfo.folderUri.length() != 0) {
            holder.onedrive.setVisibility(ImageView.VISIBLE);
            if (modifiedDate.getTime() > pdfExportInfo.sizeBytes) {
                holder.onedrive.setImageResource(R.drawable.onedrive_excl);
            }
            else {
                holder.onedrive.setImageResource(R.drawable.onedrive);
            }
        }
        else {
            holder.onedrive.setVisibility(ImageView.INVISIBLE);
        }

        if (Preferences.isAutosaveWebdav(activity) && pdfExportInfo != null && pdfExportInfo.thumbnailPath != null && pdfExportInfo.thumbnailPath.length() != 0) {
            holder.webdav.setVisibility(ImageView.VISIBLE);
            if (modifiedDate.getTime() > pdfExportInfo.pageCount) {
                holder.webdav.setImageResource(R.drawable.webdav_excl);
            }
            else {
                holder.webdav.setImageResource(R.drawable.webdav);
            }
        }
        else {
            holder.webdav.setVisibility(ImageView.INVISIBLE);
        }

        if (Preferences.isAutosaveYandexDrive(activity) && pdfExportInfo != null && pdfExportInfo.sourcePath != null && pdfExportInfo.sourcePath.length() != 0) {
            holder.yandexDrive.setVisibility(ImageView.VISIBLE);
            if (modifiedDate.getTime() > pdfExportInfo.lastOpened) {
                holder.yandexDrive.setImageResource(R.drawable.yandex_drive_excl);
            }
            else {
                holder.yandexDrive.setImageResource(R.drawable.yandex_drive);
            }
        }
        else {
            holder.yandexDrive.setVisibility(ImageView.INVISIBLE);
        }

        return vi;
    }

    /**
     * Returns paths in their current stored order, whatever the filter hides.
     */
    public ArrayList getSelectedPaths() {
        ArrayList ret = new ArrayList();

        final int count = selected.size();
        for (int i = 0; i < count; ++i) {
            if ((Boolean) selected.get(i)) {
                ret.add(paths.get(i));
            }
        }

        return ret;
    }

    /**
     * Stores the current order of paths, including changes made by moveItem.
     */
    public void savePaths() {
        FolderUtils.writeSortOrder(activity, folder, paths);
    }

    public void recycleThumbnails() {
        if (thumbnails == null)
            return;

        // Setting this and then waiting for loadDone keeps the loader from writing into slots that
        // are being freed.
        stopRequested = true;

        while (loadDone == false) {
            // hack! fix it
            // loadDone is updated when thread ends
            try {
                Thread.currentThread().sleep(100l);
            }
            catch (Exception e) {
            }
        }

        int count = thumbnails.size();

        // Each slot is set back to null after recycling, so getView shows the placeholder and no
        // freed bitmap is used twice.
        for (int i = 0; i < count; ++i) {
            if (thumbnails.get(i) != null) {
                ((Bitmap)thumbnails.get(i)).recycle();
            }
            thumbnails.set(i, null);
        }

        // Calling this rebuilds items and redraws rows without their thumbnails.
        notifyDataSetChanged();

        System.gc();
        System.runFinalization();
        System.gc();
        // end hack
    }

    /**
     * Synchronized with setThumbnail, so the loader never sees the three lists half moved.
     * Example: [A,B,C,D,E] moving row 1 to row 3 removes B and inserts it at 3, giving
     * [A,C,D,B,E].
     */
    public synchronized void moveItem(int from, int to) {
        String item = (String) paths.remove(items[from].index);
        Boolean check = (Boolean) selected.remove(items[from].index);
        Bitmap bm = (Bitmap) thumbnails.remove(items[from].index);
        paths.add(items[to].index, item);
        selected.add(items[to].index, check);
        thumbnails.add(items[to].index, bm);
        notifyDataSetChanged();
    }

    public void toggleSelected(int position) {
        // Maps the visible row to its path index, so the correct flag flips while a filter is
        // active.
        selected.set((int)getItemId(position), !(Boolean)selected.get((int)getItemId(position)) );
        notifyDataSetChanged();
    }

    /**
     * Does not redraw; callers must call notifyDataSetChanged to show the change.
     */
    public void selectAll() {
        final int count = selected.size();
        for (int i = 0; i < count; i++) {
            selected.set(i, true);
        }
    }

    public void clearSelection() {
        final int count = selected.size();
        for (int i = 0; i < count; i++) {
            selected.set(i, false);
        }
    }

    /**
     * index is a path index, not a visible row position.
     */
    public String getItemValue(Activity activity, int index) {
        Document item = new Document(activity, folder, (String)paths.get(index));
        return item.getFolderPath();
    }

    public void setGrabMode(boolean mode) {
        grabMode = mode;
        if (!mode)
            clearSelection();
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        // Every notification, including each one from the thumbnail loader, re-runs the filters
        // before the view updates.
        rebuildItems();

        super.notifyDataSetChanged();
    }

    public void refresh() {
        reload();
        notifyDataSetChanged();
    }

    public void setFilterText(String textToFind) {
        // Upper-cased with the default locale, the same way the searched text is upper-cased;
        // textToFind must be non-null. It takes effect at the next notifyDataSetChanged.
        filterText = textToFind.toUpperCase(Locale.getDefault());
    }

    public void setTagFilter(ArrayList selectedTags) {
        if (selectedTags == null)
            tagFilter = null;
        else {
            // Copies the caller's list, so later changes to it do not affect filtering.
            tagFilter = new ArrayList();
            tagFilter.addAll(selectedTags);
        }
    }

    public void exportDocs(final Activity activity) {
        new ProgressWorkTask(activity) {
            @Override
            public void onFinished() {
                reload();
                notifyDataSetChanged();
            }
            @Override
            public void doWork() {
                DocumentOps ops = new DocumentOps();
                // Like the other bulk operations, it passes the whole paths list and reloads once
                // the task finishes.
                ops.exportDocuments(activity, folder, paths);
            }
        };
    }

    public void shareDocs(final Activity activity) {
        new ProgressWorkTask(activity) {
            @Override
            public void onFinished() {
                reload();
                notifyDataSetChanged();
            }
            @Override
            public void doWork() {
                DocumentOps ops = new DocumentOps();
                // Passes the full paths list; the list is reloaded afterwards even though sharing
                // may leave the files unchanged.
                ops.shareDocuments(activity, folder, paths);
            }
        };
    }
}

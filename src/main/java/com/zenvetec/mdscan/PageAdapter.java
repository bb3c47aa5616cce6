/*
 * Backs a page list view with one row per page of the Document singleton. Each row shows the page
 * number, size, image dimensions, modification time, a thumbnail and a selection mark, plus a
 * grabber in reorder mode. Thumbnails load on a background thread into the bitmaps list. After
 * each page the loader posts to a Handler that refreshes the list on the thread that started the
 * load. bitmaps and the static selectedItems list run parallel to the document's pages by index,
 * so moveItem changes all three together. The volatile stopLoading and loadingDone flags let
 * recycleBitmaps stop a running loader and wait for it before freeing bitmaps.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class PageAdapter extends BaseAdapter {
    public Activity activity;
    public ArrayList bitmaps;
    private volatile Boolean stopLoading = false;
    private volatile Boolean loadingDone = true;
    public LayoutInflater inflater;
    /**
     * Static, so every PageAdapter instance shares the same selection flags; startThumbnailLoad
     * replaces them whenever it rebuilds bitmaps.
     */
    public static ArrayList selectedItems = new ArrayList();
    public boolean reorderMode = false;

    public PageAdapter(Activity a) {
        activity = a;
        inflater =
            (LayoutInflater) a.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        startThumbnailLoad();
    }

    private void startThumbnailLoad(){
        // Stops and frees any previous load first; on the constructor's first call bitmaps is null
        // and this returns at once.
        recycleBitmaps();
        stopLoading = false;
        loadingDone = true;
        final int pageCount = Document.getInstance().getPageCount();

        // Rebuilds both lists, with null thumbnails and unselected flags, only when the page count
        // changed, so a reload with the same count keeps the current selection. For example, 5
        // pages then 5 pages keeps the flags, while 5 then 6 clears them.
        if (bitmaps == null || bitmaps.size() != pageCount) {
            bitmaps = new ArrayList();
            selectedItems = new ArrayList();

            for (int i = 0; i < pageCount; i++) {
                bitmaps.add(null);
                selectedItems.add(false);
            }
        }

        // The no-argument constructor binds the Handler to the calling thread's Looper, so
        // startThumbnailLoad must run on a thread that has one, such as the UI thread.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                notifyDataSetChanged();
            }
        };

        Thread thread =  new Thread() {
            @Override
            public void run() {
                // loadingDone is cleared before the loader starts, and the loader sets it back on
                // every exit path.
                for(int i=0; i<pageCount; i++) {
                    if ( stopLoading ) {
                        loadingDone = true;
                        return;
                    }

                    // A page whose thumbnail fails to load keeps a null slot and is drawn with the
                    // placeholder icon.
                    try {
                        ScanPage p = Document.getInstance().getPage(i);
                        bitmaps.set(i, p.getThumbnail (activity));
                    } catch (Exception e) {
                    }

                    handler.sendEmptyMessage(0);
                }
                loadingDone = true;
            }
        };
        loadingDone = false;
        thread.start();
    }

    public void reload(){
        startThumbnailLoad();
        notifyDataSetChanged();
    }

    public void setReorderMode(boolean f){
        reorderMode = f;
        if( !f ) clearSelection();
        notifyDataSetChanged();
    }

    public void onSelectionChanged( Object o){}

    /**
     * Inserts the flag just after index where: where 2 puts it at index 3 and shifts later flags
     * up by one; bitmaps is not touched.
     */
    public void insertSelection(int where, boolean sel){
        selectedItems.add(where+1, sel);
    }

    public void clearSelection(){
        int size = selectedItems.size();
        for(int i=0; i<size; i++)
            selectedItems.set(i, false);
    }

    public boolean hasSelection(){
        int size = selectedItems.size();
        for(int i=0; i<size; i++)
            if((boolean)selectedItems.get(i)) return true;
        return false;
    }

    /**
     * getItemId returns the position itself, so this flips the flag at position and redraws.
     */
    public void toggleSelection(final int position) {
        selectedItems.set(position, ! (boolean)selectedItems.get((int)getItemId(position)));
        notifyDataSetChanged();
    }

    public void selectAll() {
        int size = selectedItems.size();
        for (int i = 0; i < size; i++)
            selectedItems.set(i, true);
    }

    public int countSelected(){
        int size = selectedItems.size();
        int cnt = 0;
        for(int i=0; i<size; i++)
            if((Boolean)selectedItems.get(i)==true) cnt++;
        return cnt;
    }

    public ArrayList<Boolean> getSelection(){
        return selectedItems;
    }

    public void recycleBitmaps() {
        if (bitmaps == null) return;

        // ask the loader thread to stop and wait until it has finished
        stopLoading = true;
        // Polls every 100 ms. The loader checks stopLoading once per page, so the wait lasts about
        // as long as one thumbnail load.
        while (!loadingDone) {
            try {
                Thread.currentThread().sleep(100);
            } catch (Exception e) {
            }
        }

        // Each slot is recycled and set to null, so getView shows the placeholder until the next
        // load refills it.
        int size = bitmaps.size();
        for (int i = 0; i < size; i++) {
            if (bitmaps.get(i) != null)
                ((Bitmap)bitmaps.get(i)).recycle();
            bitmaps.set(i, null);
        }

        notifyDataSetChanged();
        System.gc();
        System.runFinalization();
        System.gc();
    }

    @Override
    public int getCount() {
        return Document.getInstance().getPageCount();
    }

    @Override
    public Object getItem(int position) {
        return  Document.getInstance().getPage(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public static class ViewHolder {
        TextView titleView;
        TextView descriptionView;
        TextView sizeView;
        ImageView markView;
        ImageView iconView;
        ImageView grabberView;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null ) {
            holder = new ViewHolder();

            convertView = inflater.inflate(R.layout.pages_adaptor_content, null);
            // Themes 3 and 4 get a different row background; rows are recycled, so this runs only
            // when a row is first inflated.
            int uiTheme = Preferences.getUiTheme(activity);
            if (uiTheme == 3 || uiTheme == 4)
                convertView.setBackgroundResource(R.drawable.folders_item_grad_std);

            holder.titleView = (TextView) convertView.findViewById(R.id.title);
            holder.descriptionView = (TextView) convertView.findViewById(R.id.description);
            holder.sizeView = (TextView) convertView.findViewById(R.id.size);
            holder.markView = (ImageView) convertView.findViewById(R.id.mark);
            holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
            holder.grabberView = (ImageView) convertView.findViewById(R.id.grabber);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String path =
           Document.getInstance().getPage(position).getPageImagePath();

        // read only the image dimensions
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(path, options);
        File f = new File(path);

        String f4 = activity.getString(R.string.pagenum);

        // Pages are numbered from 1: position 0 shows the pagenum text followed by 1.
        holder.titleView.setText(f4 + Integer.toString(position+1));

        String f5 = activity.getString(R.string.size);

        // For a 1240 by 1754 image this gives the size text, the page size text, then ",
        // 1240x1754".
        holder.sizeView.setText(f5 + Document.getInstance().getPage(position).getPageSizeText() +
                        ", " +
                        Integer.toString(options.outWidth) +
                        "x" +
                        Integer.toString(options.outHeight)
                );

        f4 = activity.getString(R.string.modified);

        // File.lastModified returns 0 for a missing file, which shows the epoch as the date.
        java.util.Date date=new java.sql.Date(f.lastModified());
        holder.descriptionView.setText(f4 + date.toLocaleString());

        // Uses the thumbnail only if it is loaded and not yet recycled. The size check covers
        // positions past the end of bitmaps when the document holds more pages than the list.
        if( bitmaps != null && position < bitmaps.size() &&
            bitmaps.get(position) != null && !((Bitmap)bitmaps.get(position)).isRecycled()) {
                holder.iconView.setImageBitmap((Bitmap)bitmaps.get(position));
        }else{
            holder.iconView.setImageResource(R.drawable.emptyicon);
        }

        holder.markView.setImageResource(R.drawable.check_on);
        // The bounds check leaves rows past the end of the selection list unmarked instead of
        // throwing.
        if(position < selectedItems.size() && (boolean)selectedItems.get(position)==true){
            holder.markView.setVisibility(View.VISIBLE);
        }else {
            holder.markView.setVisibility(View.INVISIBLE);
        }

        if(position < selectedItems.size() && reorderMode){
            holder.grabberView.setImageResource(R.drawable.grabber);
        }else{
            holder.grabberView.setImageBitmap(null);
        }

        return convertView;
    }

    /**
     * to is an index into the lists after removal: with pages A B C D, moving from 0 to 2 gives B
     * C A D.
     */
    public void moveItem(int from, int to){
        ScanPage pageRemoved = Document.getInstance().removePage(from);
        Bitmap bitmap = (Bitmap)bitmaps.remove(from);
        boolean mark = (boolean)selectedItems.remove(from);
        Document.getInstance().insertPage(to, pageRemoved);
        bitmaps.add(to, bitmap);
        selectedItems.add(to, mark);

        notifyDataSetChanged();
    }
}

/*
 * Supplies a list view with the app's signature images, showing each as a white-backed thumbnail
 * with its last-modified time and a check mark. A parallel list of Boolean flags, one per file
 * path, records which rows are checked. toggleItem flips a flag, and getSelectedFiles and
 * hasSelection read the flags. Construction and refresh reload the paths and reset every flag to
 * false.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

class SignatureListAdapter extends BaseAdapter {

    Activity activity;
    ArrayList<String> files;
    public LayoutInflater inflater;
    /**
     * Static, so all adapter instances share one set of flags, and creating or refreshing any
     * adapter clears them for every instance.
     */
    public static ArrayList checkedStates = new ArrayList();

    /**
     * Caches a row's subviews in the row's tag so recycled rows skip findViewById.
     */
    public static class ViewHolder {
        TextView  title;
        ImageView mark;
        ImageView icon;
    }

    public SignatureListAdapter(Activity activity) {

        super();

        this.activity = activity;
        files = SignatureFiles.listSignatureFiles(this.activity);

        // Cleared before refilling so that it matches files again, index for index.
        checkedStates.clear();

        for( String f: files ){
            checkedStates.add( false );
        }

        inflater = (LayoutInflater) this.activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    /**
     * Returns paths in list order; assumes checkedStates holds at least as many entries as files.
     */
    public ArrayList getSelectedFiles(){
        int cnt = files.size();
        ArrayList l = new ArrayList();
        for( int i=0; i < cnt; ++i ){
            if(( Boolean )checkedStates.get(i) ){
                l.add( files.get(i) );
            }
        }
        return l;
    }

    public boolean hasSelection(){
        int cnt = checkedStates.size();
        for( int i=0; i < cnt; ++i ){
            if(( Boolean )checkedStates.get(i) ){
                return true;
            }
        }
        return false;
    }

    public void refresh(){

        checkedStates.clear();

        files = SignatureFiles.listSignatureFiles(this.activity);

        for( String f: files ){
            checkedStates.add( false );
        }

        notifyDataSetChanged();

    }

    public void toggleItem( int position ){
        // getItemId returns the position itself, so both indices refer to the same row.
        checkedStates.set(position, !(Boolean)checkedStates.get( (int)getItemId(position) ));
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Object getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;
        ViewHolder holder;

        // New rows are inflated and tagged with a holder; recycled rows reuse the holder they
        // already carry.
        if (convertView == null) {

            holder = new ViewHolder();

            view = inflater.inflate( R.layout.pages_adaptor_content, null);

            int theme = Preferences.getUiTheme( activity );
            // Themes 3 and 4 get the gradient background, which is applied only when a row is
            // first inflated.
            if( theme == 3 || theme == 4 ){
                view.setBackgroundResource(R.drawable.folders_item_grad_std );
            }

            holder.title = (TextView) view.findViewById(R.id.title);
            holder.mark  = (ImageView) view.findViewById(R.id.mark);
            holder.icon  = (ImageView) view.findViewById(R.id.icon);

            view.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        }

        String path = files.get(position);

        BitmapFactory.Options bmOpts = new BitmapFactory.Options();
        bmOpts.inJustDecodeBounds = true;

        Bitmap b = BitmapFactory.decodeFile(
            path);

        if( b != null ) {
            // Copies the image onto a white canvas of the same size, so transparent parts of a PNG
            // signature show as white, then recycles the decoded original.
            Bitmap newb = Bitmap.createBitmap(
                b.getWidth(), b.getHeight(), b.getConfig());

            Canvas c = new Canvas(newb);
            c.drawColor(Color.WHITE);
            c.drawBitmap(b, 0, 0, null);

            b.recycle();
            b = newb;
        }

        String s1 = activity.getString(R.string.modified);

        File file = new File( path );

        // Get the last modified date and time
        long timeMilliseconds = file.lastModified();
        // File.lastModified returns 0 for a missing file, which displays as the epoch.
        Date d = new java.sql.Date(timeMilliseconds);

        holder.title.setText(s1 +"\n"+ d.toLocaleString() );


        if( b != null ){
            holder.icon.setImageBitmap(b);
        }
        else {
            holder.icon.setImageResource(R.drawable.emptyicon);
        }

        holder.mark.setImageResource(R.drawable.check_on);

        // The size check keeps rows beyond the end of the flag list unchecked instead of throwing.
        if( position < checkedStates.size() && (Boolean)checkedStates.get( position ) ){
            holder.mark.setVisibility(View.VISIBLE);
        }
        else {
            holder.mark.setVisibility(View.INVISIBLE);
        }

        return view;
    }

}

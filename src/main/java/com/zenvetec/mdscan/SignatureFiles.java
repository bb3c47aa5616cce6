/*
 * Manages signature images kept in the app's private files directory, identified by the sign_ name
 * prefix. Static helpers list them as full paths and count them. They also choose the next free
 * numbered name and step the current-signature preference through the files, in the order
 * Context.fileList returns them.
 */
package com.zenvetec.mdscan;

import android.app.Activity;

import java.io.File;
import java.util.ArrayList;

public abstract class SignatureFiles {

    /**
     * Returns absolute paths built from getFilesDir, not the bare names fileList gives.
     */
    public static ArrayList listSignatureFiles(Activity context) {

        String[] files = context.fileList();
        int cnt = files.length;

        File dir = context.getFilesDir();
        String dirf = dir.getPath();

        ArrayList list = new ArrayList();

        for( int i=0; i < cnt; ++i ){
            if( files[i].indexOf( "sign_" ) == 0 ){
                list.add( dirf + "/" + files[i] );
            }
        }
        return list;
    }

    public static String nextSignatureName( Activity context ) {

        String[] files = context.fileList();

        ArrayList ofiles = new ArrayList();
        for( String s: files ) ofiles.add( s );


        // Returns sign_N.jpg for the smallest N ≥ 1 where neither the .jpg nor the .png name
        // exists; with sign_1.jpg and sign_2.png present, N is 3. The loop always ends because the
        // file list is finite.
        for( int id=1; ; ++id ){

            String s = "sign_" + Integer.toString( id )+ ".jpg";
            String s1 = "sign_" + Integer.toString( id )+ ".png";

            if( ofiles.indexOf( s ) == -1 && ofiles.indexOf( s1 ) == -1 ){
                return s;
            }
        }
    }

    public static String nextSignaturePngName( Activity context ) {

        String[] files = context.fileList();

        ArrayList ofiles = new ArrayList();
        for( String s: files ) ofiles.add( s );


        // Same search as nextSignatureName but returns the .png form, so both extensions share one
        // numbering.
        for( int id=1; ; ++id ){

            String s = "sign_" + Integer.toString( id )+ ".jpg";
            String s1 = "sign_" + Integer.toString( id )+ ".png";

            if( ofiles.indexOf( s ) == -1 && ofiles.indexOf( s1 ) == -1 ){
                return s1;
            }
        }
    }

    public static void selectNextSignature( Activity context ) {

        String curName = Preferences.getCurSignature( context );

        String[] files = context.fileList();
        int cnt = files.length;

        ArrayList signs = new ArrayList();
        for (int i = 0; i < cnt; ++i) if (files[i].indexOf("sign_") == 0) signs.add(files[i]);
        // The preference holds a bare file name, matched against fileList names rather than paths.
        int index = signs.indexOf( curName );
        // An unknown current name counts as index 0, so the increment below selects the second
        // signature, or the only one if there is just one.
        if( index == -1 ) index = 0;

        int count = signs.size();
        if( count == 0 ) return;

        ++index;
        // Wraps around: with three signatures and the third current, index 3 becomes 0.
        if( index > ( count - 1 ) ) index = 0;

        Preferences.setCurSignature( context, (String)signs.get( index ) );
    }

    public static int countSignatures( Activity context ) {

        String[] files = context.fileList();
        int cnt = files.length;
        int count = 0;

        for( int i=0; i < cnt; ++i ){
            if( files[i].indexOf("sign_") == 0 ) {
                ++count;
            }
        }

        return count;
    }
}

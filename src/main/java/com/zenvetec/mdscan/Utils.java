/*
 * Static helpers for the app's file, image, screen-orientation and dialog work. File helpers copy
 * bytes, write or read text, build cache paths and unique names, and delete folders. Image helpers
 * re-save a JPEG upright from its EXIF tag, decode files into mutable RGB_565 bitmaps sized under
 * an EGL-derived limit, shrink oversized images for GL and convert pixels to grey. Most helpers
 * catch their own exceptions and report failure as false, an empty string or null instead of
 * throwing. The Activity helpers read FeatureGate's static fields to pick prompts, and
 * lockScreenOrientation is paired with unLockScreenOrientation to release the lock.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Locale;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class Utils
{
    /**
     * Copies the file at path in to path out in 1 KB chunks, creating or truncating out. It
     * returns true only when the whole loop and both closes succeed. Any failure to open, read or
     * write is swallowed and gives false, and a partly written out may remain.
     */
    static boolean copyFile( String in, String out )
    {
        boolean ret = false;
        try ( FileInputStream inputStream = new FileInputStream( new File( in ) );
              OutputStream out_stream = new FileOutputStream( new File( out ) ) )
        {
            byte[] buffer = new byte[1024];
            int length;
            while ( (length = inputStream.read(buffer)) > 0 )
            {
                out_stream.write(buffer, 0, length);
            }
            // The streams are closed here and again by try-with-resources; a second close on a
            // closed stream has no effect.
            inputStream.close();
            out_stream.close();
            ret = true;
        }
        catch ( Exception e )
        {
        }
        return ret;
    }

    /**
     * Copies into a stream the caller supplies and closes that stream on success, so the caller
     * cannot write to it afterwards. On failure out_stream stays open, because try-with-resources
     * manages only the input stream.
     */
    public static boolean copyFile( String in, OutputStream out_stream )
    {
        boolean ret = false;
        try ( InputStream inputStream = new FileInputStream( new File( in ) ) )
        {
            byte[] buffer = new byte[1024];
            int length;
            while ( (length = inputStream.read(buffer)) > 0 )
            {
                out_stream.write(buffer, 0, length);
            }
            inputStream.close();
            out_stream.close();
            ret = true;
        }
        catch ( Exception e )
        {
        }
        return ret;
    }

    /**
     * Reads the EXIF orientation tag (1 when absent) and, for a pure rotation, decodes the image,
     * turns it upright and overwrites the same file as a JPEG at quality 85. Mirrored codes get
     * angle 0: transpose and transverse explicitly, the horizontal and vertical flips by matching
     * no case. With angle 0 the file is not touched. Exceptions and OutOfMemoryError are
     * swallowed, so a failure before the output stream opens leaves the file as it was.
     */
    @SuppressWarnings("deprecation")
	static void removeExif( String strFile )
    {
        try
        {
            int orient = new ExifInterface(strFile).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
            float angle = 0;
            switch ( orient )
            {
                case ExifInterface.ORIENTATION_TRANSPOSE:
                case ExifInterface.ORIENTATION_NORMAL:
                case ExifInterface.ORIENTATION_TRANSVERSE:
                case ExifInterface.ORIENTATION_UNDEFINED:
                    angle = 0;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    angle = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    angle = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    angle = 270;
                    break;
            }

            if( angle!=0 )
            {
                Matrix m = new Matrix();
                m.postRotate(angle, 0, 0);

                Bitmap bm = BitmapFactory.decodeFile(strFile);
                int w = bm.getWidth(), h = bm.getHeight();
                // createBitmap with a rotation matrix sizes the result to the rotated bounds, so
                // rotating about the origin still yields a full image; e.g. a 4000x3000 source
                // rotated 90 degrees becomes 3000x4000.
                Bitmap bm1 = Bitmap.createBitmap(bm, 0, 0, w, h, m, true);
                // The source is recycled before compressing so that only the rotated copy holds
                // pixel memory while the JPEG is written.
                bm.recycle();
                
                File file = new File(strFile);
                try ( OutputStream fOut = new FileOutputStream(file) )
                {
                    bm1.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
                    fOut.flush();
                    fOut.close();
                }
            }
        }
        catch ( Exception | OutOfMemoryError e )
        {
        }
    }

    /**
     * Replaces each character listed in reservedChars with an underscore and keeps every other
     * character, so the length never changes; e.g. "a/b.c" becomes "a_b_c". A null fName throws
     * NullPointerException.
     */
    static String normalizeFName( String fName )
    {
        String reservedChars = ".|\\?*<\":>+[]/'";
        String ret = "";

        for( int i = 0, l = fName.length(); i < l; i++ )
        {
            if( reservedChars.indexOf( fName.charAt(i) ) == -1 )
            {
                ret += fName.charAt(i);
            }
            else
            {
                ret += "_";
            }
        }

        return ret;
    }

    /**
     * Writes data with the platform default charset, replacing any existing file; returns true
     * only when the write and close complete without an exception.
     */
    static boolean writeStringToFile( String data, String fileName )
    {
        boolean ret = false;
        try ( OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(new File(fileName))) )
        {
            outputStreamWriter.write( data );
            outputStreamWriter.close();
            ret = true;
        }
        catch (Exception ignored )
        {
        }

        return ret;
    }

    /**
     * Reads the file line by line, ending each line with CRLF whatever its original line ending
     * was. A missing or unreadable file gives "".
     */
    static String readStringFromFile( String fileName )
    {
        String ret = "";
        try ( InputStream inputStream = new FileInputStream( new File(fileName) ) )
        {
            if ( inputStream != null )
            {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();
                while ( (receiveString = bufferedReader.readLine()) != null )
                {
                    stringBuilder.append(receiveString + "\r\n");
                }
                inputStream.close();
                ret = stringBuilder.toString();
            }
        }
        catch (Exception ignored )
        {
        }

        // Removes only the CRLF added after the last line; e.g. lines "a" and "b" give
        // "a\r\nb\r\n", cut to "a\r\nb". An empty result has no CRLF and stays empty.
        int ind = ret.lastIndexOf( "\r\n" );

        if( ind != -1 )
        {
            ret = ret.substring( 0, ind );
        }

        return ret;
    }

    /**
     * Returns 1 when both sides fit the request. Otherwise it returns the smaller of the rounded
     * height and width ratios. Example against 2048x2048: a 9000x6000 image gives round(2.93)=3
     * and round(4.39)=4, so 3. Rounding means a slightly oversized image still gets 1; e.g.
     * 2400x2400 gives round(1.17)=1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth)
        {
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }

    /**
     * Initialises the default EGL display, scans every config for its EGL_MAX_PBUFFER_WIDTH, keeps
     * the largest, then terminates the display. The returned limit is therefore that pbuffer
     * width, with a floor of 2048.
     */
    private static int getMaxTextureSize()
    {
        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLDisplay display = egl.eglGetDisplay( EGL10.EGL_DEFAULT_DISPLAY );
        
        int version[] = new int[2];
        egl.eglInitialize(display, version);
        
        int totalConfigurations[] = new int[1];
        // Called first with a null list only to fill in the config count, which sizes the array
        // for the second call.
        egl.eglGetConfigs(display, null, 0, totalConfigurations);
        
        EGLConfig configurationsList[] = new EGLConfig[totalConfigurations[0]];
        egl.eglGetConfigs(display, configurationsList, totalConfigurations[0], totalConfigurations);
        
        int textureSize[] = new int[1];
        int maximumTextureSize = 0;

        for (int i = 0; i < totalConfigurations[0]; i++)
        {
            egl.eglGetConfigAttrib( display, configurationsList[i], EGL10.EGL_MAX_PBUFFER_WIDTH, textureSize );
            if (maximumTextureSize < textureSize[0])
            {
                maximumTextureSize = textureSize[0];
            }
        }
        
        egl.eglTerminate(display);

        // The floor covers displays where no config reports more than 2048, including a count of 0
        // that skips the loop.
        return java.lang.Math.max(maximumTextureSize, 2048);
    }

    /**
     * Decodes a file for editing in up to two attempts. It first reads only the bounds, then
     * compares them with getMaxTextureSize to get a sample factor. With a factor of 1 it tries a
     * full-size decode; on OutOfMemoryError it falls through to a decode at half resolution. Every
     * returned bitmap is converted to a mutable RGB_565 copy when needed. The result is null when
     * decoding fails.
     */
    private static Bitmap decodeFileBase( String fileName )
    {
        // Runs collection and finalization before the large allocations below so memory held by
        // unreachable bitmaps can be reclaimed first.
        System.gc();
        System.runFinalization();
        System.gc();
        int d = getMaxTextureSize();

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile( fileName, opt );

        int sample = calculateInSampleSize(opt, d, d);
        
        opt.inJustDecodeBounds = false;
        Bitmap bitmap1 = null;

        if (sample == 1)
        {
            // Set before the full-size attempt so that the fallback decode below, reached only on
            // OutOfMemoryError, uses half resolution.
            sample = 2;
            try
            {
                Log.d("Try to decode", "1");
                bitmap1 = BitmapFactory.decodeFile(fileName);
                // A copy is made when the decoded bitmap is immutable or not RGB_565. RGB_565 uses
                // 2 bytes per pixel and keeps no alpha. The original is recycled once the copy
                // exists.
                if (bitmap1 != null && (!bitmap1.isMutable() || bitmap1.getConfig() != Bitmap.Config.RGB_565))
                {
                    Bitmap bm = bitmap1.copy(Bitmap.Config.RGB_565, true);
                    bitmap1.recycle();
                    bitmap1 = bm;
                }
                return bitmap1;
            }
            catch (OutOfMemoryError e)
            {
                // Fall back to a subsampled decode below
            }
            catch (Exception e)
            {
                // Errors other than out-of-memory end the method here with null, with no
                // subsampled retry.
                Log.d("Cannot read", e.getLocalizedMessage());
                return null;
            }
        }

        try
        {
            // BitmapFactory treats inSampleSize as a power of two, rounding down, so a computed 3
            // decodes at one half in each dimension.
            opt.inSampleSize = sample;

            Log.d("Try to decode", "3");
            bitmap1 = BitmapFactory.decodeFile(fileName, opt);
            if (bitmap1 != null && (!bitmap1.isMutable() || bitmap1.getConfig() != Bitmap.Config.RGB_565))
            {
                Bitmap bm = null;
                bm = bitmap1.copy(Bitmap.Config.RGB_565, true);
                bitmap1.recycle();
                bitmap1 = bm;
            }
        }
        catch (OutOfMemoryError e)
        {
            Log.d("Out of memory", e.getLocalizedMessage());
            bitmap1 = null;
        }
        catch (Exception e)
        {
            Log.d("Cannot read", e.getLocalizedMessage());
            bitmap1 = null;
        }

        return bitmap1;
    }

    /**
     * Calls decodeFileBase at most twice. A null first result, from out-of-memory or an unreadable
     * file, triggers one more attempt, which repeats its own garbage collection first.
     */
    static Bitmap decodeFile( String fileName, boolean forView )
    {
        Bitmap bm = decodeFileBase(fileName);
        
        if (bm == null)
        {
            bm = decodeFileBase(fileName);
        }

        return bm;
    }

    /**
     * Deletes depth-first, children before the parent, because a directory can only be deleted
     * once it is empty. Failed deletes are ignored, and a null argument does nothing.
     */
    static void deleteRecursive( File fileOrDirectory )
    {
        if( fileOrDirectory != null )
        {
            if ( fileOrDirectory.isDirectory() )
            {
                for (File child : fileOrDirectory.listFiles())
                {
                    deleteRecursive(child);
                }
            }
            fileOrDirectory.delete();
        }
    }

    /**
     * Does nothing when the path does not exist; a path to a plain file deletes just that file.
     */
    public static void deleteFolder( String path )
    {
        File f = new File( path );
        if( f.exists() )
        {
            Utils.deleteRecursive( f );
        }
    }

    /**
     * Combines the display's current rotation with the configuration's orientation to pick a fixed
     * ActivityInfo orientation, applies it, and returns it. Example: ROTATION_270 while the
     * configuration is landscape gives REVERSE_LANDSCAPE. ROTATION_90 in portrait gives
     * REVERSE_PORTRAIT, which happens on displays whose natural orientation is landscape.
     * unLockScreenOrientation releases the lock.
     */
    public static int lockScreenOrientation(Activity activity)
    {
        @SuppressWarnings("deprecation")
        Configuration cfg = activity.getResources().getConfiguration();
        int ret = 0;

        switch ( ( (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE) )
          .getDefaultDisplay().getRotation() )
        {
            case Surface.ROTATION_90:
                if( cfg.orientation == Configuration.ORIENTATION_PORTRAIT )
                {
                    ret = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                }
                else
                {
                    ret = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                }
                break;
            case Surface.ROTATION_180:
                if( cfg.orientation == Configuration.ORIENTATION_PORTRAIT )
                {
                    ret = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                }
                else
                {
                    ret = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                }
                break;
            case Surface.ROTATION_270:
                if( cfg.orientation == Configuration.ORIENTATION_PORTRAIT )
                {
                    ret = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                }
                else
                {
                    ret = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                }
                break;
            default :
                if ( cfg.orientation == Configuration.ORIENTATION_PORTRAIT )
                {
                    ret = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                }
                else
                {
                    ret = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                }
                 break;
        }

        activity.setRequestedOrientation(ret);
        
        return ret;
    }

    /**
     * Hands orientation back to the system, undoing lockScreenOrientation.
     */
    public static void unLockScreenOrientation( Activity activity )
    {
        activity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED );
    }

    /**
     * Every branch makes the same comparison, so the result depends only on whether the
     * configuration reports portrait, whatever the display rotation.
     */
    public static boolean isPortrait( Activity activity )
    {
        @SuppressWarnings("deprecation")
        Configuration cfg = activity.getResources().getConfiguration();
        boolean ret = false;

        switch ( ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE) )
          .getDefaultDisplay().getRotation() )
        {
            case Surface.ROTATION_0:
                ret = cfg.orientation == Configuration.ORIENTATION_PORTRAIT;
                break;
            case Surface.ROTATION_90:
                ret = cfg.orientation == Configuration.ORIENTATION_PORTRAIT;
                break;
            case Surface.ROTATION_180:
                ret = cfg.orientation == Configuration.ORIENTATION_PORTRAIT;
                break;
            default :
                ret = cfg.orientation == Configuration.ORIENTATION_PORTRAIT;
                 break;
        }

        return ret;
    }

    /**
     * Only builds a path in the external cache directory and creates no file; reusing the same
     * fname gives the same path, so an earlier file of that name gets overwritten when written
     * again.
     */
    public static String tmpImageFile( Activity a, String fname )
    {
        File f = a.getExternalCacheDir();
        return f.getPath() + "/" + fname + ".jpg";
    }

    public static String tmpZipFile( Activity a, String fname )
    {
        File f = a.getExternalCacheDir();
        return f.getPath() + "/" + fname + ".zip";
    }

    public static String tmpPdfFile( Activity a, String fname )
    {
        File f = a.getExternalCacheDir();
        return f.getPath() + "/" + fname + ".pdf";
    }

    /**
     * Returns the name without ext, trying fiName, then "fiName (1)", "fiName (2)" and so on until
     * no file with ext exists in folder. ext is appended as given, so it must carry its own dot.
     * Example: with "Scan.pdf" and "Scan (1).pdf" present it returns "Scan (2)".
     */
    public static String uniqueFileName( String folder, String fiName, String ext )
    {
        String ret = fiName;
        int n = 1;
        
        while( new File( folder + "/" + ret + ext ).exists() )
        {
            ret = fiName + " (" + Integer.toString( n ) + ")";
            n++;
        }
        
        return ret;
    }
    
    /**
     * Opens a mail chooser addressed to FeatureGate.SUPPORT_MAIL. The subject is the app name plus
     * "v." and the version name, or "???" when the package lookup fails.
     */
    public static void mailToSupport( Activity a ) 
    {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts( "mailto",FeatureGate.SUPPORT_MAIL, null));

        String ver = "???";

        try 
        {
            PackageInfo pInfo = a.getPackageManager().getPackageInfo(a.getPackageName(), 
                PackageManager.GET_META_DATA);
            ver = pInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }
        
        String subj = a.getText( R.string.app_name ) + " v." + ver;
        
        emailIntent.putExtra( Intent.EXTRA_SUBJECT, subj);
        a.startActivity( Intent.createChooser(emailIntent, a.getText( R.string.support )) );
    }

    /**
     * Shows a title-less dialog from R.layout.about, which must contain the version and email
     * views. Tapping the address runs mailToSupport with the same Activity.
     */
    public static void about( final Activity a )
    {
        Dialog dialog = new Dialog( a );

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.about);

        TextView ver = dialog.findViewById(R.id.version);
        String versionName = "???";

        try
        {
            PackageInfo pInfo = a.getPackageManager().getPackageInfo(a.getPackageName(), PackageManager.GET_META_DATA);
            versionName = pInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }

        ver.setText("v." + versionName);

        TextView email = dialog.findViewById(R.id.email);
        email.setText(FeatureGate.SUPPORT_MAIL);
        email.setOnClickListener(
            new View.OnClickListener()
            {
                @Override
                public void onClick( View view )
                {
                    Utils.mailToSupport( a );
                }
            }
        );

        dialog.show();
    }

    /**
     * HelpActivity receives the page under this extra key, so both sides must use the same key
     * string.
     */
    public static void help( Activity a, String page )
    {
        Intent intent = new Intent( a, HelpActivity.class);
        intent.putExtra( "com.zenvetec.MDScan.helppage",  page );
        a.startActivity(intent);
    }

    public static String tmpTxtFile(Activity a, String fname)
    {
        File f = a.getExternalCacheDir();
        return f.getPath() + "/" + fname + ".txt";
    }


    /**
     * Reads only the image header through inJustDecodeBounds, so no pixel memory is allocated; a
     * file that cannot be decoded gives BitmapFactory's -1 for both sides.
     */
    public static Point getBitmapSize( String fiName )
    {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile( fiName, opt );
        return new Point( opt.outWidth, opt.outHeight );
    }

    /**
     * Reading the header consumes bytes from fi, so the caller needs a fresh stream before
     * decoding the pixels.
     */
    public static Point getBitmapSize( FileInputStream fi )
    {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeStream( fi, null, opt );
        return new Point( opt.outWidth, opt.outHeight );
    }
    
    /**
     * Returns fiName unchanged when both sides are at most 4096. Otherwise it scales the image
     * uniformly so the longer side becomes 4096, writes it as tmp.jpg in the cache and returns
     * that path, or "" if writing fails. Example: 6000x3000 gives mult 4096/6000, about 0.683, so
     * the output is 4096x2048. Each call overwrites the same tmp.jpg.
     */
    public static String resizeBitmapForGL( Activity a, String fiName )
    {
        int maxSize = 4096;
        Point s = getBitmapSize( fiName );
        
        if( s.x > maxSize || s.y > maxSize )
        {
            Bitmap bm = BitmapFactory.decodeFile( fiName );
            // Taking the smaller ratio keeps the aspect ratio and brings both sides within
            // maxSize.
            float mult = Math.min( (float) maxSize / s.x, (float) maxSize / s.y );
            Matrix matrix = new Matrix();
            matrix.reset();
            matrix.postScale( mult, mult );
            Bitmap bm1 = Bitmap.createBitmap(bm, 0, 0, s.x, s.y, matrix, true);
            fiName = tmpImageFile( a, "tmp" );
            File file = new File( fiName );            
            try ( OutputStream fOut = new FileOutputStream(file) )
            {
                bm1.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
                fOut.flush();
                fOut.close();
            }
            catch( Exception ignored )
            {
                fiName = "";
            }
        }
        
        return fiName;
    }

    /**
     * Each pixel whose R, G and B differ becomes opaque grey at its green level. Example:
     * 0xFF3080C0 has G=0x80 and becomes 0xFF808080. Pixels that are already grey keep their alpha.
     * A new ARGB_8888 bitmap is returned only when some pixel changed; otherwise, or on any error
     * or OutOfMemoryError, the input itself comes back. Callers must compare identity before
     * recycling either bitmap.
     */
    public static Bitmap convertToGrey( Bitmap bm )
    {
        Bitmap bmOut = null;
        
        try
        {
            int w = bm.getWidth();
            int h = bm.getHeight();
            int pixels[] = new int[ w*h ];
            bm.getPixels(pixels, 0, w, 0, 0, w, h );
    
            int n = w*h;
            boolean needNewBM = false;
    
            for ( int i = 0; i < n; i++ )
            {
                int v = pixels[i];
    
                int R = (v >> 16) & 0xff;
                int G = (v >> 8) & 0xff;
                int B = v & 0xff;
    
                if ( R != G || R != B || G != B )
                {
                    needNewBM = true;
                    int v1 = G;
                    pixels[i] = 0xff000000 | (v1 << 16) | (v1 << 8) | v1;
                }
            }
    
            if ( needNewBM )
            {
                bmOut = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                bmOut.setPixels(pixels, 0, w, 0, 0, w, h);
            }
            else
            {
                bmOut = bm;
            }
        }
        catch ( OutOfMemoryError | Exception e )
        {
            bmOut = bm;
        }

        return bmOut;
    }

    /**
     * Returns true only when every pixel has R == G == B, ignoring alpha. The scan stops at the
     * first coloured pixel, but the full pixel array is still allocated up front.
     */
    public static boolean isGrey( Bitmap bm )
    {
        boolean ret = false;
        
        int w = bm.getWidth();
        int h = bm.getHeight();
        int pixels[] = new int[ w*h ];
        bm.getPixels(pixels, 0, w, 0, 0, w, h );

        int n = w*h;
        boolean needNewBM = false;
        
        for ( int i = 0; i < n; i++ )
        {
            int v = pixels[i];

            int R = (v >> 16) & 0xff;
            int G = (v >> 8) & 0xff;
            int B = v & 0xff;

            if ( R != G || R != B || G != B )
            {
                needNewBM = true;
                break;
            }
        }

        if ( !needNewBM )
        {
            ret = true;
        }

        return ret;
    }

    /**
     * Deletes files in the external cache whose lower-cased name contains ".jpg" or ".pdf"
     * anywhere, so "x.jpg.tmp" matches too, while .zip and .txt files are kept. It returns the
     * summed length of the matched files, counted before each delete even if that delete fails, or
     * 0 when there is no cache directory.
     */
    public static long clearCache( Activity a )
    {
        long size = 0;

        File f = a.getExternalCacheDir();
        if( f != null )
        {
            FileFilter ff = new FileFilter()
            {
                @Override
                public boolean accept(File pathname)
                {
                    return pathname.getName().toLowerCase().contains(".jpg") ||
                           pathname.getName().toLowerCase().contains(".pdf");
                }
            };

            File[] list = f.listFiles(ff);
            if( list!=null )
            {
                for( int i = 0, l = list.length; i < l; i++ )
                {
                    size += list[i].length();
                    list[i].delete();
                }
            }
        }

        return size;
    }

    /**
     * Compares only the language part of the default locale, so every region of a listed language,
     * such as zh_CN and zh_TW, gives false; every other language gives true.
     */
    public static boolean canTextInPDF()
    {
        String locale = Locale.getDefault().getLanguage();

        return  !locale.equalsIgnoreCase( "ja" ) &&
                !locale.equalsIgnoreCase( "ko" ) &&
                !locale.equalsIgnoreCase( "zh" ) &&
                !locale.equalsIgnoreCase( "ar" ) &&
                !locale.equalsIgnoreCase( "az" ) &&
                !locale.equalsIgnoreCase( "hy" ) &&
                !locale.equalsIgnoreCase( "bn" ) &&
                !locale.equalsIgnoreCase( "el" ) &&
                !locale.equalsIgnoreCase( "ka" ) &&
                !locale.equalsIgnoreCase( "he" ) &&
                !locale.equalsIgnoreCase( "vi" );
    }

    /**
     * For the Google and Samsung payment types, with a what other than 0 or R.id.purchase_full and
     * an Activity that implements InAppData, this first offers a purchase. The offer appears only
     * when that store's canInApp accepts the Activity. Otherwise, or when anything in that block
     * throws, it falls back to a notice. That notice is OK-only when
     * FeatureGate.appProMarketAddress is empty, or a Yes/No prompt that opens that address when it
     * is not.
     */
    public static void notInFreeMessage( final Activity cnt, final int what )
    {
        if( FeatureGate.paymentType == FeatureGate.PaymentType.GOOGLE_INAPP ||
          FeatureGate.paymentType == FeatureGate.PaymentType.SAMSUNG_INAPP )
        {
            if( what != 0  &&  what != R.id.purchase_full && cnt instanceof InAppData )
            {
                try
                {
                    // Only the object matching FeatureGate.paymentType is non-null, so each paired
                    // call below reaches one store only.
                    final GoogleInapp ginapp = FeatureGate.paymentType == FeatureGate.PaymentType.GOOGLE_INAPP ?
                      (GoogleInapp) ((InAppData) cnt).GetInAppData() : null;
                    final SamsungInApp app = FeatureGate.paymentType == FeatureGate.PaymentType.SAMSUNG_INAPP ?
                      (SamsungInApp) ((InAppData) cnt).GetInAppData() : null;

                    if( (ginapp != null  &&  ginapp.canInApp( cnt )) || (app != null  &&  app.canInApp( cnt )) )
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder( cnt );
                        String str = cnt.getString( R.string.purchase_feature );
                        String strYes = cnt.getString( R.string.yes ), strNo = cnt.getString( R.string.no );

                        builder.setMessage( str )
                          .setCancelable( false )
                          .setPositiveButton( strYes, new DialogInterface.OnClickListener()
                          {
                              public void onClick( DialogInterface dialog, int id )
                              {
                                  // Only the three feature ids start a purchase; any other what
                                  // shows the prompt, but Yes then just closes it.
                                  switch( what )
                                  {
                                      case R.id.opt_out_ads_watermarks:
                                          if( ginapp != null )
                                          {
                                              ginapp.adsOpoutPurchase( cnt );
                                          }
                                          if( app != null )
                                          {
                                              app.adsOpoutPurchase( cnt );
                                          }
                                          break;
                                      case R.id.read_pdf_feature:
                                          if( ginapp != null )
                                          {
                                              ginapp.readPDFPurchase( cnt );
                                          }
                                          if( app != null )
                                          {
                                              app.readPDFPurchase( cnt );
                                          }
                                          break;
                                      case R.id.ocr_feature:
                                          if( ginapp != null )
                                          {
                                              ginapp.OCRPurchase( cnt );
                                          }
                                          if( app != null )
                                          {
                                              app.OCRPurchase( cnt );
                                          }
                                          break;
                                  }
                                  dialog.dismiss();
                              }
                          } )
                          .setNegativeButton( strNo, new DialogInterface.OnClickListener()
                          {
                              @Override
                              public void onClick( DialogInterface dialog, int id )
                              {
                                  dialog.dismiss();
                              }
                          } );

                        AlertDialog alert = builder.create();

                        alert.show();
                        // Returning here skips the generic notice below, so only one dialog is
                        // shown per call.
                        return;
                    }
                }
                catch( Throwable ignored )
                {
                }
            }
        }

        if( FeatureGate.appProMarketAddress.length() == 0 )
        {
            AlertDialog.Builder builder = new AlertDialog.Builder( cnt );
            String str = cnt.getString( R.string.notinfree_ns );
            String strYes = "OK";

            builder.setMessage( str )
              .setCancelable( false )
              .setPositiveButton( strYes, new DialogInterface.OnClickListener()
              {
                  public void onClick( DialogInterface dialog, int id )
                  {
                      dialog.dismiss();
                  }
              } );

            AlertDialog alert = builder.create();
            alert.show();
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder( cnt );
            String str = cnt.getString( R.string.notinfree );
            String strYes = cnt.getString( R.string.yes ), strNo = cnt.getString( R.string.no );

            builder.setMessage( str )
              .setCancelable( false )
              .setPositiveButton( strYes, new DialogInterface.OnClickListener()
              {
                  public void onClick( DialogInterface dialog, int id )
                  {
                      Intent i = new Intent( Intent.ACTION_VIEW );
                      // The address is parsed as a URI and opened with ACTION_VIEW, so it must be
                      // a form some installed app can handle, or startActivity throws.
                      i.setData( android.net.Uri.parse( FeatureGate.appProMarketAddress ) );
                      cnt.startActivity( i );
                      dialog.dismiss();
                  }
              } )
              .setNegativeButton( strNo, new DialogInterface.OnClickListener()
              {
                  @Override
                  public void onClick( DialogInterface dialog, int id )
                  {
                      dialog.dismiss();
                  }
              } );

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Subclasses supply setDir; the constructor runs it at once when appOwned is false, or only
     * after the user taps Yes on the R.string.appownedalert prompt. When setDir runs inside this
     * constructor, the subclass's own field initializers and constructor body have not run yet, so
     * setDir should rely on its parameter rather than subclass fields.
     */
    abstract static class SetDirWithOwnedAlert
    {
        public SetDirWithOwnedAlert(final Activity context, boolean appOwned)
        {
            if ( !appOwned )
            {
                setDir(context);
            }
            else
            {
                AlertDialog.Builder builder = new AlertDialog.Builder( context );
                String str = context.getString(R.string.appownedalert);
                String strYes = context.getString(R.string.yes), strNo = context.getString(R.string.no);

                builder.setMessage( str )
                    .setCancelable( false )
                    .setPositiveButton( strYes, new DialogInterface.OnClickListener() 
                    {
                        @Override
                        public void onClick( DialogInterface dialog, int id ) 
                        {
                            setDir(context);
                            dialog.cancel();
                        }
                    } )
                    .setNegativeButton( strNo, new DialogInterface.OnClickListener() 
                    {
                        @Override
                        public void onClick( DialogInterface dialog, int id ) 
                        {
                            dialog.cancel();
                        }
                    } );
             
                AlertDialog alert = builder.create();
                alert.show();
            }
        }

        /**
         * Receives the same Activity that was passed to the constructor.
         */
        abstract void setDir(Activity context);
    }
}

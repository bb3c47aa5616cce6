/*
 * Holds app-wide static state and the startup routine for a document scanning app. initialize runs
 * its full setup only once per process. It caches display, memory, CPU and screen facts and sets
 * the theme background. It records the largest camera picture size, then resolves and creates the
 * storage root, the .Projects tree with its default folders, and the PDF and pages folders, saving
 * any chosen defaults to Preferences. Failures do not throw; they set lastError, which
 * showLastError later turns into a toast and clears. The import and export ImageProcessor tasks
 * live here so other screens can reach them until clearTasks drops them.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Global class.
 */
public abstract class AppConfig
{
    /**
     * Kinds of failure recorded in lastError; showLastError maps each one to a message.
     */
    enum ErrorCode
    {
        ERROR_OK,
        ERROR_FOLDERS,
        ERROR_FILE,
        ERROR_MEMORY,
        ERROR_LANG,
    }

    /**
     * Free-text detail that is shown only for ERROR_LANG.
     */
    public static String errorDetail = null;
    /**
     * Set by the folder routines here on failure, and set back to ERROR_OK by showLastError once
     * it has been reported.
     */
    public static ErrorCode lastError = ErrorCode.ERROR_OK;

    /**
     * Request codes that let result handlers tell requests apart; every value in this list differs
     * from all the others.
     */
    public static int requestCodeSettings = 13090;
    public static int requestCodeCamera = 13091;
    public static int requestCodeGetImage = 13092;
    public static int requestCodeOcr = 13093;
    public static int requestCodeDraw = 13094;
    public static int requestCodeNewSign = 13095;
    public static int requestCodeAddSign = 13096;
    public static int requestCodeImageWrite = 13097;
    public static int requestCodePdfWrite = 13098;
    public static int requestCodeTextWrite = 13099;
    public static int requestCodeInApp = 13100;
    public static int requestCodeAdjustment = 13101;
    public static int requestCodeW = 13102;
    public static int requestCodeX = 13103;
    public static int requestCodeY = 13104;
    public static int requestCodeZ = 13105;
    public static int requestCodeA = 13106;
    public static int requestCodeB = 13107;
    public static int requestCodeC = 13110;
    public static int requestCodeD = 13111;
    public static int requestCodeE = 13112;
    public static int requestCodeF = 13113;
    public static int requestCodeG = 13114;
    public static int requestCodeH = 13115;
    // Storage and cloud requests; 13116 to 13119 are used as plain numbers in the code.
    public static int requestCodeChooseFolder = 13120;
    public static int requestCodeSaveBackup = 13121;
    public static int requestCodeOpenBackup = 13122;
    public static int requestCodeSignIn = 13123;
    public static int REQUEST_SIGN_IN = 13124;
    public static int REQUEST_GOOGLE_SIGN_IN = 13125;
    public static int REQUEST_ACCOUNT_PICKER = 13126;
    public static int REQUEST_AUTHORIZATION = 13127;
    public static int importPdfRequest = 13128;
    // Result of an OCR language pack install: its extra "Name_path" describes the pack.
    public static int requestCodeLanguage = 13130;
    public static int exportPdfRequest = 13129;

    private static String watermarkText; // Watermark text.

    private static float displayDensity = 1; // Display density.

    /**
     * Stays -1 until initialize has created the storage root; any other value makes later
     * initialize calls return true at once.
     */
    private static int initState = -1; // Initialization state.

    private static int memoryClass = -1; // Memory class (megabytes).
    private static int largeMemoryClass = -1; // Large memory class.
    private static int processorCount = -1; // Number of cores.
    private static boolean isLargeScreen; // True if extra large screen layout.

    private static int backgroundColor = 0xff444444; // Background color.

    /**
     * Replaced on each startExportTask or startImportTask call and nulled by clearTasks.
     */
    private static ImageProcessor exportTask; // Export task.
    private static ImageProcessor importTask; // Import task.

    /**
     * True when the stored storage root starts with none of the app-specific external files
     * directories; set in initialize.
     */
    private static boolean isSecondaryStorage = false;

    public static int getBackgroundColor()
    {
        return backgroundColor;
    }

    /*
     * Cache the maximum camera supported picture size.
     */
    private static void cacheMaxPictureSize(Context context)
    {
        // A stored non-zero size means this has already run, so the camera is opened only when no
        // size has been saved yet.
        if (0 != Preferences.getImageSize(context))
            return;

        android.hardware.Camera camera = null;
        try
        {
            // Opening can throw when the camera is busy or absent; camera then stays null and the
            // fallback below is stored.
            camera = android.hardware.Camera.open();
        }
        catch (Exception e)
        {
        }

        // Fallback used when no camera opens or it reports no picture sizes.
        int maxPictureSize = 4000;

        if (camera != null)
        {
            android.hardware.Camera.Parameters params = camera.getParameters();
            List<android.hardware.Camera.Size> sizes = params.getSupportedPictureSizes();
            int sizeCount = sizes == null ? 0 : sizes.size();

            if (0 < sizeCount)
            {
                // Keeps the largest side among all supported sizes, e.g. sizes 4032x3024 and
                // 1920x1080 give 4032.
                maxPictureSize = 0;
                for (int i = 0; i < sizeCount; i++)
                    maxPictureSize = Math.max(maxPictureSize,
                            Math.max(sizes.get(i).width, sizes.get(i).height));
            }

            // Released at once, since the camera was opened only to read its parameters.
            camera.release();
        }

        Preferences.setImageSize(context, maxPictureSize);
    }

    /*
     * Create the default folders.
     */
    private static boolean createDefaultFolders(Activity activity)
    {
        String projectsPath = getProjectsPath(activity);
        String path;
        File folder;

        // Common Folder
        path = projectsPath + "/Common";
        // Common is ensured on every call, even after the other defaults exist.
        folder = new File(path);
        if (!folder.exists())
        {
            if (!folder.mkdirs())
            {
                lastError = ErrorCode.ERROR_FOLDERS;
                return false;
            }

            // The display name is written only for a newly made folder, so an existing folder's
            // stored name is not overwritten.
            FolderUtils.writeFolderName(activity, "Common",
                    activity.getString(R.string.common));
        }

        // Create the folder icons only if the folders were not created before.
        if (Preferences.isFoldersCreated(activity))
        {
            // Update icons.
            writeFolderIcons(activity);
            // Returning here skips Home, Office and Trip after the first full run, so they are not
            // recreated if later removed.
            return true;
        }

        // Create folder icon.
        copyIconResource(activity, path, R.drawable.commonfolder);

        // Home Folder
        path = projectsPath + "/Home";
        folder = new File(path);
        if (!folder.exists())
        {
            if (!folder.mkdirs())
            {
                lastError = ErrorCode.ERROR_FOLDERS;
                return false;
            }

            FolderUtils.writeFolderName(activity, "Home",
                    activity.getString(R.string.home));
        }

        // Create folder icon.
        copyIconResource(activity, path, R.drawable.homefolder);

        // Office Folder
        path = projectsPath + "/Office";
        folder = new File(path);
        if (!folder.exists())
        {
            if (!folder.mkdirs())
            {
                lastError = ErrorCode.ERROR_FOLDERS;
                return false;
            }

            FolderUtils.writeFolderName(activity, "Office",
                    activity.getString(R.string.office));
        }

        // Create folder icon.
        copyIconResource(activity, path, R.drawable.officefolder);

        // Trip Folder
        path = projectsPath + "/Trip";
        folder = new File(path);
        if (!folder.exists())
        {
            if (!folder.mkdirs())
            {
                lastError = ErrorCode.ERROR_FOLDERS;
                return false;
            }

            FolderUtils.writeFolderName(activity, "Trip",
                    activity.getString(R.string.trip));
        }

        // Create folder icon.
        copyIconResource(activity, path, R.drawable.tripfolder);

        // Reached only when all four folders exist; any mkdirs failure returns false earlier and
        // leaves the flag unset, so the next run tries again.
        Preferences.setFoldersCreated(activity, true);

        return true;
    }

    /**
     * Copy the icon from the resources to the folder directory.
     * @param activity The activity.
     * @param path The folder path.
     * @param resId The drawable resource id.
     */
    private static void copyIconResource(Activity activity, String path, int resId)
    {
        // Copies the raw resource byte for byte into icon.png, then records the resource id beside
        // it.
        String iconPath = path + "/icon.png";
        File icon = new File(iconPath);
        InputStream in = activity.getResources().openRawResource(resId);
        OutputStream out = null;

        try
        {
            out = new FileOutputStream(icon);

            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream, which ends the loop.
            while ((len = in.read(buf)) > 0)
                out.write(buf, 0, len);
            in.close();
            out.close();
        }
        catch (Exception e)
        {
        }
        finally
        {
            // Closing again in finally covers the case where the copy threw before the explicit
            // closes.
            try
            {
                in.close();
            }
            catch (Exception e)
            {
            }
            try
            {
                if (out != null)
                    out.close();
            }
            catch (Exception e)
            {
            }
        }

        // Runs even when the copy failed, since errors above are swallowed.
        writeIconId(activity, path, resId);
    }

    private static void writeIconId(Activity activity, String path, int resId)
    {
        // Stores the drawable id as decimal text in icon.id inside the folder.
        Utils.writeStringToFile(Integer.toString(resId), path+"/icon.id");
    }

    /**
     * Create the projects folder.
     */
    public static void ensureProjectsFolder(Activity activity)
    {
        // Same root as getProjectsPath. Full setup runs only when .Projects is missing; an
        // existing folder just gets the created flag set.
        String projectsPath = Preferences.getMdscanDir(activity)+"/.Projects";
        File folder = new File(projectsPath);

        if (!folder.exists())
        {
            if (!folder.mkdirs())
            {
                lastError = ErrorCode.ERROR_FOLDERS;
                return;
            }

            copyIconResource(activity, projectsPath, R.drawable.allfolder);

            if (!createDefaultFolders(activity))
                return;
        }

        // This is skipped when mkdirs or createDefaultFolders fails above.
        Preferences.setFoldersCreated(activity, true);
    }

    private static void writeFolderIcons(Activity activity)
    {
        // Refreshes icon.id for the root and the four default folders without copying the images
        // again.
        writeIconId(activity, getProjectsPath(activity),
                R.drawable.allfolder);
        writeIconId(activity, getProjectsPath(activity)+"/Common",
                R.drawable.commonfolder);
        writeIconId(activity, getProjectsPath(activity)+"/Home",
                R.drawable.homefolder);
        writeIconId(activity, getProjectsPath(activity)+"/Office",
                R.drawable.officefolder);
        writeIconId(activity, getProjectsPath(activity)+"/Trip",
                R.drawable.tripfolder);
    }

    /*
     * Get the projects path.
     */
    static String getProjectsPath(Context context)
    {
        // Every projects path is the storage root from Preferences plus /.Projects.
        return Preferences.getMdscanDir(context) + "/.Projects";
    }

    public static ImageProcessor getImportTask()
    {
        return importTask;
    }

    public static float getDisplayDensity()
    {
        return displayDensity;
    }

    public static ImageProcessor getExportTask()
    {
        return exportTask;
    }

    public static String getWatermarkText()
    {
        return watermarkText;
    }


    /*
     * Initialize App.
     */
    static boolean initialize(Activity activity)
    {
        // Have we already initialized?
        if (initState != -1)
            return true;

        // Create the FeatureGate instance.
        new FeatureGate();

        // Cache the watermark text.
        watermarkText = activity.getString(R.string.watermark);

        // Get display density.
        displayDensity = activity.getResources().getDisplayMetrics().density;

        // Get memory and processor count.
        ActivityManager activityManager = (ActivityManager) activity.
                getSystemService(Context.ACTIVITY_SERVICE);
        memoryClass = activityManager.getMemoryClass();
        try
        {
            // Old platform levels lack getLargeMemoryClass; the NoSuchMethodError catch records 0
            // there.
            largeMemoryClass = activityManager.getLargeMemoryClass();
        }
        catch (NoSuchMethodError e)
        {
            largeMemoryClass = 0;
        }
        processorCount = Runtime.getRuntime().availableProcessors();

        // Check for extra large screen
        isLargeScreen = (activity.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >=
                Configuration.SCREENLAYOUT_SIZE_XLARGE;


        // Set the UI layout.
        if (-1 == Preferences.getUiLayout(activity))
            Preferences.setUiLayout(activity, isLargeScreen?1:0);

        // Sets backgroundColor from the stored theme before any folder work, so it is ready even
        // if a later step fails.
        applyThemeColor(activity);

        // Cache the camera picture size.
        cacheMaxPictureSize(activity);

        // App-specific external directory; under scoped storage the stored PDF and pages paths are
        // kept only if they start with it.
        String privatePath = activity.getExternalFilesDir(null).getPath();

        // Check for MDScan folder.
        String mdscanPath = Preferences.getMdscanDir(activity);
        isSecondaryStorage = false;
        // An empty stored root means it was never chosen: the default is the app directory under
        // scoped storage, otherwise an MDScan3 folder on shared external storage, and the choice
        // is saved for later runs.
        if (0 == mdscanPath.length())
        {
            // Use default.
            if (DocumentTreeAccessKt.isScopedStorageAvailable())
            {
                mdscanPath = activity.getExternalFilesDir(null).getPath();
            }
            else
            {
                File file = Environment.getExternalStorageDirectory();
                mdscanPath = file.toString() + "/MDScan3";
            }
            Preferences.setMdscanDir(activity, mdscanPath);
        }
        else
        {
            if (DocumentTreeAccessKt.isScopedStorageAvailable())
            {
                // Check to see if loading from secondary storage.
                File[] paths = activity.getExternalFilesDirs(null);
                // Assumed secondary until the root is found to start with one of the app's
                // external files directories; entries can be null for storage that is not
                // available.
                isSecondaryStorage = true;
                for (File path : paths)
                {
                    if (null == path)
                        continue;
                    if (mdscanPath.startsWith(path.getPath()))
                    {
                        isSecondaryStorage = false;
                        break;
                    }
                }
            }
        }

        // Create MDScan folder.
        File folder = new File(mdscanPath);
        if (!folder.exists())
        {
            if (!folder.mkdirs())
            {
                lastError = ErrorCode.ERROR_FOLDERS;
                return false;
            }
        }
        // Marked before the remaining folders are made, so if a later step returns false, the next
        // initialize call still returns true at once without retrying them.
        initState = 0x1000000; // App is initialized.

        // Create project folder.
        String projectsPath = mdscanPath + "/.Projects";
        File projectsFolder = new File(projectsPath);
        if (!projectsFolder.exists())
        {
            if (!projectsFolder.mkdirs())
            {
                lastError = ErrorCode.ERROR_FOLDERS;
                return false;
            }
        }

        // The root icon is copied on every initialize; createDefaultFolders decides whether the
        // default folders need more than an icon id refresh.
        copyIconResource(activity, projectsPath, R.drawable.allfolder);

        // Its result is not checked, so a failure there only leaves lastError set and initialize
        // goes on.
        createDefaultFolders(activity);

        // Check for PDF folder.
        String pdfPath = Preferences.getPdfsDir(activity);
        // Same rule as the root: empty means pick and store a default, PDFs in the app directory
        // or an app-named folder under the shared Documents directory.
        if (0 == pdfPath.length())
        {
            // Use default.
            if (DocumentTreeAccessKt.isScopedStorageAvailable())
            {
                pdfPath = activity.getExternalFilesDir(null).getPath() + "/PDFs";
            }
            else
            {
                File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
                pdfPath = file.toString() + "/" + activity.getString(R.string.app_name) + " PDFs";
            }
            Preferences.setPdfsDir(activity, pdfPath);
        }
        else
        {
            // Under scoped storage a stored PDF path outside the app directory is replaced by the
            // app-directory /PDFs path and saved.
            if (!pdfPath.startsWith(privatePath) && DocumentTreeAccessKt.isScopedStorageAvailable())
            {
                pdfPath = activity.getExternalFilesDir(null).getPath() + "/PDFs";
                Preferences.setPdfsDir(activity, pdfPath);
            }
        }

        // Create PDF folder.
        folder = new File(pdfPath);
        if (!folder.exists())
        {
            if (!folder.mkdirs())
            {
                lastError = ErrorCode.ERROR_FOLDERS;
                return false;
            }
        }

        // Check for Pages folder.
        String pagesPath = Preferences.getPagesDir(activity);
        // The pages folder follows the same default and reset rules as the PDF folder, using
        // /Pages or an app-named pages folder on shared storage.
        if (0 == pagesPath.length())
        {
            // Use default.
            if (DocumentTreeAccessKt.isScopedStorageAvailable())
            {
                pagesPath = activity.getExternalFilesDir(null).getPath() + "/Pages";
            }
            else
            {
                File file = Environment.getExternalStorageDirectory();
                pagesPath = file.toString() + "/" + activity.getString(R.string.app_name) + " pages";
            }
            Preferences.setPagesDir(activity, pagesPath);
        }
        else
        {
            if (!pagesPath.startsWith(privatePath) && DocumentTreeAccessKt.isScopedStorageAvailable())
            {
                pagesPath = activity.getExternalFilesDir(null).getPath() + "/Pages";
                Preferences.setPagesDir(activity, pagesPath);
            }
        }

        // Create Pages folder.
        folder = new File(pagesPath);
        if (!folder.exists())
        {
            if (!folder.mkdirs())
            {
                lastError = ErrorCode.ERROR_FOLDERS;
                return false;
            }
        }

        // Get display resolution
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);

        return true;
    }

    public static boolean isUsingSecondaryStorage()
    {
        return isSecondaryStorage;
    }

    /**
     * Get the number of CPU cores.
     */
    static int getProcessorCount()
    {
        // Returns -1 until initialize has run.
        return processorCount;
    }

    /*
     * Get the pages path.
     */
    static String getPagesPath(Context context)
    {
        // Returns the stored path as is; initialize is what fills in and creates the default.
        return Preferences.getPagesDir(context);
    }

    /*
     * Get the pdfs path.
     */
    static String getPdfsPath(Context context)
    {
        return Preferences.getPdfsDir(context);
    }

    /*
     * Clear any tasks left in memory.
     */
    public static void clearTasks()
    {
        exportTask = null;
        importTask = null;
    }

    /**
     * Set the background color.
     */
    static void setBackgroundColor(int color)
    {
        backgroundColor = color;
    }

    /**
     * Set app theme.
     * @param activity Activity to apply to.
     */
    static void applyThemeColor(Activity activity)
    {
        // Theme values outside 0 to 4 leave the current background color unchanged.
        switch (Preferences.getUiTheme(activity))
        {
            case 0: // Dark theme.
                setBackgroundColor(0xff444444);
                break;
            case 1: // Light theme.
                setBackgroundColor(0xffcccccc);
                break;
            case 2: // Blue theme.
                setBackgroundColor(0xff0d3a4f);
                break;
            case 3: // Black theme.
                setBackgroundColor(0xff000000);
                break;
            case 4: // White theme.
                setBackgroundColor(0xffffffff);
                break;
        }
    }

    public static void showLastError(Activity activity)
    {
        String msg = "";
        switch (lastError)
        {
            case ERROR_OK:
                break;
            case ERROR_FOLDERS:
                msg = activity.getString(R.string.cantsdcard);
                break;
            case ERROR_FILE:
                msg = activity.getString(R.string.cantsdcard);
                break;
            case ERROR_MEMORY:
                msg = activity.getString(R.string.nomemory);
                break;
            case ERROR_LANG:
                // errorDetail is appended as is, so a null detail shows as "null".
                msg = "Error: " + AppConfig.errorDetail;
                break;
        }
        // A toast appears only for a real error, and lastError is cleared after it so the same
        // error is not shown twice.
        if (ErrorCode.ERROR_OK != lastError)
        {
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
            lastError = ErrorCode.ERROR_OK;
        }
    }

    /* ************************ Capture Tasks ************************** */

    public static void startImportTask(Context ctx,
                                       boolean batchMode,
                                       int batchCount,
                                       ImageProcessor.ProcessMode mode)
    {
        // A new processor replaces any previous import task; the old one is only dropped from this
        // field.
        importTask = new ImageProcessor();
        importTask.start(ctx, batchMode, batchCount, mode);
    }

    public static void startExportTask(Context ctx, ImageProcessor.ProcessType type,
                                       boolean cropUi, boolean batchMode)
    {
        // A new processor replaces any previous export task in this field.
        exportTask = new ImageProcessor();
        exportTask.startSingle(ctx, type, cropUi, batchMode);
    }
}

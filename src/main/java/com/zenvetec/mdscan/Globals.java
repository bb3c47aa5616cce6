/*
 * Holds process-wide state: device limits, storage paths, UI color, request codes, the current
 * image processors and a pending error. init does the work once: it creates the storage
 * directories, seeds default folders and icons, detects tablet layout, picks the theme color and
 * records the camera's largest picture size. On a directory failure it sets error and returns
 * false, and showError later reports and clears that error. The path getters read Preferences on
 * each call, so they follow later changes to the configured directories.
 */
package com.zenvetec.mdscan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class Globals {
	
	enum ERROR { ERROR_OK, ERROR_FOLDERS, ERROR_FILE, ERROR_MEMORY, ERROR_LANG };
	public static String errorString;
	
	/**
	 * Stays -1 until init finishes and doubles as the "already initialised" marker.
	 */
	static private int	maxTextureSize = -1;
	static private int	heapSize = -1;
	static private int	heapSizeLarge = -1;
	static private int	numProcessors = -1;
	static private int activityColor = Color.DKGRAY;
	static private boolean isTablet = false;
	
	static private ImageProcessor	processor = null;
	static private ImageProcessor	batchProcessor = null;	
	private static String strWaterMark;
	private static float displayDensity = 1.0f;

	/**
	 * Request codes run consecutively from 13090 (SETTINGS_CODE) to 13101 (ADJUSTMENT_CODE), so
	 * activity results can be told apart by value.
	 */
	public static int SETTINGS_CODE = 13050 + 40;
	public static int CAMERA_CODE = 13050 + 41;
	public static int GETIMAGE_CODE = 13050 + 42;
	public static int OCR_CODE = 13050 + 43;
	public static int DRAW_CODE = 13050 + 44;
	public static int NEWSIGN_CODE = 13050 + 45;
	public static int ADDSIGN_CODE = 13050 + 46;
	public static int IMAGE_WRITE_CODE = 13050 + 47;
	public static int PDF_WRITE_CODE = 13050 + 48;
	public static int TEXT_WRITE_CODE = 13050 + 49;
	public static int INAPP_CODE = 13050 + 50;
	public static int ADJUSTMENT_CODE = 13050 + 51;

	public static ERROR error = ERROR.ERROR_OK;

	@SuppressLint("NewApi")
	static boolean init(Activity theActivity)
	{
		// already init, just return
		if (maxTextureSize != -1) {
		   return true;
		}
		
		new FeatureGate();
		strWaterMark = theActivity.getString(R.string.watermark);

		displayDensity = theActivity.getResources().getDisplayMetrics().density;


		ActivityManager actvityManager = (ActivityManager) theActivity.getSystemService(Activity.ACTIVITY_SERVICE);
		heapSize = actvityManager.getMemoryClass();
		try {
			// If getLargeMemoryClass is missing on the platform, 0 is stored instead.
			heapSizeLarge = actvityManager.getLargeMemoryClass();
    	} catch (NoSuchMethodError e) {
			heapSizeLarge = 0;
		}
		
		numProcessors = Runtime.getRuntime().availableProcessors();
		
		String path = Preferences.getMdscanDir(theActivity);
		// An empty preference means no directory has been chosen yet. The default under external
		// storage is saved, so docsFolder builds the same path later.
		if (path.length() == 0) {
			path = Environment.getExternalStorageDirectory().toString();
			path += "/MDScan3";
			Preferences.setMdscanDir(theActivity, path);
		}
		File file = new File(path);
		if (!file.exists())
			if (!file.mkdirs()) {
				error = ERROR.ERROR_FOLDERS;
				return false;
			}

		// Documents live in the hidden ".Projects" subdirectory, the same path docsFolder returns.
		path = path + "/.Projects";
		file = new File(path);
		if (!file.exists())
			if (!file.mkdirs()) {
				error = ERROR.ERROR_FOLDERS;
				return false;
			}
		
		// The root always gets an icon during init, so getAllFolderIcon finds one.
		createFolderIcon(theActivity, path, R.drawable.allfolder);
		
		createDocsFolders(theActivity);

		path = Preferences.getPdfsDir(theActivity);
		if (path.length() == 0) {
			path = Environment.getExternalStorageDirectory().toString();
			// From API 19 on, the default is the external storage root itself, with no app
			// subdirectory.
			if (Build.VERSION.SDK_INT < 19)
				path +=  "/" + theActivity.getString(R.string.app_name) + " PDFs";
			Preferences.setPdfsDir(theActivity, path);
		}
		file = new File(path);
		if (!file.exists())
			if (!file.mkdirs()) {
				error = ERROR.ERROR_FOLDERS;
				return false;
			}

		path = Preferences.getPagesDir(theActivity);
		if (path.length() == 0) {
			path = Environment.getExternalStorageDirectory().toString();
			if (Build.VERSION.SDK_INT < 19)
				path +=  "/" + theActivity.getString(R.string.app_name) + " pages";
			Preferences.setPagesDir(theActivity, path);
		}
		file = new File(path);
		if (!file.exists())
			if (!file.mkdirs()) {
				error = ERROR.ERROR_FOLDERS;
				return false;
			}			
		
		//determine tablet vs phone
		DisplayMetrics	metrics = new DisplayMetrics();
		theActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int h = metrics.heightPixels;
		int w = metrics.widthPixels;			
		
		// 600 dp is converted to pixels, and the device counts as a tablet when its shorter screen
		// side reaches that. At density 2 this gives 1200 px, so a 1080x1920 screen counts as a
		// phone.
		float w_dps = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 600, metrics);

		isTablet = (w_dps > (float) Math.min(h, w) ? false : true); 

		// -1 means no layout has been stored. The detected form factor sets 1 for tablet or 0 for
		// phone, and any stored value is left alone.
		if (Preferences.getUiLayout(theActivity) == -1)
			Preferences.setUiLayout(theActivity, isTablet ? 1 : 0); // force layout mode
		
		setActivityColor(theActivity);
		
		calculateMaxRes(theActivity);

		maxTextureSize = 16 * 1024 * 1024;

		return true;
	}
	
	private static boolean createDocsFolders(Activity activity)
	{
		// create initial folders (common, home, office, trip) if this is the first time we start MDScan3
		File		folder;
		String		path;
		String		foldername;
		
		// check if folders already there
		foldername = "Common"; 
		path = Globals.docsFolder(activity) + "/" + foldername;		
		folder = new File(path);
		if (!folder.exists()) {
			if (!folder.mkdirs()) {
				error = ERROR.ERROR_FOLDERS;
				return false;
			}
			String name = activity.getString(R.string.common);
			Folder.setFolderName(activity, foldername, name);
		}
		
		// Once the flag is set, the remaining setup is skipped, so folders the user deleted are
		// not recreated.
		if (Preferences.isFoldersCreated(activity))
			return true;
			
		// create Common folder icon
		createFolderIcon(activity, path, R.drawable.commonfolder);
				
		// create Home folder
		foldername = "Home";
		path = Globals.docsFolder(activity) + "/" + foldername;		
		folder = new File(path);
		if (!folder.exists()) {
			if (!folder.mkdirs()) {
				error = ERROR.ERROR_FOLDERS;
				return false;
			}
			String name = activity.getString(R.string.home);
			Folder.setFolderName(activity, foldername, name);
		}
		createFolderIcon(activity, path, R.drawable.homefolder);
		
		// create Office folder
		foldername = "Office";
		path = Globals.docsFolder(activity) + "/" + foldername;		
		folder = new File(path);
		if (!folder.exists()) {
			if (!folder.mkdirs()) {
				error = ERROR.ERROR_FOLDERS;
				return false;
			}
			String name = activity.getString(R.string.office);
			Folder.setFolderName(activity, foldername, name);
		}
		createFolderIcon(activity, path, R.drawable.officefolder);
		
		// create Trip folder
		foldername = "Trip";
		path = Globals.docsFolder(activity) + "/" + foldername;		
		folder = new File(path);
		if (!folder.exists()) {
			if (!folder.mkdirs()) {
				error = ERROR.ERROR_FOLDERS;
				return false;
			}
			String name = activity.getString(R.string.trip);
			Folder.setFolderName(activity, foldername, name);
		}
		createFolderIcon(activity, path, R.drawable.tripfolder);
		
		// mark initial folders as created
		Preferences.setFoldersCreated(activity, true);
		
		return true;
	}
	
	private static void createFolderIcon(Activity activity, String folder, int icon)
	{
		String	path = folder + "/icon.png";
		File	file = new File(path);
  
		InputStream	in = activity.getResources().openRawResource(icon);
		OutputStream out = null;
		  
		try {
			out = new FileOutputStream(file);
  
		    // Copies the raw resource 1024 bytes at a time into icon.png, replacing any existing
		    // icon. Errors are swallowed and the caller carries on.
		    byte[] buf = new byte[1024];
		    int len;
		    while ((len = in.read(buf)) > 0) {
		    	out.write(buf, 0, len);
		    }
		    in.close();
		    out.close();				
		} catch (Exception e) {				
		} finally {
			// Closing again in finally covers the path where an exception skipped the closes
			// above.
			try { in.close(); } catch (Exception e) { }
			if (out != null)
				try { out.close(); } catch (Exception e) { }
		}		
	}

	private static void calculateMaxRes(Context activity)
	{
		// Runs only while no image size is stored, so the camera is probed once.
		if (Preferences.getImageSize(activity) == 0) {
			Camera camera = null;
			
			try {				
				camera = Camera.open();				
			} catch (Exception e) {	
			}			
			
			int maxres = 0;
			if (camera != null) {
				Camera.Parameters params = camera.getParameters();
				List<Camera.Size> sizes =	params.getSupportedPictureSizes();
				int count = (sizes == null ? 0 : sizes.size());
				if (count > 0) {
					for (int i = 0; i < count; i++) {
						// Keeps the largest side over all supported sizes: 4032x3024 and 1920x1080
						// give 4032. With no sizes, or no camera, 4000 is stored.
						int res = Math.max(sizes.get(i).width, sizes.get(i).height); 
						maxres = Math.max(maxres,  res);
					}
				} else {
					maxres = 4000;
				}

				camera.release();
			} else {
				maxres = 4000;
			}
			
			Preferences.setImageSize(activity, maxres);
		}	
	}

	static int maxTextureSize() { return Globals.maxTextureSize; }
	static int heapSize() { return Globals.heapSize; }
	static int heapSizeLarge() { return Globals.heapSizeLarge; }
	static int numProcessors() { return Globals.numProcessors; }

	static String docsFolder(Context activity) { return Preferences.getMdscanDir(activity) + "/.Projects"; }
	static String pdfsFolder(Context activity) { return Preferences.getPdfsDir(activity); }
	static String pagesFolder(Context activity) { return Preferences.getPagesDir(activity); }
		
	// =============================================================
	// activity color
	// =============================================================
	public static int activityColor() { return activityColor; }
	static void setActivityColor(int c) { activityColor = c; }
	static void setActivityColor(Activity activity) {
		// Themes 0 to 4 each set a fixed color, and any other value leaves the current one.
		switch (Preferences.getUiTheme(activity)) {
			case 0:
				Globals.setActivityColor(Color.DKGRAY);
				break;
			case 1:
				Globals.setActivityColor(Color.LTGRAY);
				break;
			case 2:
				Globals.setActivityColor(0xFF0D3A4F);
				break;
			case 3:
				Globals.setActivityColor(Color.BLACK);
				break;
			case 4:
				Globals.setActivityColor(Color.WHITE);
				break;
		}
	}
	
	// =============================================================
	// PROCESSOR
	// =============================================================
	public static ImageProcessor		getProcessor() { return processor; }
	public static ImageProcessor		getBatchProcessor() { return batchProcessor; }
	public static void startProcess(Context activity, ImageProcessor.ProcessType type, boolean withCrop, boolean withCalcBounds) {
		// Each call replaces the previous processor, so getProcessor returns only the latest
		// single run.
		processor = new ImageProcessor();
		processor.startSingle(activity, type, withCrop, withCalcBounds);
	}
	public static void startBatchProcess(Context activity, boolean noMore, int wholeNumToProcess) {
		batchProcessor = new ImageProcessor();
		batchProcessor.start(activity, noMore, wholeNumToProcess, ImageProcessor.ProcessMode.INDIVIDUAL);
	}
	public static void		resetProcessor() {
		processor = null;
		batchProcessor = null;
	}	

	public static String	getWaterMark() { return strWaterMark; }

	public static void showError(Activity activity)
	{
		String msg = "";
		// Shows one toast for the pending error, then resets it to ERROR_OK, so each error is
		// reported once. ERROR_LANG shows errorString as set by whoever raised it.
		switch (error) {
		case ERROR_OK:
			return;
		case ERROR_FOLDERS:
		case ERROR_FILE:
			msg = activity.getString(R.string.cantsdcard);
			break;
		case ERROR_MEMORY:
			msg = activity.getString(R.string.nomemory);
			break;
		case ERROR_LANG:
			msg = "Error: " + errorString;
			break;
		default:
		}
		Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
		error = ERROR.ERROR_OK;
	}

	public static float getDisplayDensity() { return displayDensity; }

}

/*
 * Manages the folder tree under the projects path from AppConfig: top-level folders hold page
 * subfolders, and small files in a folder hold its metadata (folder.dat for a display name,
 * icon.id or icon.png for an icon, sort.dat for a serialized order). Listing methods keep only
 * directory entries and return raw ArrayLists of names, or an empty list when the directory cannot
 * be listed. sortFolders reads sort.dat through readSortOrder, sorts, then writes the result back
 * with writeSortOrder, so the stored order follows each sort. createFolder makes the directory
 * before writeFolderName, so folder.dat has a parent to go into.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public abstract class FolderUtils {

	/** lists the paths of all subfolders of the top level folders */
	static ArrayList listAllFolderPaths(Context context) {
		// Entries are top-level names relative to the projects path, and the paths built below are
		// relative as well, e.g. "Work/Page1".
		ArrayList topFolders = listTopFolders(context);
		int topLen = topFolders.size();

		// loop for each folder at level 2
		ArrayList result = new ArrayList();
		// Only two levels are visited; anything below a page folder is not listed.
		for (int i = 0; i < topLen; i++) {
			ArrayList topSubfolders = listSubfolders(context, (String) topFolders.get(i));
			for (int j = 0; j < topSubfolders.size(); j++) {
				String path = (String) topFolders.get(i) + "/" + (String) topSubfolders.get(j);
				result.add(path);
			}
		}

		return result;
	}

	/** lists the folders at top level of the projects folder */
	static ArrayList listTopFolders(final Context context) {
		// The filter rebuilds each path from the projects root rather than using dir; since dir is
		// that same root, both name the same entry.
		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				File f = new File(AppConfig.getProjectsPath(context) + "/" + filename);
				return f.isDirectory();
			}
		};
		final File dir = new File(AppConfig.getProjectsPath(context));
		final ArrayList names = new ArrayList();

		// File.list returns null when the path is not a readable directory, which gives an empty
		// list here rather than null.
		final String dirNames[] = dir.list(filter);
		if( dirNames == null ) return names;

		for (String dirName : dirNames) {
			names.add(dirName);
		}

		return names;
	}

	/** collects, without duplicates, the tags of the pages in all folders */
	static ArrayList listAllFolderNames(Context context) {
		ArrayList topFolders = listTopFolders(context);
		int topLen = topFolders.size();
		
		// loop for each folder at level 2
		ArrayList result = new ArrayList();
		for( int i=0; i<topLen; i++ ) {
			// The values collected are tags read by listPageNames from each page folder, not
			// folder names.
			ArrayList topSubfolders = listPageNames(context, (String) topFolders.get(i));
			for (int j = 0; j < topSubfolders.size(); j++) {
				// The linear indexOf check keeps the first-seen order and drops duplicates across
				// all folders.
				if (result.indexOf(topSubfolders.get(j)) == -1) {
					result.add((String) topSubfolders.get(j));
				}
			}
		}
		
		return result;
	}

	/** creates folder if it does not exist
	 * 
	 * @return newly created folder name or, if it could not be created, empty string
	 */
	public static String createFolder(Context context, String newFolder, String displayName) 
	{
		// newFolder is the technical name relative to the projects path; displayName is stored
		// separately in folder.dat.
		String filePath = AppConfig.getProjectsPath(context) + "/" + newFolder;

		File directory = new File(filePath);
		// mkdirs returns false both on failure and when the directory already exists, so an
		// existing folder also gives "" and its folder.dat is left as it was.
		boolean res = directory.mkdirs();

		if( res == false ) return "";

		writeFolderName(context, newFolder, displayName);

		// Returns the last path element, which equals newFolder when newFolder contains no slash.
		return directory.getName();
	}

	public static void deleteFolder(Context context, String folder) {
		String path = AppConfig.getProjectsPath(context) + "/" + folder;
		Utils.deleteFolder(path);
	}

	/** lists for this folder all of the subfolders inside */
	static ArrayList listSubfolders(final Context context, final String folder) {
		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				File f = new File(AppConfig.getProjectsPath(context) + "/" + folder + "/" + filename);
				return f.isDirectory();
			}
		};
		final File dir = new File(AppConfig.getProjectsPath(context) + "/" + folder);
		final String dirNames[] = dir.list(filter);

		final ArrayList names = new ArrayList();
		if( dirNames == null ) return names;

		for( String dirName : dirNames) {
			names.add(dirName);
		}

		return names;
	}

	public static boolean isSameFolder(String folderA, String folderB) {
		// Both arguments are full paths; if either folder is missing the result is false without
		// reading any file.
		if (! new File(folderA).exists()) return false;
		if (! new File(folderB).exists()) return false;

		String nameA = Utils.readStringFromFile(folderA + "/folder.dat");
		String nameB = Utils.readStringFromFile(folderB + "/folder.dat");

		// The folders match when their folder.dat texts are exactly equal, case included, whatever
		// their paths.
		return (nameA.compareTo(nameB) == 0);
	}

	/** returns the name of the top level folder at the given index */
	public static String getFolderNameAt(final Context context, int index) {
		// Uses the same directory filter as listTopFolders, so index refers to the order File.list
		// returns, which is not guaranteed to be sorted.
		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				File f = new File(AppConfig.getProjectsPath(context) + "/" + filename);
				return f.isDirectory();
			}
		};
		File dir = new File(AppConfig.getProjectsPath(context));
		final String dirNames[] = dir.list(filter);
		// Null when the projects path cannot be listed; otherwise the caller must keep index
		// within the listing's length.
		if (dirNames == null) return null;

		return dirNames[index];
	}


	/** return default icon for folder list */
	static Drawable getDefaultIcon(Context context) {
		// The default icon is looked up in the projects root itself, with the same lookup order as
		// a folder icon.
		String path = AppConfig.getProjectsPath(context);
		return loadFolderIcon(context, path);
	}

	/** loads default icon for a folder */
	static Drawable loadFolderIcon(Context context, String path) {
		// Lookup order: preset resource id from icon.id, then icon.png as a bitmap, then the raw
		// bytes through ImageDecoder; null if all fail.
		int id = readIconId(context, path);
		

		// An id of 0 means icon.id is missing or does not parse (see readIconId).
		if (id != 0) {
			Drawable draw = context.getResources().getDrawable(id);

			if (draw != null) return draw;
		}

		// else try to find the icon.png file
		String filePath = path + "/icon.png";
		File f = new File(filePath);
		if ( !f.exists() ) return null;

		Bitmap bitmap = BitmapFactory.decodeFile(filePath);
		// BitmapFactory returns null for data it cannot decode; the code then falls through to
		// ImageDecoder.
		if (bitmap != null) return new BitmapDrawable(null,bitmap);


		// The whole file is read into memory in 4096-byte chunks so ImageDecoder can decode from a
		// ByteBuffer; any Throwable on this path ends in null.
		try (InputStream in = new FileInputStream(f)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			
			while (true) {
				int len = in.read(buf, 0, buf.length);
				if (len == -1) break;
				out.write(buf, 0, len);
			}
			
	        return android.graphics.ImageDecoder.decodeDrawable(android.graphics.ImageDecoder.createSource(java.nio.ByteBuffer.wrap(out.toByteArray())));
	    } catch (Throwable ex) {
	    }
		
		return null;
	}
	

	/** preset icons */
	static int readIconId(Context context, String path) {
		// icon.id must hold a decimal resource id, e.g. "12345" gives 12345; text with spaces or
		// letters makes parseInt throw, which gives 0.
		String iconIdStr = Utils.readStringFromFile(path + "/icon.id");
		if (iconIdStr != null) {
			try {
				return Integer.parseInt(iconIdStr);
			}
			catch (Throwable t) { 
			}
		}
		
		return 0;
	}
	
	/** reads folder display name in folder.dat
	 * 
	 * @param context
	 * @param folder
	 */
	static String readFolderName(Context context, String folder) {
		String fileName = AppConfig.getProjectsPath(context) + "/" + folder + "/" + "folder.dat";
		
		String name = Utils.readStringFromFile(fileName);

		// Falls back to the technical folder name when folder.dat is missing or empty, so the
		// label is not empty as long as folder is not.
		if ( (name == null) || (name.length() == 0) ) {
			name = folder;
		}
		
		return name;
	}

	/**
	 * 
	 * @param context
	 * @param folder - technical folder name
	 * @return
	 */
	public static boolean isFolderEmpty(Context context, final String folder) {
		final String path = AppConfig.getProjectsPath(context) + "/" + folder;
		File dir = new File(path);
		String names[] = dir.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				File f = new File(path + "/" + filename);
				return f.isDirectory();
			}
		});
		
		// Only subdirectories count, so metadata files such as folder.dat or sort.dat do not make
		// a folder non-empty; a missing folder counts as empty.
		return (names == null || names.length == 0);
	}
	
	/** reads sort order in sort.dat
	 * 
	 * @param folder - technical folder name
	 * @return
	 */
	private static ArrayList readSortOrder(Context context, String folder) {
		String path;
		
		// A null or empty folder selects the projects root, where the order of the top-level
		// folders is kept.
		if( folder == null || folder.length()==0 ) {
			path = AppConfig.getProjectsPath(context) + "/";
		}
		else {
			path= AppConfig.getProjectsPath(context) + "/" + folder + "/";
		}
		
		File f = new File(path + "sort.dat");
		ArrayList list = null;
		if( f.exists() ) {
			try (FileInputStream fin = new FileInputStream(f)) {
				// resolveClass lets only ArrayList and String through, so the stream can only hold
				// a list of strings; any other class throws InvalidClassException, which the catch
				// below turns into a null list.
				ObjectInputStream inp = new ObjectInputStream(fin) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						String className = desc.getName();
						if (!ArrayList.class.getName().equals(className)
								&& !String.class.getName().equals(className)) {
							throw new InvalidClassException(className, "Unexpected class in sort order");
						}
						return super.resolveClass(desc);
					}
				};
				list = (ArrayList) inp.readObject();
				inp.close();
			} 
			catch (Exception e) 
			{ }
		}

		// Null when no order is stored or it could not be read; sortFolders then orders by file
		// date alone.
		return list;
	}

	/** give a custom folder new (unused) name */
	public static String newCustomFolderName(Context context)
	{
		// Counts up from 1 and returns the first unused name, e.g. if "Custom folder 1" and
		// "Custom folder 2" exist the result is "Custom folder 3"; the loop ends only when a free
		// name is found.
		int i = 1;
		
		while (true) {
			String name = "Custom folder "+Integer.toString(i);
			String path = AppConfig.getProjectsPath(context) + "/" + name;
			File f = new File(path);
			i++;
			if( !f.exists() ) return name;
		}
	}
	
	public static void writeSortOrder(Context context, String folder, ArrayList list) 
	{
		String path;
		
		// Uses the same path rule as readSortOrder, so both methods work on the same sort.dat.
		if( folder == null || folder.length()==0 ) {
			path = AppConfig.getProjectsPath(context) + "/";
		}
		else {
			path= AppConfig.getProjectsPath(context) + "/" + folder + "/";
		}
		
		File f = new File(path + "sort.dat");

		// Overwrites sort.dat; any error is swallowed, so a failed write gives no signal to the
		// caller.
		try (FileOutputStream fout = new FileOutputStream(f)) {
			ObjectOutputStream outp = new ObjectOutputStream(fout);
			outp.writeObject(list);
			outp.close();
		} 
		catch (Throwable e) 
		{ }
	}

	/** writes folder display name in folder.dat
	 */
	static void writeFolderName(Context context, String folder, String name) {
		String fileName = AppConfig.getProjectsPath(context) + "/" + folder + "/" + "folder.dat";

		Utils.writeStringToFile(name, fileName);
	}

	/** sort folders according to sort order */
	public static void sortFolders(final Activity activity, final String folder, ArrayList list) {
		final ArrayList order = readSortOrder(activity, folder);
		Collections.sort(list, new Comparator<String>() {
			public int compare(String arg0, String arg1) {
				return compareNames(arg0,arg1);
			}

			public int compareNames(String arg0, String arg1) {
				// -1 means the name is not in the stored order, which is also the case for both
				// names when no order is stored.
				int a=-1,b=-1;
				
				if( order != null ) {
					a = order.indexOf(arg0);
					b = order.indexOf(arg1);
				}

				// When both names are stored, their stored relative order is kept.
				if( a!=-1 && b!=-1 ) {
					if( a<b) return -1;
					else return 1;
				}
				
				// A name missing from the stored order sorts before any stored name, so newly
				// added items come first.
				if( a==-1 && b!=-1 ) { return -1; }
				if( a!=-1 && b==-1 ) { return 1; }

				// When neither name is stored, the one with the later date from
				// Document.getFileDate sorts first; e.g. dates of 2000 ms and 1000 ms put the 2000
				// ms name ahead.
				Date da = Document.getFileDate(activity, folder, arg0);
				Date db = Document.getFileDate(activity, folder, arg1);
				if( da.getTime() < db.getTime() ) { return 1; }
				if( da.getTime() > db.getTime() ) { return -1; }
				return 0;
			}
		});

		// The sorted list is saved, so the next sort sees every current name as stored and keeps
		// this order, with items added later placed ahead of them.
		writeSortOrder(activity, folder, list);
	}

	static ArrayList listPageNames(final Context context, final String folder) {
		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				File f = new File(AppConfig.getProjectsPath(context) + "/" + folder + "/" + filename);
				return f.isDirectory();
			}
		};
		File dir = new File(AppConfig.getProjectsPath(context) + "/" + folder);
		// listFiles gives File objects, so each page's full path is available to build the tags
		// file path.
		File[] pageNames = dir.listFiles(filter);
		final ArrayList names = new ArrayList();

		if( pageNames == null ) return names;

		for (File pageName : pageNames) {
			String tagsName = pageName.getPath() + Document.tagsFileName;
			String tagsFile = Utils.readStringFromFile(tagsName);
			if (tagsFile.length() > 0) {
				// Tags are separated by ";", e.g. "work;tax" yields "work" and "tax"; each tag is
				// added once across all pages, in first-seen order.
				String[] tagsArray = tagsFile.split(";");

				for (String tag : tagsArray) {
					if (names.indexOf(tag) == -1) {
						names.add(tag);
					}
				}
			}
		}

		return names;
	}
}

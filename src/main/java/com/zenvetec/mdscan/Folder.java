/*
 * Manages the scan library on disk. Each folder is a subdirectory of the documents root, and each
 * document is a subdirectory of its folder. A folder's display name, icon and saved document order
 * are kept in folder.dat, icon.png and sort.dat beside its documents. The listing methods build
 * paths from Globals.docsFolder and keep only subdirectories, so these three files never show up
 * as folders or documents. sortProjects reads sort.dat through loadSortOrder, sorts the caller's
 * list and writes the result back through saveSortOrder, so each sort becomes the order the next
 * one starts from.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Folder {

	// =============================================================
	// folder
	// =============================================================
	static void setFolderName(Context activity, String folder, String name)
	{
		// The folder argument is the directory name, and the display name goes into folder.dat, so
		// a folder can be renamed without moving any files.
		Utils.writeStringToFile(name, Globals.docsFolder(activity) + "/" + folder + "/folder.dat");
	}
	
	static String getFolderName(Context activity, String folder)
	{	
		String ret = Utils.readStringFromFile(Globals.docsFolder(activity) + "/" + folder + "/folder.dat");
    	// When folder.dat yields empty text, the directory name itself is returned; for example,
    	// directory "Trip" with empty folder.dat is shown as "Trip".
    	if (ret.length() != 0)
    		return ret;
		return folder;
	}	
	
	// return all folders ("common", "trip"...)
	static ArrayList<String> allFolders(Context activity)
	{
		// Only subdirectories of the documents root count as folders. The accept check rebuilds
		// the full path because filename is relative.
		FilenameFilter filter = new FilenameFilter() {
		    public boolean accept(File dir, String filename)
		    {
		    	File	d = new File(Globals.docsFolder(activity) + "/" +  filename);
		    	return d.isDirectory();
		    }
		};

		File dir = new File(Globals.docsFolder(activity));
		ArrayList<String> ret = new ArrayList<String>();
		String[] s = dir.list(filter);
		// File.list returns null when the root is missing or unreadable, and this yields an empty
		// list instead of null.
		if (s != null) {
			int l = s.length;
			for (int i = 0; i < l; i++) {
				ret.add(s[i]);
			}
		}
		
		return ret;		
	}
	
	// return all documents in a folder
	static ArrayList<String> docs(Context activity, final String folder)
	{
		// Same subdirectory filter, one level deeper: a folder's documents are the directories
		// inside it.
		FilenameFilter filter = new FilenameFilter() {
		    public boolean accept(File dir, String filename)
		    {
		    	File	d = new File(Globals.docsFolder(activity) + "/" +  folder + "/" +  filename);
		    	return d.isDirectory();
		    }
		};

		File dir = new File(Globals.docsFolder(activity) + "/" + folder);
		String[] s = dir.list(filter);
		ArrayList<String> ret = new ArrayList<String>();
		if (s != null) {
			int l = s.length;
			for (int i = 0; i < l; i++) {
				ret.add(s[i]);
			}
		}
		
		return ret;		
	}
	
	// return ALL documents in ALL folders
	static ArrayList<String> allDocs(Context activity)
	{	
		// Entries are folder-relative paths, so a document "Scan1" in folder "Common" becomes
		// "Common/Scan1".
		ArrayList<String> allFolders = allFolders(activity);
		
		int l = allFolders.size();
		ArrayList<String>	ret = new ArrayList<String>();

		for (int i = 0; i < l; i++) {
			
			ArrayList<String> docs = docs(activity, allFolders.get(i));
			
			for (int j = 0; j < docs.size(); j++){
				ret.add(allFolders.get(i) + "/" + docs.get(j));
			}
		}
		
		return ret;
	}
	
	@SuppressWarnings("unchecked")
	private static ArrayList<String> loadSortOrder(Context activity, String folder)
	{	
		String	folderPath;
		
		// A null or empty folder reads the sort.dat stored directly in the documents root.
		if (folder != null && folder.length() != 0)
			folderPath = Globals.docsFolder(activity) + "/" + folder + "/";
		else
			folderPath = Globals.docsFolder(activity) + "/";
		
		File	file = new File(folderPath + "sort.dat");
		ArrayList<String> names = null;
		
		if (file.exists()) {
    	      try {
    	          FileInputStream fis = new FileInputStream(file);
    	          try {
    	          // Deserialization accepts only the class names of ArrayList and String. Any
    	          // other class, or any proxy class, throws InvalidClassException, which the catch
    	          // below turns into a null result just like a read error.
    	          ObjectInputStream in = new ObjectInputStream(fis) {
    	              @Override
    	              protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
    	                  String name = desc.getName();
    	                  if (!ArrayList.class.getName().equals(name) && !String.class.getName().equals(name))
    	                      throw new InvalidClassException(name, "unexpected class in sort order");
    	                  return super.resolveClass(desc);
    	              }

    	              @Override
    	              protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
    	                  throw new InvalidClassException("unexpected proxy class in sort order");
    	              }
    	          };
    	  
    	          names = (ArrayList<String>)in.readObject();
    	  
    	          in.close();
    	          } finally {
    	              fis.close();
    	          }
    	      } catch (Exception e) {
    	    	  // A null result makes sortProjects fall back to date order for every entry.
    	    	  return	null;
    	      }
		}
		// names stays null when sort.dat does not exist.
		return  names;
	}
	
	public static void saveSortOrder(Context activity, String folder, ArrayList<String> names)
	{
		String	folderPath;
		
		if (folder != null && folder.length() != 0)
			folderPath = Globals.docsFolder(activity) + "/" + folder + "/";
		else
			folderPath = Globals.docsFolder(activity) + "/";
		
		File	file = new File(folderPath + "sort.dat");
		
	      try {
	          FileOutputStream fos = new FileOutputStream(file);
	          try {
	          ObjectOutputStream out = new ObjectOutputStream(fos);
	  
	          // Uses standard Java serialization, the format loadSortOrder reads back. Any I/O
	          // exception is swallowed, so callers get no signal of failure.
	          out.writeObject(names);
	  
	          out.close();
	          } finally {
	              fos.close();
	          }
	      } catch (Exception e) {
	      }		
	}	
	
	 public static void sortProjects(final Activity activity, final String folder, ArrayList<String> list)
	 {
		// Loaded once per sort, so the comparator does not reread sort.dat on each comparison.
		final ArrayList<String> sortList = loadSortOrder(activity, folder);  

		Comparator<String> comparator = new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				int idx1 = -1, idx2 = -1;

				if (sortList != null) {
					idx1 = sortList.indexOf(lhs);
					idx2 = sortList.indexOf(rhs);
				}

				// Both names are in the saved order, so their saved relative order is kept.
				if (idx1 != -1 && idx2 != -1) {
					return (idx1 < idx2) ? -1 : 1;
				}

				// documents missing from the saved order come first
				if (idx1 != -1 && idx2 == -1) {
					return 1;
				}

				if (idx1 == -1 && idx2 != -1) {
					return -1;
				}

				// Neither name is in the saved order, so the newer file date sorts first; dates
				// 200 and 100 put the 200 document before the 100 one.
				Date d1 = Document.getFileDate(activity, folder, lhs);
				Date d2 = Document.getFileDate(activity, folder, rhs);

				if (d1.getTime() < d2.getTime()) {
					return 1;
				}
				if (d1.getTime() > d2.getTime()) {
					return -1;
				}
				return 0;
			}
		};

		Collections.sort(list,  comparator);
		
		// The sorted list, including documents newly placed at the front, becomes the saved order,
		// so next time they keep their position.
		saveSortOrder(activity, folder, list);
	}
	
	static Bitmap getFolderIcon(Context activity, String folder)
	{
		// Unlike the other helpers, folder here is a full path, not a name relative to the
		// documents root; getAllFolderIcon passes the root itself.
		String	file = folder + "/icon.png";
		File	iconFile = new File(file);
		
		if (iconFile.exists())
			return BitmapFactory.decodeFile(file);
		else
			return null;
	}
	
	static Bitmap getAllFolderIcon(Context activity)
	{
		return getFolderIcon(activity, Globals.docsFolder(activity));
	}
	
	// return the folder name from found folders using a position in the list
	public static String folderFromPosition(Context activity, int pos)
	{
		FilenameFilter filter = new FilenameFilter() {
		    public boolean accept(File dir, String filename)
		    {
		    	File	d = new File(Globals.docsFolder(activity) + "/" +  filename);
		    	return d.isDirectory();
		    }
		};

		File dir = new File(Globals.docsFolder(activity));
		String[] s = dir.list(filter);
		// Indexes the raw directory listing, which has no leading "all" entry like the one
		// FoldersAdapter inserts.
		if (s == null)
			return null;
		
		return s[pos];			
	}
	
	public static String newFolderName(Context activity)
	{
		String	name;
		int		n = 1;
		
		File	dir;
		// Tries "Custom folder 1", "Custom folder 2" and so on, returning the first name with
		// nothing existing under the documents root.
		do	{
			name = "Custom folder " + Integer.toString(n++);
			String	path = Globals.docsFolder(activity) + "/" + name;
			dir = new File(path);
		} while (dir.exists());
		
		return name;
	}
	
	public static void createFolder(Context activity, String f, String name)
	{
    	// create folder
		String	path = Globals.docsFolder(activity) + "/" + f;
		File folder = new File(path);						
		// mkdirs returns false when the directory already exists or cannot be made. So folder.dat
		// is written only for a newly created folder, and an existing folder keeps its display
		// name.
		if (folder.mkdirs()) {
			setFolderName(activity, f, name);
		}		
	}
	
	public static boolean isFolderEmpty(final Context activity, final String folder)
	{
		final String folderPath = Globals.docsFolder(activity) + "/" + folder;
		
		File dir = new File(folderPath);
				
		// Only subdirectories count, so a folder holding just folder.dat, icon.png or sort.dat is
		// still empty; a missing folder also reports empty.
		FilenameFilter	filter = new FilenameFilter() {
		    public boolean accept(File dir, String filename)
		    {
		    	File	d = new File(folderPath + "/" +  filename);
		    	return d.isDirectory();
		    }
		};

		String[] s = dir.list(filter);
		return (s == null || s.length == 0); 
	}
	
	public static void delete(Context context, String folder)
	{
		Utils.deleteFolder(Globals.docsFolder(context) + "/" + folder);
	}

	public static boolean equalFolders(String f1, String f2)
	{
		// Takes full paths. Two existing folders are equal when their folder.dat texts match
		// exactly, so two directories both named "Trip" in folder.dat compare equal whatever their
		// directory names.
		if (new File(f1).exists() && new File(f2).exists()) {
			
			String name1 = Utils.readStringFromFile(f1 + "/folder.dat");
			String name2 = Utils.readStringFromFile(f2 + "/folder.dat");

			return !(name1.compareTo(name2) != 0);
		}
		return false;
	}

}

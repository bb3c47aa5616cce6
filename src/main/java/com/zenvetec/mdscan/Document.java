/*
 * Keeps a scanned document that lives as a directory under the app's projects path. The directory
 * holds a binary header (document.dat) with the format version, modification time, title, page
 * count, optional page-order data and a dirty flag, followed by the names of the page
 * subdirectories; tags and OCR data sit in separate text files. One shared instance, together with
 * a static current-page index, represents the open document, while the static helpers build
 * short-lived Document objects to read or change documents that are not open. Pages sit in a raw
 * list of ScanPage, and once a PageLayout is attached the inner PageList sends every indexed read
 * and edit through it instead. Edits end in save, which writes a backup file and renames it over
 * the header; several edits then call scheduleSave, which later exports a PDF to the device and to
 * the cloud services enabled in the preferences.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

// Top level internal representation of Document.

public class Document
{
    // main object .................................................................................

    static private Document instance=null;

    // internal object access ......................................................................

    private static int    currentPage = 0;

    /**
     * Persisted in the header from format version 4 on. parseDocument sets it to true for version
     * 2 and 3 files, and moveDocument marks a moved document dirty before saving it.
     */
    private boolean dirty=false;
    /**
     * Set only around each page.savePageData call inside save, so saveIfNeeded skips a nested save
     * while pages are being written; the finally block in save clears it even when a page write
     * throws.
     */
    private boolean savingPages=false;
    /**
     * Stored in the header as a length-prefixed run of UTF-16 chars; listPageFiles replaces it
     * with the directory name when no header exists.
     */
    String    title="";
    /**
     * After any constructor this is an absolute path, the projects path plus the folder name, and
     * restoreState sets it from the Bundle in that same absolute form; getPath joins it with
     * dirName.
     */
    private String    folderPath; // Path to the parent folder
    /**
     * Name of the document directory inside folderPath, such as "Scan 3" from initFolder. It stays
     * null when the three-argument constructor cannot split its input or initFolder cannot create
     * a directory.
     */
    private String    dirName;    // Directory name for Document (inside folder)
    /**
     * Milliseconds since the epoch, saved in the header. A value of 0 means unknown, and
     * getModifiedTime then falls back to the header file's timestamp. save writes this value
     * unchanged, so edits do not advance it.
     */
    private long      modifiedTime=0;
    /**
     * Every save writes this version, while parseDocument still reads the older layouts.
     */
    private final int currentVersion=5;
    /**
     * Version read from the last parsed header. loadPages hands it to each ScanPage, so
     * readDocument must run before loadPages, and updateToVersion rewrites the file when it
     * differs from currentVersion.
     */
    private int       fileVersion=currentVersion;
    /**
     * Raw list of ScanPage in file order. It is null until loadPages, savePage, updatePage,
     * appendPage or insertPageAfter creates it, and save writes from this list even when storage
     * is attached.
     */
    private ArrayList pages=null;
    /**
     * Integers from the optional order block; save writes that block only when this list is
     * non-empty.
     */
    private ArrayList pageOrder = null;
     /**
      * Written as 1 or 0, together with orderMode, only when pageOrder is non-empty, and read back
      * only when the stored order count is not 0.
      */
     boolean ordered=true;
     /**
      * Saved as a plain int next to ordered; only the MdsFile constructor and parseDocument assign
      * it.
      */
     int orderMode=0;
    private String label=null;
    private String description=null;

    /**
     * When non-null, PageList indexes through this layout rather than through the raw pages list.
     * loadPages replaces it with PageLayout.load, and closeStorage clears it.
     */
    private PageLayout storage=null;
    /**
     * Single PageList view over pages and storage; it keeps no state of its own.
     */
    private PageList pageList=new PageList();

    /**
     * Null until loadTags, addTag or getTags runs; kept on disk in tags.dat as semicolon-separated
     * text.
     */
    private ArrayList tags=null;

    /**
     * Each name begins with "/" so it can be appended straight onto folderPath + "/" + dirName.
     * save writes backupFileName first and then renames it to documentFileName.
     */
    public static String documentFileName="/document.dat";
    public static String backupFileName="/document.bak";
    public static String ocrFileName="/ocr.dat";
    public static String tagsFileName="/tags.dat";

    // we store pages in storage and pull them from it as necessary

    class GridLayout
    {
        /**
         * True when the sheet keeps the paper's width and height; false swaps them, and
         * renderPages uses this to choose which paper side is the sheet width.
         */
        boolean portrait;
        /**
         * True for computeFitLayout's grid, where each cell gets a box of the document size; false
         * means pages are drawn at their own pixel size times scale.
         */
        boolean fit;
        /**
         * Cells across each sheet; renderPages fills cells row by row, and buildGridPages puts
         * cols * rows pages on each sheet.
         */
        int cols;
        int rows;
        /**
         * Uniform factor from page pixels to cell pixels, chosen by computeLayout;
         * computeFitLayout leaves it at 0 because fit mode does not read it.
         */
        float scale;
        int quality;
    }

    // access methods  .............................................................................

    public static int       getCurrentPage()
    {
        return currentPage;
    }

    public static Document  getInstance()
    {
        // Creates an empty Document on first use, with no paths and no pages, when nothing has
        // been opened or restored; the check and the assignment are not synchronized.
        if (instance == null)
        {
            instance =new Document();
        }
        return instance;
    }

    public static String    getFirstPagePath(Activity act, String folderPath, String dirName)
    {
        // Reads only the header of a document that need not be open. pageFiles[0] is the first
        // name stored in the header or, when there is no header, the first matching subdirectory
        // in the order File.list returns.
        Document doc = new Document(act, folderPath, dirName);

        String[] pageFiles = doc.readDocument();
        // Also null when the header cannot be parsed or, with no header, the directory cannot be
        // listed.
        if ((pageFiles == null) || (pageFiles.length == 0)) return null;

        return ScanPage.buildPagePath(act, folderPath, dirName, pageFiles[0]);
    }

    public static Bitmap    getFirstPageBitmap(Activity act, String folderPath, String dirName)
    {
        // Same lookup as getFirstPagePath, but the first page's image is decoded through
        // ScanPage.loadPageBitmap.
        Document doc = new Document(act, folderPath, dirName);

        String[] pageFiles = doc.readDocument();
        if ((pageFiles == null) || (pageFiles.length == 0)) return null;

        return ScanPage.loadPageBitmap(act, folderPath, dirName, pageFiles[0]);
    }

    static void             setCurrentPage(int p)
    {
        // Only moves the shared index; nothing here checks it against the page count, and getPage
        // later clamps values past the end.
        currentPage = p;
    }

    public static void      setInstance(Document p)
    {
        // Replaces the shared document; passing null makes the next getInstance create a fresh
        // empty one.
        instance = p;
    }

    public static java.sql.Date getFileDate(Activity act, String folderPath, String dirName)
    {
        // folderPath here is a folder name relative to the projects path; an empty one means
        // dirName already carries "folder/document".
        String docPath = "";

        if ((folderPath != null) && (folderPath.length() != 0))
        {
            docPath = AppConfig.getProjectsPath(act) + "/" +
                    folderPath + "/" + dirName + documentFileName;
        }else
        {
            docPath = AppConfig.getProjectsPath(act) + "/" + dirName + documentFileName;
        }

        File file = new File(docPath);
        // File.lastModified returns 0 for a missing file, so the result is then the epoch date
        // rather than null.
        long time = file.lastModified();
        return new java.sql.Date(time);
    }

    public static long      getLastModified(Activity act, String folderPath, String dirName)
    {
        // Unlike getFileDate, this returns the time stored inside the header. parseDocument
        // substitutes the current time when the stored value is 0 or the header predates version
        // 1, and listPageFiles does the same when there is no header at all.
        Document doc = new Document(act, folderPath, dirName);
        doc.readDocument();
        return doc.modifiedTime;
    }

    public static boolean   isSameDocument(String path1, String path2)
    {
        // path1 and path2 are full document directory paths; if either is missing, the documents
        // count as different.
        if (!new File(path1).exists()) return false;
        if (!new File(path2).exists()) return false;

        // Plain Documents with no folder or directory set; parseDocument is given each header file
        // directly.
        Document doc1 = new Document();
        Document doc2 = new Document();

        // When the first header cannot be read, the result is true only if the second cannot be
        // read either. When both parse, only the titles are compared, exactly and
        // case-sensitively.
        if (doc1.parseDocument(new File(path1 + documentFileName)) == null)
        {
            return doc2.parseDocument(new File(path2 + documentFileName)) == null;
        }

        if (doc2.parseDocument(new File(path2 + documentFileName)) == null) return false;

        return doc1.title.compareTo(doc2.title) == 0;
    }

    public static void     renameDocument(Activity act, String folderPath, String dirName,
                                          String newName)
    {
        // Pages are loaded first because save writes the page names from the pages list, which is
        // null until loadPages runs.
        Document doc = new Document(act, folderPath, dirName);

        String[] pageFiles = doc.readDocument();
        doc.loadPages(act, pageFiles);
        doc.title = newName;

        doc.save();
        // The new title is pushed to the enabled cloud services right away, on the calling thread.
        doc.syncToCloud(act);
    }

    public static int       countDocuments(Context ctx)
    {
        // Counts directories two levels below the projects path, folder and then document. Any
        // subdirectory counts, whether or not it holds a header.
        File dir = new File(AppConfig.getProjectsPath(ctx));

        File[] dirs = dir.listFiles();
        if (dirs == null) return 0;

        int total=0;
        for(File fold: dirs)
        {
            if (fold == null) continue;
            if (!fold.isDirectory()) continue;

            File[] subdirs = fold.listFiles();
            if (subdirs == null) continue;
            for(File subdir: subdirs)
            {
                if (subdir == null) continue;
                if (!subdir.isDirectory()) continue;
                total++;
            }
        }
        return total;
    }

    public static void      clearCacheFiles(Context ctx)
    {
        // Walks projects/folder/document/page and deletes the shot file in each page directory.
        // Plain files at every level are skipped, so only page directories are touched.
        File dir = new File(AppConfig.getProjectsPath(ctx));

        File[] dirs = dir.listFiles();
        if (dirs == null) return;

        for(File fold: dirs)
        {
            if (fold == null) continue;
            if (!fold.isDirectory()) continue;

            File[] subdir = fold.listFiles();
            if (subdir == null) continue;
            for(File sudd: subdir)
            {
                if (sudd == null) continue;
                if (!sudd.isDirectory()) continue;

                File[] pdirs = sudd.listFiles();
                if (pdirs == null) continue;
                for(File pg: pdirs)
                {
                    if (pg == null) continue;
                    if (! pg.isDirectory()) continue;

                    File shot = new File(pg, ScanPage.getShotFileName());
                    if (shot.exists())
                    {
                        shot.delete();
                    }
                }
            }
        }
    }

    public static void      saveState(Bundle storeState)
    {
        // Stores the absolute folderPath and dirName plus the shared page index; with no open
        // document nothing is written.
        if (instance == null) return;

        storeState.putString("STORE_DOCFOLDER", instance.folderPath);
        storeState.putString("STORE_DIRNAME", instance.dirName);
        storeState.putInt("STORE_CURPAGE", currentPage);
    }

    public static void      restoreState(Context ctx, Bundle storeState)
    {
        // Acts only after the process has lost the shared instance; an existing instance or a
        // missing Bundle leaves everything as it is.
        if (instance != null) return;
        if (storeState == null) return;

        // The default constructor is used and the paths are set by hand because the saved
        // folderPath is already absolute, and the three-argument constructor would prefix the
        // projects path a second time.
        instance = new Document();

        instance.folderPath = storeState.getString("STORE_DOCFOLDER");
        instance.dirName = storeState.getString("STORE_DIRNAME");
        currentPage = storeState.getInt("STORE_CURPAGE");

        String[] pageFiles = instance.readDocument();
        instance.loadPages(ctx, pageFiles);
    }

    public static int     countPages(Activity activity, String folderPath, String dirName)
    {
        // Counts the names in the header without loading pages; no layout is consulted, so sheets
        // are not what gets counted.
        Document doc = new Document(activity, folderPath, dirName);

        String[] pages = doc.readDocument();

        // null covers an unreadable header and a directory that cannot be listed.
        if (pages == null) return 0;

        return pages.length;
    }

    public static void    saveTagsFor(Activity activity, String folderPath, String dirName,
                                      ArrayList tagsList)
    {
        // Joins entries with ";". For example, [work, tax] becomes "work;tax", and an empty list
        // writes an empty string, which loadTags reads back as no tags. Entries are written as
        // given, without the ";" to "," replacement that addTag applies.
        int nTags = tagsList.size();
        String tmp = "";
        for(int i=0;i < nTags; i++)
        {
            if (i>0) tmp += ";";
            tmp += (String)tagsList.get(i);
        }

        // folderPath is relative here and is joined under the projects path.
        Utils.writeStringToFile(tmp, AppConfig.getProjectsPath(activity) + "/" +
                folderPath + "/" + dirName + tagsFileName);
        return;
    }

    public static String  getDescription(Activity activity, String folderPath, String dirName)
    {
            // Builds a line such as "Invoices, 3(6) " followed by the R.string.pages text. The
            // count is the page number alone when no layout is saved; otherwise it is the layout's
            // sheet count for that many pages, with the page count in brackets. Any exception,
            // including a null page list, yields "".
            try {
                Document doc = new Document(activity, folderPath, dirName);
                String[] pages = doc.readDocument();
                String docName = doc.getTitle();
                int nPages = pages.length;
                PageLayout layout = PageLayout.load(activity, doc);

                String extra = Integer.toString(nPages);

                if (layout != null)
                {
                    int nSheets = layout.getSheetCount(nPages);
                    extra = Integer.toString(nSheets) + "(" + Integer.toString(pages.length) + ")";
                }

                // Without a folder name, dirName carries the folder, so the folder's display name
                // is put in front, e.g. "Work/Invoices".
                if ((folderPath == null) || (folderPath.length() == 0))
                {
                    docName = (new String(doc.getDisplayName(activity))) + "/" + docName;
                }
                else
                {
                    docName = (new String(docName));
                }

                return docName + ", " + extra + " " + activity.getString(R.string.pages);
            }
            catch (Exception e)
            {
                return "";
            }
    }

    public static String  getDocumentTitle(Activity activity, String folderPath, String dirName)
    {
        // readDocument fills the title from the header, from the directory name when there is no
        // header, or with "Untitled" when the header stores no title.
        Document doc = new Document(activity, folderPath, dirName);
        doc.readDocument();
        return doc.getTitle();
    }

    public static long    getDocumentSize(Activity activity, String folderPath, String dirName)
    {
        // Loads every page of the document to sum their file sizes; see computeSize.
        return computeSize(activity, folderPath, dirName);
    }

    public static String  getFormattedSize(Activity activity, String folderPath, String dirName)
    {
        long sizeBytes = computeSize(activity, folderPath, dirName);

        // Sizes use 1024-based units. Example: 1,572,864 bytes is 1536 KB, which is 1.5 MB and
        // prints as "1.51MB"; 2048 bytes is 2 KB and prints as "2.01KB".
        float size = sizeBytes/(1024f);
        float sizeMB = size/1024f;
        String txtSize;
        if (sizeMB >= 1f)
        {
            // Adding 0.009 nudges the value up before %.2f rounds it. String.format uses the
            // default locale, so the decimal mark may be a comma.
            txtSize = String.format("%.2fMB", sizeMB + 0.009);
        }else
        {
            txtSize = String.format("%.2fKB", size + 0.009);
        }
        return txtSize;
    }

    public static ArrayList getTagsFor(Activity activity, String folderPath, String dirName)
    {
        // Reads tags.dat without parsing the header. The result is an empty list when the file is
        // empty, and it stays null if the read throws before the list is created.
        Document doc = new Document(activity, folderPath, dirName);
        doc.loadTags();
        return doc.tags;
    }

    // initializer .................................................................................

    public Document()
    {
    }

    public Document(Activity activity, String folderPath, String dirName)
    {
        // Accepts two input forms: a folder name plus a document name, or an empty folder with
        // dirName "folder/document". For example, ("", "Work/Scan 3") gives folderPath
        // projects/Work and dirName "Scan 3". If the split does not give exactly two parts, both
        // paths stay null.
        if ((folderPath != null) && (folderPath.length() != 0))
        {
            this.dirName = dirName;
            this.folderPath = AppConfig.getProjectsPath(activity) + "/" + folderPath;
        }
        else
        {
            // dirName holds "folder/document"
            String[] parts = dirName.split("/");
            if (parts.length == 2)
            {
                this.dirName = parts[1];
                this.folderPath = AppConfig.getProjectsPath(activity) + "/" + parts[0];
            }
        }
    }

    private void initFolder(Context ctx, String folderPath)
    {
        // Expects an absolute folder path; if the folder is missing, mkdirs creates it together
        // with the document directory.
        this.folderPath = folderPath;

        // Tries "Scan 0", "Scan 1", ... and creates the first name that does not exist. Because i
        // is raised before the check, if Scan 0 and Scan 1 exist, Scan 2 is created and
        // getDefaultName receives 3.
        int i=0;
        while (true)
        {
            String name = "Scan " + Integer.toString(i);
            String path = folderPath + "/" + name;
            File file = new File(path);
            i++;

            if (file.exists())
            {
                continue;
            }
            else
            {
                if (file.mkdirs())
                {
                    this.dirName = name;
                    break;
                }else
                {
                    // When mkdirs fails, the method returns with dirName null and the title
                    // untouched; the constructors test dirName for null.
                    return;
                }
            }
        }

        title = Preferences.getDefaultName(ctx, i);
    }

    public Document(Context ctx, String folderPath)
    {
        // folderPath must be absolute here; for example, moveDocument passes the projects path
        // plus the destination folder name. The document gets a new directory and the current
        // time, but no pages and no header until save runs.
        initFolder(ctx, folderPath);
        modifiedTime = (new Date()).getTime();
    }

    // invoke methods from other classes ...........................................................

    public static void openDocument(Activity activity, String folderPath, String dirName)
    {
        // Resets the shared page index and replaces the shared instance with a freshly read
        // document, along with its pages and any saved layout.
        currentPage = 0;

        instance = new Document(activity, folderPath, dirName);
        String[] pageFiles = instance.readDocument();

        instance.loadPages(activity, pageFiles);
    }

    public static void createDocument(Context ctx, String file, boolean removeSrc, String folder,
                                      PageLayout storage)
    {
        // The constructor already saves once through savePage; this call writes the header again
        // after construction has finished.
        instance = new Document(ctx,
                file, removeSrc, folder, storage);
        instance.save();
        return;
    }

    static long computeSize(Activity activity, String folderPath, String dirName)
    {
        try
        {
            // Any exception while reading or sizing the pages gives 0 rather than a partial sum.
            Document doc = new Document(activity, folderPath, dirName);
            String[] pages = doc.readDocument();
            doc.loadPages(activity, pages);
            // Counts through PageList, so with a layout attached the items summed are the ones the
            // layout returns.
            int nPages = doc.getPageList().size();
            long sizeTotal = 0;

            for(int i=0; i < nPages; i++)
            {
                ScanPage page = doc.getPageList().get(i);
                long fileSize = page.getPageFileSize();
                sizeTotal += fileSize;
            }

            return sizeTotal;
        }catch (Exception e)
        {
            return 0;
        }
    }

    public static String moveDocument(Activity activity, String srcFolder, String dirName,
                                      String destFolder, boolean doDelete)
    {
        // srcFolder may be empty; dirName is then "folder/document", and its first part names the
        // source folder.
        String srcName = srcFolder;

        if ((srcFolder == null) || (srcFolder.length()==0))
        {
            // the folder name is the first part of dirName
            String[] parts = dirName.split("/");
            srcName = parts[0];
        }

        // Moving a document into its own folder does nothing and returns the name unchanged.
        if (srcName.equals(destFolder)) return dirName;

        String path = AppConfig.getProjectsPath(activity);
        // The copy lands in a new "Scan N" directory of the destination folder, so the returned
        // name can differ from the source's.
        Document doc = new Document(activity, path + "/" + destFolder);
        // Copies the source's stored modification time so the moved document keeps its date.
        doc.modifiedTime = getLastModified(activity, srcFolder, dirName);

        // Copies every page and the title into the new directory; importDocument also saves and
        // schedules a background export.
        doc.importDocument(activity, srcFolder, dirName, true);

        getFileDate(activity, srcFolder, dirName);
        doc.setDirty(true);

        doc.save();

        // The source is removed only after the copy has been saved.
        if (doDelete)
        {
            deleteDocument(activity, srcFolder, dirName);
        }

        return doc.dirName;
    }

    public static void moveDocuments(Activity activity, String srcFolder,
                                     ArrayList docNames, String destFolder,
                                     boolean doDelete)
    {
        // Moves each named document in turn with the same settings; the new directory names
        // returned by moveDocument are not collected.
        int nDocs = docNames.size();

        for(int i=0;i < nDocs;i++)
        {
            String name = (String)docNames.get(i);
            moveDocument(activity, srcFolder, name, destFolder, doDelete);
        }
    }

    public static void deleteDocument(Context ctx, String folderPath, String dirName)
    {
        // Same path rule as the constructor: with no folder name, dirName already holds
        // "folder/document". The whole directory is removed through Utils.deleteFolder before
        // BackupManager2.deleteBackupFile runs.
        String path="";

        if ((folderPath != null) && (folderPath.length() !=  0))
        {
            path = AppConfig.getProjectsPath(ctx) + "/" + folderPath + "/" + dirName;
        }else
        {
            path = AppConfig.getProjectsPath(ctx) + "/" + dirName;
        }

        Utils.deleteFolder(path);
        BackupManager2.deleteBackupFile(ctx);
    }

    public static void deleteDocuments(Activity activity, String folderPath, ArrayList docNames)
    {
        // Deletes each named document in list order.
        int nDocs = docNames.size();

        for(int i=0;i < nDocs;i++)
        {
            String name = (String)docNames.get(i);
            deleteDocument(activity, folderPath, name);
        }
    }

    public Document(Activity ctx, MdsFile mdsFile)
    {
        // Imports an MdsFile into a new "Scan N" directory of the Common folder, building pages
        // from the file's titles, image paths, corners and rotations. This constructor does not
        // call save.
        initFolder(ctx, AppConfig.getProjectsPath(ctx) + "/Common");

        // If no directory could be created, the object stays empty, with pages still null.
        if (dirName == null) return;

        title = mdsFile.name;
        modifiedTime = mdsFile.created;
        pages = new ArrayList();

        int nPages = mdsFile.pages.size();

        for(int i=0; i < nPages; i ++)
        {
            MdsFile.ScanPage mdsPage = (MdsFile.ScanPage)(mdsFile.pages.get(i));

            ScanPage pg = new ScanPage(folderPath + "/" + dirName, mdsPage.title, mdsPage.imagePath,
                    mdsPage.corners, mdsPage.rotation);
            // storage is still null at this point, so PageList.add appends straight to pages.
            this.getPageList().add(pg);
        }

        if (mdsFile.extraValues != null)
        {
            // extraValues become the saved page order, while hasExtra and extraCount map to
            // ordered and orderMode, the fields that save's optional block writes.
            pageOrder = new ArrayList();

            nPages = mdsFile.extraValues.size();

            for(int i = 0; i < nPages; i ++)
            {
                pageOrder.add((Integer)mdsFile.extraValues.get(i));
            }
        }

        ordered = mdsFile.hasExtra;
        orderMode =  mdsFile.extraCount;
    }

    public Document(Context ctx, String fromFile, boolean removeSrc, String folder,
                    PageLayout storage)
    {
        // folder is a name relative to the projects path; a null or empty one falls back to the
        // default document folder from Preferences.
        String projectsPath = AppConfig.getProjectsPath(ctx);

        if ((folder == null) || (folder.length() == 0))
        {
            folder= Preferences.getDefaultDocFolder(ctx);
        }

        initFolder(ctx, projectsPath + "/" + folder );

        if (dirName == null) return;

        this.storage = storage;

        // The layout is tied to this document before the first page is added, so PageList.add
        // already routes through it.
        if (storage != null)
        {
            storage.setDocument(this);
        }

        modifiedTime = (new Date()).getTime();

        // Adds the first page from fromFile, passing removeSrc on to ScanPage, and saves; the
        // shared index is then reset to 0.
        savePage(ctx, fromFile, removeSrc);

        currentPage = 0;
    }

    // access methods ..............................................................................

    private PageList getPageList() {
        return this.pageList;
    }

    /**
     * Routes index-based page access either to the raw pages list or, when storage is set, to the
     * PageLayout, which also receives the raw list on edits. With a layout, indexes are the
     * layout's and need not match positions in pages, which is why getPageAt and getCurrentIndex
     * handle the two cases separately.
     */
    class PageList {


        ScanPage get(int n) {
            if (Document.this.storage == null)
            {
                return (ScanPage) Document.this.pages.get(n);
            }
            else
            {
                return Document.this.storage.getPage(n);
            }
        }

        public void insert(int n, ScanPage page) {
            if (Document.this.storage == null)
            {
                Document.this.pages.add(n, page);
            }
            else
            {
                Document.this.storage.insertAt(n, page, Document.this.pages);
            }
        }

        public void add (ScanPage page)
        {
            if (Document.this.storage == null)
            {
                Document.this.pages.add(page);
            }else
            {
                Document.this.storage.addPage(page, Document.this.pages);
            }
        }

        public void clear(Context ctx)
        {
        }

        /**
         * Returns the removed entry without deleting its files; callers such as deletePage and
         * clearPages call deletePage on it.
         */
        public ScanPage removeAt(int n)
        {
            if (Document.this.storage == null)
            {
                return (ScanPage)(Document.this.pages.remove(n));
            }else
            {
                return Document.this.storage.removeSheet(n, Document.this.pages);
            }
        }

        /**
         * Without a layout, the replaced page's files are deleted at once; with one, replacePage
         * decides what happens to the old page.
         */
        public void replace(int n, ScanPage page)
        {
            if (Document.this.storage == null)
            {
                ScanPage oldpage = (ScanPage)(Document.this.pages.set(n, page));
                oldpage.deletePage();
            }else
            {
                Document.this.storage.replacePage(n, page, Document.this.pages);
            }
        }

        /**
         * A null pages list counts as zero only when no layout is attached.
         */
        public int size()
        {
            if (Document.this.storage == null)
            {
                if (Document.this.pages == null) return 0;
                else return Document.this.pages.size();
            }else
            {
                return Document.this.storage.getPageCount();
            }
        }

    }

    public void updateStorage()
    {
        // Rebuilds the layout's sheets from the current raw page list; without a layout it does
        // nothing.
        if (storage != null)
        {
            storage.fillSheets(pages);
        }
    }

    public String     getTitle()
    {
        return title;
    }

    public void       setTitle(Activity act, String value)
    {
        // An unchanged title triggers no sync. The new title is held only in memory and reaches
        // document.dat on the next save, while syncToCloud runs at once.
        if (title.compareTo(value) == 0) return;
        title = value;
        syncToCloud(act);
    }

    public String     getSafeTitle()
    {
        // Title passed through Utils.normalizeFName; the export, share and upload code uses it for
        // file names.
        return Utils.normalizeFName(title);
    }

    public long getModifiedTime()
    {
        // A zero time falls back to the header file's timestamp, which File.lastModified reports
        // as 0 when the file is missing.
        if (modifiedTime == 0)
        {
            File file = new File(folderPath + "/" + dirName + documentFileName);
            return file.lastModified();
        }else
        {
            return modifiedTime;
        }

    }

    public long getLastSaveTime(Context ctx)
    {
        // Returns the later of the header file's timestamp and, when OCR text is added to PDFs,
        // the OCR file's timestamp. scheduleSave compares this with the exported PDF's time to
        // decide whether to export again.
        File file = new File(folderPath + "/" + dirName + documentFileName);
        long time = file.lastModified();

        if (Preferences.isAddTextToPdf(ctx))
        {
            long time2 = getOcrModified();
            if (time2 > time) time = time2;
        }

        return time;
    }

    public String     getPath()
    {
        return folderPath + "/" + dirName;
    }

    public void       setDirty(boolean dirty)
    {
        this.dirty = dirty;
    }

    public void         insertPage(int n, ScanPage page)
    {
        // The index and the list follow PageList, so they are the layout's when one is attached.
        // Unlike insertPageAfter, this neither builds a new ScanPage nor saves.
        getPageList().insert(n, page);
    }

    public ScanPage         removePage(int n)
    {
        // Removes the entry without deleting its files or saving; compare deletePage.
        return getPageList().removeAt(n);
    }

    public ScanPage         getPage(int n)
    {
        if (getPageList()==null) return null;
        if (getPageList().size()==0) return null;
        // Indexes past the end are clamped to the last entry; for example, n = 7 with 3 entries
        // returns entry 2. Negative values are passed on unchanged.
        n = Math.min(n, getPageList().size()-1);
        return getPageList().get(n);
    }

    public ScanPage         getPageAt(int n)
    {
        // With a layout attached, this indexes the raw pages list instead of the layout, with the
        // same clamping as getPage.
        if (storage == null)
        {
            return getPage(n);
        }

        if (pages == null) return null;
        if (pages.size()==0) return null;
        n = Math.min(n, pages.size()-1);
        return (ScanPage)pages.get(n);
    }

    public int          getPageCount()
    {
        // Counts through PageList, so with a layout this is the layout's count; getPageTotal
        // counts the raw list.
        if (getPageList()==null) return 0;
        return getPageList().size();
    }

    public ArrayList getTags()
    {
        // Creates an empty list without reading tags.dat; stored tags appear only after loadTags,
        // which parseDocument calls.
        if (tags == null)
        {
            tags = new ArrayList();
        }
        return tags;
    }

    public void         setStorage(PageLayout storage_)
    {
        // storage_ must not be null. The layout is bound to this document, filled from the raw
        // page list and saved at once, but the document header itself is not saved here.
        storage = storage_;
        storage.setDocument(this);
        storage.fillSheets(pages);
        storage.save();
    }

    public PageLayout   getStorage()
    {
        return storage;
    }

    String        getFolderPath()
    {
        return folderPath;
    }

    String        getDisplayName(Context ctx)
    {
        // Takes the last path component of folderPath, so ".../projects/Work" gives "Work", and
        // maps it through FolderUtils.readFolderName.
        String[] parts = folderPath.split("/");
        if (parts != null)
        {
            String name = parts[parts.length-1];
            return FolderUtils.readFolderName(ctx, name);
        }
        return "";
    }

    ArrayList getSelectedPages()
    {
        // A page counts as selected when hasSize() is true; applyToSelected sets sizes and
        // clearSelection clears the flag. This reads the raw pages list, which must not be null.
        ArrayList result = new ArrayList();

        int nPages = pages.size();

        for(int i=0;i < nPages; i++)
        {
            ScanPage page = (ScanPage)pages.get(i);
            if (page.hasSize())
            {
                result.add(page);
            }
        }

        return result;
    }

    public int countSelected()
    {
        // Uses the same test as getSelectedPages but tolerates a null list.
        if (pages == null) return 0;

        int nPages = pages.size();
        int count = 0;

        for(int i=0;i < nPages; i++)
        {
            ScanPage page = (ScanPage)pages.get(i);
            if (page.hasSize())
            {
                count ++;
            }
        }

        return count;
    }

    public ScanPage getSelectedPage()
    {
        // Returns the first selected page in raw list order, or null when none is selected.
        int nPages = pages.size();

        for(int i=0;i < nPages; i++)
        {
            ScanPage page = (ScanPage)pages.get(i);
            if (page.hasSize())
            {
                return page;
            }
        }

        return null;
    }

    public int          getCurrentIndex()
    {
        // The shared index is kept in the layout's terms; with a layout, getGlobalIndex maps it to
        // a position in the raw list.
        if (storage == null)
        {
            return currentPage;
        }
        else
        {
            return storage.getGlobalIndex(currentPage);
        }
    }

    public void       removeTag(String tag)
    {
        // tags must already be loaded; the file is rewritten only when the tag was present.
        int index = tags.indexOf(tag);

        if (index != -1)
        {
            tags.remove(index);
            saveTags();
        }
    }

    // storage (ocr and other) ..................................................................

    public void        saveOcrLanguage(Activity act)
    {
        // Writes the OCR language preference to ocr.dat, the same file saveOcrText writes, so each
        // call replaces what the other stored.
        String language = Preferences.getOcrLanguage(act);
        Utils.writeStringToFile(language, folderPath + "/" + dirName + ocrFileName);
    }

    public String      getOcrSettings(Context ctx)
    {
        // Reads back whatever was last written to ocr.dat, whether a language or OCR text.
        return Utils.readStringFromFile(folderPath + "/" + dirName + ocrFileName);
    }

    public void        saveOcrText(Activity activity, String text)
    {
        Utils.writeStringToFile(text, folderPath + "/" + dirName + ocrFileName);
    }

    public long        getOcrModified()
    {
        // Returns 0 when ocr.dat does not exist, so getLastSaveTime then relies on the header time
        // alone.
        File file = new File(folderPath + "/" + dirName + ocrFileName);
        if (!file.exists()) return 0;
        return file.lastModified();
    }

    private void       saveTags()
    {
        // Joins the tags with ";" in list order, e.g. [work, tax] becomes "work;tax"; tags must be
        // non-null.
        int nTags = tags.size();
        String tmp = "";
        for(int i=0;i < nTags; i++)
        {
            if (i>0) tmp += ";";
            tmp += (String)tags.get(i);
        }

        Utils.writeStringToFile(tmp, folderPath + "/" + dirName + tagsFileName);
        return;
    }

    private void loadTags()
    {
        try {
            // The catch swallows a missing or unreadable file; if the read throws, tags keeps its
            // previous value.
            String tmp = Utils.readStringFromFile(folderPath + "/" + dirName + tagsFileName);
            tags = new ArrayList();

            // An empty file means no tags, because "".split(";") would give one empty tag.
            if (tmp.length() == 0)
                return;

            // For example, "work;tax" gives [work, tax]; split drops trailing empty pieces, so
            // "work;" gives just [work].
            String[] parts = tmp.split(";");
            int nParts = parts.length;
            for (int i = 0; i < nParts; i++) {
                tags.add(parts[i]);
            }
        } catch (Throwable t)
        {
        }

        return;
    }

    public void addTag(String tag)
    {
        if (tags==null)
        {
            tags = new ArrayList();
        }

        // ";" is the file separator, so it is replaced by "," before storing; "a;b" is kept as
        // "a,b".
        String newTag = tag.replaceAll(";",",");

        // Duplicates, compared after the replacement, are ignored and cause no write.
        int index = tags.indexOf(newTag);

        if (index  == -1)
        {
            tags.add(newTag);
            saveTags();
        }
    }

    public synchronized void updatePage(Context ctx, String fromFile, boolean removeSrc)
    {
        if (pages==null)
        {
            pages=new ArrayList();
        }

        // When the shared index is valid, that page is replaced, and the old page's files are
        // deleted if no layout is attached. Otherwise, for example with an index of -1 or one past
        // the end, the new page is appended and becomes current.
        if ((currentPage >= 0) && (currentPage < getPageList().size()))
        {
            getPageList().replace(currentPage,
                    new ScanPage(ctx, folderPath + "/" + dirName + "/", fromFile, removeSrc));
        }
        else
        {
            getPageList().add(
                    new ScanPage(ctx, folderPath + "/" + dirName + "/", fromFile, removeSrc));
            currentPage = getPageList().size() - 1;
        }

        save();
    }

    public void closeStorage()
    {
        // Without a layout there is nothing to close.
        if (this.storage == null) return;

        // Iterates while the layout is still attached, so PageList yields the layout's entries.
        // deleteFiles runs on each page group before the template is deleted and the layout is
        // dropped.
        int nPages = this.getPageList().size();

        for(int i=0;i<nPages;i++)
        {
            ScanPage page = this.getPageList().get(i);
            if (page instanceof PageLayout.PageGroup)
            {
                PageLayout.PageGroup pg = (PageLayout.PageGroup)page;
                pg.deleteFiles();
            }
        }

        storage.deleteTemplate();
        // Cleared before save, so the header is written without calling the layout's save.
        storage = null;
        save();
    }

    public synchronized void savePage(Context ctx, String fromFile, boolean removeSrc)
    {
        if (pages==null)
        {
            pages=new ArrayList();
        }

        // The directory path ends with "/" here, as in updatePage, while appendPage and
        // insertPageAfter pass it without one.
        getPageList().add(new ScanPage(ctx, folderPath + "/" + dirName + "/", fromFile, removeSrc));
        // The new page becomes the shared current page, counted in PageList terms.
        currentPage = getPageList().size() - 1;

        save();
    }

    synchronized void appendPage(ScanPage page)
    {
        if (pages==null)
        {
            pages=new ArrayList();
        }

        // Page groups are flattened, so each member is added separately, in order, to this
        // document.
        if (page instanceof PageLayout.PageGroup)
        {
            PageLayout.PageGroup pg = (PageLayout.PageGroup)page;

            int nPages = pg.pages.size();

            for(int i=0;i<nPages;i++)
            {
                ScanPage tmp = (ScanPage)pg.pages.get(i);
                // ScanPage(path, page) builds a page for this document's directory from the given
                // one. appendPage saves but does not schedule a background export.
                ScanPage newPage = new ScanPage(folderPath + "/" + dirName, tmp);
                getPageList().add(newPage);
            }

        }else
        {
            ScanPage newPage = new ScanPage(folderPath + "/" + dirName, page);
            getPageList().add(newPage);
        }

        save();
    }

    public synchronized void importDocument(Activity activity, String folderPath,
                                            String dirName, boolean useTitle)
    {
        // folderPath and dirName here name the source document, in the relative form the
        // three-argument constructor takes; they leave this object's own fields untouched.
        Document doc = new Document(activity, folderPath, dirName);

        String[] pageFiles = doc.readDocument();
        doc.loadPages(activity, pageFiles);
        // Uses the source's PageList, so a source with a layout gives its layout entries, which
        // appendPage expands when they are page groups.
        int nPages = doc.getPageList().size();

        for(int i=0;i < nPages; i ++)
        {
            ScanPage page = doc.getPageList().get(i);
            appendPage(page);
        }

        // The title is copied only when useTitle is set, as moveDocument requests.
        if (useTitle)
        {
            this.title = doc.getTitle();
        }

        // appendPage has already saved after each page; this save covers the title, and
        // scheduleSave then queues the export.
        save();
        scheduleSave(activity);
    }


    public synchronized void buildGridPages(Activity activity, Document doc,
                                            int perPage, int quality, boolean usePageSize)
    {
        // Tiles this document's raw pages onto grid sheets and adds each rendered sheet as a new
        // page of doc, which may be a different document.
        GridLayout layout = computeLayout(activity, perPage, quality, usePageSize);

        int nPerPage = layout.cols*layout.rows;
        // Ceiling division. For example, 7 pages on a 2 x 2 grid give (7 + 3) / 4 = 2 sheets,
        // holding pages 0 to 3 and then 4 to 6.
        int nSheets = (pages.size() + nPerPage -1)/ nPerPage;

        // With no pages there is nothing to render.
        if (nSheets == 0) return;

        for(int i=0; i<nSheets; i++)
        {
            int first = i*nPerPage;
            int last = (i+1)*nPerPage;
            last = Math.min(last, pages.size());

            String fileName = renderPages(activity, first, last, quality, layout);

            // A sheet that failed to render (null) is skipped and the remaining sheets still run.
            // savePage on doc moves the shared current page to each new sheet.
            if (fileName != null)
            {
                doc.savePage(activity, fileName, true);
            }

        }

        return;
    }

    private synchronized String renderPages(Activity activity,
                                            int firstPage, int lastPage,
                                            int quality, GridLayout layout)
    {
        try {
            // quality converts the paper size units to pixels, and the width and height are
            // swapped for landscape sheets. Example: 8.5 x 11 paper, quality 100, portrait, 2 x 2
            // grid gives cells of 425 x 550 on an 850 x 1100 sheet.
            float[] values = new float[2];

            Preferences.getPaperSize(activity, values);

            // cell size in whole pixels
            int width = (int) ((layout.portrait ? values[0] : values[1]) * quality / layout.cols);
            int height = (int) ((layout.portrait ? values[1] : values[0]) * quality / layout.rows);

            // The 24-bit preference selects ARGB_8888; otherwise RGB_565 is used, which takes half
            // the memory per pixel.
            Bitmap image = Bitmap.createBitmap(
                    width * layout.cols, height * layout.rows,(Preferences.isUse24Bit(activity))
                            ?Bitmap.Config.ARGB_8888:Bitmap.Config.RGB_565);

            Canvas canvas = new Canvas(image);
            Paint paint = new Paint();

            // Empty cells and the margins around drawn pages stay white.
            canvas.drawColor(Color.WHITE);

            String tmpName = Utils.tmpImageFile(activity, "tmp");

            for (int i = firstPage; i < lastPage; i++) {
                int num = i - firstPage;
                // Cells fill row by row: with 2 columns, the fourth page of a sheet (num 3) lands
                // at column 1, row 1.
                int col = num % layout.cols;
                int row = num / layout.cols;

                ScanPage page = (ScanPage) pages.get(i);
                Bitmap pageImage = page.getBitmap(activity, false, false);

                // A page whose bitmap cannot be loaded leaves its cell blank.
                if (pageImage != null) {
                    Rect src = new Rect(0, 0, pageImage.getWidth(), pageImage.getHeight());
                    Rect dst;

                    if (layout.fit) {
                        float[] docSize = new float[2];

                        Preferences.getDocSize(activity, docSize);
                        float docWidth = docSize[0];
                        float docHeight = docSize[1];

                        Point pagePt = page.getPagePoint();
                        // pageInv is true for a landscape page and docInv for a portrait document
                        // size; equal flags mean the box must be turned. For example, a landscape
                        // page with an 8.5 x 11 document size is drawn in an 11 x 8.5 box.
                        boolean pageInv = pagePt.x > pagePt.y;
                        boolean docInv = docWidth < docHeight;

                        if (pageInv == docInv)
                        {
                            float mlt = docWidth;
                            docWidth = docHeight;
                            docHeight = mlt;
                        }

                        int newWidth = (int) (docWidth * quality);
                        // Each box is centered in its cell; a box larger than the cell gets a
                        // negative offset and overlaps its neighbours.
                        int x = col * width + (width - newWidth) / 2;
                        int newHeight = (int) (docHeight * quality);
                        int y = row * height + (height - newHeight) / 2;

                        // fit page size to paper sheet

                        dst = new Rect(x, y, x + newWidth, y + newHeight);
                    } else {
                        // In own-size mode, the page's pixel size is multiplied by the shared
                        // layout scale, which computeScale chose so that the largest page still
                        // fits its cell.
                        int newWidth = (int) (pageImage.getWidth() * layout.scale);
                        int x = col * width + (width - newWidth) / 2;
                        int newHeight = (int) (pageImage.getHeight() * layout.scale);
                        int y = row * height + (height - newHeight) / 2;

                        // use current page size

                        dst = new Rect(x, y, x + newWidth, y + newHeight);
                    }

                    canvas.drawBitmap(pageImage, src, dst, paint);

                    // Each page bitmap is recycled right after drawing, so at most one page bitmap
                    // is held at a time.
                    pageImage.recycle();
                }
            }

            // The sheet is saved as a JPEG at quality 85 to the temp file. Any failure, including
            // running out of memory on a large sheet, returns null.
            FileOutputStream out = new FileOutputStream(new File(tmpName));
            image.compress(Bitmap.CompressFormat.JPEG, 85, out);
            out.close();
            image.recycle();

            return tmpName;
        }catch (Throwable t)
        {
            return null;
        }
    }

    private GridLayout computeLayout(Activity activity, int perPage, int quality,
                                      boolean usePageSize)
    {
        // usePageSize selects the fit grid based on the document size; otherwise the grid comes
        // from perPage.
        if (usePageSize)
        {
            return computeFitLayout(activity, quality);
        }

        float bestPortraitScale = 0;

        // The defaults are a single column for portrait and a single row for landscape, used if no
        // factor pair gives a scale above 0.
        int bestPortraitRows = perPage;
        int bestPortraitCols = 1;

        float bestLandscapeScale = 0;

        int bestLandscapeRows = 1;
        int bestLandscapeCols = perPage;

        // Tries every factor pair i x N = perPage as columns x rows in both sheet orientations;
        // for example, 6 gives 1x6, 2x3, 3x2 and 6x1. It keeps the pair whose worst page scale is
        // largest, and the strict comparisons keep the first pair on ties.
        for( int i=1; i <= perPage; i++)
        {
            if ((perPage%i) == 0)
            {
                int N = perPage/i;
                float scale = computeScale(activity, true, i, N, quality);

                if (scale > bestPortraitScale)
                {
                    bestPortraitScale = scale;
                    bestPortraitRows = N;
                    bestPortraitCols = i;
                }

                float scale2 = computeScale(activity, false, i, N, quality);

                if (scale2 > bestLandscapeScale)
                {
                    bestLandscapeScale = scale2;
                    bestLandscapeRows = N;
                    bestLandscapeCols = i;
                }
            }
        }

        GridLayout layout = new GridLayout();

        layout.quality = quality;
        layout.fit = false;

        // Portrait must be strictly better; on a tie, the landscape grid is used.
        if (bestPortraitScale > bestLandscapeScale)
        {
            layout.portrait = true;
            layout.scale = bestPortraitScale;
            layout.cols = bestPortraitCols;
            layout.rows = bestPortraitRows;
        }
        else
        {
            layout.portrait = false;
            layout.scale = bestLandscapeScale;
            layout.cols = bestLandscapeCols;
            layout.rows = bestLandscapeRows;
        }

        return layout;
    }

    private float computeScale(Activity activity, boolean portrait, int n, int m, int quality)
    {
        float[] size = new float[2];

        Preferences.getPaperSize(activity, size);

        // Cell size in pixels, with the paper sides swapped for landscape. The result is the
        // largest factor at which every page fits, i.e. the smallest min(cellW / pageW, cellH /
        // pageH). Example: a 425 x 550 cell and a 2550 x 3300 page give about 0.167 on both axes.
        float sizeX = portrait ? size[0] : size[1];
        sizeX = sizeX * quality / n;
        float sizeY = portrait ? size[1] : size[0];
        sizeY = sizeY * quality / m;

        // This starting value is returned unchanged when there are no pages.
        float scale = 10000000;
        // Pages are measured through PageList here, while renderPages draws from the raw list.
        int N = getPageCount();

        for(int i=0;i < N; i++)
        {
            Point pagePt = getPageList().get(i).getPagePoint();
            float sx = sizeX/pagePt.x;
            float sy = sizeY/pagePt.y;
            float scl = Math.min(sx, sy);
            if ( scl < scale)
            {
                scale = scl;
            }
        }

        return scale;
    }

    private GridLayout computeFitLayout(Activity activity, int quality)
    {
        float[] docSize = new float[2];

        // The document size and the paper size are read in the same units. Only the first page's
        // orientation decides the box, so every page gets the same one.
        Preferences.getDocSize(activity, docSize);

        float[] paperSize = new float[2];

        Preferences.getPaperSize(activity, paperSize);

        float paperWidth = paperSize[0];
        float paperHeight = paperSize[1];

        int cols = 1,rows=1;

        GridLayout layout = new GridLayout();

        layout.quality = quality;
        layout.fit = true;

        // get(0) requires at least one page.
        Point pagePt = getPageList().get(0).getPagePoint();

        float docWidth = docSize[0];
        float docHeight = docSize[1];

        boolean pageInv = pagePt.x > pagePt.y;
        boolean docInv = docWidth < docHeight;

        // Same orientation match as in renderPages, so the grid matches the boxes drawn later.
        if (pageInv == docInv)
        {
            float mlt = docWidth;
            docWidth = docHeight;
            docHeight = mlt;
        }

        // Each box gets 10% extra room, and at least one cell fits per side. Example: 8.5 x 11
        // paper with a landscape page and a 3 x 2.4 document size: 8.5 / 3.3 gives 2 columns and
        // 11 / 2.64 gives 4 rows, so 8 pages per sheet.
        cols = (int)(paperWidth/(docWidth*1.1));
        if (cols < 1) cols = 1;
        layout.cols = cols;

        rows = (int)(paperHeight/(docHeight*1.1));
        if (rows < 1) rows = 1;
        layout.rows = rows;
        // portrait is fixed to true, so renderPages uses the paper's sides as given.
        layout.portrait = true;

        return layout;
    }

    synchronized public void loadImages(Activity activity)
    {
        // Calls commitOverlay on each PageList entry in turn.
        int nPages = getPageList().size();

        for(int i=0;i < nPages; i ++)
        {
            getPageList().get(i).commitOverlay(activity);
        }
    }

    synchronized public void unloadImages(Activity activity)
    {
        // Calls commitPhotoOverlay on each PageList entry in turn.
        int nPages = getPageList().size();

        for(int i=0;i < nPages; i ++)
        {
            getPageList().get(i).commitPhotoOverlay(activity);
        }
    }

    public synchronized void insertPageAfter(Activity ctx, int afterIndex, ScanPage page)
    {
        if (pages==null)
        {
            pages=new ArrayList();
        }

        // Groups are flattened into their member pages, each added as a new ScanPage for this
        // directory.
        if (page instanceof PageLayout.PageGroup)
        {
            PageLayout.PageGroup pg = (PageLayout.PageGroup)page;

            // For an insert inside the list, members go in at the same index in reverse so they
            // end in their original order. For example, group [A, B, C] after index 1 inserts C,
            // then B, then A at index 2, leaving A, B, C at 2 to 4. At or past the last index,
            // members are appended in order.
            if (afterIndex < getPageList().size() - 1)
            {
                int nPages = pg.pages.size();

                for(int i = nPages-1; i >= 0; i--)
                {
                    ScanPage tmp = (ScanPage)pg.pages.get(i);
                    ScanPage newPage = new ScanPage(folderPath + "/" + dirName, tmp);
                    getPageList().insert(afterIndex + 1, newPage);
                }
            }
            else
            {
                int nPages = pg.pages.size();

                for(int i=0;i<nPages;i++)
                {
                    ScanPage tmp = (ScanPage)pg.pages.get(i);
                    ScanPage newPage = new ScanPage(folderPath + "/" + dirName, tmp);
                    getPageList().add(newPage);
                }
            }
        }
        else
        {
            // A single page goes straight to afterIndex + 1, which must not exceed the list size.
            ScanPage newPage = new ScanPage(folderPath + "/" + dirName, page);
            getPageList().insert(afterIndex + 1, newPage);
        }

        save();
        scheduleSave(ctx);
    }

    public synchronized void deletePage(int n, Activity activity)
    {
        // Out-of-range indexes are ignored, and nothing is saved.
        if (n < 0) return;
        if (n >= getPageList().size()) return;

        // The page is removed, its files deleted, the header saved and the export queued, in that
        // order.
        ScanPage page = getPageList().removeAt(n);

        page.deletePage();

        save();
        scheduleSave(activity);
    }

    /**
     * Removes every page together with its files; the document stays, empty.
     */
    public synchronized void clearPages()
    {
        // Removal runs from the last index down so the remaining indexes stay valid; afterwards
        // the shared current page returns to 0.
        for (int i = getPageList().size() - 1; i >= 0; i--)
        {
            getPageList().removeAt(i).deletePage();
        }
        currentPage = 0;

        save();
    }

    public synchronized void deletePages(Activity activity, ArrayList sels)
    {
        // sels holds one Boolean per PageList entry. Walking from the end keeps earlier indexes
        // valid; for example, [true, false, true] removes entry 2 and then entry 0.
        for(int i=sels.size()-1; i >= 0; i --)
        {
            boolean sel = (Boolean)sels.get(i);
            if (sel)
            {
                ScanPage page = getPageList().removeAt(i);
                page.deletePage();
            }
        }

        save();
        scheduleSave(activity);
    }

    public void clearSelection()
    {
        // Clears the selection flag on every selected entry and writes each page's data at once;
        // the header is not saved.
        int nPages = getPageList().size();

        for(int i = 0; i < nPages; i ++)
        {
            ScanPage page = getPageList().get(i);
            if (page.hasSize())
            {
                page.setFlag(false);
                page.savePageData();
            }
        }

    }

    public boolean getDirty()
    {
        return dirty;
    }

    /** Saves the document unless its own save is writing the pages right now. */
    public void saveIfNeeded()
    {
        if (!savingPages)
            save();
    }

    public void applyToSelected(Activity activity, int width, int height,
                                ArrayList sels,
                                ImageProcessor.ProcessMode mode)
    {
        int nPages = 0;

        // sels is indexed in PageList terms, one Boolean per entry. Each selected page gets width
        // x height; for a group, every member does, and the group's rendered image and icon are
        // deleted.
        for(int i=0; i < sels.size(); i++)
        {
            boolean sel = (Boolean)sels.get(i);
            if (sel)
            {
                ScanPage page = getPageList().get(i);

                if (page instanceof PageLayout.PageGroup)
                {
                    PageLayout.PageGroup grouped = (PageLayout.PageGroup)page;

                    for(int j = 0; j < grouped.pages.size(); j++)
                   {
                       nPages ++;
                       ScanPage subpage = (ScanPage)grouped.pages.get(j);
                       subpage.setSize(width, height);
                   }

                    grouped.deletePageImage();
                    grouped.deleteIcon();

                }
                else
                {
                    nPages ++;
                    page.setSize(width, height);
                }
            }
        }

        // With nothing selected, no processing starts.
        if (nPages == 0) return;

        // nPages counts group members individually, so a two-page group plus one single page gives
        // 3.
        ImageProcessor processor = new ImageProcessor();

        processor.start(activity, true, nPages, mode);
        processor.showProgress(activity);
        return;
    }

    public void sharePages(final Activity activity)
    {
        // Requires a loaded, non-empty page list.
        if ((pages == null) || (getPageList().size() == 0))
            return;

        new ProgressWorkTask(activity) {
            // Filled in doWork and read in onFinished.
            final ArrayList uris = new ArrayList();

            @Override
            public void onFinished()
            {
                // When no page could be copied, the last recorded app error, if there is one, is
                // shown instead of a share sheet.
                if (uris.size() == 0)
                {
                    if (AppConfig.lastError != AppConfig.ErrorCode.ERROR_OK)
                    {
                        AppConfig.showLastError(activity);
                    }
                    return;
                }

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                intent.putExtra(Intent.EXTRA_SUBJECT, title);
                intent.setType("image/jpeg");

                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

                Intent shareIntent = Intent.createChooser(intent, activity.getResources().getText(R.string.share));
                activity.startActivity(shareIntent);
            }

            @Override
            public void doWork()
            {
                // Each page image is copied to a temp file named from the normalized title and its
                // 1-based number, such as "Invoice Page 2". Only copies that exist and have
                // content are shared, through URIs from FileUtils.getUriForFile.
                int nPages = getPageList().size();

                for (int i = 0; i < nPages; i++)
                {
                    ScanPage page = getPageList().get(i);
                    String fileName = getSafeTitle() + " Page " + Integer.toString(i + 1);
                    String path = Utils.tmpImageFile(activity, fileName);

                    Utils.copyFile(page.getPageImagePath(), path);
                    File check = new File(path);

                    if ((check.exists()) && (check.length() > 0))
                    {
                        Uri uri = FileUtils.getUriForFile(activity, check);
                        uris.add(uri);
                    }
                }
            }
        };
    }

    public String   getAllText()
    {
        // Returns null rather than "" when there are no pages.
        if ((pages == null) || (getPageList().size() == 0))
            return null;

        int nPages = getPageList().size();
        String text = "";

        // Entries are separated by a blank line ("\r\n\r\n"). Inside a group, the separator
        // follows every member unless the group is the last entry, so the texts of the last group
        // run together.
        for(int i=0; i < nPages; i++)
        {
            ScanPage page = getPageList().get(i);

            if (page instanceof PageLayout.PageGroup)
            {
                PageLayout.PageGroup pg = (PageLayout.PageGroup)page;
                Iterator itr = pg.pages.iterator();

                while(itr.hasNext())
                {
                    ScanPage pageIn = (ScanPage)itr.next();

                    text += pageIn.readText();
                    if (i < (nPages -1))
                    {
                        text += "\r\n\r\n";
                    }
                }
            }
            else
            {
                text += page.readText();

                if (i < (nPages -1))
                {
                    text += "\r\n\r\n";
                }
            }
        }

        return text;
    }

    public void exportText(Activity activity, String path)
    {
        // Writes nothing when there are no pages.
        if ((pages == null) || (getPageList().size() == 0))
            return;

        String text = getAllText();
        if (text==null) return;

        Utils.writeStringToFile(text, path);
    }

    public void exportDocument(final Activity activity)
    {
        if ((pages == null) || (getPageList().size() == 0))
            return;

        // Encryption with the advanced writer asks for a password first and writes an encrypted
        // PDF; otherwise the same export runs at once without encryption.
        if (Preferences.isPdfEncryption(activity) &&
                (Preferences.getPdfWriter(activity) ==
                        PdfExporter.PdfWriterMode.PDF_WRITER_ADVANCED))
        {
            PdfExporter.showPasswordDialog(activity, new View.OnClickListener ()
            {
                @Override
                public void onClick(View v)
                {
                    new ProgressWorkTask(activity)
                    {
                        private String path;

                        @Override
                        public void onFinished()
                        {
                            // Preference values 0 to 3 choose where the exported PDF is sent; any
                            // other value leaves the file where it is.
                            int service = Preferences.getSendLinkService(activity);

                            switch(service)
                            {
                                case 0: // google
                                    (new DriveUploader()).startSignIn(path, activity, title);
                                    break;
                                case 1:
                                    (new DropboxShareHelper()).share(path, activity, title);
                                    break;
                                case 2:
                                    (new OneDriveShareHelper()).uploadAndShare(path, activity, title);
                                    break;
                                case 3:
                                    (new ArchiveExporter()).export(path, activity, title);
                                    break;
                            }
                        }

                        @Override
                        public void doWork()
                        {
                            // The export path is derived from the normalized title and set in
                            // doWork before onFinished reads it.
                            String orgName = Utils.normalizeFName(title);
                            path = FileUtils.buildExportPath(activity, orgName);
                            PdfExporter.writeDocumentToFile(Document.this, activity, path, true);
                        }
                    };
                }
            });
        }
        else
        {
            new ProgressWorkTask(activity)
            {
                private String path;

                @Override
                public void onFinished()
                {
                    int service = Preferences.getSendLinkService(activity);

                    switch(service)
                    {
                        case 0: // google
                            (new DriveUploader()).startSignIn(path, activity, title);
                            break;
                        case 1:
                            (new DropboxShareHelper()).share(path, activity, title);
                            break;
                        case 2:
                            (new OneDriveShareHelper()).uploadAndShare(path, activity, title);
                            break;
                        case 3:
                            (new ArchiveExporter()).export(path, activity, title);
                            break;
                    }
                }

                @Override
                public void doWork()
                {
                    String orgName = Utils.normalizeFName(title);
                    path = FileUtils.buildExportPath(activity, orgName);
                    PdfExporter.writeDocumentToFile(Document.this, activity, path, false);
                }
            };
        }
    }


    public void sendPdf(final Activity activity)
    {
        if ((pages == null) || (getPageList().size() == 0))
            return;

        // Only the advanced writer with encryption enabled shows the password dialog. Both
        // branches pass the current encryption preference, so encryption is requested without a
        // dialog when another writer is set.
        if (Preferences.isPdfEncryption(activity) &&
                (Preferences.getPdfWriter(activity) ==
                        PdfExporter.PdfWriterMode.PDF_WRITER_ADVANCED))
        {
            PdfExporter.showPasswordDialog(activity, new View.OnClickListener ()
            {
                @Override
                public void onClick(View v)
                {
                    new ProgressWorkTask(activity)
                    {
                        private String path;

                        @Override
                        public void onFinished()
                        {
                            // Shares the PDF as application/pdf under the normalized title plus
                            // ".pdf".
                            ShareHelper shreHelper = new ShareHelper();
                            shreHelper.shareFile(activity, path, "application/pdf",
                                    activity.getString(R.string.sendpdf),
                                    Utils.normalizeFName(title)+".pdf");
                        }

                        @Override
                        public void doWork()
                        {
                            String orgName = Utils.normalizeFName(title);
                            path = FileUtils.buildExportPath(activity, orgName);
                            PdfExporter.writeDocumentToFile(Document.this, activity, path,
                                    Preferences.isPdfEncryption(activity));
                        }
                    };
                }
            });
        }
        else
        {
            new ProgressWorkTask(activity)
            {
                private String path;

                @Override
                public void onFinished()
                {
                    ShareHelper shreHelper = new ShareHelper();
                    shreHelper.shareFile(activity, path, "application/pdf",
                            activity.getString(R.string.sendpdf),
                            Utils.normalizeFName(title)+".pdf");
                }

                @Override
                public void doWork()
                {
                    String orgName = Utils.normalizeFName(title);
                    path = FileUtils.buildExportPath(activity, orgName);
                    PdfExporter.writeDocumentToFile(Document.this, activity, path,
                            Preferences.isPdfEncryption(activity));
                }
            };
        }
    }

    public void sendZip(final Activity activity)
    {
        // Requires a loaded, non-empty page list.
        if ((pages == null) || (getPageList().size() == 0))
            return;

        new ProgressWorkTask(activity)
        {
            private String path;

            @Override
            public void onFinished()
            {
                ShareHelper shreHelper = new ShareHelper();
                shreHelper.shareFile(activity, path, "application/zip",
                        activity.getString(R.string.sendzip),
                        Utils.normalizeFName(title) + ".zip");
            }

            @Override
            public void doWork()
            {
                // Page images are copied to the temp directory as "Page 1.jpg", "Page 2.jpg", ...
                // and zipped into a file named from the title, which onFinished then shares.
                File tmpDir = FileUtils.getTempDir(activity);

                int nPages = getPageList().size();
                String[] fileNames = new String[nPages];

                for (int i = 0; i < nPages; i++)
                {
                    ScanPage page = getPageList().get(i);

                    String outName = tmpDir.getPath() + "/" + "Page " + Integer.toString(i + 1) + ".jpg";
                    Utils.copyFile(page.getPageImagePath(), outName);
                    fileNames[i] = outName;
                }

                String orgName = Utils.normalizeFName(title);
                path = Utils.tmpZipFile(activity, orgName);

                (new ZipExporter(fileNames, path)).exportZip(activity);
            }
        };
    }


    public long getTotalSize(Context ctx)
    {
        try {
            // With no page list and no layout, PageList reports 0, so pages are loaded from the
            // header first; the local array shadows the pages field.
            if ( (pages == null) && (getPageList().size() == 0))
            {
                String[] pages = readDocument();
                loadPages(ctx, pages);
            }

            // Any exception yields 0.
            int nPages = getPageList().size();
            long size = 0;

            for (int i = 0; i < nPages; i++)
            {
                ScanPage page = getPageList().get(i);
                long sizeLong = page.getPageFileSize();
                size += sizeLong;
            }

            return size;
        }catch (Exception e)
        {
            return 0;
        }
    }

    public int getAverageValue()
    {
        // Truncated integer mean of each entry's getProgress; for example, 50, 75 and 80 give 205
        // / 3 = 68. With no pages, the division by zero throws ArithmeticException.
        int nPages=getPageList().size();
        int total=0;

        for(int i=0;i < nPages; i++)
        {
            ScanPage page = getPageList().get(i);
            int score = page.getProgress();
            total += score;
        }

        total /= nPages;
        return total;
    }

    public int countExistingPages()
    {
        // Counts entries whose text file, as named by getTextPath, exists on disk.
        if ((pages == null) || (getPageList().size() == 0))
            return 0;

        int nPages=getPageList().size();
        int total=0;

        for(int i=0;i < nPages; i++)
        {
            ScanPage page = getPageList().get(i);

            boolean exist = (new File(page.getTextPath())).exists();

            if (exist)
            {
                total ++;
            }
        }

        return total;
    }

    public void recycleAll()
    {
        // Calls deleteOcrFiles on every PageList entry.
        int nPages=getPageList().size();

        for(int i=0;i < nPages; i++)
        {
            ScanPage page = getPageList().get(i);
            page.deleteOcrFiles();
        }
    }

    public int getPageTotal()
    {
        // Counts the raw list, unlike getPageCount, which goes through the layout.
        if (pages == null) return 0;
        return pages.size();
    }

    public void setPagesOrientation(int orientation)
    {
        // Passes orientation to stopOcr on each PageList entry.
        int nPages=getPageList().size();

        for(int i=0;i < nPages; i++)
        {
            ScanPage page = getPageList().get(i);
            page.stopOcr(orientation);
        }
    }

    public String[] listPageFiles()
    {
        // Fallback when there is no header. Page directories are the subdirectories whose names
        // begin with "Page", in the order File.list returns, and the result is null if the
        // directory cannot be listed.
        File dir = new File(folderPath + "/" + dirName);
        FilenameFilter filter = new  FilenameFilter ()
        {
            @Override
            public boolean accept(File dir, String filename)
            {
                if (!filename.startsWith("Page")) return false;
                File file = new File(dir, filename);
                return file.isDirectory();
            }
        };

        String[] pageFiles = dir.list(filter);

        // Side effects: the modification time becomes now and the title becomes the directory
        // name.
        modifiedTime = (new Date()).getTime();
        title = dirName;

        return pageFiles;
    }

    public String[] readDocument()
    {
        // Requires folderPath and dirName to be set; without a header file, parseDocument falls
        // back to listing page directories.
        String path = folderPath + "/" + dirName + documentFileName;
        File file = new File(path);
        return parseDocument(file);
    }

    public String[] parseDocument(File file)
    {
        // Header layout, big-endian as ByteBuffer reads by default: int version; from version 1, a
        // long time and an int title length; the title chars at 2 bytes each; int page count; from
        // version 2, an int order count; from version 4, an int dirty flag; if the order count is
        // not 0, int ordered, int order mode and that many ints; then one name per page through
        // ScanPage.readString.
        if ((file.exists()) && (file.length() != 0))
        {
            FileInputStream fin = null;
            try
            {
                fin = new FileInputStream(file);

                FileChannel chan = fin.getChannel();

                ByteBuffer buf = ByteBuffer.allocate(4);

                // Each field is read until its buffer is full, since a channel read may return
                // fewer bytes; reaching end of file first returns null.
                while (buf.remaining() > 0)
                {
                    int read = chan.read(buf);

                    if (read == -1)
                    {
                        return null;
                    }
                }

                buf.position(0);

                // A version below 1 means there are no time or title fields. nTitle then takes
                // this value, which is at most 0, so such files get "Untitled" and the current
                // time.
                fileVersion = buf.getInt();
                int nTitle = fileVersion;

                if (fileVersion >= 1)
                {
                    buf = ByteBuffer.allocate(8);

                    while (buf.remaining() > 0)
                    {
                        int read = chan.read(buf);

                        if (read == -1)
                        {
                            return null;
                        }
                    }

                    buf.position(0);
                    modifiedTime = buf.getLong();


                    buf = ByteBuffer.allocate(4);

                    while (buf.remaining() > 0)
                    {
                        int read = chan.read(buf);

                        if (read == -1)
                        {
                            return null;
                        }
                    }

                    buf.position(0);

                    nTitle = buf.getInt();

                }else
                {
                    modifiedTime = (new Date()).getTime();
                }

                if (nTitle > 0)
                {
                    // Two bytes per char, so a title length of 3 reads 6 bytes.
                    buf = ByteBuffer.allocate(nTitle * 2);

                    while (buf.remaining() > 0)
                    {
                        int read = chan.read(buf);

                        if (read == -1)
                        {
                            return null;
                        }
                    }

                    buf.position(0);

                    char[] data = new char[nTitle];

                    for (int i = 0; i < nTitle; i++)
                    {
                        data[i] = buf.getChar();
                    }

                    title = new String(data);
                }
                else
                {
                    title = "Untitled";
                }

                buf = ByteBuffer.allocate(4);

                while (buf.remaining() > 0)
                {
                    int read = chan.read(buf);

                    if (read == -1)
                    {
                        return null;
                    }
                }

                buf.position(0);

                int nPages = buf.getInt();

                // Versions 2 and 3 have no dirty flag and are treated as dirty. Versions 1 and
                // below skip the whole order section and leave dirty as it was.
                if (fileVersion > 1)
                {
                    // The 4-byte buffer is reused, and rewinding it makes the next read fill it
                    // with the following int.
                    buf.position(0);

                    while (buf.remaining() > 0)
                    {
                        int read = chan.read(buf);

                        if (read == -1)
                        {
                            return null;
                        }
                    }

                    buf.position(0);
                    int nOrder = buf.getInt();

                    if (fileVersion > 3)
                    {
                        buf.position(0);

                        while (buf.remaining() > 0)
                        {
                            int read = chan.read(buf);

                            if (read == -1)
                            {
                                return null;
                            }
                        }

                        buf.position(0);
                        dirty = buf.getInt() == 1;
                    }else dirty = true;

                    if (nOrder != 0)
                    {
                        buf.position(0);

                        while (buf.remaining() > 0)
                        {
                            int read = chan.read(buf);

                            if (read == -1)
                            {
                                return null;
                            }
                        }

                        buf.position(0);
                        if (buf.getInt() != 0)
                        {
                            ordered = true;
                        }else
                        {
                            ordered = false;
                        }

                        buf.position(0);

                        while (buf.remaining() > 0)
                        {
                            int read = chan.read(buf);

                            if (read == -1)
                            {
                                return null;
                            }
                        }

                        buf.position(0);
                        orderMode = buf.getInt();

                        pageOrder = new ArrayList();

                        for(int i=0; i < nOrder; i++)
                        {
                            buf.position(0);

                            while (buf.remaining() > 0)
                            {
                                int read = chan.read(buf);

                                if (read == -1)
                                {
                                    return null;
                                }
                            }

                            buf.position(0);

                            int value = buf.getInt();

                            pageOrder.add(Integer.valueOf(value));
                        }
                    }
                }

                // nPages from the file sizes the result array directly.
                String[] result = new  String[nPages];

                for (int i = 0; i < nPages; i++)
                {
                    String name = ScanPage.readString(chan);
                    result[i] = name;
                }

                chan.force(false);
                chan.close();

                fin.close();

                // A stored time of 0 becomes the current time.
                if (modifiedTime == 0)
                {
                    modifiedTime = (new Date()).getTime();
                }

                // Tags are loaded on every successful parse, so getTags afterwards returns the
                // stored list.
                loadTags();

                return result;
            }
            catch (Exception e)
            {
                // Any I/O or format error returns null; the finally block closes the stream either
                // way.
                e.getMessage();
                return null;
            }
            finally
            {
                if (fin != null)
                {
                    try { fin.close(); } catch (Exception e) { }
                }
            }
        }

        // A missing or empty header falls back to listing page directories.
        return listPageFiles();
    }


    public void loadPages(Context ctx, String[] pages)
    {
        // pages is created even when the names are null, so later adds and save find a list.
        if (this.pages == null)
        {
            this.pages = new ArrayList();
        }

        // With no names, the method returns before loading the layout and leaves storage as it
        // was.
        if (pages == null) return;

        int nPages = pages.length;

        // The list is not emptied here, so the names are appended after any pages already held;
        // loading twice into one object doubles the list.
        getPageList().clear(ctx);

        for(int i=0; i < nPages; i++)
        {
            // fileVersion from the preceding readDocument tells ScanPage which format to read.
            ScanPage page = new ScanPage(folderPath + "/" + dirName, pages[i], fileVersion);
            this.pages.add(page);
        }

        // The saved layout, if there is one, is attached last, after the raw list is complete.
        storage = PageLayout.load(ctx, this);
    }

    public boolean save()
    {
        FileOutputStream fout = null;
        try
        {
            // Always writes the current format version.
            fileVersion = currentVersion;

            // The header is written to document.bak first. The rename at the end replaces
            // document.dat only after a non-empty write, so a failure partway through keeps the
            // previous header.
            File to = new File(folderPath + "/" + dirName + backupFileName);
            fout = new FileOutputStream(to);

            FileChannel chan = fout.getChannel();
            // The fixed part is 28 bytes (version 4, time 8, title length 4, page count 4, order
            // count 4, dirty flag 4), plus 2 bytes per title char; for example, "Tax" needs 34.
            int capacity = 28 + title.length() * 2;

            ByteBuffer buf = ByteBuffer.allocateDirect(capacity);

            buf.putInt(fileVersion);
            buf.putLong(modifiedTime);

            int nTitle = title.length();
            buf.putInt(nTitle);

            if (nTitle > 0)
            {
                char[] data = new char[nTitle];

                title.getChars(0, nTitle, data, 0);

                for (int i = 0; i < nTitle; i++)
                {
                    buf.putChar(data[i]);
                }
            }

            // Writes the raw page count, not the layout's; pages must be non-null, or the write
            // fails and save returns false.
            buf.putInt(pages.size());

            int nOrder = (pageOrder==null)?0:pageOrder.size();

            buf.putInt(nOrder);
            if (dirty)
            {
                buf.putInt(1);
            }else
            {
                buf.putInt(0);
            }
            buf.position(0);

            chan.write(buf);

            // Order block: the ordered flag, the order mode and then each entry, taking 8 + 4
            // bytes per entry.
            if (nOrder>0)
            {
                buf = ByteBuffer.allocateDirect(8+nOrder*4);
                if (ordered)
                {
                    buf.putInt(1);
                }else
                {
                    buf.putInt(0);
                }

                buf.putInt(orderMode);
                for(int i=0;i<nOrder;i++)
                {
                    buf.putInt((Integer)pageOrder.get(i));
                }

                buf.position(0);

                chan.write(buf);
            }

            // Each page name goes into the header, and then the page writes its own data;
            // savingPages marks that window.
            for (int i = 0; i < pages.size(); i++)
            {
                ((ScanPage)pages.get(i)).writeName(chan);

                ScanPage page = (ScanPage)pages.get(i);

                savingPages = true;
                page.savePageData();
                savingPages = false;
            }

            chan.force(false);
            chan.close();
            fout.flush();
            fout.close();

            // An empty backup is left in place, and document.dat keeps its old content.
            if (to.length() > 0)
            {
                to.renameTo(new File(folderPath + "/" + dirName + documentFileName));
            }

            if (storage != null)
            {
                storage.save();
            }

            return true;
        }
        catch (Exception e)
        {
            // Any exception returns false; the finally block resets savingPages and closes the
            // stream.
            return false;
        }
        finally
        {
            savingPages = false;
            if (fout != null)
            {
                try { fout.close(); } catch (Exception e) { }
            }
        }
    }

    public void scheduleSave(final Activity act)
    {
        // Runs on the shared BackgroundExecutor. It notifies Android backup, waits 5 seconds, and
        // then, holding this document's lock, exports and uploads; the calling thread returns at
        // once.
        final Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                (new BackupManager(act)).dataChanged();

                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                }

                synchronized(Document.this)
                {
                    // The device export is redone only when the document changed since that PDF
                    // was written, i.e. prevTime >= the PDF's time. Example: saved at 1000 with
                    // the PDF dated 900 means export; with the PDF dated 1200 it is skipped. A
                    // missing PDF counts as prevTime - 1, so it is always written.
                    long prevTime= Document.this.getLastSaveTime(act);

                    String orgName = getSafeTitle();

                    String cachePath = null;

                    if (Preferences.isAutosaveDev(act))
                    {
                        // With scoped storage, the PDF is written to a cache export path and
                        // copied into the document's URI; copy errors are swallowed.
                        if (DocumentTreeAccessKt.isScopedStorageAvailable())
                        {
                            Uri fileUri = PdfMetaCache.getFileUri(act, Document.this);
                            androidx.documentfile.provider.DocumentFile fileDoc = androidx.documentfile.provider.DocumentFile.fromSingleUri(act, fileUri);

                            long devUpdate = fileDoc.exists()?fileDoc.lastModified():(prevTime-1);

                            if (prevTime >= devUpdate)
                            {
                                cachePath = FileUtils.buildExportPath(act, orgName);
                                PdfExporter.writeDocumentToFile(Document.this, act, cachePath, false);

                                ContentResolver resolver = act.getContentResolver();
                                try {
                                    OutputStream fout = resolver.openOutputStream(fileUri);
                                    Utils.copyFile(cachePath, fout);
                                    fout.close();
                                }catch (Throwable e)
                                {}
                            }
                        }
                        else
                        {
                            String path = PdfMetaCache.getFileName(act, Document.this);

                            File devfile = new File(path);
                            long updated = devfile.exists()?devfile.lastModified():(prevTime-1);

                            if (prevTime >= updated)
                            {
                                PdfExporter.writeDocumentToFile(Document.this, act, path, false);
                                cachePath = path;
                            }
                        }
                    }

                    if (Preferences.isAutosaveGdrive(act) ||
                            Preferences.isAutosaveDropbox(act) ||
                            Preferences.isAutosaveOnedrive(act) ||
                            Preferences.isAutosaveWebdav(act) ||
                            Preferences.isAutosaveYandexDrive(act) )
                    {
                        // When isAutosaveWifi is on and FileUtils.isStorageAvailable returns
                        // false, every upload is skipped; the device export above has already run
                        // by then.
                        if (Preferences.isAutosaveWifi(act))
                        {
                            if (!FileUtils.isStorageAvailable(act))
                            {
                                return;
                            }
                        }

                        // Reuses the device export when one was written in this run; otherwise
                        // exports once for all the uploads.
                        if (cachePath == null)
                        {
                            cachePath = FileUtils.buildExportPath(act, orgName);
                            PdfExporter.writeDocumentToFile(Document.this, act, cachePath, false);
                        }

                        // Each enabled service gets the same PDF path and normalized title, with
                        // true as the last argument; saveInBackground passes false.
                        if (Preferences.isAutosaveGdrive(act))
                            (new DriveUploader2()).uploadWithRetry(act, Document.this, cachePath, orgName, true);

                        if (Preferences.isAutosaveYandexDrive(act))
                            (new YandexDriveUtils2()).uploadFile(act, Document.this, cachePath, orgName, true);

                        if (Preferences.isAutosaveDropbox(act))
                            DropboxAuth.uploadDocument(act,Document.this, cachePath, orgName, true);

                        if (Preferences.isAutosaveOnedrive(act))
                            (new OneDriveSession()).startSync(act,Document.this, cachePath, orgName, true);

                        if (Preferences.isAutosaveWebdav(act))
                            WebDavHelper.saveDocument(act, Document.this, cachePath, orgName, true);
                    }
                }
                return;
            }
        };

        // Queued work on the shared executor is cancelled before this run is queued.
        BackgroundExecutor.getInstance().cancelAll();
        BackgroundExecutor.getInstance().execute(runnable);
    }

    public void saveInBackground(final Context ctx)
    {
        // Works like scheduleSave but takes a Context, always rewrites the device PDF without
        // comparing timestamps, and passes false to the upload calls.
        final Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                (new BackupManager(ctx)).dataChanged();

                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                }

                synchronized(Document.this)
                {
                    String orgName = getSafeTitle();

                    String cachePath = null;

                    if (Preferences.isAutosaveDev(ctx))
                    {
                        if (DocumentTreeAccessKt.isScopedStorageAvailable())
                        {
                            cachePath = FileUtils.buildExportPath(ctx, orgName);
                            PdfExporter.writeDocumentToFile(Document.this, ctx,  cachePath, false);

                            Uri fileUri = PdfMetaCache.getFileUri(ctx, Document.this);
                            ContentResolver resolver = ctx.getContentResolver();
                            try {
                                OutputStream fout = resolver.openOutputStream(fileUri);
                                Utils.copyFile(cachePath, fout);
                                fout.close();
                            }catch (Throwable e)
                            {
                            }
                        }
                        else
                        {
                            String devfileName = PdfMetaCache.getFileName(ctx, Document.this);
                            PdfExporter.writeDocumentToFile(Document.this, ctx,  devfileName, false);
                            cachePath = devfileName;
                        }
                    }

                    if (Preferences.isAutosaveGdrive(ctx) ||
                            Preferences.isAutosaveDropbox(ctx) ||
                            Preferences.isAutosaveOnedrive(ctx) ||
                            Preferences.isAutosaveWebdav(ctx) ||
                            Preferences.isAutosaveYandexDrive(ctx))
                    {
                        if (Preferences.isAutosaveWifi(ctx))
                        {
                            if (!FileUtils.isStorageAvailable(ctx))
                            {
                                return;
                            }
                        }

                        if (cachePath == null)
                        {
                            cachePath = FileUtils.buildExportPath(ctx, orgName);
                            PdfExporter.writeDocumentToFile(Document.this, ctx, cachePath, false);

                        }

                        if (Preferences.isAutosaveGdrive(ctx))
                            (new DriveUploader2()).uploadWithRetry(ctx, Document.this, cachePath, orgName, false);

                        if (Preferences.isAutosaveYandexDrive(ctx))
                            (new YandexDriveUtils2()).uploadFile(ctx, Document.this ,cachePath, orgName, false);
                        if (Preferences.isAutosaveDropbox(ctx))
                            DropboxAuth.uploadDocument(ctx, Document.this, cachePath, orgName, false);
                        if (Preferences.isAutosaveOnedrive(ctx))
                            (new OneDriveSession()).startSync(ctx, Document.this,cachePath, orgName, false);
                        if (Preferences.isAutosaveWebdav(ctx))
                            WebDavHelper.saveDocument(ctx, Document.this, cachePath, orgName, false);
                    }
                }
                return;
            }
        };

        BackgroundExecutor.getInstance().cancelAll();
        BackgroundExecutor.getInstance().execute(runnable);
    }

    public void updateToVersion()
    {
        // Rewrites the header when it was read in a different format version, since save writes
        // the current one.
        if (fileVersion != currentVersion)
        {
            save();
        }
    }

    public void syncToCloud(final Activity act)
    {
        // The Runnable is run directly on the caller's thread, not on the executor.
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                // With device autosave on, this document's PdfMetaCache entry is cleared first.
                if (Preferences.isAutosaveDev(act))
                {
                    PdfMetaCache.clearEntry(act, Document.this);
                }

                // When isAutosaveWifi is on and FileUtils.isStorageAvailable returns false, the
                // sync ends before any upload.
                if (Preferences.isAutosaveWifi(act))
                {
                    if (!FileUtils.isStorageAvailable(act))
                    {
                        return;
                    }
                }

                if (Preferences.isAutosaveGdrive(act))
                    (new DriveUploader2()).uploadAsync(act, Document.this);
                if (Preferences.isAutosaveYandexDrive(act))
                    (new YandexDriveUtils2()).uploadWithAuth(act, Document.this);
                // Dropbox is given a freshly exported PDF, while the other services receive the
                // Document itself.
                if (Preferences.isAutosaveDropbox(act)) {
                    String path = FileUtils.buildExportPath(act, getSafeTitle());
                    PdfExporter.writeDocumentToFile(Document.this, act, path, false);
                    DropboxAuth.uploadDocument(act, Document.this, path, getSafeTitle(), false);
                }
                if (Preferences.isAutosaveOnedrive(act))
                    (new OneDriveSession()).sync(act,Document.this);
                if (Preferences.isAutosaveWebdav(act))
                    WebDavHelper.uploadDocument(act, Document.this);
            }
        };

        runnable.run();
    }
}

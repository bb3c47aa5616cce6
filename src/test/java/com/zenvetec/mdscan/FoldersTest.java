/*
 * Exercises the folder screens, the document model and the memory manager under Robolectric, with
 * TestSupport helpers such as startHome, newDoc, dialog, type, press, await and nextStarted
 * creating documents on disk and acting on dialogs. Each test first starts the home activity,
 * after which the default folders exist under the projects path. It then builds a folders
 * activity, or calls Document's static methods, and checks both the screen and the files left on
 * disk. The local helpers read the FolderNodeValue of a FoldersFragment's tree nodes, and two
 * tests write a hand-built old .mds project before start so the conversion prompt appears.
 */
package com.zenvetec.mdscan;

import static com.zenvetec.mdscan.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import foldertree.FolderNodeValue;
import treemodel.TreeNode;

/** Folders, the document model and the memory manager. */
@RunWith(RobolectricTestRunner.class)
public class FoldersTest {

    /**
     * Reads a node's display label, which for a folder ends with its document count, as in "Home
     * (1 Scans)"; the cast fails on a node whose value is not a FolderNodeValue.
     */
    private static String label(TreeNode n) {
        return ((FolderNodeValue) n.getValue()).label;
    }

    /**
     * Linear scan of the root's direct children only, matching on the stored path rather than the
     * label; returns null when nothing matches, so calling a method on the result for a deleted
     * folder throws.
     */
    private static TreeNode node(FoldersFragment f, String folder) {
        for (TreeNode n : f.rootNode.getChildren())
            if (((FolderNodeValue) n.getValue()).path.equals(folder))
                return n;
        return null;
    }

    /**
     * Checks that the four default folders exist as directories, then that the folder list opens a
     * folder's documents, first as a new screen and then in two panes.
     */
    @Test
    public void defaultFoldersAndFolderListOpenDocuments() throws Exception {
        MainActivity home = startHome();
        for (String name : new String[] {"Common", "Home", "Office", "Trip"})
            assertTrue(name, new File(projects(home), name).isDirectory());
        newDoc(home, "Home", "Bill");

        // setup() runs the activity through create, start and resume, so the list adapter is
        // filled before it is read.
        FoldersActivity a = Robolectric.buildActivity(FoldersActivity.class).setup().get();
        ListView lv = a.folderListFragment.getListView();
        // Five rows: the All row at position 0 plus the four default folders.
        assertEquals(5, lv.getAdapter().getCount());
        View all = lv.getAdapter().getView(0, null, lv);
        assertEquals("All", ((TextView) all.findViewById(R.id.title)).getText().toString());
        // All counts the documents of every folder; only Bill exists, so the description reads 1.
        assertEquals("1 Scans", ((TextView) all.findViewById(R.id.description)).getText().toString());
        // Rows after All follow the listTopFolders order shifted by one, so if Home is at index 2
        // of that list it sits at list position 3.
        int pos = FolderUtils.listTopFolders(a).indexOf("Home") + 1;
        lv.performItemClick(null, pos, pos);
        Intent next = nextStarted(a);
        assertEquals(DocumentsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Home", next.getStringExtra("folder_id"));

        // Two panes: the documents of the picked folder show beside the list; Back returns to All.
        Preferences.setUiLayout(home, 1);
        FoldersActivity two = Robolectric.buildActivity(FoldersActivity.class).setup().get();
        two.folderListFragment.getListView().performItemClick(null, pos, pos);
        // The fragment change started by the click runs only when the main looper is idled.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DocsFragment docs = (DocsFragment) two.getSupportFragmentManager().findFragmentById(R.id.documents_fragment);
        assertEquals("Home", docs.folderId);
        assertEquals(1, docs.docsAdapter.getCount());
        // In two-pane mode Back clears the picked folder instead of finishing, and the documents
        // pane then holds the empty folder id that stands for All.
        two.onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(two.isFinishing());
        docs = (DocsFragment) two.getSupportFragmentManager().findFragmentById(R.id.documents_fragment);
        assertEquals("", docs.folderId);
    }

    /**
     * Hosts a FoldersFragment in the multi-pane frame and runs the tree actions in sequence; later
     * steps rely on the folder created and the document moved by earlier ones.
     */
    @Test
    public void folderTreeNewRenameDeleteMoveAndSort() throws Exception {
        MainActivity home = startHome();
        String bill = newDoc(home, "Home", "Bill");
        FoldersActivity a = Robolectric.buildActivity(FoldersActivity.class).setup().get();
        FoldersFragment f = new FoldersFragment();
        // commitNow builds the fragment synchronously, so rootNode is filled before node() reads
        // it.
        a.getSupportFragmentManager().beginTransaction().replace(R.id.unique_id_multi_pane_pages_frame, f).commitNow();
        assertEquals("Home (1 Scans)", label(node(f, "Home")));

        // A tap on a folder opens its documents; a tap on a document opens its pages.
        node(f, "Home").getViewHolder().getRowView().performClick();
        assertEquals("Home", nextStarted(a).getStringExtra("folder_id"));
        // The only child of Home is the Bill document; clicking it makes it the open Document.
        node(f, "Home").getChildren().get(0).getViewHolder().getRowView().performClick();
        assertEquals(PagesListActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        assertEquals("Bill", Document.getInstance().getTitle());

        // New folder.
        f.onMenuItemSelected(R.id.new_folder);
        type(dialog(), "Receipts");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The new folder gets the generated directory name Custom folder 1, and the typed text is
        // stored as its display name, read back through readFolderName.
        assertEquals("Receipts", FolderUtils.readFolderName(a, "Custom folder 1"));
        assertNotNull(node(f, "Custom folder 1"));

        // Rename it from its menu.
        TreeNode n = node(f, "Custom folder 1");
        // The long click selects the node that the following menu action works on.
        n.getViewHolder().getRowView().performLongClick();
        f.onMenuItemSelected(R.id.rename);
        type(dialog(), "Taxes");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Taxes", FolderUtils.readFolderName(a, "Custom folder 1"));
        // Only the prefix is checked, since the rest of the label is the count suffix.
        assertTrue(label(n).startsWith("Taxes (0"));

        // A folder with documents refuses; an empty one goes.
        node(f, "Home").getViewHolder().getRowView().performLongClick();
        f.onMenuItemSelected(R.id.delete);
        // Home still holds Bill, so delete shows the not-empty message and leaves the directory in
        // place.
        assertEquals(a.getString(R.string.cantdeletenotemptyfolder), shadowOf(dialog()).getMessage().toString());
        assertTrue(new File(projects(a), "Home").exists());
        // n still points at the renamed, now empty custom folder; its directory is gone right
        // after the menu action, with no dialog pressed.
        n.getViewHolder().getRowView().performLongClick();
        f.onMenuItemSelected(R.id.delete);
        assertFalse(new File(projects(a), "Custom folder 1").exists());

        // Move the document of Home to Trip from the document's menu.
        node(f, "Home").getChildren().get(0).getViewHolder().getRowView().performLongClick();
        f.onMenuItemSelected(R.id.move_to_folder);
        // The move dialog lists the top folders without the source, so Trip's item index is its
        // position in listTopFolders once Home is removed; this holds only while the dialog keeps
        // that order.
        ArrayList folders = FolderUtils.listTopFolders(a);
        folders.remove("Home");
        shadowOf(dialog()).clickOnItem(folders.indexOf("Trip"));
        // The move completes asynchronously, so the test polls until the Trip label shows one
        // document.
        await(() -> label(node(f, "Trip")).startsWith("Trip (1"));
        assertEquals(0, FolderUtils.listSubfolders(a, "Home").size());
        assertFalse(new File(projects(a), "Home/" + bill).exists());
        assertEquals("Home (0 Scans)", label(node(f, "Home")));

        // Sort by name, then by name descending, then none.
        f.onMenuItemSelected(R.id.sort_folder_name);
        // The first name sort is ascending, the same item again flips it to descending, and
        // sort_folder_no restores the listTopFolders order.
        assertEquals(Arrays.asList("Common", "Home", "Office", "Trip"), paths(f));
        f.onMenuItemSelected(R.id.sort_folder_name);
        assertEquals(Arrays.asList("Trip", "Office", "Home", "Common"), paths(f));
        f.onMenuItemSelected(R.id.sort_folder_no);
        assertEquals(FolderUtils.listTopFolders(a), paths(f));
    }

    /**
     * Collects each top-level node's path in display order, for comparison with an expected folder
     * order.
     */
    private static List<String> paths(FoldersFragment f) {
        ArrayList<String> r = new ArrayList<>();
        for (TreeNode n : f.rootNode.getChildren())
            r.add(((FolderNodeValue) n.getValue()).path);
        return r;
    }

    /**
     * Works on the Document singleton directly: builds three pages, drops one, reloads from disk,
     * then copies, moves and deletes the document between folders.
     */
    @Test
    public void documentPagesSaveReloadCopyMoveDelete() throws Exception {
        MainActivity a = startHome();
        String dir = newDoc(a, "Office", "Report");
        Document doc = Document.getInstance();
        String p1 = doc.getPage(0).getPageImagePath();
        doc.savePage(a, jpeg(a, "p2", 0xff112233), false);          // add
        doc.insertPageAfter(a, 0, doc.getPage(1));                   // insert a copy after page 0
        // updatePage works on the current page index, so that index is set first.
        Document.setCurrentPage(2);
        doc.updatePage(a, jpeg(a, "p3", 0xff445566), false);         // replace page 2
        // Trace: newDoc leaves one page, savePage appends p2, insertPageAfter puts a copy of p2 at
        // index 1, and updatePage replaces index 2 with p3, so the list is p1, copy, p3.
        assertEquals(3, doc.getPageCount());
        ScanPage removed = doc.getPage(0);
        doc.deletePage(0, a);
        // Deleting page 0 removes its image file as well as the list entry, leaving the copy and
        // p3.
        assertFalse(new File(p1).exists());
        assertEquals(2, doc.getPageCount());

        // Reload from document.dat and page.dat.
        Document.openDocument(a, "Office", dir);
        Document re = Document.getInstance();
        assertEquals("Report", re.getTitle());
        assertEquals(2, re.getPageCount());
        for (int i = 0; i < 2; i++)
            assertTrue(new File(re.getPage(i).getPageImagePath()).length() > 0);

        // Copy into Home keeps the source; move to Trip removes it; delete removes the copy.
        Document copy = new Document(a, AppConfig.getProjectsPath(a) + "/Home");
        copy.importDocument(a, "Office", dir, true);
        // The copy's directory name is chosen by importDocument, so it is taken from the copy's
        // path.
        assertEquals(2, Document.countPages(a, "Home", new File(copy.getPath()).getName()));
        // moveDocument returns the document's directory name inside Trip, used for the lookups
        // that follow.
        String moved = Document.moveDocument(a, "Office", dir, "Trip", true);
        assertFalse(new File(projects(a), "Office/" + dir).exists());
        assertEquals("Report", Document.getDocumentTitle(a, "Trip", moved));
        assertEquals(2, Document.countPages(a, "Trip", moved));
        Document.deleteDocument(a, "Home", new File(copy.getPath()).getName());
        // With the copy deleted Home has no document directories, since this test never creates
        // one there.
        assertEquals(0, FolderUtils.listSubfolders(a, "Home").size());
    }

    /**
     * Puts a 4096-byte file in the cache next to the page's original shot from newDoc, then checks
     * that each free button deletes its files and changes the size shown.
     */
    @Test
    public void memoryManagerShowsSizesAndFreesOriginals() throws Exception {
        MainActivity a = startHome();
        newDoc(a, "Home", "Big");
        File shot = new File(Document.getInstance().getPage(0).getShotPath());
        assertTrue(shot.exists());
        new File(a.getCacheDir(), "junk.bin").createNewFile();
        // The file is filled after creation so the cache size changes measurably when it is freed.
        java.nio.file.Files.write(new File(a.getCacheDir(), "junk.bin").toPath(), new byte[4096]);

        MemoryManager.show(a);
        AlertDialog d = dialog();
        View v = shadowOf(d).getView();
        TextView cache = v.findViewById(R.id.internal_cash_val), originals = v.findViewById(R.id.originals_val);
        String cacheBefore = cache.getText().toString(), originalsBefore = originals.getText().toString();
        assertTrue(cacheBefore.endsWith("KB"));
        v.findViewById(R.id.free_internal_cache).performClick();
        assertFalse(new File(a.getCacheDir(), "junk.bin").exists());
        assertNotEquals(cacheBefore, cache.getText().toString());
        v.findViewById(R.id.free_originals).performClick();
        assertFalse(shot.exists());
        assertNotEquals(originalsBefore, originals.getText().toString());
        // Freeing originals deletes the shot but keeps the page image.
        assertTrue(new File(Document.getInstance().getPage(0).getPageImagePath()).exists());
    }

    /**
     * Writes a string as its char count followed by two bytes per char, high byte first as
     * DataOutputStream.writeChars does, which is the layout oldMds uses for each string.
     */
    private static void putStr(java.io.DataOutputStream o, String t) throws Exception {
        o.writeInt(t.length());
        o.writeChars(t);
    }

    /** Writes MDScan/Projects/Old.mds declaring the given page count but holding one page. */
    private static File oldMds(int declaredPages) throws Exception {
        // Written under the external storage root, before the home activity starts, so the first
        // start finds it and shows the conversion prompt.
        File dir = new File(android.os.Environment.getExternalStorageDirectory(), "MDScan/Projects");
        dir.mkdirs();
        File img = new File(dir, "p1.jpg");
        // A 30x40 bitmap compressed to JPEG gives the page record a real image file.
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(30, 40, android.graphics.Bitmap.Config.ARGB_8888);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(img)) {
            b.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        File mds = new File(dir, "Old.mds");
        try (java.io.DataOutputStream o = new java.io.DataOutputStream(new java.io.FileOutputStream(mds))) {
            o.writeInt(1);                  // version
            o.writeLong(1234567890000L);    // created
            putStr(o, "Old project");
            // With 2, only one page record follows, so the file ends where a second record would
            // begin.
            o.writeInt(declaredPages);      // pages
            putStr(o, "Page title");
            // The page record holds the image's absolute path.
            putStr(o, img.getPath());
            for (int i = 0; i < 8; i++)
                o.writeInt(i % 2 == 0 ? 0 : 10000);
            o.writeInt(90);                 // rotation
        }
        return mds;
    }

    /** The convert-old-projects prompt among the dialogs shown at start. */
    private static AlertDialog convertOldDialog(MainActivity a) {
        // Checks every dialog shown so far and keeps the last whose title equals the convertold
        // string; null if there is none, so the press that follows fails.
        AlertDialog d = null;
        for (android.app.Dialog x : org.robolectric.shadows.ShadowDialog.getShownDialogs())
            if (x instanceof AlertDialog && a.getString(R.string.convertold).equals(shadowOf((AlertDialog) x).getTitle().toString()))
                d = (AlertDialog) x;
        return d;
    }

    /**
     * Converts a valid one-page old project and checks that it becomes one document in Common,
     * with its title and page, and that the checked flag is stored.
     */
    @Test
    public void oldMdsProjectIsImportedAtFirstStart() throws Exception {
        oldMds(1);
        MainActivity a = startHome();
        press(convertOldDialog(a), DialogInterface.BUTTON_POSITIVE);
        // The latest dialog after the press is taken as the conversion progress dialog, and its
        // closing marks the end of the import.
        android.app.Dialog progress = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        await(() -> !progress.isShowing());
        ArrayList docs = FolderUtils.listSubfolders(a, "Common");
        assertEquals(1, docs.size());
        assertEquals("Old project", Document.getDocumentTitle(a, "Common", (String) docs.get(0)));
        assertEquals(1, Document.countPages(a, "Common", (String) docs.get(0)));
        assertTrue(Preferences.isOldProjectsChecked(a));
    }

    @Test
    public void truncatedOldMdsIsKeptWhenDeleteOldIsTicked() throws Exception {
        File mds = oldMds(2);   // the second page is missing
        MainActivity a = startHome();
        AlertDialog d = convertOldDialog(a);
        ((android.widget.CheckBox) ((android.view.ViewGroup) shadowOf(d).getView()).getChildAt(0)).setChecked(true);
        press(d, DialogInterface.BUTTON_POSITIVE);
        android.app.Dialog progress = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        await(() -> !progress.isShowing());
        assertTrue("old project deleted", mds.exists());
    }

    @Test
    public void twoPaneFoldersKeepOneFolderListWhenRecreated() throws Exception {
        // Layout 1 selects two panes, as in the first test.
        Preferences.setUiLayout(startHome(), 1);
        // recreate() rebuilds the activity from its saved state, so fragments restored from that
        // state meet the ones onCreate adds; exactly one FolderNavFragment must result.
        FoldersActivity a = Robolectric.buildActivity(FoldersActivity.class).setup().recreate().get();
        int lists = 0;
        for (androidx.fragment.app.Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof FolderNavFragment) lists++;
        assertEquals(1, lists);
    }
}

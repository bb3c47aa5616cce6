/*
 * Robolectric tests that drive DocumentsActivity and its DocsFragment. Each test creates documents
 * through the home screen helpers, opens a DocumentsActivity on a folder, and then works the
 * fragment's adapter, search view, menu items, context menu and dialogs. Results are checked three
 * ways: as titles read back through the adapter, as document directories listed by FolderUtils,
 * and as page counts from Document. Several steps hand their result on through the
 * Document.getInstance() singleton, which holds whichever document was opened or created last.
 * Moves, merges and deletes finish later, so those tests poll with await instead of asserting at
 * once.
 */
package com.zenvetec.mdscan;

import static com.zenvetec.mdscan.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/** The documents list, search and tags, and edit mode. */
@RunWith(RobolectricTestRunner.class)
public class DocumentsListTest {

    /**
     * Set by startHome at the start of every test. open needs it, because it builds its Intent
     * with this activity as the context.
     */
    private MainActivity home;

    /** DocumentsActivity for a folder, started as the pages list's Up does it. */
    private DocumentsActivity open(String folder) {
        // setup() takes the activity through create, start and resume. The fragment therefore
        // exists when docs() looks it up by id.
        return Robolectric.buildActivity(DocumentsActivity.class,
                new Intent(home, DocumentsActivity.class).putExtra("folder_id", folder)).setup().get();
    }

    private static DocsFragment docs(DocumentsActivity a) {
        // findFragmentById returns null when the layout holds no fragment with this id, so the
        // cast then gives null as well.
        return (DocsFragment) a.getSupportFragmentManager().findFragmentById(R.id.documents_fragment);
    }

    private static String title(DocsFragment f, int position) {
        // Adapter items are document directory names. The title is resolved against the fragment's
        // current folderId, so it follows the fragment when it switches folders.
        return Document.getDocumentTitle(f.getActivity(), f.folderId, (String) f.docsAdapter.getItem(position));
    }

    private static ArrayList<String> titles(DocsFragment f) {
        ArrayList<String> r = new ArrayList<>();
        // Walks the adapter in its current order, which is the shown, sorted and filtered order.
        // The tests compare this list for filters, reordering and removals.
        for (int i = 0; i < f.docsAdapter.getCount(); i++)
            r.add(title(f, i));
        return r;
    }

    /** Long-presses a row: the context menu records the row, then the item is chosen. */
    private static void rowMenu(DocsFragment f, int position, int item) {
        ListView lv = f.getListView();
        // Under Robolectric the ListView has no size and no child rows until it is measured and
        // laid out. A 480x800 exact size leaves room for the first rows, so getChildAt(position)
        // only works for rows on that first screen.
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 800);
        // The long press builds the context menu. The assertions that follow check that the
        // fragment kept the pressed row's position in contextMenuInfo.
        lv.getChildAt(position).performLongClick();
        assertNotNull(f.contextMenuInfo);
        assertEquals(position, f.contextMenuInfo.position);
        // The RoboMenuItem carries only an id. The row it acts on must come from the
        // contextMenuInfo recorded during the long press.
        f.onContextItemSelected(new RoboMenuItem(item));
    }

    @Test
    public void listShowsDocumentsAndTapOpensPages() throws Exception {
        home = startHome();
        newDoc(home, "Home", "Invoice");
        newDoc(home, "Home", "Letter");
        newDoc(home, "Office", "Memo");
        // One document has a Drive autosave entry: the Drive icon shows on its row only.
        android.preference.PreferenceManager.getDefaultSharedPreferences(home).edit().putBoolean("autosave_drive", true).commit();
        // Opens whichever Home document listSubfolders returns first. That choice is not fixed, so
        // later assertions compare against the synced title instead of a literal.
        Document.openDocument(home, "Home", (String) FolderUtils.listSubfolders(home, "Home").get(0));
        Thread.sleep(5);
        // Records a Drive file id for the open document. Only the row with this title is then
        // expected to show the Drive icon.
        PdfMetaCache.setTitle(home, Document.getInstance(), "drive-file-id");
        String synced = Document.getInstance().getTitle();
        DocumentsActivity a = open("Home");
        DocsFragment f = docs(a);
        ListView lv = f.getListView();
        // Two rows, because Memo sits in Office.
        assertEquals(2, lv.getAdapter().getCount());

        View row = lv.getAdapter().getView(0, null, lv);
        String t = title(f, 0);
        // The title line appends the page count. newDoc gives each document one page, so the row
        // reads, for example, "Invoice, 1 Pages".
        assertEquals(t + ", 1 Pages", ((TextView) row.findViewById(R.id.title)).getText().toString());
        // Accepts a size such as "Size: 12.5KB" or "Size: 1,024KB"; the regex allows either
        // separator.
        assertTrue(((TextView) row.findViewById(R.id.size)).getText().toString().matches("Size: [0-9.,]+KB"));
        assertTrue(((TextView) row.findViewById(R.id.created)).getText().toString().startsWith("Created: "));
        assertTrue(((TextView) row.findViewById(R.id.description)).getText().toString().startsWith("Modified: "));
        assertEquals(View.INVISIBLE, row.findViewById(R.id.dropbox).getVisibility());
        // No Dropbox entry was made, so that icon stays invisible. The Drive icon is visible only
        // on the row whose title matches the synced document, and the other row shows the
        // opposite.
        assertEquals(t.equals(synced) ? View.VISIBLE : View.INVISIBLE, row.findViewById(R.id.drive).getVisibility());
        View other = lv.getAdapter().getView(1, null, lv);
        assertEquals(t.equals(synced) ? View.INVISIBLE : View.VISIBLE, other.findViewById(R.id.drive).getVisibility());

        // A plain tap loads the document into the singleton and starts the pages list.
        lv.performItemClick(row, 0, lv.getAdapter().getItemId(0));
        Intent next = nextStarted(a);
        assertEquals(PagesListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(t, Document.getInstance().getTitle());
        assertEquals(1, Document.getInstance().getPageCount());

        // "All" lists the documents of every folder under "folder/document".
        DocsFragment all = docs(open(""));
        // The empty folder id lists every folder. Its three items are "folder/document" paths
        // covering both Home and Office.
        assertEquals(3, all.docsAdapter.getCount());
        assertTrue(((String) all.docsAdapter.getItem(0)).contains("/"));
    }

    @Test
    public void searchByTitleAndFilterByTagChips() throws Exception {
        home = startHome();
        newDoc(home, "Home", "Invoice March");
        newDoc(home, "Home", "Letter");
        newDoc(home, "Home", "Invoice April");
        DocumentsActivity a = open("Home");
        DocsFragment f = docs(a);

        // Filtering happens as the query is typed (submit false) and ignores case: "invoice"
        // matches "Invoice March" and "Invoice April".
        f.searchView.setQuery("invoice", false);
        assertEquals(2, f.getListView().getAdapter().getCount());
        assertTrue(title(f, 0).startsWith("Invoice"));
        f.searchView.setQuery("", false);
        assertEquals(3, f.getListView().getAdapter().getCount());

        // Edit mode, pick "Letter", add the tag "tax" through the menu's dialog.
        shadowOf(a).clickMenuItem(R.id.menu_edit);
        int letter = titles(f).indexOf("Letter");
        f.getListView().performItemClick(null, letter, letter);
        shadowOf(a).clickMenuItem(R.id.add_tag);
        // The semicolon splits the input into two tags, and each becomes a chip further down.
        type(dialog(), "tax; paid");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        shadowOf(a).clickMenuItem(R.id.done);

        shadowOf(a).clickMenuItem(R.id.tags);
        assertEquals(View.VISIBLE, a.findViewById(R.id.tags_parent).getVisibility());
        ChipGroup chips = a.findViewById(R.id.tags_group);
        assertEquals(2, chips.getChildCount());
        ((Chip) chips.getChildAt(0)).setChecked(true);
        assertEquals(Arrays.asList("Letter"), titles(f));
        ((Chip) chips.getChildAt(0)).setChecked(false);
        // With no chip checked, the full list of three comes back.
        assertEquals(3, f.docsAdapter.getCount());
    }

    @Test
    public void editModeReorderRenameAndDelete() throws Exception {
        home = startHome();
        for (String t : new String[] {"A", "B", "C"})
            newDoc(home, "Trip", t);
        DocumentsActivity a = open("Trip");
        DocsFragment f = docs(a);
        ArrayList<String> before = titles(f);

        // Drag the first row by its grabber below the third one.
        shadowOf(a).clickMenuItem(R.id.menu_edit);
        // Moves the first row below the third, so order A,B,C becomes B,C,A.
        dragFirstRowToThird(f.getListView());
        assertEquals(Arrays.asList(before.get(1), before.get(2), before.get(0)), titles(f));
        shadowOf(a).clickMenuItem(R.id.done);
        // The order is in sort.dat: a new list shows it again.
        assertTrue(new File(projects(a), "Trip/sort.dat").exists());
        assertEquals(Arrays.asList(before.get(1), before.get(2), before.get(0)), titles(docs(open("Trip"))));

        // Rename the first row through its context menu.
        rowMenu(f, 0, R.id.rename_doc);
        type(dialog(), "Renamed");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Renamed", title(f, 0));

        // Select all, delete, confirm: every document directory is gone.
        shadowOf(a).clickMenuItem(R.id.menu_edit);
        shadowOf(a).clickMenuItem(R.id.selectall);
        shadowOf(a).clickMenuItem(R.id.delete_doc);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Deletion completes asynchronously. await polls until the directories and the adapter are
        // both empty.
        await(() -> FolderUtils.listSubfolders(a, "Trip").isEmpty() && f.docsAdapter.getCount() == 0);
    }

    @Test
    public void mergeSelectedIntoNewDocument() throws Exception {
        home = startHome();
        newDoc(home, "Office", "One");
        newDoc(home, "Office", "Two");
        newDoc(home, "Office", "Three");
        DocumentsActivity a = open("Office");
        DocsFragment f = docs(a);
        shadowOf(a).clickMenuItem(R.id.menu_edit);

        // With one selected, merge refuses.
        f.getListView().performItemClick(null, 0, 0);
        shadowOf(a).clickMenuItem(R.id.merge_docs);
        // Merging is refused with a single selection and shows the cantmerge message.
        assertEquals(a.getString(R.string.cantmerge), shadowOf(dialog()).getMessage().toString());

        // Cancel leaves the folder as it was.
        f.getListView().performItemClick(null, 1, 1);
        // Records the titles of the two selected rows so the test can check later that they
        // vanished after the merge.
        ArrayList<String> merged = new ArrayList<>(Arrays.asList(title(f, 0), title(f, 1)));
        shadowOf(a).clickMenuItem(R.id.merge_docs);
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        // Cancelling the name dialog leaves all three directories in place.
        assertEquals(3, FolderUtils.listSubfolders(a, "Office").size());

        shadowOf(a).clickMenuItem(R.id.merge_docs);
        type(dialog(), "Both");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Merging replaces the two sources with one new document, so three directories become two.
        await(() -> FolderUtils.listSubfolders(a, "Office").size() == 2 && titles(f).contains("Both"));
        int both = titles(f).indexOf("Both");
        // Each source had one page, so the merged document has 1 + 1 = 2.
        assertEquals(2, Document.countPages(a, "Office", (String) f.docsAdapter.getItem(both)));
        for (String t : merged)
            assertFalse(titles(f).contains(t));
    }

    @Test
    public void moveToFolderThenOpenDestination() throws Exception {
        home = startHome();
        newDoc(home, "Home", "Keep");
        newDoc(home, "Home", "Go");
        DocumentsActivity a = open("Home");
        DocsFragment f = docs(a);
        int go = titles(f).indexOf("Go");

        rowMenu(f, go, R.id.move_to_folder);
        // Works out which dialog index is Office by dropping the current folder from the top-level
        // folder list. This assumes the move dialog lists folders in that same order, without the
        // current one.
        ArrayList folders = FolderUtils.listTopFolders(a);
        folders.remove("Home");
        int office = folders.indexOf("Office");
        shadowOf(dialog()).clickOnItem(office);
        // The move is asynchronous. Office gains Go, and the Home list keeps only Keep.
        await(() -> FolderUtils.listSubfolders(a, "Office").size() == 1 && titles(f).equals(Arrays.asList("Keep")));
        // "Open the destination?" Yes: the list shows Office.
        assertEquals(a.getString(R.string.ask_open_destination), shadowOf(dialog()).getMessage().toString());
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Answering yes switches this same fragment to Office; no new activity is started.
        assertEquals("Office", f.folderId);
        assertEquals(Arrays.asList("Go"), titles(f));

        // Several at once from edit mode.
        newDoc(home, "Office", "Also");
        // Also was made outside this list, so the list is reloaded before selecting everything.
        f.refreshFolderList();
        shadowOf(a).clickMenuItem(R.id.menu_edit);
        shadowOf(a).clickMenuItem(R.id.selectall);
        shadowOf(a).clickMenuItem(R.id.move_to_folder);
        folders = FolderUtils.listTopFolders(a);
        folders.remove("Office");
        shadowOf(dialog()).clickOnItem(folders.indexOf("Trip"));
        // Both Office documents land in Trip, and the Office list empties.
        await(() -> FolderUtils.listSubfolders(a, "Trip").size() == 2 && f.docsAdapter.getCount() == 0);
    }

    @Test
    public void pasteClipboardPagesAndPreview() throws Exception {
        home = startHome();
        newDoc(home, "Home", "Source");
        Document src = Document.getInstance();
        // Source now has two pages.
        src.savePage(home, jpeg(home, "second", 0xff336699), false);
        newDoc(home, "Home", "Target");
        // Pages were copied in Source's pages list, which stays the open document.
        Document.openDocument(home, "Home", new File(src.getPath()).getName());
        // Puts both Source pages on the page clipboard.
        PageList.addPage(src.getPage(0));
        PageList.addPage(src.getPage(1));
        DocumentsActivity a = open("Home");
        DocsFragment f = docs(a);
        int target = titles(f).indexOf("Target");

        rowMenu(f, target, R.id.paste);
        // Pasting copies the pages: Target goes from 1 to 1 + 2 = 3 pages, while Source keeps its
        // 2.
        assertEquals(3, Document.countPages(a, "Home", (String) f.docsAdapter.getItem(titles(f).indexOf("Target"))));
        assertEquals(2, Document.countPages(a, "Home", new File(src.getPath()).getName()));

        // Preview shows the first page of the pressed row in a toast.
        rowMenu(f, 0, R.id.preview);
        // The preview goes to a toast; the test only checks that one was shown.
        assertNotNull(org.robolectric.shadows.ShadowToast.getLatestToast());
    }

    @Test
    public void importedPdfResultReachesThePdfImporter() throws Exception {
        home = startHome();
        DocumentsActivity a = open("Office");
        // PDF import is gated on this flag. The finally block puts it back so later tests see the
        // unlicensed state.
        FeatureGate.licensed = true;   // paid, set by the test alone
        try {
            shadowOf(a).clickMenuItem(R.id.action_load_pdf);
            org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
            File pdf = new File(a.getCacheDir(), "in.pdf");
            // The bytes are not a valid PDF. The test only checks that the result reaches the
            // importer, seen as its ProgressDialog appearing.
            java.nio.file.Files.write(pdf.toPath(), "%PDF-1.4 broken".getBytes());
            // Hands the file back as the result of the picker request captured above.
            shadowOf(a).receiveResult(pick.intent, android.app.Activity.RESULT_OK,
                    new Intent().setData(android.net.Uri.fromFile(pdf)));
            assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
        } finally {
            FeatureGate.licensed = false;
        }
    }

    @Test
    public void swipeDeletesTheSwipedRowWhileFiltered() throws Exception {
        home = startHome();
        for (String t : new String[] {"Alpha", "Beta", "Gamma"})
            newDoc(home, "Home", t);
        // Enables swipe-to-delete on the rows.
        android.preference.PreferenceManager.getDefaultSharedPreferences(home).edit().putBoolean("swipe_to_del", true).commit();
        DocumentsActivity a = open("Home");
        DocsFragment f = docs(a);
        String last = title(f, 2);
        // Filters down to the third document, so the swiped row is at filtered position 0. The
        // delete must act on that filtered item, not on unfiltered row 0.
        f.searchView.setQuery(last, false);
        assertEquals(1, f.docsAdapter.getCount());

        ListView lv = f.getListView();
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 800);
        long t0 = SystemClock.uptimeMillis();
        // Down at (20,10) and up at (400,12) 80 ms later: a 380 px rightward swipe with 2 px of
        // drift, on the first row.
        lv.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, 20, 10, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 80, MotionEvent.ACTION_UP, 400, 12, 0));
        android.app.AlertDialog d = dialog();
        // The confirmation names the document that is about to be deleted.
        assertTrue(shadowOf(d).getMessage().toString().contains(last));
        press(d, DialogInterface.BUTTON_POSITIVE);
        f.searchView.setQuery("", false);
        // With the query cleared, two of the three documents remain.
        assertEquals(2, f.docsAdapter.getCount());
        assertFalse(titles(f).contains(last));
    }

    @Test
    public void galleryImportLandsInTheOpenFolder() throws Exception {
        home = startHome();
        DocumentsActivity a = open("Office");
        DocsFragment f = docs(a);
        shadowOf(a).clickMenuItem(R.id.action_load);
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        // The picked JPEG becomes a new document in Office, the folder the activity was opened on.
        shadowOf(a).receiveResult(pick.intent, android.app.Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.fromFile(new File(jpeg(a, "picked", 0xff808000)))));
        assertEquals(1, FolderUtils.listSubfolders(a, "Office").size());
        assertEquals(1, f.docsAdapter.getCount());
    }
}

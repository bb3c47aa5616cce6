/*
 * Each tab's fragment reads its page text from Document when its view is created, and the adapter
 * asks Document for the page count on every call. Copy, share and export act on the text of all
 * pages, while print acts only on the visible page. The print item is removed from the menu where
 * the system has no print support. Document state is saved in onSaveInstanceState and restored in
 * onCreate before the pager is built.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.print.PrintHelper;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;

/**
 * Shows one tab per document page, with each tab holding that page's text. Page count and text are
 * read from the Document singleton.
 */
public class ViewAsTextActivity extends BaseScanActivity {

    ViewPager viewPager;
    /**
     * Set up in onCreate; its positions map one to one onto Document page indexes.
     */
    SectionsPagerAdapter pagerAdapter;

    private void copyToClipboard() {
        // Copies the combined text of all pages, not only the visible tab.
        TextActions.copyToClipboard(this, Document.getInstance().getAllText());
    }

    private void shareText() {
        FileUtils.shareLink(this, Document.getInstance().getSafeTitle(), Document.getInstance().getAllText());
    }

    /**
     * Saves the text of all pages through Document, then exports the file as "<docName>.txt".
     */
    private void exportAsTextFile() {

        String tempFileName;
        tempFileName = Utils.tmpTxtFile(this, Document.getInstance().getSafeTitle());
        // Document writes the file itself from all its pages, so no text string passes through
        // this activity.
        Document.getInstance().exportText(this, tempFileName);
        ShareHelper te = new ShareHelper();
        te.shareFile(this,
                tempFileName, "text/plain",
                getString(2131886754),
                Document.getInstance().getSafeTitle() + ".txt");
    }

    /**
     * Prints only the page currently visible; the pager index is used directly as the Document
     * page index. Does nothing when printing is unavailable.
     */
    private void printCurrentPage() {

        int currentPage = viewPager.getCurrentItem();
        // readText returns the page's text, and that text is what printText receives.
        String pdfFileName = Document.getInstance().getPage(currentPage).readText();
        if (PrintHelper.systemSupportsPrint()) {
            TextActions.printText(this, pdfFileName);
        }
    }

    protected String getSubtitle() {
        return null;
    }

    @Override
    protected String getHelpTopic() {
        return null;
    }

    @Override
    protected Intent getBackIntent() {
        // Back leads to PagesListActivity; FLAG_ACTIVITY_CLEAR_TOP clears activities above an
        // existing instance instead of stacking a new one.
        Intent intent = new Intent(this, PagesListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    public int getLayoutResId() {
        return 2131623988;
    }

    @Override
    public int getMenuLayout() {
        return 2131623989;
    }

    @Override
    public int getToolbarMenuLayout() {
        return 2131623987;
    }

    @Override
    public void onScanResult(ComponentActivity activity, int requestCode, int resultCode, Intent data) {
        // Scan results follow the same handling as ordinary activity results.
        onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onMenuItemSelected(int itemId) {
        // Returns false for every item, so onOptionsItemSelected still passes handled actions on
        // to super.
        switch (itemId) {
            case R.id.action_copy:
                copyToClipboard();
                break;
            case R.id.action_share2:
                shareText();
                break;
            case R.id.action_share:
                exportAsTextFile();
                break;
            case R.id.action_share3:
                printCurrentPage();
                break;
        }

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful text-write result is completed with the combined text of all pages, not
        // just the visible one.
        if (requestCode == AppConfig.requestCodeTextWrite
                && resultCode == Activity.RESULT_OK) {
            TextActions.writeTextToUri(this, requestCode, resultCode, data, Document.getInstance().getAllText());
            return;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before the pager is built, because the adapter reads page count and page text
        // from Document.
        Document.restoreState(this, savedInstanceState);

        setContentView(2131492928);
        androidx.appcompat.app.ActionBar ab = getSupportActionBar();

        pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.pager);
        // The adapter is set before the tab strip is bound, so the strip can read page count and
        // titles from it.
        viewPager.setAdapter(pagerAdapter);
        PagerSlidingTabStrip tabs = findViewById(R.id.tabs);
        tabs.setViewPager(viewPager);

        if (ab != null) {
            ab.setDisplayOptions(30);
            ab.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        inflateMenus(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (onMenuItemSelected(item.getItemId())) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with Document.restoreState in onCreate, which must run before the pager reads page
        // data.
        Document.saveState(outState);
    }

    @Override
    public void prepareMenu(Menu menu) {

        // Removes the print item under the same condition that makes printCurrentPage do nothing.
        if (! PrintHelper.systemSupportsPrint()) {
            menu.removeItem(R.id.action_share3);
        }
    }

    public static class PlaceholderFragment extends Fragment {
        /**
         * The page index goes into the arguments bundle, which the fragment framework keeps when
         * it recreates the fragment.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(2131492961, container, false);
            TextView textView = rootView.findViewById(R.id.section_label);
            // idx is the zero-based pager position, used directly as the Document page index.
            int idx = getArguments().getInt("section_number");
            Document as = Document.getInstance();
            textView.setText(as.getPage(idx).readText());
            return rootView;
        }
    }

    // Pager adapter that returns a fragment for each page of the document.
    public class SectionsPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        // Fragment for the given page: a PlaceholderFragment (defined as a static inner class above).
        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls getItem only when no fragment exists yet for that
            // position, so each call builds a new one.
            return PlaceholderFragment.newInstance(position);
        }

        // Number of pages.
        @Override
        public int getCount() {
            // Read live from Document each time, not cached.
            return Document.getInstance().getPageCount();
        }

        // Title of the given page.
        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are 1-based: position 0 shows the label resource followed by "1", position 4
            // by "5".
            return getText(2131886612) + Integer.toString(position + 1);
        }
    }
}

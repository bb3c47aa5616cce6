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
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;

/**
 * Shows one tab per document page, with each tab holding that page's text. Page count and text are
 * read from the AppState singleton.
 */
public class ViewAsTextActivity extends BaseActivity2 {

    ViewPager viewPager;
    SectionsPagerAdapter pagerAdapter;

    private void copyToClipboard() {
        ShareUtils.copyText(this, Document.getInstance().getAllText());
    }

    private void shareText() {
        ShareUtils.shareText(this, Document.getInstance().getAllText());
    }

    /**
     * Saves the text of all pages through AppState, then exports the file as "<docName>.txt".
     */
    private void exportAsTextFile() {

        String tempFileName;
        tempFileName = StorageUtils.getTextFilePath(this, Document.getInstance().getDocName());
        Document.getInstance().saveAllText(this, tempFileName);
        TextExporter te = new TextExporter();
        te.export(this,
                tempFileName, "text/plane",
                getString(2131886754),
                Document.getInstance().getDocName() + ".txt");
    }

    /**
     * Prints only the page currently visible; the pager index is used directly as the AppState
     * page index. Does nothing when printing is unavailable.
     */
    private void printCurrentPage() {

        int currentPage = viewPager.getCurrentItem();
        String pdfFileName = Document.getInstance().getPage(currentPage).getPageText();
        if (StorageUtils.canPrint(this)) {
            ShareUtils.printText(this, pdfFileName);
        }
    }

    @Override
    protected String getSubtitle() {
        return null;
    }

    @Override
    protected Intent getParentIntent() {
        Intent intent = new Intent(this, PagesListActivity.class);
        // CLEAR_TOP returns to an existing PagesListActivity and drops the activities above it,
        // rather than stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    public int getMenuId() {
        return 2131623988;
    }

    @Override
    public int getPopupMenuId() {
        return 2131623989;
    }

    @Override
    public int getTitleId() {
        return 2131623987;
    }

    @Override
    public void onChildActivityResult(ComponentActivity activity, int requestCode, int resultCode, Intent data) {
        onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean handleMenuAction(int itemId) {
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
        // Only a successful SHARE_TEXT result is handled; any other result is ignored.
        if (requestCode == RequestCodes.SHARE_TEXT
                && resultCode == Activity.RESULT_OK) {
            ShareUtils.onShareResult(this, requestCode, resultCode, data, Document.getInstance().getAllText());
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
        // from AppState.
        Document.restoreState(this, savedInstanceState);

        setContentView(2131492928);
        androidx.appcompat.app.ActionBar ab = getSupportActionBar();

        pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        PagerSlidingTabStrip tabs = findViewById(R.id.tabs);
        tabs.setViewPager(viewPager);

        if (ab != null) {
            ab.v(30);
            ab.k();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        createOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (handleMenuAction(item.getItemId())) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Paired with restoreState in onCreate, so the pages survive the activity being recreated.
        Document.saveState(outState);
    }

    @Override
    public void updateMenu(Menu menu) {

        // The print item is removed when printing is unavailable, so printCurrentPage cannot be
        // reached from the menu.
        if (! StorageUtils.canPrint(this)) {
            menu.removeItem(R.id.action_share3);
        }
    }

    /**
     * The page index is kept in the arguments, so a fragment recreated by the framework still
     * knows which page it shows.
     */
    public static class PlaceholderFragment extends Fragment {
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
            // A zero-based page index, the same as the pager position.
            int idx = getArguments().getInt("section_number");
            AppState as = Document.getInstance();
            textView.setText(as.getPage(idx).getPageText());
            return rootView;
        }
    }

    // Pager adapter that returns a fragment for each page of the document.
    public class SectionsPagerAdapter extends androidx.fragment.app.L_2 {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        // Fragment for the given page: a PlaceholderFragment (defined as a static inner class above).
        @Override
        public Fragment t(int position) {
            return PlaceholderFragment.newInstance(position);
        }

        // Number of pages.
        @Override
        public int d() {
            // Read live from AppState each time, not cached.
            return Document.getInstance().getPageCount();
        }

        // Title of the given page.
        @Override
        public CharSequence f(int position) {
            // Positions count from 0 but titles count from 1: position 0 gives the label followed
            // by "1".
            return getText(2131886612) + Integer.toString(position + 1);
        }
    }
}

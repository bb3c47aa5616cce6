/*
 * Lets the user place, replace, remove and switch signature overlays on the pages of the shared
 * Document, with one ViewPager fragment per page. Each SectionFragment builds a CropImageView
 * tagged with its page index as a string, and the activity finds that view through the static
 * pageContainer to push the page's overlay into it after each change. Menu actions and activity
 * results act on the pager's current item, then refreshPages rebuilds the menu so prepareMenu can
 * show or hide the signature items for that page. The two static fields are reset in onCreate,
 * before any fragment view is built.
 */
package com.zenvetec.mdscan;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.ComponentActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

public class AddSignActivity extends BaseScanActivity {

    /**
     * Shared by every page fragment: the first fragment to build its view stores the pager's
     * container here. It is used to look up a page's CropImageView by its tag.
     */
    static ViewGroup pageContainer=null;
    /**
     * Set by the starting page's fragment when it adds an overlay automatically; cleared only in
     * onCreate on a fresh start, so after recreation from saved state the automatic add does not
     * run again.
     */
    static boolean signAdded = false;

    ViewPager viewPager;
    androidx.fragment.app.FragmentStatePagerAdapter pagerAdapter;

    @Override
    public int getLayoutResId() { return R.menu.sign_menu; }
    @Override
    public int getMenuLayout() { return R.menu.sign_menu; }
    @Override
    public int getToolbarMenuLayout() { return 0; }
    @Override
    protected Intent getBackIntent() {return null;}
    @Override
    protected String getHelpTopic(){return null;}


    /**
     * Sends every selection through onMenuItemSelected and passes ids it does not handle on to the
     * superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        if (onMenuItemSelected(item.getItemId())) return true;

        return super.onOptionsItemSelected(item);
    }

    /**
     * A page without an overlay gets one created and shown at once; a page that already has one
     * opens NewSignActivity, whose result onActivityResult applies to the same current page. The
     * menu is refreshed in both cases.
     */
    private void signPage() {
        int idx = viewPager.getCurrentItem();
        ScanPage page = Document.getInstance().getPage(idx);

        if (page.getOverlay() == null) {
            page.createOverlay(this);
            if (pageContainer != null) {
                String text = Integer.toString(idx);
                // Lookup uses the same string form as the fragment's tag; v is null when the pager
                // has not built or has dropped that page's view, and the view then picks up the
                // overlay when its fragment recreates it.
                CropImageView v = pageContainer.findViewWithTag(text);
                if (v != null) {
                    v.setSignature(page.getOverlay());
                }
            }

        } else {
            // NewSignActivity opens for a result unless the memory check refuses it.
            if (!ActivityResultHelper.checkLimit(this, true, 1.0f)) {
                FileUtils.startActivityForResult(this, new Intent(this, NewSignActivity.class), AppConfig.requestCodeNewSign);
            }
        }
        refreshPages();
    }

    /**
     * Does nothing when the current page has no overlay. After clearing, it reads the overlay back
     * from the page so the visible view matches the page's new state.
     */
    private void removeSignature() {

        int idx = viewPager.getCurrentItem();
        ScanPage page = Document.getInstance().getPage(idx);

        if (page.getOverlay() != null) {
            page.clearOverlay();

            if (pageContainer != null) {
                String text=Integer.toString(idx);
                CropImageView v = (CropImageView)pageContainer.findViewWithTag(text);
                if (v != null) {
                    v.setSignature(page.getOverlay());
                }
            }

            refreshPages();
        }
    }

    /**
     * Loads the page images, then saves the whole document and returns RESULT_OK with an empty
     * Intent to the caller.
     */
    private void saveAndFinish() {
        // The first commit saved with save(this): the placed signatures are drawn into the pages.
        Document.getInstance().loadImages(this);
        Document.getInstance().save();

        setResult(RESULT_OK, new Intent());
        finish();
    }

    /**
     * Asks SignatureFiles to select the next signature, then redraws the current page's overlay,
     * if any, and pushes it to the view. prepareMenu shows this action only when at least two
     * signatures exist. The menu is not refreshed here.
     */
    private void exportSignature() {
        SignatureFiles.selectNextSignature(this);

        int idx = viewPager.getCurrentItem();
        ScanPage page = Document.getInstance().getPage(idx);

        if (page.getOverlay() != null) {
            page.drawOverlay(this);

            if (pageContainer != null) {
                String text=Integer.toString(idx);
                CropImageView v = (CropImageView)pageContainer.findViewWithTag(text);
                if (v != null) {
                    v.setSignature(page.getOverlay());
                }
            }
        }
    }

    /**
     * Returns true for the four handled ids; false lets onOptionsItemSelected fall back to the
     * superclass.
     */
    @Override
    public boolean onMenuItemSelected(int id) {
        if (id == R.id.action_remove_signature) {
            removeSignature();
        } else if (id == R.id.action_sign) {
            signPage();
        } else if (id == R.id.action_save) {
            saveAndFinish();
        } else if (id == R.id.action_export_signature) {
            exportSignature();
        } else {
            return false;
        }
        return true;
    }

    /**
     * Only the menu is rebuilt; callers update the page views themselves through setSignature.
     */
    public void refreshPages() {
        refreshMenus();
    }

    /**
     * The sign_exists group is visible only while the current page has an overlay. The export item
     * is hidden below two stored signatures: with exactly one there is no other signature to
     * select.
     */
    @Override
    public void prepareMenu(Menu menu) {
        if (menu == null) return;

        int idx = viewPager.getCurrentItem();

        ScanPage scanPage = Document.getInstance().getPage(idx);

        if (scanPage.getOverlay() == null) {
            menu.setGroupVisible(R.id.sign_exists, false);
        } else {
            menu.setGroupVisible(R.id.sign_exists, true);
        }

        MenuItem item = menu.findItem(R.id.action_export_signature);
        if (item != null) {
            if (SignatureFiles.countSignatures(this) < 2) {
                item.setVisible(false);
            } else {
                item.setVisible(true);
            }
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        inflateMenus(menu);
        refreshPages();

        return true;
    }

    /**
     * A successful NewSignActivity result redraws the current page's existing overlay or creates
     * one. Any other request goes to ActivityResultHelper, and only when it reports the result
     * handled does the same overlay update run.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);

        if ((requestCode == AppConfig.requestCodeNewSign) && (resultCode == RESULT_OK)) {
            int idx = viewPager.getCurrentItem();
            ScanPage page = Document.getInstance().getPage(idx);
            if (page.getOverlay() != null)  {
                page.drawOverlay(this);
            } else {
                page.createOverlay(this);
            }

            if (pageContainer != null) {
                String text=Integer.toString(idx);
                CropImageView v = (CropImageView)pageContainer.findViewWithTag(text);
                if (v != null) {
                    v.setSignature(page.getOverlay());
                }
            }

            refreshPages();
        } else  {
            if (ActivityResultHelper.handleActivityResult(this, requestCode, resultCode, result)) {
                int idx = viewPager.getCurrentItem();
                ScanPage page = Document.getInstance().getPage(idx);
                if (page.getOverlay() != null)  {
                    page.drawOverlay(this);
                } else {
                    page.createOverlay(this);
                }

                if (pageContainer != null) {
                    String text=Integer.toString(idx);
                    CropImageView v = (CropImageView)pageContainer.findViewWithTag(text);
                    if (v != null) {
                        v.setSignature(page.getOverlay());
                    }
                }
                refreshPages();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Cleared before any fragment builds a view, so the first fragment of this instance stores
        // its own container instead of one left in the static field by an earlier instance.
        pageContainer=null;
        if (savedInstanceState == null) signAdded = false;
        super.onCreate(savedInstanceState);

        // The Document must be restored before the adapter is set, because getCount and the
        // fragments read pages from it.
        Document.restoreState(this, savedInstanceState);

        setContentView(R.layout.activity_add_sign);

        pagerAdapter = new PagesAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int state) {
            }

            public void onPageScrolled(int position, float position_offset, int position_offsetpixels) {
            }

            // Keeps the title 1-based (position 0 shows page 1), pushes the selected page's
            // overlay to its view and refreshes the menu, whose signature items depend on the
            // current page.
            public void onPageSelected(int position) {
                AddSignActivity.this.setTitle(getText(R.string.mpage_gallery_page_number)+Integer.toString(position+1));

                ScanPage page = Document.getInstance().getPage(position);
                if (page == null) return;

                if (pageContainer != null) {
                    String text=Integer.toString(position);
                    CropImageView v = (CropImageView)pageContainer.findViewWithTag(text);
                    if (v != null) {
                        v.setSignature(page.getOverlay());
                    }
                }

                refreshPages();
            }
        });

        // Opens on the page that was current when the activity started. That page's fragment adds
        // a signature once, if it has none.
        viewPager.setCurrentItem(Document.getCurrentPage());

        // Uses the same 1-based page numbering as onPageSelected.
        setTitle(getText(R.string.mpage_gallery_page_number) + Integer.toString(Document.getCurrentPage() + 1));

    }

    /**
     * Scan results take the same path as ordinary activity results.
     */
    @Override
    public void onScanResult(ComponentActivity activity, int requestCode, int resultCode, Intent data) {
        onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Saves the document state that Document.restoreState reads back in onCreate.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        Document.saveState(savedInstanceState);
    }


    /**
     * Builds one SectionFragment per document page; the count is read from the Document on each
     * call.
     */
    public class PagesAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

        public PagesAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return Document.getInstance().getPageCount();
        }

        @Override
        public androidx.fragment.app.Fragment getItem(int position) {
            return SectionFragment.newInstance(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getText(R.string.mpage_gallery_page_number)+ Integer.toString(position+1);
        }

    }


    /**
     * Shows one page. Its index is kept in the arguments under "section_number", so the fragment
     * manager can rebuild it with the same index after recreation.
     */
    public static class SectionFragment extends Fragment {

        public SectionFragment() {
        }

        public static SectionFragment newInstance(int sectionNumber) {
            SectionFragment fragment = new SectionFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            // The first fragment to build a view records the pager container for the activity's
            // tag lookups.
            if (pageContainer == null) {
                pageContainer=container;
            }

            int idx = getArguments().getInt("section_number");

            CropImageView view = new CropImageView(container.getContext());
            view.setTag(Integer.toString(idx));

            ScanPage page = Document.getInstance().getPage(idx);

            // Only the page the activity opened on gets a signature added automatically; other
            // pages show their existing signature or none. It is added once, so a removed one stays removed.
            if ((idx == Document.getCurrentPage()) && (page.getOverlay() == null) && !signAdded) {
                signAdded = true;
                page.createOverlay(container.getContext());
            }

            // The overlay is set after the automatic add above, so a newly created signature shows
            // at once.
            view.setImageBitmap(page.getBitmap(container.getContext(), false, false));
            view.setSignature(page.getOverlay());

            return view;
        }
    }

}

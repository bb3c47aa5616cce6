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

public class AddSignActivity extends BaseActivity2 {

    /**
     * Shared by every page fragment: the first fragment to build its view stores the pager's
     * container here. It is used to look up a page's SignatureView by its tag.
     */
    static ViewGroup pageContainer=null;

    ViewPager viewPager;
    androidx.fragment.app.L_2 pagerAdapter;

    @Override
    public int getMenuResId() { return R.menu.sign_menu; }
    @Override
    public int getActionBarMenuResId() { return R.menu.sign_menu; }
    @Override
    public int getBottomMenuResId() { return 0; }
    @Override
    protected Intent getParentIntent() {return null;}
    @Override
    protected String getHelpUrl(){return null;}


    public boolean onOptionsItemSelected(MenuItem item) {

        if (onMenuAction(item.getItemId())) return true;

        return super.onOptionsItemSelected(item);
    }

    /**
     * If the current page has no signature, one is added directly. Otherwise a new signature is
     * captured, and the result is applied in onActivityResult.
     */
    private void signPage() {
        int idx = viewPager.getCurrentItem();
        ScanPage page = AppState.getCurrentDocument().getPage(idx);

        if (page.getSignature() == null) {
            page.addSignature(this);
            if (pageContainer != null) {
                String text = Integer.toString(idx);
                // Views are tagged with their page index as a string, e.g. "3" for the fourth
                // page. A page whose view is not in the container yields null and is skipped.
                SignatureView v = pageContainer.findViewWithTag(text);
                if (v != null) {
                    v.setSignature(page.getSignature());
                }
            }

        } else {
            // Falls back to launching NewSignActivity for a result when the helper does not start
            // a capture.
            if (!ActivityResultHelper.startSignatureCapture(this, true, 1.0f)) {
                ActivityLauncher.startForResult(this, new Intent(this, NewSignActivity.class), RequestCodes.NEW_SIGNATURE);
            }
        }
        // Re-evaluates which menu items are visible for the current page.
        refreshPages();
    }

    private void removeSignature() {

        int idx = viewPager.getCurrentItem();
        ScanPage page = AppState.getCurrentDocument().getPage(idx);

        if (page.getSignature() != null) {
            page.removeSignature();

            if (pageContainer != null) {
                String text=Integer.toString(idx);
                SignatureView v = (SignatureView)pageContainer.findViewWithTag(text);
                if (v != null) {
                    v.setSignature(page.getSignature());
                }
            }

            refreshPages();
        }
    }

    private void saveAndFinish() {
        AppState.getCurrentDocument().save(this);

        setResult(RESULT_OK, new Intent());
        finish();
    }

    private void exportSignature() {
        // selectNext runs before updateSignature. This menu item is only visible when
        // FilePaths.getCount is at least 2 (see prepareMenu).
        FilePaths.selectNext(this);

        int idx = viewPager.getCurrentItem();
        ScanPage page = AppState.getCurrentDocument().getPage(idx);

        if (page.getSignature() != null) {
            page.updateSignature(this);

            if (pageContainer != null) {
                String text=Integer.toString(idx);
                SignatureView v = (SignatureView)pageContainer.findViewWithTag(text);
                if (v != null) {
                    v.setSignature(page.getSignature());
                }
            }
        }
    }

    @Override
    public boolean onMenuAction(int id) {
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

    public void refreshPages() {
        refreshMenu();
    }

    @Override
    public void prepareMenu(Menu menu) {
        if (menu == null) return;

        int idx = viewPager.getCurrentItem();

        ScanPage scanPage = AppState.getCurrentDocument().getPage(idx);

        // The sign_exists group is shown only while the current page carries a signature.
        if (scanPage.getSignature() == null) {
            menu.setGroupVisible(R.id.sign_exists, false);
        } else {
            menu.setGroupVisible(R.id.sign_exists, true);
        }

        MenuItem item = menu.findItem(R.id.action_export_signature);
        if (item != null) {
            if (FilePaths.getCount(this) < 2) {
                item.setVisible(false);
            } else {
                item.setVisible(true);
            }
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        createMenu(menu);
        refreshPages();

        return true;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);

        // Both result paths below update an existing signature or add a missing one. They then
        // redraw the page's view and the menu.
        if ((requestCode == RequestCodes.NEW_SIGNATURE) && (resultCode == RESULT_OK)) {
            int idx = viewPager.getCurrentItem();
            ScanPage page = AppState.getCurrentDocument().getPage(idx);
            if (page.getSignature() != null)  {
                page.updateSignature(this);
            } else {
                page.addSignature(this);
            }

            if (pageContainer != null) {
                String text=Integer.toString(idx);
                SignatureView v = (SignatureView)pageContainer.findViewWithTag(text);
                if (v != null) {
                    v.setSignature(page.getSignature());
                }
            }

            refreshPages();
        } else  {
            // Any other result is offered to the helper, and acted on only if it reports a
            // signature result.
            if (ActivityResultHelper.handleSignatureResult(this, requestCode, resultCode, result)) {
                int idx = viewPager.getCurrentItem();
                ScanPage page = AppState.getCurrentDocument().getPage(idx);
                if (page.getSignature() != null)  {
                    page.updateSignature(this);
                } else {
                    page.addSignature(this);
                }

                if (pageContainer != null) {
                    String text=Integer.toString(idx);
                    SignatureView v = (SignatureView)pageContainer.findViewWithTag(text);
                    if (v != null) {
                        v.setSignature(page.getSignature());
                    }
                }
                refreshPages();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Cleared before super.onCreate so this instance never uses a container left by an earlier
        // instance. The fragments shown here set it again.
        pageContainer=null;
        super.onCreate(savedInstanceState);

        Document.restoreState(this, savedInstanceState);

        setContentView(R.layout.activity_add_sign);

        pagerAdapter = new PagesAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);

        viewPager.setOnPageChangeListener(new ViewPager.j_2() {
            public void onPageScrollStateChanged(int state) {
            }

            public void onPageScrolled(int position, float position_offset, int position_offsetpixels) {
            }

            public void onPageSelected(int position) {
                // Page titles are 1-based: position 0 shows as "…1".
                AddSignActivity.this.setTitle(getText(R.string.mpage_gallery_page_number)+Integer.toString(position+1));

                ScanPage page = AppState.getCurrentDocument().getPage(position);
                if (page == null) return;

                if (pageContainer != null) {
                    String text=Integer.toString(position);
                    SignatureView v = (SignatureView)pageContainer.findViewWithTag(text);
                    if (v != null) {
                        v.setSignature(page.getSignature());
                    }
                }

                refreshPages();
            }
        });

        // Opens on the page that was current when the activity started. That page's fragment adds
        // a signature if it has none.
        viewPager.setCurrentItem(AppState.getCurrentPageIndex());

        setTitle(getText(R.string.mpage_gallery_page_number) + Integer.toString(AppState.getCurrentPageIndex() + 1));

    }

    @Override
    public void handleResult(ComponentActivity activity, int requestCode, int resultCode, Intent data) {
        // Results delivered through this callback take the same path as onActivityResult.
        onActivityResult(requestCode, resultCode, data);
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        Document.saveState(savedInstanceState);
    }


    public class PagesAdapter extends androidx.fragment.app.L_2 {

        public PagesAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return AppState.getCurrentDocument().getPageCount();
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


    public static class SectionFragment extends Fragment {

        /**
         * FragmentManager recreates fragments through this no-argument constructor; the page index
         * travels in the arguments.
         */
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

            if (pageContainer == null) {
                pageContainer=container;
            }

            int idx = getArguments().getInt("section_number");

            SignatureView view = new SignatureView(container.getContext());
            view.setTag(Integer.toString(idx));

            ScanPage page = AppState.getCurrentDocument().getPage(idx);

            // Only the page the activity opened on gets a signature added automatically; other
            // pages show their existing signature or none.
            if ((idx == AppState.getCurrentPageIndex()) && (page.getSignature() == null)) {
                page.addSignature(container.getContext());
            }

            view.setImageBitmap(page.getBitmap(container.getContext(), false, false));
            view.setSignature(page.getSignature());

            return view;
        }
    }

}

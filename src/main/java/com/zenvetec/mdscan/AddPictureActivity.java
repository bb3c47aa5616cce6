/*
 * Shows each page of the shared Document in a ViewPager and lets the user place, remove and resize
 * a photo stamp, taken from the "imageUri" intent extra, on the page being viewed. Each page is a
 * CropImageView built by PlaceholderFragment and tagged with its page index, and the menu handlers
 * find that view again by tag inside the static pageContainer to push the page's current overlay
 * into it. The static fields imageUri, stampAdded and pageContainer link the activity to its
 * fragments and are reset in onCreate. Stamp size is kept in Preferences in inches, and the dialog
 * shows it in mm or inches. The done action returns RESULT_OK.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.activity.ComponentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

public class AddPictureActivity extends BaseScanActivity {

    /**
     * The container handed to the first fragment view built. All tag lookups search this one view
     * group, and it is null until a page view exists.
     */
    static ViewGroup pageContainer = null;
    static Uri imageUri;
    /**
     * Guards the automatic stamp so it is created once. It is reset only on a fresh start, so a
     * recreated activity does not add a second stamp.
     */
    static boolean stampAdded = false;

    ViewPager vpPager;
    androidx.fragment.app.FragmentStatePagerAdapter adapterViewPager;

    @Override
    public void onScanResult(ComponentActivity context, int requestCode, int resultCode, Intent data) {
        // Forwards to onActivityResult, which only calls super.
        onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public int  getMenuLayout() {return R.menu.menu_add_picture;}

    @Override
    public int  getToolbarMenuLayout() {return 0;}

    // Fragment for viewpager
    public static class PlaceholderFragment extends Fragment {
        /**
         * The page index goes into the arguments under "section_number" rather than a field, so a
         * fragment rebuilt by the FragmentStatePagerAdapter still knows its page.
         */
        public static PlaceholderFragment newInstance(int pageNo) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", pageNo);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // Only the first non-null container is kept. Later fragments do not replace it.
            if (pageContainer == null) pageContainer = container;

            int pageNo = getArguments().getInt("section_number");

            CropImageView cv = new CropImageView(container.getContext());
            // The tag is the decimal page index, matching the Integer.toString(page) lookups in
            // addStamp, removeStamp, the size dialog and onPageSelected.
            cv.setTag(Integer.toString(pageNo));

            ScanPage p = Document.getInstance().getPage(pageNo);
            // Only the page at AppState's current index gets the stamp from imageUri, and it is
            // added the first time that page's view is built.
            if (pageNo == Document.getCurrentPage() && !stampAdded) {
                stampAdded = true;
                p.createPhotoOverlay(container.getContext(), imageUri);
            }

            Bitmap bm = p.getBitmap(container.getContext(), false, false);
            cv.setImageBitmap(bm);

            // Passes the page's overlay, which is null when the page has no stamp.
            cv.setStamp(p.getPhotoOverlay());

            return cv;
        }
    }

    // Adapter for viewpager
    public class SectionsPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return Document.getInstance().getPageCount();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Page titles are one-based, so position 0 gets the page_title text followed by "1".
            return getText(R.string.page_title) + Integer.toString(position + 1);
        }

        @Override
        public Fragment getItem(int position) {
            return PlaceholderFragment.newInstance(position);
        }
    }

    /**
     * Creates an overlay only when the current page has none, so pressing add again keeps the
     * existing stamp. The view is updated only if it is found under pageContainer. The menu is
     * refreshed either way.
     */
    private void addStamp() {
        int page = vpPager.getCurrentItem();
        ScanPage p = Document.getInstance().getPage(page);
        if (p.getPhotoOverlay() == null) {
            p.createPhotoOverlay(this, imageUri);
            if (pageContainer != null) {
                String pagen = Integer.toString(page);
                CropImageView cv = pageContainer.findViewWithTag(pagen);
                if (cv != null) {
                    cv.setStamp(p.getPhotoOverlay());
                }
            }
        }
        refreshStamps();
    }

    /**
     * The counterpart of addStamp. The view and menu are refreshed only when an overlay was
     * actually cleared.
     */
    private void removeStamp() {
        int page = vpPager.getCurrentItem();
        ScanPage p = Document.getInstance().getPage(page);
        if (p.getPhotoOverlay() != null) {
            p.clearPhotoOverlay();
            if (pageContainer != null) {
                String pagen = Integer.toString(page);
                CropImageView cv = pageContainer.findViewWithTag(pagen);
                if (cv != null) {
                    cv.setStamp(p.getPhotoOverlay());
                }
            }
            refreshStamps();
        }
    }

    private void saveAndFinish() {
        // The stamps are drawn into their pages before RESULT_OK is returned, so the caller sees
        // the stamped pages.
        Document.getInstance().unloadImages(this);

        Intent intent = new Intent();
        setResult(Activity.RESULT_OK,intent);
        finish();
    }

    /**
     * The spinner position is the unit index, with 0 for mm and 1 for inches. The stored size is
     * in inches, so for mm it is multiplied by 25.4 and cut to one decimal: 1.3 in becomes 33.02,
     * then 330.2, then 330, and finally 33.0 mm.
     */
    private void showSizeDialog() {

        AlertDialog.Builder bld = new AlertDialog.Builder(this);

        LayoutInflater inflater = getLayoutInflater();
        View l = inflater.inflate(R.layout.stamp_size_layout, null);
        bld.setView(l);
        final Spinner spinSizes = l.findViewById(R.id.spinSizes);
        ArrayAdapter<CharSequence> aaspinSizes = ArrayAdapter.createFromResource(this, R.array.stamp_size_spinner, android.R.layout.simple_spinner_item);
        aaspinSizes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinSizes.setAdapter(aaspinSizes);
        spinSizes.setSelection(Preferences.getUnits(this));
        final EditText txtWidth = l.findViewById(R.id.txtWidth);
        final EditText txtHeight = l.findViewById(R.id.txtHeight);

        float widthHeight[] = {0, 0};
        Preferences.getStampSize(this, widthHeight);
        if (Preferences.getUnits(this) == 0) {
            // mm
            widthHeight[0] *= 25.4;
            widthHeight[1] *= 25.4;
            widthHeight[0] = (int) (widthHeight[0] * 10) / 10.0f;
            widthHeight[1] = (int) (widthHeight[1] * 10) / 10.0f;

        }
        txtWidth.setText(Float.toString(widthHeight[0]));
        txtHeight.setText(Float.toString(widthHeight[1]));

        // Converts the text fields only when the chosen position differs from the unit stored in
        // Preferences. Choosing the same unit again leaves the fields as they are.
        spinSizes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                @Override
                                                public void onItemSelected(AdapterView parent, View v, int position, long id) {

                                                    // Float.parseFloat throws NumberFormatException if a field is
                                                    // empty or not a number; then nothing is converted.
                                                    float w, h;
                                                    try {
                                                        w = Float.parseFloat(txtWidth.getText().toString());
                                                        h = Float.parseFloat(txtHeight.getText().toString());
                                                    } catch (NumberFormatException e) {
                                                        // The unit choice is still stored even though the
                                                        // fields are left unconverted.
                                                        Preferences.setUnits(AddPictureActivity.this, position);
                                                        return;
                                                    }
                                                    if (Preferences.getUnits(AddPictureActivity.this) == 0) {
                                                        // current unit is mm
                                                        if (position == 1) { // convert to inch
                                                            w = (w / 25.4f);
                                                            h = (h / 25.4f);
                                                            w += 0.005f;
                                                            h += 0.005f;
                                                            w = (int) (w * 100) / 100.0f;
                                                            h = (int) (h * 100) / 100.0f;
                                                            txtWidth.setText(Float.toString(w));
                                                            txtHeight.setText(Float.toString(h));
                                                        }
                                                    } else {
                                                        // current unit is inch
                                                        if (position == 0) { // convert to mm
                                                            // Adding 0.05 before truncating to one decimal
                                                            // rounds to the nearest tenth. For example, 1.3 in
                                                            // becomes 33.02, then 33.07, then 330.7, then 330,
                                                            // giving 33.0 mm.
                                                            w = (w * 25.4f);
                                                            h = (h * 25.4f);
                                                            w += 0.05f;
                                                            h += 0.05f;
                                                            w = (int) (w * 10) / 10.0f;
                                                            h = (int) (h * 10) / 10.0f;
                                                            txtWidth.setText(Float.toString(w));
                                                            txtHeight.setText(Float.toString(h));
                                                        }

                                                    }
                                                    // Records the new unit so the next selection and the
                                                    // OK handler read the fields in that unit.
                                                    Preferences.setUnits(AddPictureActivity.this, position);
                                                }

                                                @Override
                                                public void onNothingSelected(AdapterView<?> arg0) {
                                                }
                                            }
        );

        // Set up the positive button
        bld.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // If either field does not parse, nothing is saved and the dialog closes as usual
                // for an AlertDialog button.
                String sw = txtWidth.getText().toString();
                String sh = txtHeight.getText().toString();

                float widthHeightFlt[] = new float[2];
                try {
                    widthHeightFlt[0] = Float.parseFloat(sw);
                    widthHeightFlt[1] = Float.parseFloat(sh);
                } catch (NumberFormatException e) {
                    return;
                }

                // Preferences holds the unit last chosen in the spinner. Values typed in mm are
                // divided by 25.4, because the stored size is always in inches.
                if (Preferences.getUnits(AddPictureActivity.this) == 0) {
                    widthHeightFlt[0] = widthHeightFlt[0] / 25.4f;
                    widthHeightFlt[1] = widthHeightFlt[1] / 25.4f;
                }

                Preferences.setStampSize(AddPictureActivity.this, widthHeightFlt);

                int page = vpPager.getCurrentItem();
                ScanPage p = Document.getInstance().getPage(page);
                if (p.getPhotoOverlay() != null) {
                    // Only the current page's existing overlay is rescaled. Stamps on other pages
                    // keep their size.
                    p.getPhotoOverlay().rescale(AddPictureActivity.this, p);
                    if (pageContainer != null) {
                        String pagen = Integer.toString(page);
                        CropImageView cv = pageContainer.findViewWithTag(pagen);
                        if (cv != null) {
                            cv.setStamp(p.getPhotoOverlay());
                        }
                    }
                    refreshStamps();
                }
            }
        });

        // Set up the negative button
        bld.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        bld.show();
    }

    @Override
    public int getLayoutResId()
    {
        return R.menu.menu_add_picture;
    }

    @Override
    public boolean onMenuItemSelected(int action)
    {
        // Returns true for the four stamp actions. False lets onOptionsItemSelected fall back to
        // super.
        switch (action) {
            case R.id.doc_add_stamp:
                addStamp();
                return true;
            case R.id.doc_remove_stamp:
                removeStamp();
                return true;
            case R.id.doc_stamp_size:
                showSizeDialog();
                return true;
            case R.id.doc_add_done:
                saveAndFinish();
                return true;
            default:
                return false;
        }
    }

    @Override
    protected String getHelpTopic() {
        return null;
    }

    @Override
    protected Intent getBackIntent() {
        return null;
    }

    @Override
    public void prepareMenu(Menu menu) {

        // A null menu is ignored, since there is nothing to show or hide yet.
        if (menu == null)
            return;

        int page = vpPager.getCurrentItem();
        ScanPage p = Document.getInstance().getPage(page);

        // The group_marker_selected items appear only while the current page has a stamp, and the
        // add item below appears only while it has none. Together they offer either add or the
        // stamp actions, never both.
        if (p.getPhotoOverlay() == null) {
            menu.setGroupVisible(R.id.group_marker_selected, false);
        } else {
            menu.setGroupVisible(R.id.group_marker_selected, true);
        }

        // Show the add button only when the page has no stamp
        MenuItem menuItem = menu.findItem(R.id.doc_add_stamp);
        if (menuItem != null) {
            if (p.getPhotoOverlay() == null) {
                menuItem.setVisible(true);
            } else {
                menuItem.setVisible(false);
            }
        }
    }

    /**
     * Only calls refreshMenus. The menu is rebuilt whenever a page's stamp state changes.
     */
    public void refreshStamps() {
        refreshMenus();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Cleared before super.onCreate so a view group from an earlier instance is never
        // searched. The first fragment view built for this instance sets it again.
        pageContainer = null;
        // A non-null saved state means a recreation, so stampAdded keeps its value and the stamp
        // is not created twice.
        if (savedInstanceState == null) stampAdded = false;

        super.onCreate(savedInstanceState);

        // Document.restoreState runs before the pager is built, so the adapter's page count and
        // the start page come from the restored Document.
        Document.restoreState(this, savedInstanceState);

        setContentView(R.layout.activity_add_stamp);


        // Read before any fragment view is created, because PlaceholderFragment uses it for the
        // automatic stamp.
        imageUri = getIntent().getParcelableExtra("imageUri");

        // Create an adapter that when requested, will return a fragment representing an object in the collection.
        adapterViewPager = new SectionsPagerAdapter(getSupportFragmentManager());

        // ViewPager takes collection view and provides objects/fragments sections.
        vpPager = findViewById(R.id.viewPager);
        vpPager.setAdapter(adapterViewPager);
        // On a page change, the title is updated, the selected page's view gets its current
        // overlay, and the menu is refreshed for that page's stamp state.
        vpPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                AddPictureActivity.this.setTitle(AddPictureActivity.this.getText(R.string.page_title) + Integer.toString(i + 1));
                ScanPage p = Document.getInstance().getPage(i);
                if (p != null) {
                    if (pageContainer != null) {
                        String pagen = Integer.toString(i);
                        CropImageView cv = pageContainer.findViewWithTag(pagen);
                        if (cv != null) {
                            cv.setStamp(p.getPhotoOverlay());
                        }
                    }
                    refreshStamps();
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        // Starts on Document.getCurrentPage(), the same page that PlaceholderFragment stamps
        // automatically.
        vpPager.setCurrentItem(Document.getCurrentPage());

        // Sets the title directly, in the same format onPageSelected uses.
        setTitle(getText(R.string.page_title) + Integer.toString(Document.getCurrentPage() + 1));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Refreshes right after inflating so the stamp items match the current page's state at
        // once.
        inflateMenus(menu);
        refreshStamps();
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the Document into the bundle that onCreate passes back to Document.restoreState.
        Document.saveState(outState);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Stamp actions are handled here first. Any other item goes to super.
        if (onMenuItemSelected(item.getItemId()))
            return true;

        return super.onOptionsItemSelected(item);
    }
}

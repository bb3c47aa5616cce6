/*
 * Lets the user tune brightness, contrast and saturation of the document's current page with three
 * seek bars, previewing the result as a color filter on the image view and, on save, rendering it
 * into the page bitmap. Each slider move updates one of the three factors, rebuilds colorMatrix
 * from them and applies it to the view; renderAdjustedBitmap draws with the same colorMatrix, so
 * the saved image matches the last preview. The changed flag enables the reset action in the menu,
 * and a long press on a bar or its label shows a hint.
 */
package com.zenvetec.mdscan;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.activity.ComponentActivity;

public class AdjustmentActivity extends BaseScanActivity
    implements SeekBar.OnSeekBarChangeListener, View.OnLongClickListener {

    ZoomImageView imageView;

    /**
     * These neutral values give an identity matrix: with saturation 1 every cross term is 0, the
     * diagonal is 1 and the offset is (1 - 1) * 255 / 2 + 0 = 0.
     */
    float contrast = 1.0f;
    float brightness = 0.0f;
    float saturation = 1.0f;
    /**
     * Shared by the preview and by renderAdjustedBitmap.
     */
    ColorMatrix colorMatrix = new ColorMatrix();
    /**
     * True once the user has moved a slider; reset by resetAdjustments and onCreateOptionsMenu.
     */
    boolean changed = false;

    private void applyColorFilter() {
        buildColorMatrix(colorMatrix, brightness, contrast, saturation);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
        imageView.setColorFilter(filter);
        imageView.invalidate();
    }

    /**
     * Returns all three factors to neutral and moves the bars to their midpoint 50, which
     * onProgressChanged maps to the same neutral values. Moves made by setProgress are not from
     * the user, so onProgressChanged ignores them.
     */
    private void resetAdjustments() {
        contrast = 1.0f;
        brightness = 0.0f;
        saturation = 1.0f;

        SeekBar brightnessBar = (SeekBar)findViewById(R.id.seekBarBrightness);
        brightnessBar.setProgress(50);
        brightnessBar.setOnSeekBarChangeListener(this);

        SeekBar contrastBar = (SeekBar)findViewById(R.id.seekBarContrast);
        contrastBar.setProgress(50);
        contrastBar.setOnSeekBarChangeListener(this);

        SeekBar saturationBar = (SeekBar)findViewById(R.id.seekBarSaturation);
        saturationBar.setProgress(50);

        applyColorFilter();

        changed = false;
        refreshImage();
    }

    /**
     * Blends each output channel toward luminance by (1 - saturation) using the lum weights,
     * scales by contrast and adds an offset. Example with saturation 0 and contrast 1: each colour
     * row becomes 0.3086, 0.6094, 0.0820, so every pixel turns to its grey value. With contrast
     * 1.5 and brightness 0 the offset is -63.75, so a mid value 127.5 maps to 1.5 * 127.5 - 63.75
     * = 127.5, while darker and lighter values spread away from it.
     */
    private void buildColorMatrix(ColorMatrix cm, float brightness, float contrast, float saturation) {
        final float lumR = 0.3086f;
        final float lumG = 0.6094f;
        final float lumB = 0.0820f;

        float zoom = contrast;
        float mSaturation = 1.0f - saturation;
        float Rw = mSaturation * lumR;
        float Rx = zoom * (mSaturation * lumG);
        float Ry = zoom * (mSaturation * lumB);
        float Gx = zoom * (mSaturation * lumR);
        float Gw = mSaturation * lumG;
        float Gy = zoom * (mSaturation * lumB);
        float Bx = zoom * (mSaturation * lumR);
        float By = zoom * (mSaturation * lumG);
        float Bw = mSaturation * lumB;
        float constantValue = (1 - contrast) * 255 / 2 + brightness;

        // Row-major 4x5 matrix: each of the R, G and B rows holds the weights of the input R, G, B
        // and A plus an added constant, and the last row leaves alpha unchanged. Each colour row
        // sums to contrast, so grey pixels stay grey for any saturation.
        cm.set(new float[] {
                (Rw + saturation) * contrast, Rx, Ry, 0.0f, constantValue,
                Gx, (Gw + saturation) * contrast, Gy, 0.0f, constantValue,
                Bx, By, (Bw + saturation) * contrast, 0.0f, constantValue,
                0.0f, 0.0f, 0.0f, 1.0f, 0.0f });
    }

    @Override
    public int getLayoutResId() { return R.menu.adjustment_menu; }
    @Override
    public int getMenuLayout() { return R.menu.adjustment_menu; }
    @Override
    public int getToolbarMenuLayout() { return 0; }
    @Override
    protected Intent getBackIntent() { return null; }
    @Override
    protected String getHelpTopic(){return null;}

    @Override
    public void onScanResult(ComponentActivity activity, int requestCode, int resultCode, Intent data) {}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (onMenuItemSelected(item.getItemId())) return true;
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns true for save and reset; other ids go to the superclass through
     * onOptionsItemSelected.
     */
    @Override
    public boolean onMenuItemSelected(int id) {
        if (id == R.id.action_save_adjustment) {
            saveAdjustment();
        } else if (id == R.id.action_reset_adjustment) {
            resetAdjustments();
            return true;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Backs up the page before its bitmap is overwritten. On success the activity finishes with
     * RESULT_OK; on failure it shows a toast and stays open.
     */
    void saveAdjustment() {
        int idx = Document.getCurrentPage();
        ScanPage page = Document.getInstance().getPage(idx);
        if (page != null) page.backup();

        boolean success = renderAdjustedBitmap();

        if (success) {
            setResult(RESULT_OK, new Intent());
            finish();
        } else {
            Toast toast = Toast.makeText(this, getString(R.string.err_message_saving_adjustment), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Draws the page bitmap through colorMatrix onto a new ARGB_8888 bitmap of the same size, with
     * an identity matrix so position and scale stay unchanged, then saves it with the quality from
     * Preferences. A missing page or bitmap, or any Exception thrown while rendering or saving,
     * returns false.
     */
    boolean renderAdjustedBitmap() {
        int idx = Document.getCurrentPage();
        ScanPage page = Document.getInstance().getPage(idx);
        if (page == null) return false;

        Bitmap bmp = page.getBitmap(this, false, false);
        if (bmp == null) return false;

        try {
            Bitmap newBmp = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(newBmp);

            Paint paint = new Paint();
            ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(colorMatrix);
            paint.setColorFilter(colorFilter);
            Matrix matrix = new Matrix();
            matrix.reset();

            canvas.drawBitmap(bmp, matrix, paint);
            page.saveBitmap(this, newBmp, Preferences.getQuality(this), true, true);

        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Only the menu changes state here; the preview itself is updated by applyColorFilter.
     */
    protected void refreshImage() { refreshMenus();  }

    /**
     * The reset item is enabled, and gets the enabled icon, only after a change.
     */
    @Override
    public void prepareMenu(Menu menu) {
        if (menu == null) return;

        MenuItem item = menu.findItem(R.id.action_reset_adjustment);
        if (item != null) {
            item.setEnabled(changed);
            int icon = (changed)?R.drawable.ic_action_save_dark:R.drawable.ic_action_save_dark_disabled;
            item.setIcon(icon);
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        inflateMenus(menu);
        changed = false;
        refreshImage();
        return true;
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Bars run 0 to 100 with 50 neutral. Brightness becomes (progress - 50) * 3, from -150 to 150,
     * added to each channel; contrast and saturation become 1 + (progress - 50) / 50, from 0 to 2,
     * so progress 75 gives 1.5.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!fromUser) return;

        switch (seekBar.getId()) {
            case R.id.seekBarBrightness: brightness = (float) ((progress-50) * 3); break;
            case R.id.seekBarContrast: contrast = (float) 1.0 + (progress-50.0f)/50.0f; break;
            case R.id.seekBarSaturation: saturation = (float) 1.0 + (progress-50.0f)/50.0f; break;
             default: break;
        }

        changed = true;
        refreshImage();
        applyColorFilter();
    }

    /**
     * Each bar starts at 50, matching the neutral field values, and bars and labels share this
     * activity as their listener.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_adjustment);

        imageView = (ZoomImageView)findViewById(R.id.imgView);
        imageView.initialize();

        SeekBar brightnessBar = (SeekBar)findViewById(R.id.seekBarBrightness);
        brightnessBar.setMax(100);
        brightnessBar.setProgress(50);
        brightnessBar.setOnSeekBarChangeListener(this);
        brightnessBar.setLongClickable(true);
        brightnessBar.setOnLongClickListener(this);

        SeekBar contrastBar = (SeekBar)findViewById(R.id.seekBarContrast);
        contrastBar.setMax(100);
        contrastBar.setProgress(50);
        contrastBar.setOnSeekBarChangeListener(this);
        contrastBar.setLongClickable(true);
        contrastBar.setOnLongClickListener(this);

        SeekBar saturationBar = (SeekBar)findViewById(R.id.seekBarSaturation);
        saturationBar.setMax(100);
        saturationBar.setProgress(50);
        saturationBar.setOnSeekBarChangeListener(this);
        saturationBar.setLongClickable(true);
        saturationBar.setOnLongClickListener(this);

        View brightnessLabel = findViewById(R.id.labelBrightness);
        brightnessLabel.setLongClickable(true);
        brightnessLabel.setOnLongClickListener(this);

        View contrastLabel = findViewById(R.id.labelContrast);
        contrastLabel.setLongClickable(true);
        contrastLabel.setOnLongClickListener(this);

        View saturationLabel = findViewById(R.id.labelSaturation);
        saturationLabel.setLongClickable(true);
        saturationLabel.setOnLongClickListener(this);
    }

    /**
     * Each bar and its label map to the same hint text. Returning false leaves the long press
     * unconsumed.
     */
    public boolean onLongClick(android.view.View view){
        int text_id = 0;
        switch (view.getId()){
            case R.id.seekBarBrightness :
            case R.id.labelBrightness :
                text_id = R.string.info_adjustment_brightness;
                break;
            case R.id.seekBarContrast :
            case R.id.labelContrast :
                text_id = R.string.info_adjustment_contrast;
                break;
            case R.id.seekBarSaturation :
            case R.id.labelSaturation :
                text_id = R.string.info_adjustment_saturation;
                break;
        }

        Toast toast = Toast.makeText(this, getString(text_id), Toast.LENGTH_SHORT);
        toast.show();

        return false;
    }

    /**
     * Reloads the page bitmap on every resume; when the page or its bitmap is missing, a toast is
     * shown and the view is left as it was.
     */
    @Override
    public void onResume() {
        super.onResume();

        ScanPage page = Document.getInstance().getPage(Document.getCurrentPage());
        if (page == null) {
            Toast toast = Toast.makeText(this, getString(R.string.err_message_no_page), Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        Bitmap bmp = page.getBitmap(this, true, true);
        if (bmp == null) {
            Toast toast = Toast.makeText(this, getString(R.string.err_message_no_page), Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        imageView.setImageBitmap(bmp);

        // Hidden when Utils.isGrey reports the bitmap grey, since the matrix leaves pixels with
        // equal R, G and B unchanged by saturation.
        if (Utils.isGrey(bmp)) {
            findViewById(R.id.seekBarSaturation).setVisibility(View.INVISIBLE);
        }
    }

}

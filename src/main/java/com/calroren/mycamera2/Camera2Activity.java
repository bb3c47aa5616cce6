/*
 * Hosts a full-screen camera capture screen: it reads batch mode, output path and target
 * resolution from the launching intent, builds the settings and a CameraController, wires the
 * on-screen buttons, gestures and volume keys to controller actions, and feeds tilt readings into
 * a level overlay. Capture completion comes back through finishCapture, which either returns a
 * single image to the caller or adds a page to the current batch. When the anti-blur preference is
 * on, captures go to a fixed set of temp JPEG paths built in onCreate, which ImageSaveTask merges
 * into the output path. Lifecycle calls pause, resume and release the controller and the sensor
 * session in step with the activity.
 */
package com.calroren.mycamera2;

import imaging.ImageSaveTask;
import imaging.SeekBarMath;

import preview.CameraController;

import camera.CameraDevice;

import sensor.OrientationListener;
import sensor.SensorSession;
import sensor.StartupDialog;
import sensor.TiltReading;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.gesture.GestureOverlayView;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.renderscript.RenderScript;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.preference.PreferenceManager;

import com.calroren.mycamera2.bubblelevel.LevelView;
import com.zenvetec.mdscan.ProgressWorkTask;
import com.zenvetec.mdscan.BatchController;
import com.zenvetec.mdscan.BatchOptionsDialog;
import com.zenvetec.mdscan.Preferences;
import com.zenvetec.mdscan.CameraUtils;
import com.zenvetec.mdscan.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Camera2Activity extends Activity implements View.OnClickListener, OrientationListener {

    /**
     * Intent extra keys the caller sets; onCreate reads the same string values directly, and also
     * reads a "THEME_RESOURCEID" extra that has no constant here.
     */
    public static final String EXTRA_BATCH_MODE = "BATCH_MODE";
    public static final String EXTRA_OUTPUT_PATH = "OUTPUT_PATH";
    public static final String EXTRA_MAX_RES_X = "MAX_RES_X";
    public static final String EXTRA_MAX_RES_Y = "MAX_RES_Y";

    /**
     * Theme resource id from the launching intent, 0 when the extra is absent.
     */
    public int themeResourceId;

    private boolean batchMode;
    public boolean isBatchMode() { return batchMode; }

    private String outputPath;
    /**
     * Maps a capture index to a temp path in reverse list order: with three temp files, index 0
     * gives tmp2.jpg and index 2 gives tmp0.jpg. When anti-blur is off, every index gets the final
     * output path.
     */
    public String getTempPath(int index) {
        if ( usesTempFiles() )
            return (String) tempFiles.get(tempFileCount - index - 1);
        else
            return outputPath;
    }
    /**
     * Filled in onCreate with tempFileCount paths under the "docs" folder of the app directory;
     * null until then.
     */
    private ArrayList tempFiles = null;
    /**
     * Public and static, so a change here alters both how many paths onCreate builds and the
     * reverse indexing in getTempPath; indexes from 0 to tempFileCount - 1 are the valid ones.
     */
    public static int tempFileCount = 3;
    /**
     * Temp files are tied to the anti-blur preference, so toggling the checkbox changes where
     * later captures are written.
     */
    public boolean usesTempFiles() { return isAntiBlurEnabled(); }

    private CameraController controller;
    public CameraController getController() { return controller; }

    private CameraSettings settings;
    private int maxResX, maxResY; // if one of these is 0 - the largest available size is selected.

    private int orientationMode; // ActivityInfo screen orientation.

    public int getBatchCount() { return BatchController.getBatchCount(); }

    public boolean isGridEnabled() { return Preferences.isCameraGrid(this); }
    public boolean isLevelEnabled(){ return Preferences.isCameraLevel(this); }
    /**
     * Read fresh from default shared preferences on each call, so it always reflects the latest
     * checkbox state saved by saveAntiBlur.
     */
    public boolean isAntiBlurEnabled() { return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("anti_blur", false); }

    public void saveAntiBlur(Boolean enabled) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("anti_blur", enabled);
        // commit() writes synchronously, so the next isAntiBlurEnabled call already sees the new
        // value.
        editor.commit();
    }

    /**
     * Turning batch mode off takes effect at once. Turning it on only passes a listener to
     * BatchOptionsDialog, and batchMode stays false until that listener runs.
     */
    public void setBatchMode(boolean newValue){

        if ( newValue == true ){
            BatchOptionsDialog dlg = new BatchOptionsDialog(this,
                    "",
                    true, false,
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Order matters here: the flag is set first because updateCounterView
                            // and updateBatchButton both read batchMode.
                            batchMode = true;
                            updateCounterView();

                            CameraUtils.setBatchMode(true); // start batch mode.

                            updateBatchButton();
                        }
                    });
        }
        else{
            batchMode = false;
            updateCounterView();

            CameraUtils.setBatchMode(false); // stop camera batch mode.

            updateBatchButton();
        }
    }

    public void toggleBatchMode(){

        setBatchMode(!batchMode);
    }

    /**
     * Stores the grid choice in preferences so initViews restores it on the next layout, then
     * redraws the frame view.
     */
    public void setGridVisible(boolean bVisible){

        Preferences.setCameraGrid(this, bVisible);

        CameraFrameView frameView = findViewById(R.id.frameview);
        frameView.setShowGrid(bVisible);
    }

    /**
     * INVISIBLE rather than GONE keeps the level view's place in the layout.
     */
    public void setLevelVisible(boolean bVisible){

        Preferences.setCameraLevel(this, bVisible);

        LevelView levelView = findViewById(R.id.levelView);

        levelView.setVisibility(bVisible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Progress is inverted against distance: the fraction (max - progress) / max goes through
     * SeekBarMath.scale and is then multiplied by the minimum focus distance. With max 100 and
     * progress 25, 0.75 is scaled, so the right end of the bar gives a scaled 0 and the left end a
     * scaled 1.
     */
    private void bindFocusSeekBar(SeekBar seekBar){

        // The listener is removed before the initial position is set, so placing the thumb at the
        // current focus distance does not send a focus change back to the controller.
        seekBar.setOnSeekBarChangeListener(null);

        SeekBarMath.setProgress(seekBar,
                0.0, controller.getMinimumFocusDistance(), controller.getCameraDevice().getFocusDistance());

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                float distance = (float)(SeekBarMath.scale(
                        (double)(seekBar.getMax() - progress) / (double)seekBar.getMax()) * controller.getMinimumFocusDistance());
                controller.setFocusDistance(distance, false);


            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Marks a manual drag in settings for the duration of the touch;
                // onStopTrackingTouch clears it.
                settings.manualFocusActive = true; // manual focus in progress.
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // Focus tracking is turned off when the finger lifts, so the distance chosen by
                // the drag is kept.
                controller.setFocusTracking( false );
                settings.manualFocusActive = false;
            }

        });

    }

    /**
     * The bar is visible and bound only for the "focus_mode_manual2" focus value; it is rebound on
     * each call so its thumb reflects the device's current focus distance.
     */
    public void updateFocusSeekBar(){

        boolean bManual = settings.getFocusValue(false).equals("focus_mode_manual2");

        SeekBar seekBar = (SeekBar) findViewById(R.id.seekBarFocus);
        seekBar.setVisibility( bManual ? View.VISIBLE : View.INVISIBLE );

        if ( bManual )
            bindFocusSeekBar(seekBar);
    }

    /**
     * The shown flag is saved before the dialog appears, so the message is shown at most once even
     * if the user leaves without pressing OK.
     */
    private void showWarningDialog(){

        if ( Preferences.getCam2WarningShown(this) )
            return; // don't show this message again.

        Preferences.setCam2WarningShown(this); // save this flag to preferences.

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(R.string.usermessage_camera2);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        return;
                    }
                });

        builder.show();
    }

    @Override
    public void onSensorStateChanged(boolean active) {
    }

    @Override
    public void onLevelQualityChanged(boolean good) {
    }

    /**
     * Tilt updates come from the sensor session started in onResume; the current configuration
     * orientation is passed along with the reading.
     */
    @Override
    public void onTiltChanged(TiltReading reading, float rollAngle, float rollDelta, float gravNorm){
        LevelView levelView = findViewById(R.id.levelView);
        levelView.update(getResources().getConfiguration().orientation, reading, rollAngle, rollDelta, gravNorm);
    }

    /**
     * Also called from setPreviewSize after a layout change. It re-inflates the layout and creates
     * a new CameraController, so every listener and icon is set again and the controller field
     * refers to the new instance afterwards.
     */
    private void initViews() {

        setContentView(R.layout.activity_camera2);

        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;

        decorView.setSystemUiVisibility(uiOptions);

        // The controller gets the settings object, so settings must be created before this runs,
        // which onCreate does.
        controller = new CameraController(settings, (ViewGroup) findViewById(R.id.camera_view));

        findViewById(R.id.take_photo).setOnClickListener(this);
        ((ImageButton)findViewById(R.id.take_photo)).setImageResource(R.drawable.cambutton_camera);

        findViewById(R.id.orientation_button).setOnClickListener(this);
        ((ImageButton)findViewById(R.id.orientation_button)).setImageResource(R.drawable.ic_portrait_white_48dp);

        findViewById(R.id.camera_flashbutton).setOnClickListener(this);
        findViewById(R.id.autostabilization_toggle).setOnClickListener(this);
        findViewById(R.id.vibro_toggle).setOnClickListener(this);

        findViewById(R.id.view_button).setOnClickListener(this);
        ((ImageButton)findViewById(R.id.view_button)).setImageResource(R.drawable.view_quark);

        findViewById(R.id.next_button).setOnClickListener(this);

        ((ImageView)findViewById(R.id.overlay_image1)).setImageResource(R.drawable.overlay_image);
        ((ImageView)findViewById(R.id.overlay_image2)).setImageResource(R.drawable.overlay_image);

        // The exposure button is hidden below API 24, matching the API check in
        // updateExposurePicker.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.N )
            findViewById(R.id.exposure_button).setVisibility(View.INVISIBLE);
        else{
            findViewById(R.id.exposure_button).setOnClickListener(this);
            ((ImageButton)findViewById(R.id.exposure_button)).setImageResource(R.drawable.pref_phone_gear);
        }

        // The checkbox writes the preference straight away, which changes usesTempFiles for the
        // next capture. It also gets the activity click listener, but onClick has no case for its
        // id.
        CheckBox chkAntiBlur = findViewById(R.id.blur_icon_checkbox);
        chkAntiBlur.setAlpha(0.75f);
        findViewById(R.id.seekBarFocus).setAlpha(0.75f);
        chkAntiBlur.setChecked(isAntiBlurEnabled());
        chkAntiBlur.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveAntiBlur(isChecked);
            }
        });
        findViewById(R.id.blur_icon_checkbox).setOnClickListener(this);

        updateFlashIcon();
        updateCounterView();

        GestureOverlayView gestureOverlayView = (GestureOverlayView) findViewById(R.id.touch_to_focus);
        gestureOverlayView.setGestureVisible(false);
        gestureOverlayView.requestFocus();
        // Touches on the overlay go to the controller; its return value decides whether the event
        // is consumed.
        gestureOverlayView.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return controller.handleTouch( event );
            }
        });

        final LevelView levelView = findViewById(R.id.levelView);
        levelView.setActivity(this);
        // The level is a SurfaceView-style view drawn on top with a transparent format so the
        // preview below stays visible.
        levelView.setZOrderOnTop(true);    // necessary for LevelView.
        levelView.getHolder().setFormat(PixelFormat.TRANSPARENT);

        levelView.setVisibility( isLevelEnabled() ? View.VISIBLE : View.INVISIBLE);

        CameraFrameView frameView = findViewById(R.id.frameview);
        frameView.setShowGrid(isGridEnabled());
    }

    private void toggleExposurePicker(){

        NumberPicker picker = findViewById(R.id.camera_exposurepicker);

        if ( picker.getVisibility() == View.VISIBLE )
            picker.setVisibility(View.INVISIBLE);
        else
            picker.setVisibility(View.VISIBLE);
    }

    /**
     * Landscape or reverse landscape switches to portrait, and portrait or reverse portrait
     * switches to landscape, updating the settings orientation too. Any other mode becomes
     * portrait without changing settings. The flash icon is refreshed afterwards.
     */
    private void cycleOrientation(){
        // change available settings!
        switch(orientationMode){
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE: {
                settings.setOrientation("portrait");
                orientationMode = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
            break;
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT: {
                settings.setOrientation("landscape");
                orientationMode = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
            break;
            default:
                // no change for settings.
                orientationMode = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
        }

        setRequestedOrientation(orientationMode);

        updateFlashIcon();
    }

    /**
     * Flips the stored stabilization flag and swaps the toggle icon to match; onCreate sets the
     * same icons from the saved value.
     */
    private void toggleImageStabilization(){
        boolean value = settings.isAutoStabilization();
        value = !value;
        settings.setAutoStabilization(value);

        ImageButton butt = (ImageButton) findViewById(R.id.autostabilization_toggle);
        butt.setImageResource(value ? R.drawable.ic_image_stabilization_on : R.drawable.ic_image_stabilization_overlay);
    }

    private void toggleVibration(){
        boolean value = settings.isVibrationEnabled();
        value = !value;
        settings.setVibrationEnabled(value);

        ImageButton butt = (ImageButton) findViewById(R.id.vibro_toggle);
        butt.setImageResource(value ? R.drawable.ic_vibration_white_24dp : R.drawable.ic_vibration_off_white_24dp);
    }

    /**
     * Capture runs asynchronously in the controller; the result comes back through finishCapture.
     */
    private void takePicture(){
        controller.takePicture(false, false);
    }

    /**
     * The stack button is fully opaque with a red icon in batch mode and half transparent (alpha
     * 127 of 255) otherwise.
     */
    private void updateBatchButton(){

        ImageButton addButton = (ImageButton)findViewById(R.id.take_more_photos);
        if ( batchMode ){
            addButton.setImageAlpha(255);
            addButton.setImageResource(R.drawable.cambutton_stack_red);
        }
        else{
            addButton.setImageAlpha(127);
            addButton.setImageResource(R.drawable.cambutton_stack);
        }
    }

    /**
     * Gives a short haptic click after each capture. API 31+ gets the vibrator from
     * VibratorManager, API 29+ uses the predefined click effect, API 26–28 a 50 ms one-shot, and
     * older versions the plain 50 ms call. Any Throwable is swallowed, so a device without a
     * vibrator just skips it.
     */
    private void vibrate() {
        if ( !settings.isVibrationEnabled() )
            return; // manually switched off.

        try {
            Vibrator vibrator;
            if (Build.VERSION.SDK_INT >= 31) {
                VibratorManager vibratorManager = (VibratorManager)getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                vibrator = vibratorManager.getDefaultVibrator();
            } else {
                //noinspection deprecation
                vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
            }
            if (Build.VERSION.SDK_INT >= 26) {
                if (Build.VERSION.SDK_INT >= 29) {
                    vibrator.vibrate(VibrationEffect.createPredefined(
                            VibrationEffect.EFFECT_CLICK));
                } else {
                    vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
                }
            } else {
                //noinspection deprecation
                vibrator.vibrate(50);
            }
        }
        catch(Throwable e){}
    }

    /**
     * Maps the display rotation and the configuration orientation to an ActivityInfo orientation
     * and locks the activity to it. ROTATION_90 gives reverse portrait in a portrait configuration
     * and landscape otherwise, ROTATION_180 gives reverse portrait or reverse landscape,
     * ROTATION_270 gives portrait or reverse landscape, and ROTATION_0 or any other value gives
     * portrait or landscape.
     */
    private int detectOrientation() {
        int screenOrientation = 0;

        Configuration config = getResources().getConfiguration();
        WindowManager manager = (WindowManager) getSystemService(Activity.WINDOW_SERVICE);

        switch (manager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: {
                if ( config.orientation == Configuration.ORIENTATION_PORTRAIT)
                    screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                else
                    screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
            break;
            case Surface.ROTATION_180:
                if ( config.orientation == Configuration.ORIENTATION_PORTRAIT)
                    screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                else
                    screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
            case Surface.ROTATION_270:{
                if ( config.orientation == Configuration.ORIENTATION_PORTRAIT)
                    screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                else
                    screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            }
            break;
            case Surface.ROTATION_0:
                default:
                    if( config.orientation == Configuration.ORIENTATION_PORTRAIT)
                        screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    else
                        screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
        }

        setRequestedOrientation( screenOrientation );

        return screenOrientation;
    }

    /**
     * Steps to the next supported flash value, wrapping to the start and skipping "flash_red_eye".
     * If the current value is not in the list, indexOf gives -1 and the step lands on index 0. For
     * the list [off, auto, red_eye, on] with current "auto", index 2 is red_eye, so it moves to
     * index 3, "on". Any exception leaves the flash unchanged.
     */
    private void cycleFlashMode(){
        try {
            String flashMode = settings.getFlashValue();
            List<String> flash_values = controller.getSupportedFlashValues();
            if (flash_values == null)
                return;

            int index = flash_values.indexOf(flashMode);
            index = (index + 1) >= flash_values.size() ? 0 : index + 1;

            // skip over flash_red_eye!
            if (flash_values.get(index).equals("flash_red_eye"))
                index = (index + 1) >= flash_values.size() ? 0 : index + 1;

            flashMode = flash_values.get(index);
            settings.setFlashValue(flashMode);

            updateFlashIcon();

            // Settings and the icon are updated before the device call, so if that call throws,
            // the stored value and icon still show the new mode.
            controller.getCameraDevice().setFlashValue(flashMode);
        }
        catch(Exception ex){
            // do nothing.
        }
    }

    /**
     * The page count is shown only in batch mode with at least one page. In the other cases only
     * the icon changes and the next button's visibility is left as it was.
     */
    void updateCounterView(){

        ImageButton nextButton = (ImageButton)findViewById(R.id.next_button);
        TextView counterTextView = (TextView)findViewById(R.id.view_batch_counter);

        if ( batchMode ) {
            if (getBatchCount() > 0) {
                nextButton.setVisibility(View.VISIBLE);
                nextButton.setImageResource(R.drawable.ic_action_next_item_grey);

                counterTextView.setVisibility(View.VISIBLE);
                counterTextView.setText(Integer.toString(getBatchCount()));
            }
            else{
                nextButton.setImageResource(R.drawable.ic_action_next_item);
                counterTextView.setVisibility(View.GONE);
            }
        }
        else{
            nextButton.setImageResource(R.drawable.ic_action_next_item);
            counterTextView.setVisibility(View.GONE);
        }
    }

    /**
     * The picker shows indexes 0..(max - min) with a label for each exposure step. For min -4 and
     * max 4 the range is 8, there are 9 labels, and picker value v means exposure v - 4. The
     * current exposure is shifted the same way.
     */
    public void updateExposurePicker(){

        if ( controller.supportsExposureCompensation() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
            final int minExposure = controller.getMinimumExposure();
            int maxExposure = controller.getMaximumExposure();

            NumberPicker picker = (NumberPicker) findViewById(R.id.camera_exposurepicker);
            // Clearing the old labels first stops the picker from indexing the two-label
            // placeholder array from onCreate while the wider range is applied.
            picker.setDisplayedValues(null);
            picker.setMinValue(0);
            int range = maxExposure - minExposure;
            picker.setMaxValue(range);

            String dispValues[] = new String[range + 1];
            for(int exposure = minExposure; exposure <= maxExposure; exposure++)
                dispValues[exposure - minExposure] = controller.getExposureCompensationString(exposure);
            picker.setDisplayedValues(dispValues);

            picker.setValue(controller.getCurrentExposure() - minExposure);
            picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                    // Saves the new compensation in settings so it persists, then applies the same
                    // value to the live camera.
                    settings.setExposureCompensation(minExposure + newVal);
                    controller.setExposureCompensation(newVal + minExposure);
                }
            });
        }
        else
            findViewById(R.id.exposure_button).setVisibility(View.INVISIBLE);
    }

    /**
     * Single dispatcher for the activity's buttons; initViews and onCreate register this listener
     * on each of them.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.camera_flashbutton:
                cycleFlashMode();
                break;
            case R.id.exposure_button:
                toggleExposurePicker();
                break;
            case R.id.orientation_button:
                cycleOrientation();
                break;
            case R.id.vibro_toggle:
                toggleVibration();
                break;
            case R.id.autostabilization_toggle:
                toggleImageStabilization();
                break;
            case R.id.next_button: {

                if (batchMode) {
                    // indicate to the previous activity that we are returning batch of images.
                    int resCode = (BatchController.getBatchCount() > 0) ? RESULT_OK : RESULT_CANCELED;
                    Intent intent = new Intent();
                    setResult(resCode, intent);
                } else {
                    Intent intent = new Intent();
                    setResult(RESULT_CANCELED, intent);
                }
                // finish() does not stop this method, so the batch is reset after the result is
                // set.
                finish();

                if ( batchMode )
                    BatchController.reset();
            }
            break;
            case R.id.take_photo:
                takePicture();
                break;
            case R.id.take_more_photos:
                toggleBatchMode();
                break;
            case R.id.view_button:
                try {

                    // The dialog is built with the current capabilities and batch flag. Any
                    // exception, such as one from getCapabilities, is swallowed, so the button
                    // then does nothing.
                    ManualControlsDialog dlg = new ManualControlsDialog(this, controller,
                            controller.getCameraDevice().getCapabilities(), settings, batchMode);
                } catch (Exception ex) {
                }
                break;
        }
    }

    /**
     * Intent extras and the orientation lock are read before the settings exist, and the settings
     * orientation must be set before initViews builds the controller.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        super.onCreate(savedInstanceState);

        batchMode = getIntent().getBooleanExtra("BATCH_MODE", false);
        outputPath = getIntent().getStringExtra("OUTPUT_PATH");
        maxResX = getIntent().getIntExtra("MAX_RES_X", 0);
        maxResY = getIntent().getIntExtra("MAX_RES_Y", 0);
        themeResourceId = getIntent().getIntExtra("THEME_RESOURCEID", 0);

        // Locks the activity to the orientation it was opened in; the result picks the settings
        // orientation below.
        orientationMode = detectOrientation();

        // init preferences before initViews().
        settings = new CameraSettings(this);

        switch(orientationMode){
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT: {
                settings.setOrientation("portrait");
            }break;
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE: {
                settings.setOrientation("landscape");
            }break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                settings.setOrientation("landscape");
                break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                settings.setOrientation("portrait");
                break;
            // detectOrientation only returns the four handled values, so this branch is not
            // reached with its current code.
            default:
                break;
        }

        initViews();

        boolean value = settings.isAutoStabilization();
        ((ImageButton) findViewById(R.id.autostabilization_toggle)).setImageResource(value ? R.drawable.ic_image_stabilization_on : R.drawable.ic_image_stabilization_overlay);

        value = settings.isVibrationEnabled();
        ((ImageButton) findViewById(R.id.vibro_toggle)).setImageResource(value ? R.drawable.ic_vibration_white_24dp : R.drawable.ic_vibration_off_white_24dp);

        showWarningDialog();

        // Placeholder picker setup with two identical labels; updateExposurePicker replaces the
        // range and labels once the controller reports exposure limits.
        NumberPicker picker = (NumberPicker) findViewById(R.id.camera_exposurepicker);
        picker.setWrapSelectorWheel(false);
        picker.setMinValue(0);
        picker.setMaxValue(1);
        picker.setValue(0);
        String dispValues[] = new String[2];
        for(int i = 0; i <= 1; i++)
            dispValues[i] = "+33.33ev";
        picker.setDisplayedValues(dispValues);

        tempFiles = new ArrayList();
        // mkdir creates only the last folder, so this relies on the app directory already
        // existing; the result is not checked.
        File tempDir = new File(Preferences.getMdscanDir(this), "docs");
        if (!tempDir.exists())
            tempDir.mkdir();

        // Builds paths tmp0.jpg to tmp2.jpg for the default count of 3; the files themselves are
        // not created here.
        for(int i = 0; i < tempFileCount; i++) {
            tempFiles.add(tempDir + "/tmp" + Integer.toString(i) + ".jpg");
        }

        updateBatchButton();

        findViewById(R.id.take_more_photos).setOnClickListener(this);

        // system bars.
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).hide(WindowInsetsCompat.Type.systemBars());
    }

    /**
     * Releases the controller and closes settings; on API 23+ it also frees all RenderScript
     * contexts the process holds.
     */
    @Override
    protected void onDestroy() {

        controller.release();

        if (settings != null) {
            settings.close();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            RenderScript.releaseAllContexts();

        super.onDestroy();
    }

    /**
     * Volume keys either take a photo, when the volume-to-take preference is on, or step the zoom
     * by one level. They are always reported as handled, even when passed to super because zoom is
     * unsupported. The camera key always captures.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch ( keyCode ){
            case KeyEvent.KEYCODE_VOLUME_UP: {
                if (Preferences.isVolToTake(this)) {
                    takePicture();
                } else
                if ( controller.supportsZoom() == false )
                    super.onKeyDown(keyCode, event);
                else {
                    int nZoom = controller.getCameraDevice().getZoom();
                    controller.zoomTo(nZoom + 1); // zoom in.
                }
            }
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (Preferences.isVolToTake(this)) {
                    takePicture();
                }else
                if ( controller.supportsZoom() == false )
                    super.onKeyDown(keyCode, event);
                else {
                    int nZoom = controller.getCameraDevice().getZoom();
                    controller.zoomTo(nZoom - 1); // zoom out.
                }
                return true;
            case KeyEvent.KEYCODE_CAMERA:
                takePicture();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Applies the new focus mode through the controller, then shows or hides the manual focus bar
     * to match it.
     */
    public void applyFocusMode(String focus_value) {

        controller.updateFocus(focus_value, false, true);

        updateFocusSeekBar();
    }

    /**
     * The flash button is hidden when the controller reports no flash values. Otherwise each
     * setting maps to an icon: both auto modes share one, both "on" modes share one, and any
     * unknown value falls back to the auto icon.
     */
    public void updateFlashIcon(){

        List<String> flash_values = controller.getSupportedFlashValues();
        if ( flash_values == null ) {
            findViewById(R.id.camera_flashbutton).setVisibility(View.INVISIBLE);
        }
        else
        {

            findViewById(R.id.camera_flashbutton).setVisibility(View.VISIBLE);
            int new_icon = R.drawable.cambutton_flash_on;
            switch(settings.getFlashValue()){
                case "flash_auto":{
                    new_icon = R.drawable.cambutton_flash_auto;
                }
                break;
                case "flash_frontscreen_auto":{
                    new_icon = R.drawable.cambutton_flash_auto;
                }
                break;
                case "flash_off":
                    new_icon = R.drawable.cambutton_flash_off;
                    break;
                case "flash_torch":{
                    new_icon = R.drawable.cambutton_flash_torch;
                }
                break;
                case "flash_on":{
                    new_icon = R.drawable.cambutton_flash_on;
                }break;
                case "flash_frontscreen_on":{
                    new_icon = R.drawable.cambutton_flash_on;
                }break;
                case "flash_red_eye":{
                    new_icon = R.drawable.cambutton_flash_rededge;
                }break;
                default:
                    new_icon = R.drawable.cambutton_flash_auto;
                    break;
            }

            ((ImageButton)findViewById(R.id.camera_flashbutton)).setImageResource(new_icon);
        }
    }

    /**
     * The sensor session is a shared instance; it is started only when it asks to listen, and the
     * tilt callbacks then reach onTiltChanged.
     */
    @Override
    protected void onResume() {
        super.onResume();

        controller.resume();

        SensorSession session = SensorSession.getInstance(this);
        if ( session.shouldListen() ) {
            session.startListening(this); // start listening for sensor events.
        }
    }

    /**
     * The preview and sensors stop on pause so they do not run while the activity is hidden.
     */
    @Override
    protected void onPause() {
        super.onPause();

        controller.pause();

        SensorSession session = SensorSession.getInstance(this);
        if ( session.isListening() )
            session.stopListening(); // stop listening for sensors.
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Pressing back discards any pages collected in batch mode.
     */
    @Override
    public void onBackPressed(){
        super.onBackPressed();

        if ( batchMode )
            BatchController.reset();
    }

    public void onZoomChanged(int nZoom) {
        // nothing to do.
    }

    public void setZoomLevel(int zoom) {
        controller.zoomTo( zoom );
    }

    /**
     * Same-ratio sizes are compared by cross-multiplying. From 1920x1080 to 1280x720, 1920*720 and
     * 1080*1280 are both 1382400, so the device preview is resized in place. A change to 640x480
     * gives 1228800 against 1382400, so the views are rebuilt, which also happens when settings
     * need a restart.
     */
    public void setPreviewSize(int width, int height) {

        Pair<Integer, Integer> size = settings.getPreviewSize(null);
        if ( width == size.first && height == size.second )
            return; // no change.

        settings.setPreviewSize(width, height);

        // Important! When aspect ratio is kept, it is possible to update the preview
        // instead of reloading current activity.

        if ( size.first * height != size.second * width || settings.needsRestart() ){ // aspect ratio has changed.
            // pause acts on the current controller, but initViews replaces it, so resume then acts
            // on the new instance.
            controller.pause(); // stop the preview.
            initViews(); // for correct view.
            controller.resume(); // restart the preview.
        }
        else
        {
            controller.getCameraDevice().setPreviewSize(width, height);
        }
    }

    /**
     * Returns a list index, or -1 for an empty list. With both limits set, it picks the smallest
     * area not below maxResX*maxResY, the first one on ties, and falls back to the largest area
     * when none is large enough. With limits 1600x1200 (1920000) and sizes 4000x3000, 2048x1536
     * and 1280x960, it picks 2048x1536. Without limits it takes the largest area, the first one on
     * ties.
     */
    public int chooseBestSize(List<CameraDevice.Resolution> list) {
        int bestIndex = -1;
        CameraDevice.Resolution best = null;

        if ( maxResX != 0 && maxResY != 0 ) {
            // find resolution that is the closest to maxResX, maxResY (but not smaller!)

            int minDist = Integer.MAX_VALUE;
            for(CameraDevice.Resolution res: list){
                if ( maxResX * maxResY <= res.width * res.height ) {
                    if ( minDist > res.width * res.height - maxResX * maxResY ) {
                        best = res;
                        minDist = res.width * res.height - maxResX * maxResY;
                    }
                }
            }

            if ( best == null ) {
                // failed to find anything. Take the largest size.
                int maxSize = 0;
                for (CameraDevice.Resolution res : list) {
                    if (maxSize < res.width * res.height) {
                        maxSize = res.width * res.height;
                        best = res;
                    }
                }
            }

            // Looks up the index by matching width and height, so the first entry with equal
            // dimensions is returned.
            if ( best != null ){
                for (int i = 0; i < list.size(); i++ ) {
                    CameraDevice.Resolution res = list.get(i);
                    if ( res.width == best.width && res.height == best.height ) {
                        return i;
                    }
                }
            }
        }
        else {
            for(int i = 0; i < list.size(); i++){
                CameraDevice.Resolution res = list.get(i);
                if ( best == null || ( res.width * res.height >  best.width * best.height ) ) {
                    best = res;
                    bestIndex = i;
                }
            }
        }

        return bestIndex;
    }

    public void showStartupDialog(){
        new StartupDialog(this, SensorSession.getInstance(this));
    }

    /**
     * Runs on the UI thread because it touches views and finishes the activity. In batch mode each
     * capture adds a page, after merging the temp files when anti-blur is on, and the camera stays
     * open. Otherwise the result is returned and the activity closes.
     */
    public void finishCapture() {

        if ( batchMode == true )
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    vibrate();

                    if ( usesTempFiles() == true ) {

                        new ProgressWorkTask(Camera2Activity.this) {
                            boolean saveFailed = false;

                            @Override
                            public void onFinished() {
                                // No page is added when the merge threw a RuntimeException, but
                                // the counter is still refreshed.
                                if (!saveFailed) saveResultImage();
                                updateCounterView();
                            }

                            @Override
                            public void doWork() {
                                try {
                                    new ImageSaveTask(Camera2Activity.this,
                                            tempFiles, outputPath);
                                } catch (RuntimeException e) { saveFailed = true; }
                            }
                        };
                    }
                    else{
                        saveResultImage();
                        updateCounterView();
                    }
                }
            });
        else
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    vibrate();

                    if ( usesTempFiles() == true ) {

                        new ProgressWorkTask(Camera2Activity.this) {

                            @Override
                            public void onFinished() {
                                Intent intent = new Intent();
                                setResult(RESULT_OK, intent);

                                finish(); // this closes the camera activity.
                            }

                            @Override
                            public void doWork() {

                                // Uses the application context, so the save does not depend on the
                                // activity that finishes right after.
                                new ImageSaveTask(getApplicationContext(),
                                        tempFiles, outputPath);
                            }
                        };
                    }
                    else{
                        Intent intent = new Intent();
                        setResult(RESULT_OK, intent);

                        finish(); // this closes the camera activity.
                    }
                }
            });
    }

    /**
     * Adds the image at the output path as the next batch page; updateCounterView reads the new
     * count afterwards.
     */
    public void saveResultImage(){
        BatchController.addPage(this, outputPath);
    }
}

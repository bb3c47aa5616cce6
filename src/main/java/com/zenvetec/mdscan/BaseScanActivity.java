/*
 * Base activity for the scanning screens that wires up the split toolbar, theme colours, Back and
 * Up navigation, and two result launchers. onCreate applies the light theme if it is chosen and
 * registers both launchers. A subclass's setContentView then finds the toolbars and paints them,
 * and inflateMenus later fills the options menu and the toolbar menu. It relies on toolbar being
 * set already, or it takes the no-toolbar branch. Scan and pick results both go to onScanResult,
 * tagged by the requestCode field, which is set just before each launch and kept across recreation
 * through the saved instance state.
 */
package com.zenvetec.mdscan;

import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.mlkit.vision.documentscanner.GmsDocumentScanner;
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning;

abstract public class BaseScanActivity extends AppCompatActivity implements OptionsMenuHandler{
    /**
     * Split toolbar found by R.id.split_toolbar in setContentView. It is null when the layout has
     * none, and then all items go into the plain options menu.
     */
    protected Toolbar toolbar;
    /**
     * Options menu stored by inflateMenus. It stays null until then, so onConfigurationChanged and
     * refreshMenus skip it before that.
     */
    protected Menu menu;
    /**
     * Makes Back act like Up even when the preference is off. onCreate resets it to false.
     */
    public boolean backAsUp = false;

    /**
     * Success path of getStartScanIntent. The scanner's own result comes back later through
     * scanLauncher's callback.
     */
    private void launchScanIntent(IntentSender intentSender) {
        this.scanLauncher.launch(new IntentSenderRequest.Builder(intentSender).build());
    }

    /**
     * Posts the error Toast to the UI thread through CameraErrorRunnable.
     */
    private void showScanError(Exception exception){
        runOnUiThread(new CameraErrorRunnable(this, exception));
    }

    /**
     * Null until registerPickLauncher runs in onCreate, so launchForResult needs onCreate to have
     * run.
     */
    protected ActivityResultLauncher<Intent> pickLauncher = null;
    /**
     * Tag of the last launch, shared by both callbacks, so onScanResult can tell a scan (13119
     * from startScan) from a pick (the code passed to launchForResult).
     */
    protected int requestCode = 0;
    protected ActivityResultLauncher<IntentSenderRequest> scanLauncher;

    /**
     * Launchers must be registered before the activity is started, which is why onCreate calls
     * this. The callback passes the stored requestCode because ActivityResult carries none.
     */
    protected void registerPickLauncher(final ComponentActivity activity){
        pickLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        onScanResult(activity, requestCode, result.getResultCode(), result.getData());
                    }
                });

    }

    /**
     * Same as the pick launcher but for IntentSender launches, which is the form
     * getStartScanIntent delivers.
     */
    protected void registerScanLauncher(final ComponentActivity activity){
        scanLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartIntentSenderForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        onScanResult(activity, requestCode, result.getResultCode(), result.getData());
                    }
                });

    }

    abstract protected String getHelpTopic();

    /**
     * A UI layout preference of 1 forces the tablet layout. Otherwise only a display narrower than
     * it is tall, such as 1080 by 2340, gives false; landscape and square displays count as
     * tablet.
     */
    protected boolean isTabletLayout(){
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        int layout = Preferences.getUiLayout(this);
        if(layout ==1) return true;
        if(displaymetrics.widthPixels < displaymetrics.heightPixels) return false;
        return true;
    }

    /**
     * Builds scanner options with result format value 101 and the mode from preferences, and
     * limits the scan to one page when multiPage is false. requestCode is set before the
     * asynchronous request, so the later callback reports 13119.
     */
    void startScan(boolean multiPage){
        GmsDocumentScannerOptions.Builder builder = new GmsDocumentScannerOptions.Builder()
                .setResultFormats(101)
                .setScannerMode(Preferences.getGoogleScannerMode(this));
        if(!multiPage){
            builder.setPageLimit(1);
        }

        requestCode = 13119;

        GmsDocumentScanner scanner = GmsDocumentScanning.getClient(builder.build());
        scanner.getStartScanIntent(this)
                .addOnSuccessListener(intentSender -> launchScanIntent(intentSender))
                .addOnFailureListener(exception -> showScanError(exception));

    }

    abstract protected Intent getBackIntent();

    /**
     * Stores the code before launching so the pick callback hands it to onScanResult.
     */
    void launchForResult(Intent intent, int requestCode) {
        this.requestCode = requestCode;
        this.pickLauncher.launch(intent);
    }

    public abstract void onScanResult(ComponentActivity currentActivity, int requestCode, int resultCode, Intent data);

    /**
     * With the back-as-up preference or flag set, Back starts getBackIntent with
     * FLAG_ACTIVITY_CLEAR_TOP, so an existing instance of the target in the task is reused and the
     * activities above it are cleared. Then this activity finishes. A null intent falls back to
     * normal Back.
     */
    @Override
    public void onBackPressed() {

        if (Preferences.isBackAsUp(this) || backAsUp) {
            Intent result = getBackIntent();

            if (result != null) {
                result.putExtra("BACK_AS_UP", backAsUp);
                result.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(result);
                finish();
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Rebuilds the options menu for the new configuration; both toolbar and menu must exist,
     * meaning setContentView and inflateMenus have run. The toolbar's own items are not
     * re-inflated here, only prepared again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        if(toolbar == null){
            return;
        }

        if(menu == null){
            return;
        }

        menu.clear();

        // Tablet: hide the split toolbar and put the full layout in the action bar menu. Otherwise
        // show the toolbar and inflate only the reduced layout, where 0 means none.
        if(isTabletLayout()) {
            toolbar.setVisibility(View.GONE);
            getMenuInflater().inflate(getLayoutResId(), menu);
        } else {
            if(getMenuLayout() != 0)
                getMenuInflater().inflate(getMenuLayout(), menu);
            toolbar.setVisibility(View.VISIBLE);
        }
        prepareMenu(menu);
        prepareMenu(toolbar.getMenu());

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        backAsUp = false;

        // The theme must be chosen before super.onCreate, where the window is set up from it.
        if(Preferences.isLightTheme(this))
            setTheme(R.style.AppLightTheme);


        super.onCreate(savedInstanceState);

        // Runs before subclasses call setContentView, which reads AppConfig.getBackgroundColor.
        AppConfig.initialize(this);
        FeatureGate.refreshLicense(this);
        registerPickLauncher(this);
        registerScanLauncher(this);

        findViewById(android.R.id.home);
    }
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection


        int id = item.getItemId();

        // Up starts getBackIntent with CLEAR_TOP, or simply finishes when there is no target.
        // Unlike Back, it adds no BACK_AS_UP extra.
        if (id == android.R.id.home) {

            Intent result = getBackIntent();

            if (result != null) {
                result.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(result);
                finish();
            } else {
                finish();
            }
            return true;
        }

        if (id == R.id.action_about) {
            Utils.about(this);
            return true;
        }

        if (id == R.id.action_help) {
            Utils.help(this, getHelpTopic());
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Restores the tag so that a result delivered after the activity was recreated is still
     * reported with the code of its launch. It defaults to 0 when nothing was saved.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState );
        if(savedInstanceState != null) {
            requestCode = savedInstanceState.getInt("requestCode", 0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState){
        super.onSaveInstanceState(savedInstanceState );
        savedInstanceState.putInt("requestCode", requestCode);
    }


    /**
     * Looks up both toolbars after the layout is inflated, since findViewById needs the views. The
     * main toolbar becomes the support action bar before applyThemeColor, which paints
     * getSupportActionBar().
     */
    @Override
    public void setContentView(int layoutResID) {

        super.setContentView(layoutResID);

        toolbar = (Toolbar) findViewById(R.id.split_toolbar);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);

        if(myToolbar!=null) {
            setSupportActionBar(myToolbar);
        }

        applyThemeColor(AppConfig.getBackgroundColor());

        if(toolbar!=null) {
            FileUtils.styleToolbar(toolbar);
        }
    }

    /**
     * Any theme requested while the light-theme preference is on is replaced by AppLightTheme,
     * including the one set in onCreate.
     */
    @Override
    public void setTheme(int resId){
        super.setTheme( Preferences.isLightTheme(this) ? R.style.AppLightTheme : resId);
    }


    /**
     * UI theme values 3 and 4 use the theme's colorPrimaryDark as a flat fill for the action bar,
     * split bar and toolbar, and leave the window background alone. Other values build a two-stop
     * gradient from half intensity up to the given colour and darken the window.
     */
    public void applyThemeColor(int color){

        int s = Preferences.getUiTheme(this);
        if((s == 3) ||(s == 4)){
            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = this.getTheme();

            theme.resolveAttribute(R.attr.colorPrimaryDark, typedValue, true);
            int cPrimaryDark = typedValue.data;

            Drawable d = new ColorDrawable(cPrimaryDark);
            ActionBar actionBar = getSupportActionBar();
            if(actionBar!=null) {
                ActionBar aBar = actionBar;
                aBar.setBackgroundDrawable(d);
                aBar.setSplitBackgroundDrawable(d);
            }
            if(toolbar != null) {
                toolbar.setBackgroundDrawable(d);
            }
            return;

        }

        // For 0xFF8040C0 the channels are 128, 64 and 192, so the dark stop is rgb(64, 32, 96).
        // The window becomes rgb(115, 57, 172), because the integer divisions truncate.
        int r0 = Color.red(color) ;
        int g0 = Color.green(color) ;
        int b0 = Color.blue(color) ;


        int[] gradColors = new int[]{
                Color.rgb(r0/2, g0/2, b0/2),
                color
        };

        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradColors);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            ActionBar aBar = actionBar;
            aBar.setBackgroundDrawable(d);
            // The split bar and toolbar get the gradient reversed, BOTTOM_TOP, so their dark end
            // sits at the bottom. Each gets its own GradientDrawable instance.
            d = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, gradColors);
            aBar.setSplitBackgroundDrawable(d);
        }

        if(toolbar != null) {
            d = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, gradColors);
            toolbar.setBackgroundDrawable(d);
        }


        getWindow().getDecorView().setBackgroundColor(Color.rgb(r0 * 9 / 10, g0 * 9 / 10, b0 * 9 / 10));

    }
    /**
     * Stores the menu first so later rebuilds can reach it. Without a split toolbar, everything
     * goes into the options menu. With one, the layout choice matches onConfigurationChanged, and
     * the toolbar gets getToolbarMenuLayout plus a click listener.
     */
    protected void inflateMenus(Menu menu){
        this.menu = menu;

        MenuInflater inflater = getMenuInflater();

        if(toolbar == null) {
            inflater.inflate(getLayoutResId(), menu);
            prepareMenu(menu);
            return;
        }

        if(isTabletLayout()) {
            inflater.inflate(getLayoutResId(), menu);
            toolbar.setVisibility(View.GONE);
        } else {
            if(getMenuLayout() != 0)
                inflater.inflate(getMenuLayout(), menu);
            toolbar.setVisibility(View.VISIBLE);
        }
        prepareMenu(menu);

        if(toolbar != null) {
            toolbar.inflateMenu(getToolbarMenuLayout());
            // About and Help are handled as in onOptionsItemSelected; any other id goes to
            // onMenuItemSelected.
            Toolbar.OnMenuItemClickListener listener = new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    int id = item.getItemId();
                    if (id == R.id.action_about) {
                        Utils.about(BaseScanActivity.this);
                        return true;
                    }

                    if (id == R.id.action_help) {
                        Utils.help(BaseScanActivity.this, getHelpTopic());
                        return true;
                    }

                    return onMenuItemSelected(item.getItemId());
                }

            };
            toolbar.setOnMenuItemClickListener(listener);
            prepareMenu(toolbar.getMenu());
        }
    }
    /**
     * Re-runs prepareMenu on both menus without re-inflating them, skipping any that does not
     * exist yet.
     */
    public void refreshMenus(){
        if(menu != null)
            prepareMenu(menu);
        if(toolbar != null)
            prepareMenu(toolbar.getMenu());
    }

}

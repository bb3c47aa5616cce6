/*
 * Base activity that lets several OptionsMenuHandler objects share one options menu and one split
 * toolbar. Each handler passes itself to inflateMenus, which stores the first menu it sees and
 * appends the handler to menuHandlers. refreshMenus, onConfigurationChanged and toolbar clicks
 * then walk that list in the order the handlers were added. It also runs the document scanner and
 * picker through two result launchers tagged by requestCode, routes legacy onActivityResult calls
 * to DriveUploader and ArchiveExporter, and hides the adsplace view while the overflow menu is
 * open.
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
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import com.google.mlkit.vision.documentscanner.GmsDocumentScanner;
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning;

import java.util.ArrayList;

abstract public class ToolbarActivity extends AppCompatActivity {
    protected Toolbar toolbar;
    protected Menu menu;
    public boolean backAsUp = false;
    /**
     * True until setMenu runs, so inflateMenus stores only the first menu it receives. onCreate
     * resets it to true.
     */
    boolean menuPending = true;
    /**
     * Raw list of OptionsMenuHandler, created in onCreate; addMenuHandler or inflateMenus called
     * before then fails on the null list.
     */
    ArrayList menuHandlers;
    protected ActivityResultLauncher<Intent> pickLauncher = null;
    public ActivityResultLauncher<IntentSenderRequest> scanLauncher;
    protected int requestCode = 0;
    /**
     * Records that onMenuOpened hid adsplace, so onPanelClosed only shows again a view this class
     * hid.
     */
    private boolean adsPlaceHidden = false;

    /**
     * Adds without a duplicate check, so a handler added twice is prepared twice on each refresh.
     */
    public void addMenuHandler(OptionsMenuHandler mh) {
        menuHandlers.add(mh);
    }

    /**
     * Registered from onCreate because launchers must exist before the activity starts. Each
     * callback reports the stored requestCode, since ActivityResult carries none.
     */
    protected void registerPickLauncher(final ComponentActivity activity) {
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
     * IntentSender form, matching what getStartScanIntent delivers to launchScanIntent.
     */
    protected void registerScanLauncher(final ComponentActivity activity) {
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

    private void launchScanIntent(IntentSender intentSender) {
        this.scanLauncher.launch(new IntentSenderRequest.Builder(intentSender).build());
    }

    /**
     * Shows a fixed text and does not use the exception's details.
     */
    private void showScanError(Exception exception){
        Toast.makeText(this, "Camera error!",
                Toast.LENGTH_LONG).show();

    }

    /**
     * Preference value 1 forces tablet. Otherwise a portrait display, with width less than height
     * such as 1080 by 2340, gives false, and landscape or square gives true.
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
     * Builds the scanner request with result format value 101, the mode from preferences, and a
     * page limit of 1 unless multiPage is set. requestCode is set to 13119 before the asynchronous
     * getStartScanIntent, so the scanLauncher callback reports it.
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
     * pickLauncher stays null until onCreate registers it.
     */
    void launchForResult(Intent intent, int requestCode) {
        this.requestCode = requestCode;
        this.pickLauncher.launch(intent);
    }

    /**
     * Called once per handler with the activity's options menu. Without a split toolbar, the
     * handler's full layout goes into the options menu. With one, tablets get the full layout and
     * phones get the reduced layout only when it is non-zero. Each call inflates the handler's
     * toolbar layout into the shared toolbar and installs a listener that routes clicks through
     * handleMenuItem to every handler.
     */
    public void inflateMenus(OptionsMenuHandler menuHandler, Menu menu, MenuInflater inflater){
        if(menuPending)
            setMenu(menu);
        addMenuHandler(menuHandler);

        if(toolbar == null) {
            inflater.inflate(menuHandler.getLayoutResId(), menu);
            menuHandler.prepareMenu(menu);
            return;
        }

        if(isTabletLayout()) {
            inflater.inflate(menuHandler.getLayoutResId(), menu);
        } else {
            if(menuHandler.getMenuLayout() != 0)
                inflater.inflate(menuHandler.getMenuLayout(), menu );
        }

        menuHandler.prepareMenu(menu);

        if(toolbar != null) {
            toolbar.inflateMenu(menuHandler.getToolbarMenuLayout());
            Toolbar.OnMenuItemClickListener listener = new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return handleMenuItem(item);
                }
            };
            toolbar.setOnMenuItemClickListener(listener);
            menuHandler.prepareMenu(toolbar.getMenu());
        }
    }

    /**
     * Marks the menu as taken, then shows the split toolbar on phones and hides it on tablets.
     * With no toolbar, only the menu is stored.
     */
    public void setMenu(Menu m){
        menuPending = false;
        menu = m;
        if(toolbar == null)
            return;

        if(isTabletLayout()) {
            toolbar.setVisibility(View.GONE);
        } else {
            toolbar.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Re-prepares both menus for every handler without inflating anything; a null menu or toolbar
     * is skipped.
     */
    public void refreshMenus(){
        int n = menuHandlers.size();
        for(int i = 0; i<n; i++){
            if(menu != null)
                ((OptionsMenuHandler)menuHandlers.get(i)).prepareMenu(menu);
            if(toolbar != null)
                ((OptionsMenuHandler)menuHandlers.get(i)).prepareMenu(toolbar.getMenu());
        }
    }

    public abstract void onScanResult(ComponentActivity currentActivity, int requestCode, int resultCode, Intent data);

    /**
     * About and Help are answered here. Other ids go to the handlers in the order they were added,
     * the first that returns true consumes the click, and the method returns false when none does.
     */
    private boolean handleMenuItem(MenuItem item){
        int id = item.getItemId();

        if (id == R.id.action_about) {
            Utils.about(this);
            return true;
        }

        if (id == R.id.action_help) {
            Utils.help(this, getHelpTopic());
            return true;
        }

        int n = menuHandlers.size();
        for(int i = 0; i<n; i++){
            if(((OptionsMenuHandler)menuHandlers.get(i)).onMenuItemSelected(item.getItemId()))
                return true;
        }

        return false;
    }

    /**
     * Legacy result path. DriveUploader and then ArchiveExporter each return true when they
     * consumed the result, which stops the later handlers and super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(DriveUploader.onActivityResult(this, requestCode, resultCode, data))
            return;
        if(ArchiveExporter.handleActivityResult(this, requestCode, resultCode, data))
            return;
        super.onActivityResult(requestCode, resultCode, data);
        return;
    }

    /**
     * Back-as-Up comes from the preference or from the BACK_AS_UP extra read in onCreate. When it
     * is on and getBackIntent is non-null, the target starts with the flag passed on and CLEAR_TOP
     * set, and this activity finishes.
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
     * Rebuilds the options menu from every handler's layouts, choosing full or reduced layouts as
     * inflateMenus does, then prepares both menus. It needs both toolbar and menu; the toolbar's
     * items are kept and only prepared again.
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
        int n = menuHandlers.size();

        if(isTabletLayout()) {
            toolbar.setVisibility(View.GONE);

            for(int i = 0; i<n; i++) {
                getMenuInflater().inflate(((OptionsMenuHandler)menuHandlers.get(i)).getLayoutResId(), menu);
            }
        } else {
            for(int i = 0; i<n; i++) {
                if(((OptionsMenuHandler)menuHandlers.get(i)).getMenuLayout() != 0)
                    getMenuInflater().inflate(((OptionsMenuHandler)menuHandlers.get(i)).getMenuLayout(), menu);
            }
            toolbar.setVisibility(View.VISIBLE);
        }

        for(int i = 0; i<n; i++){
            ((OptionsMenuHandler)menuHandlers.get(i)).prepareMenu(menu);
            ((OptionsMenuHandler)menuHandlers.get(i)).prepareMenu(toolbar.getMenu());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Handler list and pending flag are reset after super.onCreate, before subclass code calls
        // inflateMenus.
        menuHandlers = new ArrayList();
        menuPending = true;

        // Takes over the Back-as-Up choice from the activity that started this one, so it carries
        // along a chain of screens.
        backAsUp = getIntent().getBooleanExtra("BACK_AS_UP", false);

        AppConfig.initialize(this);
        FeatureGate.refreshLicense(this);

        ArchiveExporter.register(this);
        // Launchers are registered in onCreate, before the activity starts, as
        // registerForActivityResult requires.
        registerPickLauncher(this);
        registerScanLauncher(this);

        findViewById(android.R.id.home);
    }

    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Finishes a Dropbox share that had to link the account first.
        DropboxShareHelper.completeAuth(this);
    }

    /**
     * When the action bar's overflow opens with at least two items, hides adsplace if it is
     * visible. Smaller menus and other panels pass through untouched.
     */
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        if (menu == null)
            return super.onMenuOpened(featureId, menu);

        if (menu.size() < 2)
            return super.onMenuOpened(featureId, menu);

        if (featureId == AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR) {
            View btn = findViewById(R.id.adsplace);
            if ((btn != null) && (btn.getVisibility() == View.VISIBLE)) {
                btn.setVisibility(View.INVISIBLE);
                adsPlaceHidden = true;
            }
        }
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection

        int id = item.getItemId();

        // Up starts getBackIntent with the BACK_AS_UP extra and CLEAR_TOP, or simply finishes when
        // there is no target.
        if (id == android.R.id.home) {

            Intent result = getBackIntent();

            if (result != null) {
                result.putExtra("BACK_AS_UP", backAsUp);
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
     * Shows adsplace again only if onMenuOpened hid it and it is still INVISIBLE, so a view hidden
     * by other code stays hidden.
     */
    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        super.onPanelClosed(featureId, menu);
        if (featureId == AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR) {
            View btn = findViewById(R.id.adsplace);
            if ((btn != null) && (btn.getVisibility() == View.INVISIBLE) && adsPlaceHidden) {
                btn.setVisibility(View.VISIBLE);
                adsPlaceHidden = false;
            }
        }

    }
    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    /**
     * Any failure, including in layout inflation, is caught and only logged, which can leave
     * toolbar unset and the bars unpainted.
     */
    @Override
    public void setContentView(int layoutResID) {

        try {
            super.setContentView(layoutResID);

            toolbar = findViewById(R.id.split_toolbar);
            Toolbar myToolbar = findViewById(R.id.toolbar);

            if (myToolbar != null) {
                setSupportActionBar(myToolbar);
            }

            applyThemeColor(AppConfig.getBackgroundColor());

            if (toolbar != null) {
                FileUtils.styleToolbar(toolbar);
            }
        } catch (Throwable err) {
            Log.d("ERROR", err.getLocalizedMessage());
        }
    }

    /**
     * Substitutes AppLightTheme for any requested theme while the light-theme preference is on.
     */
    @Override
    public void setTheme(int resId){
        super.setTheme( Preferences.isLightTheme(this) ? R.style.AppLightTheme : resId);
    }

    /**
     * UI themes 3 and 4 paint the action bar, split bar and toolbar with the theme's flat
     * colorPrimaryDark and leave the window alone. Otherwise the gradient runs from each channel
     * halved up to the given colour; for example, rgb(200, 100, 50) gives a dark stop of rgb(100,
     * 50, 25).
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
            if (actionBar != null) {
                ActionBar aBar = actionBar;
                aBar.setBackgroundDrawable(d);
                aBar.setSplitBackgroundDrawable(d);
            }
            if(toolbar != null) {
                toolbar.setBackgroundDrawable(d);
            }
            return;
        }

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
            actionBar.setBackgroundDrawable(d);
            // The split bar and toolbar get the reversed gradient, darker at the bottom, each with
            // a new drawable instance.
            d = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, gradColors);
            actionBar.setSplitBackgroundDrawable(d);
        }


        if(toolbar != null) {
            d = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, gradColors);
            toolbar.setBackgroundDrawable(d);
        }


        // The window background is each channel times 9/10, truncated, so rgb(200, 100, 50)
        // becomes rgb(180, 90, 45).
        getWindow().getDecorView().setBackgroundColor(Color.rgb(r0 * 9 / 10, g0 * 9 / 10, b0 * 9 / 10));

    }
}

/*
 * Base activity that applies the user's theme and a gradient colour scheme, and handles the Home,
 * About and Help menu items and the back key. Subclasses supply a help page name and an optional
 * "up" intent. onCreate picks the theme before the activity is created. setContentView then
 * colours the bar and window, and both Home and back use the intent from navigateUP.
 */
package com.zenvetec.mdscan;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.view.MenuItem;

public abstract class ActivityMDScan extends AppCompatActivity {
    /**
     * When set, back acts like Up even if the back-as-up preference is off, and its value is
     * passed on as the BACK_AS_UP extra.
     */
    public boolean backAsUpFlag = false;

    public void setColor(int color)
    {
        // Themes 3 and 4 keep their own colours, so nothing is changed.
        int theme = Preferences.getUiTheme(this);
        if (theme == 3 || theme == 4) return;

        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        int[] colors = new int[2];
        // The gradient runs from half brightness to the full colour. For example (200,100,50)
        // gives a top colour of (100,50,25).
        colors[0] = Color.rgb( r/2,  g/2,  b/2);
        colors[1] = color;

        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setBackgroundDrawable(d);
            if (Build.VERSION.SDK_INT >= 11) {
                // The split action bar uses the same colours in reverse order, so its darker edge
                // is at the bottom.
                GradientDrawable splitd = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
                ab.setSplitBackgroundDrawable(splitd);
            }
        }

        // The window background is 90% of the colour, so (200,100,50) becomes (180,90,45).
        getWindow().getDecorView().setBackgroundColor(Color.rgb(9 * r/10, 9 * g/10, 9 * b/10));
    }

    @Override
        public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Colouring happens after the layout is inflated, using the colour returned by
        // Globals.activityColor().
        setColor(Globals.activityColor());
    }
    
    protected abstract String getHelpPage();
    protected abstract Intent navigateUP();

    @Override protected void onCreate(Bundle savedInstanceState) {
        backAsUpFlag = false;
        // The theme must be chosen before super.onCreate builds the window.
        if (Preferences.isLightTheme(this)) setTheme(R.style.AppLightTheme);

        super.onCreate(savedInstanceState);
        Globals.init(this);

        FeatureGate.refreshLicense(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void setTheme(int resid) {
        // Whenever the light-theme preference is on, it replaces whatever theme is requested.
        super.setTheme(Preferences.isLightTheme(this) ? R.style.AppLightTheme : resid);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // With no up intent Home just closes this activity. Otherwise CLEAR_TOP brings back
            // the target activity and removes the ones above it.
            Intent r = navigateUP();
            if (r != null) {
                r.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(r);
                this.finish();
            }
            else {
                this.finish();
            }
        }
        else if (id == R.id.action_about) {
            Utils.about(this);
        } else if (id == R.id.action_help) {
            String page = getHelpPage();
            Utils.help(this, page);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // If navigateUP returns null, back falls through to the default behaviour.
        if (Preferences.isBackAsUp(this) || backAsUpFlag) {
            Intent r = navigateUP();
            if (r != null) {
                r.putExtra("BACK_AS_UP", backAsUpFlag);
                r.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(r);
                this.finish();
                return;
            }
        }
        super.onBackPressed();
    }
}

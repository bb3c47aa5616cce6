/*
 * Base for the app's activities. onCreate runs global setup, and setContentView tints the action
 * bar and window from Globals.activityColor. Up and back navigation go through the intent returned
 * by the subclass's navigateUP. The BACK_AS_UP extra is read on creation and put on the intent of
 * the activity navigated to, so back-as-up behaviour carries along a chain of screens.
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

public abstract class FragmentActivityMDScan extends AppCompatActivity {
    public static final String BACK_AS_UP = "BACK_AS_UP";

	public boolean backAsUpFlag = false;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		Intent intent = getIntent();
        // Defaults to false when the launching intent lacks the extra.
        backAsUpFlag = intent.getBooleanExtra(FragmentActivityMDScan.BACK_AS_UP, false);
        // Globals.init returns early after its first success, so calling it from every activity
        // repeats no setup.
        Globals.init(this);       
        FeatureGate.refreshLicense(this);
	}

    @Override
    public void onDestroy() {
    	super.onDestroy();
    }	
	
	protected abstract String getHelpPage();
	
	/**
	 * A null result makes up and back finish the activity instead of launching another one.
	 */
	protected abstract Intent navigateUP();
	
    public void setColor(int color)
    {
    	int theme = Preferences.getUiTheme(this);
    	
    	// black and white themes keep their own colors
    	if (theme == 3 || theme == 4)
   		{
   			return;
   		}
		int r = Color.red(color);
		int g = Color.green(color);
		int b = Color.blue(color);
    	
    	// The action bar gradient runs from half the color at the top to the full color. For
    	// example, DKGRAY (68,68,68) fades from (34,34,34), and the window background is 90% of
    	// it, (61,61,61).
    	int color1 = Color.rgb(r / 2, g / 2, b / 2);
		int color2 = color;
		
		int colors[] = new int[2];
		colors[0] = color1;
		colors[1] = color2;
		GradientDrawable gd1 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM , colors);
		
		ActionBar	actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setBackgroundDrawable(gd1);
			
			if (Build.VERSION.SDK_INT >= 11) {
				GradientDrawable gd2 = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP , colors);
			    actionBar.setSplitBackgroundDrawable(gd2);
			}
		}
			
		getWindow().getDecorView().setBackgroundColor(Color.rgb(r * 9/ 10, g * 9 / 10, b * 9 / 10));		
    }
       
    @Override
    public void setContentView(int layoutResID)
    {
   		super.setContentView(layoutResID);
   		setColor(Globals.activityColor());
    }
    
    @Override
    public void setTheme(int resid) {
    	// A light-theme preference overrides whatever style the caller requests.
    	int theme = Preferences.isLightTheme(this) ? R.style.AppLightTheme : resid; 
    	super.setTheme(theme);
    }  
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        
        if (id == android.R.id.home) {	
			Intent intent = navigateUP();
			if (intent != null) {
				intent.putExtra(BACK_AS_UP, backAsUpFlag);
				// CLEAR_TOP brings an existing instance of the target to the top instead of
				// stacking a new copy, and finish removes this screen.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();				
			} else {
				finish();	
			}
			return true;
        } else if (id == R.id.action_about) {
            Utils.about(this);
            return true;
        } else if (id == R.id.action_help) {
            Utils.help(this, getHelpPage());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onBackPressed() {
        // Back acts like up when either the preference or the flag inherited from the launching
        // intent is set.
        if (Preferences.isBackAsUp(this) || backAsUpFlag) {
			Intent intent = navigateUP();
			if (intent != null) {
	            intent.putExtra(BACK_AS_UP, backAsUpFlag);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            startActivity(intent);
				finish();
			} else {
				// no parent to go up to, fall back to normal back
	            super.onBackPressed();
			}        	
        } else {
            super.onBackPressed();
        }	
    }
	
}

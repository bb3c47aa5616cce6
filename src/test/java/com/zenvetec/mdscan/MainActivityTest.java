/*
 * Checks that a fresh MainActivity shows its three home buttons and the FAB, and runs under
 * MyApplication.
 */
package com.zenvetec.mdscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsOnHomeScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each home-screen button must be visible right after setup, before any user action.
        for (int id : new int[] {R.id.btn_add, R.id.btn_extra_menu, R.id.btn_settings})
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        assertTrue(activity.findViewById(R.id.fab) instanceof FloatingActionButton);
        // The application class comes from the test configuration, not from the activity.
        assertTrue(activity.getApplication() instanceof MyApplication);
    }
}

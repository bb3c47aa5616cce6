/*
 * Declares layout and menu resource ids plus hooks for preparing a menu and handling item
 * selection.
 */
package com.zenvetec.mdscan;

import android.view.Menu;

public interface OptionsMenuHandler {

    int getLayoutResId();

    int getMenuLayout();

    boolean onMenuItemSelected(int itemId);

    int getToolbarMenuLayout();

    void prepareMenu(Menu menu);
}

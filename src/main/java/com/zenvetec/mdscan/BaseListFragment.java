package com.zenvetec.mdscan;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

/**
 * List fragment whose menus go into the host ToolbarActivity: getMenuResId (tablet),
 * getActionMenuResId (phone) and getToolbarMenuResId (split toolbar); items go to
 * handleMenuAction and menu state to updateMenuVisibility.
 */
public abstract class BaseListFragment extends ListFragment implements OptionsMenuHandler {

    public abstract int getMenuResId();

    public abstract int getActionMenuResId();

    public abstract int getToolbarMenuResId();

    public abstract boolean handleMenuAction(int itemId);

    public abstract void updateMenuVisibility(Menu menu);

    // Opens the area selection for the page just captured.
    public abstract void startSelectArea();

    // Result of a request made by another fragment of the host.
    public abstract void forwardActivityResult(Fragment f, int requestCode, int resultCode, Intent data);

    @Override
    public int getLayoutResId() {
        return getMenuResId();
    }

    @Override
    public int getMenuLayout() {
        return getActionMenuResId();
    }

    @Override
    public int getToolbarMenuLayout() {
        return getToolbarMenuResId();
    }

    @Override
    public boolean onMenuItemSelected(int itemId) {
        return handleMenuAction(itemId);
    }

    @Override
    public void prepareMenu(Menu menu) {
        updateMenuVisibility(menu);
    }

    // The document scanner runs from the host activity; its result comes back there.
    void startScan(boolean multiPage) {
        if (getActivity() instanceof ToolbarActivity)
            ((ToolbarActivity) getActivity()).startScan(multiPage);
        else if (getActivity() instanceof BaseScanActivity)
            ((BaseScanActivity) getActivity()).startScan(multiPage);
    }

    protected void inflateMenu(Menu menu, MenuInflater inflater) {
        ((ToolbarActivity) getActivity()).inflateMenus(this, menu, inflater);
    }

    protected void refreshMenuState() {
        if (getActivity() instanceof ToolbarActivity)
            ((ToolbarActivity) getActivity()).refreshMenus();
    }
}

package com.zenvetec.mdscan;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;

import androidx.fragment.app.Fragment;

/**
 * Base of the fragments that put their menus into the host ToolbarActivity: the host inflates
 * getMenuRes (tablet), getActionBarMenuRes (phone) and getToolbarMenuRes (split toolbar) and
 * routes the items to handleMenuAction.
 */
public abstract class CameraFragment extends Fragment implements OptionsMenuHandler {

    public abstract int getMenuRes();

    public int getActionBarMenuRes() {
        return 0;
    }

    public int getToolbarMenuRes() {
        return getMenuRes();
    }

    public boolean handleMenuAction(int itemId) {
        return false;
    }

    public void prepareMenu(Menu menu) {
    }

    // Result of a child fragment's request, handed on by the host.
    public void onChildResult(Fragment child, int requestCode, int resultCode, Intent data) {
        onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public int getLayoutResId() {
        return getMenuRes();
    }

    @Override
    public int getMenuLayout() {
        return getActionBarMenuRes();
    }

    @Override
    public int getToolbarMenuLayout() {
        return getToolbarMenuRes();
    }

    @Override
    public boolean onMenuItemSelected(int itemId) {
        return handleMenuAction(itemId);
    }

    // The document scanner runs from the host activity; its result comes back there.
    void startScan(boolean multiPage) {
        if (getActivity() instanceof ToolbarActivity)
            ((ToolbarActivity) getActivity()).startScan(multiPage);
        else if (getActivity() instanceof BaseScanActivity)
            ((BaseScanActivity) getActivity()).startScan(multiPage);
    }

    protected void inflateMenus(Menu menu, MenuInflater inflater) {
        ((ToolbarActivity) getActivity()).inflateMenus(this, menu, inflater);
    }

    protected void refreshMenus() {
        if (getActivity() instanceof ToolbarActivity)
            ((ToolbarActivity) getActivity()).refreshMenus();
    }
}

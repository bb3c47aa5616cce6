/*
 * Shows a popup menu anchored to a view, using appcompat's MenuBuilder and MenuPopupHelper with
 * icons always shown. Callers fill the menu through getMenu and getMenuInflater, set an item
 * listener, then call show. Item clicks travel from the menu's callback to that listener.
 */
package com.zenvetec.mdscan;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupWindow;

public class PopupMenuWrapper {

    private final Context context;
    private final View anchor;
    private final androidx.appcompat.view.menu.MenuBuilder menu;
    final androidx.appcompat.view.menu.MenuPopupHelper popup;
    androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener onMenuItemClickListener;

    public PopupMenuWrapper(Context context, View anchor) {
        // The defaults are gravity 0 and the theme's popupMenuStyle attribute, with no style
        // resource.
        this(context, anchor, 0);
    }

    public PopupMenuWrapper(Context context, View anchor, int gravity) {
        this(context, anchor, gravity, R.attr.popupMenuStyle, 0);
    }

    public PopupMenuWrapper(Context context, View anchor, int gravity, int popupStyleAttr, int popupStyleRes) {
        this.context = context;
        this.anchor = anchor;

        menu = new androidx.appcompat.view.menu.MenuBuilder(context);
        menu.setCallback(new androidx.appcompat.view.menu.MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(androidx.appcompat.view.menu.MenuBuilder menu, MenuItem item) {
                // The listener is read at click time, so it may be set after construction; with
                // none set, the click is reported as not handled.
                if (onMenuItemClickListener != null) {
                    return onMenuItemClickListener.onMenuItemClick(item);
                }
                return false;
            }

            @Override
            public void onMenuModeChange(androidx.appcompat.view.menu.MenuBuilder menu) {
            }
        });

        popup = new androidx.appcompat.view.menu.MenuPopupHelper(context, menu, anchor, false, popupStyleAttr, popupStyleRes);
        popup.setGravity(gravity);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });
        popup.setForceShowIcon(true);
    }

    public Menu getMenu() {
        return menu;
    }

    public MenuInflater getMenuInflater() {
        // Each call creates a new inflater bound to the wrapper's context.
        return new androidx.appcompat.view.SupportMenuInflater(context);
    }

    public void setOnMenuItemClickListener(androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener menuItemClickListener) {
        onMenuItemClickListener = menuItemClickListener;
    }

    public void show() {
        popup.show();
    }
}

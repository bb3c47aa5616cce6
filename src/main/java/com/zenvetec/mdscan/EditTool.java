/*
 * Defines the abstract contract for an editing tool. A tool applies itself to a layout, saves and
 * restores its state through a Bundle and adds menu items. It also reports its availability for a
 * DrawActivity as a ResultCode and writes its output to a file stream. Only the name setter is
 * implemented here; subclasses supply everything else.
 */
package com.zenvetec.mdscan;

import android.os.Bundle;
import android.view.Menu;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.io.FileOutputStream;

public abstract class EditTool {
    protected String name = "";
    protected OptionsMenuHandler filter = null;

    /**
     * Returned by checkAvailability to tell callers whether the tool can be used on the given
     * activity.
     */
    public enum ResultCode {
        RET_NOTAVAILABLE,
        RET_NEEDINSTALL,
        RET_OK
    };

    public void setName(String name){ this.name = name;}
    public abstract int getMode();

    public abstract boolean applyToLayout(FrameLayout layout, RelativeLayout parent, boolean useOriginalPaper,
                                          boolean useShadow, float shadowWidthPercent);

    public abstract void restoreState(Bundle bundle);

    public abstract void saveState(Bundle savedInstanceState);

    public abstract void prepareMenu(Menu menu);

    public abstract boolean isSupportedMode(int mode);

    public abstract int getIconRes();

    public abstract int getLabelRes();

    public abstract ResultCode checkAvailability(DrawActivity activity);

    public abstract void release();

    public abstract void cleanup();

    public abstract boolean isValidPath(String path);

    public abstract boolean writeTo(FileOutputStream fos);
}

package com.galdatec.painter;

/**
 * Owner of a PainterView, told when its redo history changes.
 */
public interface PainterHost {
    void onHistoryChanged();
}

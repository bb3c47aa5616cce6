package com.galdatec.painter;

/**
 * Color and width of a PainterView stroke. colorMask is ANDed into the color of each new stroke.
 */
public class StrokeStyle {
    public int color = 0xff000000;
    public int colorMask = 0xffffffff;
    public float width = 4;

    public StrokeStyle() {
    }

    public StrokeStyle(StrokeStyle other) {
        this.color = other.color;
        this.colorMask = other.colorMask;
        this.width = other.width;
    }
}

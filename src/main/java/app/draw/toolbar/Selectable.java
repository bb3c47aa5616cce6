/*
 * A Shape that can be hit-tested at a point and marked as selected or not.
 */
package app.draw.toolbar;

public interface Selectable extends Shape {
    boolean hitTest(float x, float y);

    void setSelected(boolean selected);
}

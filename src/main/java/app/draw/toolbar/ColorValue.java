package app.draw.toolbar;

/**
 * An ARGB color as the canvas and the items hold it.
 */
public class ColorValue {
    private final int value;

    public ColorValue(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}

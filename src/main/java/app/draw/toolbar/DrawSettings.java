package app.draw.toolbar;

/**
 * Starting values of the draw tool. zoomerScale is the magnification of the magnifier window.
 */
public class DrawSettings {
    public boolean zoomEnabled;
    public String fontFamily;
    public int size;
    public int color;
    public boolean underlined;
    public float zoomerScale = 2.0f;
}

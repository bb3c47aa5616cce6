package app.draw.toolbar;

/**
 * Called by DrawView once its size is known, so that sizes read from PenPreferences use the
 * final maximum size.
 */
public interface DrawInitializer {
    void initialize(DrawCanvas canvas);
}

package app.draw.toolbar;

/**
 * Geometry that the brush tool produces. Free-hand strokes are the only kind the tools set.
 */
public enum ShapeType {
    HAND_WRITE
}

package app.draw.toolbar;

/**
 * The active drawing tool. The id is what PenPreferences stores under "st_pen".
 */
public enum PenType {
    NO(0),
    BRUSH(1),
    OBJ_ERASER(2),
    TEXT(3);

    private final int id;

    PenType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * An id that matches no tool gives NO, the edit tool.
     */
    public static PenType fromId(int id) {
        for (PenType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        return NO;
    }
}

package app.draw.toolbar;

import java.util.ArrayList;
import java.util.List;

/**
 * The font families offered for text items: the generic families that Typeface.create resolves
 * on every Android system.
 */
public class FontRepository {

    public static class FontEntry {
        public final String family;

        FontEntry(String family) {
            this.family = family;
        }
    }

    private static final String[] FAMILIES = {
            "sans-serif", "sans-serif-light", "sans-serif-condensed", "sans-serif-medium",
            "serif", "monospace", "serif-monospace", "casual", "cursive", "sans-serif-smallcaps"
    };

    public static List<FontEntry> getFonts() {
        List<FontEntry> fonts = new ArrayList<>();
        for (String family : FAMILIES) {
            fonts.add(new FontEntry(family));
        }
        return fonts;
    }
}

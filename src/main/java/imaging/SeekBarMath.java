package imaging;

import android.widget.SeekBar;

/**
 * A quadratic curve between a seek bar's fraction and a value range, so the bar gives finer
 * steps near the low end (for focus: near infinity).
 */
public abstract class SeekBarMath {

    /** Maps a fraction 0..1 onto 0..1 along the curve, e.g. 0.5 gives 0.25. */
    public static double scale(double fraction) {
        return fraction * fraction;
    }

    /**
     * Sets the bar to show value within min..max, the inverse of the mapping that the bar's
     * listener applies: the bar runs backwards, so max shows at progress 0.
     */
    public static void setProgress(SeekBar seekBar, double min, double max, double value) {
        double f = max > min ? (value - min) / (max - min) : 0.0;
        f = Math.max(0.0, Math.min(1.0, f));
        seekBar.setProgress(seekBar.getMax() - (int) Math.round(Math.sqrt(f) * seekBar.getMax()));
    }
}

package sensor;

/**
 * How far the screen is from lying flat, in degrees, after calibration: pitch turns the top edge
 * up or down, roll turns the sides.
 */
public class TiltReading {
    public final float pitch;
    public final float roll;

    public TiltReading(float pitch, float roll) {
        this.pitch = pitch;
        this.roll = roll;
    }

    public boolean isLevel(float toleranceDegrees) {
        return Math.abs(pitch) <= toleranceDegrees && Math.abs(roll) <= toleranceDegrees;
    }
}

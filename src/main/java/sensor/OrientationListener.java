package sensor;

/**
 * Receives the device tilt from SensorSession.
 */
public interface OrientationListener {
    void onSensorStateChanged(boolean active);

    /** good is false while the measured gravity is far from 1 g (the device is being moved). */
    void onLevelQualityChanged(boolean good);

    /**
     * rollAngle is the turn of the screen around its own axis in degrees, rollDelta its change
     * since the last reading, gravNorm the measured gravity in m/s^2.
     */
    void onTiltChanged(TiltReading reading, float rollAngle, float rollDelta, float gravNorm);
}

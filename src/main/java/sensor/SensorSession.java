/*
 * Keeps one shared accelerometer subscription for a bubble level. startListening registers this
 * object and remembers a single listener, and each reading is low-pass filtered into the gravity
 * array. onSensorChanged turns that array into a gravity-quality flag, a pitch/roll pair minus the
 * stored offsets, and a screen-roll angle with its change, then passes them to the listener.
 * calibrate saves the current uncalibrated tilt as those offsets in the default shared
 * preferences, and every later reading reads them back.
 */
package sensor;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import androidx.preference.PreferenceManager;

import com.zenvetec.mdscan.Preferences;

/**
 * The accelerometer for the camera's bubble level: one per process. Gravity is smoothed, turned
 * into pitch and roll, corrected by the calibration offsets and handed to the listener.
 */
public class SensorSession implements SensorEventListener {

    private static SensorSession instance = null;

    /**
     * The application context, not the caller's, so the shared instance does not hold on to
     * whichever activity first asked for it.
     */
    private final Context context;
    private final SensorManager sensorManager;
    private OrientationListener listener = null;
    /**
     * Smoothed gravity vector in m/s^2; it stays all zero until the first reading arrives.
     */
    private final float[] gravity = new float[3];
    private boolean hasGravity = false;
    private boolean goodQuality = true;
    /**
     * Set to NaN on each start so the first reading after it reports a roll change of 0.
     */
    private float lastRoll = 0f;

    private SensorSession(Context context) {
        this.context = context.getApplicationContext();
        sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Synchronized so that two threads asking at once cannot both build an instance.
     */
    public static synchronized SensorSession getInstance(Context context) {
        if (instance == null)
            instance = new SensorSession(context);
        return instance;
    }

    /** The level is shown only when the user turned it on. */
    public boolean shouldListen() {
        return Preferences.isCameraLevel(context);
    }

    public boolean isListening() {
        return listener != null;
    }

    /**
     * With no sensor manager or no accelerometer, the listener is told false and is not stored, so
     * isListening stays false and no readings follow.
     */
    public void startListening(OrientationListener l) {
        Sensor accel = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accel == null) {
            l.onSensorStateChanged(false);
            return;
        }
        listener = l;
        // Clearing this makes the next reading seed the filter directly instead of blending with
        // gravity left over from an earlier session.
        hasGravity = false;
        lastRoll = Float.NaN;
        sensorManager.registerListener(this, accel, SensorManager.SENSOR_DELAY_UI);
        l.onSensorStateChanged(true);
    }

    public void stopListening() {
        if (listener == null) return;
        sensorManager.unregisterListener(this);
        // The field is cleared before the callback, so isListening already returns false inside
        // onSensorStateChanged(false).
        OrientationListener l = listener;
        listener = null;
        l.onSensorStateChanged(false);
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** The current uncalibrated tilt becomes the zero point. */
    public void calibrate() {
        // Takes the smoothed gravity at the moment of the call; before any reading the vector is
        // all zero, so rawTilt returns 0 and 0 is stored for both offsets.
        float[] t = rawTilt();
        prefs().edit().putFloat("level_pitch_offset", t[0]).putFloat("level_roll_offset", t[1]).apply();
    }

    private float[] rawTilt() {
        // asin of one component over the length gives its angle from the screen plane; clamping to
        // [-1, 1] keeps rounding from pushing the ratio out of asin's range. Example: gravity (0,
        // 4.9, 8.49) has length about 9.8, ratio 0.5, so pitch is 30 degrees.
        double norm = Math.sqrt(gravity[0] * gravity[0] + gravity[1] * gravity[1] + gravity[2] * gravity[2]);
        if (norm == 0) return new float[]{0f, 0f};
        float pitch = (float) Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, gravity[1] / norm))));
        float roll = (float) Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, gravity[0] / norm))));
        return new float[]{pitch, roll};
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Events that arrive after stopListening are dropped.
        if (listener == null) return;
        // Low-pass filter: each reading moves the estimate 20% of the way.
        for (int i = 0; i < 3; i++)
            gravity[i] = hasGravity ? gravity[i] * 0.8f + event.values[i] * 0.2f : event.values[i];
        hasGravity = true;

        // Example: previous 9.0 and new value 10.0 give 9.0 * 0.8 + 10.0 * 0.2 = 9.2.
        float gravNorm = (float) Math.sqrt(gravity[0] * gravity[0] + gravity[1] * gravity[1] + gravity[2] * gravity[2]);
        // Good means the length is within 1 m/s^2 of standard gravity (about 9.81), so 11.0 is bad
        // and 10.5 is good.
        boolean good = Math.abs(gravNorm - SensorManager.GRAVITY_EARTH) < 1.0f;
        // The listener hears only about changes; since goodQuality starts true, the first call
        // comes from the first bad reading.
        if (good != goodQuality) {
            goodQuality = good;
            listener.onLevelQualityChanged(good);
        }

        float[] t = rawTilt();
        // The offsets are read on every reading, so a new calibration takes effect on the next
        // event.
        SharedPreferences p = prefs();
        TiltReading reading = new TiltReading(t[0] - p.getFloat("level_pitch_offset", 0f),
                t[1] - p.getFloat("level_roll_offset", 0f));
        // atan2(x, y) is the screen's turn about its own axis: (0, 9.8, 0) gives 0 degrees and
        // (9.8, 0, 0) gives 90. The change is a plain difference from the previous angle.
        float rollAngle = (float) Math.toDegrees(Math.atan2(gravity[0], gravity[1]));
        float rollDelta = Float.isNaN(lastRoll) ? 0f : rollAngle - lastRoll;
        lastRoll = rollAngle;
        listener.onTiltChanged(reading, rollAngle, rollDelta, gravNorm);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}

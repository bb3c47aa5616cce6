/*
 * Shows a two-button dialog as soon as it is constructed, asking the user to lay the device flat.
 * OK saves the current tilt as the level's zero point through SensorSession.calibrate; Cancel
 * closes the dialog and changes nothing.
 */
package sensor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.zenvetec.mdscan.R;

/**
 * Calibrates the bubble level: the user lays the device flat and confirms.
 */
public class StartupDialog {

    public StartupDialog(Activity activity, final SensorSession session) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.camera_level_calibrate)
                .setMessage(R.string.camera_level_calibrate_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The tilt used is the session's smoothed gravity at the moment of the
                        // tap, so the level reads correctly only if readings were arriving while
                        // the device lay flat.
                        session.calibrate();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}

/*
 * Builds a vertical form in code and shows it in an AlertDialog from the constructor. The focus,
 * preview size and zoom sections appear only when the capabilities support them, each starts at
 * the current camera or stored value, and each sends changes straight to the activity, which
 * applies them. The grid, level and calibration controls are always present. Nothing is kept after
 * the constructor returns, and the OK button only closes the dialog.
 */
package com.calroren.mycamera2;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenvetec.mdscan.R;

import java.util.ArrayList;
import java.util.List;

import camera.CameraDevice;
import preview.CameraController;

/**
 * The camera's options dialog: focus mode, preview size, zoom, grid, bubble level and its
 * calibration. Every change is applied at once through the activity.
 */
public class ManualControlsDialog {

    /**
     * Creating the object shows the dialog. settings supplies only the stored photo focus mode,
     * and batchMode chooses the title.
     */
    public ManualControlsDialog(final Camera2Activity activity, final CameraController controller,
                                final CameraDevice.Capabilities caps, CameraSettings settings, boolean batchMode) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 16 dp of padding converted to pixels; at density 2.0 that gives 32 px.
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);

        // Focus mode.
        if (!caps.focusValues.isEmpty()) {
            addLabel(layout, R.string.camera_focus_mode);
            final Spinner focus = new Spinner(activity);
            focus.setAdapter(adapter(activity, caps.focusValues));
            // indexOf returns -1 when the stored mode is not supported, and Math.max then falls
            // back to the first entry.
            focus.setSelection(Math.max(0, caps.focusValues.indexOf(settings.getFocusValue(false))));
            focus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Positions match caps.focusValues because the adapter is built from that same
                    // list.
                    activity.applyFocusMode(caps.focusValues.get(position));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            layout.addView(focus);
        }

        // Preview size.
        if (!caps.previewSizes.isEmpty()) {
            addLabel(layout, R.string.camera_preview_size);
            final Spinner sizes = new Spinner(activity);
            List<String> names = new ArrayList<>();
            // Stays 0 when the running preview size is not in the list, so the first size is
            // selected.
            int current = 0;
            // Matched on width and height, since Resolution has no equals; a running 1280x720
            // preview selects the 1280x720 entry.
            CameraDevice.Resolution now = controller.getCameraDevice().getPreviewSize();
            for (int i = 0; i < caps.previewSizes.size(); i++) {
                CameraDevice.Resolution r = caps.previewSizes.get(i);
                names.add(r.toString());
                if (r.width == now.width && r.height == now.height) current = i;
            }
            sizes.setAdapter(adapter(activity, names));
            sizes.setSelection(current);
            sizes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // names was filled in the same order as caps.previewSizes, so the position
                    // indexes both lists.
                    CameraDevice.Resolution r = caps.previewSizes.get(position);
                    activity.setPreviewSize(r.width, r.height);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            layout.addView(sizes);
        }

        // Zoom.
        if (caps.zoomSupported) {
            addLabel(layout, R.string.camera_zoom);
            SeekBar zoom = new SeekBar(activity);
            // The bar runs from 0 to the camera's highest zoom index, the same units that setZoom
            // takes.
            zoom.setMax(caps.maxZoom);
            zoom.setProgress(controller.getCameraDevice().getZoom());
            zoom.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags are applied; the setProgress call above reports fromUser as
                    // false and so changes nothing.
                    if (fromUser) activity.setZoomLevel(progress);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            layout.addView(zoom);
        }

        CheckBox grid = new CheckBox(activity);
        grid.setText(R.string.camera_show_grid);
        // The box is checked before the listener is attached, so showing the current state does
        // not call back into the activity.
        grid.setChecked(activity.isGridEnabled());
        grid.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                activity.setGridVisible(isChecked);
            }
        });
        layout.addView(grid);

        CheckBox level = new CheckBox(activity);
        level.setText(R.string.camera_show_level);
        // The box is set before its listener is attached, as with the grid box above.
        level.setChecked(activity.isLevelEnabled());
        level.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                activity.setLevelVisible(isChecked);
            }
        });
        layout.addView(level);

        Button calibrate = new Button(activity);
        calibrate.setText(R.string.camera_level_calibrate);
        calibrate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calibration reuses the activity's startup dialog.
                activity.showStartupDialog();
            }
        });
        layout.addView(calibrate);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // In batch mode the title tells how many shots the batch holds.
        if (batchMode)
            builder.setTitle(activity.getString(R.string.camera_batch_count, activity.getBatchCount()));
        else
            builder.setTitle(R.string.camera_manual_controls);
        builder.setView(layout);
        // A null listener leaves OK with its default action of closing the dialog; every change
        // has already been applied.
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
    }

    private static void addLabel(LinearLayout layout, int textId) {
        TextView t = new TextView(layout.getContext());
        t.setText(textId);
        layout.addView(t);
    }

    /**
     * Uses the platform's standard single-line spinner item and dropdown layouts.
     */
    private static ArrayAdapter<String> adapter(android.content.Context context, List<String> items) {
        ArrayAdapter<String> a = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, items);
        a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return a;
    }
}

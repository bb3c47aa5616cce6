package preview;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.Toast;

import com.calroren.mycamera2.Camera2Activity;
import com.calroren.mycamera2.CameraSettings;
import com.zenvetec.mdscan.R;

import java.io.FileOutputStream;
import java.util.List;

import camera.CameraDevice;

/**
 * Runs the camera for Camera2Activity: a preview surface in the given container, the camera
 * opened on resume and closed on pause, settings applied on open, touch to focus, and the shots
 * written to the activity's output (or anti-blur temp) files.
 */
public class CameraController implements SurfaceHolder.Callback {

    private final CameraSettings settings;
    private final Camera2Activity activity;
    private final SurfaceView surfaceView;
    private CameraDevice device = null;
    private boolean hasSurface = false;
    private boolean capturing = false;
    private boolean focusTracking = true;
    private int displayOrientation = 0;
    private int shotIndex, shotCount;

    public CameraController(CameraSettings settings, ViewGroup container) {
        this.settings = settings;
        this.activity = (Camera2Activity) container.getContext();
        surfaceView = new SurfaceView(activity);
        container.addView(surfaceView, 0, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        surfaceView.getHolder().addCallback(this);
    }

    public CameraDevice getCameraDevice() {
        return device;
    }

    public void resume() {
        if (device != null) return;
        try {
            device = CameraDevice.open();
        } catch (RuntimeException e) {
            device = null;
            Toast.makeText(activity, R.string.cantcamera, Toast.LENGTH_LONG).show();
            return;
        }
        configure();
        if (hasSurface) startPreview();

        activity.updateFlashIcon();
        activity.updateExposurePicker();
        activity.updateFocusSeekBar();
    }

    public void pause() {
        if (device == null) return;
        device.release();
        device = null;
        capturing = false;
    }

    public void release() {
        pause();
    }

    private void configure() {
        CameraDevice.Capabilities caps = device.getCapabilities();

        int best = activity.chooseBestSize(caps.pictureSizes);
        if (best >= 0) device.setPictureSize(caps.pictureSizes.get(best));

        // The stored preview size if the camera has it, else the largest one.
        Pair<Integer, Integer> size = settings.getPreviewSize(null);
        CameraDevice.Resolution preview = null;
        for (CameraDevice.Resolution r : caps.previewSizes) {
            if (r.width == size.first && r.height == size.second) { preview = r; break; }
            if (preview == null || r.width * r.height > preview.width * preview.height) preview = r;
        }
        if (preview != null) {
            device.setPreviewSize(preview.width, preview.height);
            settings.setPreviewSize(preview.width, preview.height);
        }

        device.setFlashValue(settings.getFlashValue());
        device.setFocusValue(settings.getFocusValue(false));
        if (supportsExposureCompensation()) {
            int ev = Math.max(caps.minExposure, Math.min(caps.maxExposure, settings.getExposureCompensation()));
            device.setExposureCompensation(ev);
        }
        if (caps.zoomSupported)
            device.setZoom(Math.min(settings.getZoom(), caps.maxZoom));
        device.setStabilization(settings.isAutoStabilization());

        // Standard back-camera arithmetic: the preview turns against the display rotation, and
        // the JPEG carries the same rotation so the page comes out upright.
        int degrees = 0;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        displayOrientation = (device.getSensorOrientation() - degrees + 360) % 360;
        device.setOrientation(displayOrientation, displayOrientation);
    }

    private void startPreview() {
        try {
            device.setPreviewDisplay(surfaceView.getHolder());
            device.startPreview();
        } catch (Exception e) {
            Toast.makeText(activity, R.string.cantcamera, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        if (device != null) startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
        if (device != null) device.stopPreview();
    }

    public List<String> getSupportedFlashValues() {
        return device == null ? null : device.getCapabilities().flashValues;
    }

    public boolean supportsZoom() {
        return device != null && device.getCapabilities().zoomSupported;
    }

    public void zoomTo(int zoom) {
        if (!supportsZoom()) return;
        zoom = Math.max(0, Math.min(zoom, device.getCapabilities().maxZoom));
        device.setZoom(zoom);
        settings.setZoom(zoom);
        activity.onZoomChanged(zoom);
    }

    public boolean supportsExposureCompensation() {
        return device != null && device.getCapabilities().minExposure < device.getCapabilities().maxExposure;
    }

    public int getMinimumExposure() {
        return device.getCapabilities().minExposure;
    }

    public int getMaximumExposure() {
        return device.getCapabilities().maxExposure;
    }

    public int getCurrentExposure() {
        return device.getExposureCompensation();
    }

    public void setExposureCompensation(int value) {
        if (device != null) device.setExposureCompensation(value);
    }

    /** For example step 1/3 and value -2 give "-0.67ev". */
    public String getExposureCompensationString(int value) {
        float ev = value * device.getCapabilities().exposureStep;
        return (ev > 0 ? "+" : "") + String.format(java.util.Locale.US, "%.2f", ev) + "ev";
    }

    /** The nearest distance the lens reaches, in diopters; 0 when unknown. */
    public float getMinimumFocusDistance() {
        return device == null ? 0f : device.getMinimumFocusDistance();
    }

    /**
     * android.hardware.Camera cannot drive the lens to a distance, so the nearest of its fixed
     * modes is used: infinity for 0, macro for the near half of the range, auto between.
     */
    public void setFocusDistance(float distance, boolean save) {
        if (device == null) return;
        String mode;
        if (distance <= 0f) mode = "focus_mode_infinity";
        else if (distance >= getMinimumFocusDistance() / 2f) mode = "focus_mode_macro";
        else mode = "focus_mode_auto";
        if (device.setFocusValue(mode) && save) settings.setFocusValue(mode);
    }

    /** Off locks the focus where it is (an autofocus run in continuous mode), on resumes tracking. */
    public void setFocusTracking(boolean enabled) {
        focusTracking = enabled;
        if (device == null) return;
        if (enabled) device.cancelAutoFocus();
        else device.autoFocus(null);
    }

    public void updateFocus(String focusValue, boolean quiet, boolean save) {
        if (save) settings.setFocusValue(focusValue);
        if (device == null) return;
        // A mode the camera lacks leaves the current one.
        device.setFocusValue(focusValue);
        focusTracking = true;
    }

    /** A tap focuses and meters on a square around the touched point. */
    public boolean handleTouch(MotionEvent event) {
        if (device == null || capturing) return false;
        if (event.getAction() != MotionEvent.ACTION_UP) return true;

        float w = surfaceView.getWidth(), h = surfaceView.getHeight();
        if (w == 0 || h == 0) return true;
        // Camera area coordinates run -1000..1000 over the sensor, turned by the display orientation.
        Matrix toView = new Matrix();
        toView.postRotate(displayOrientation);
        toView.postScale(w / 2000f, h / 2000f);
        toView.postTranslate(w / 2f, h / 2f);
        Matrix toCamera = new Matrix();
        toView.invert(toCamera);

        float half = Math.min(w, h) / 10f;
        RectF r = new RectF(event.getX() - half, event.getY() - half, event.getX() + half, event.getY() + half);
        toCamera.mapRect(r);
        Rect area = new Rect(clamp(r.left), clamp(r.top), clamp(r.right), clamp(r.bottom));
        if (area.width() > 0 && area.height() > 0)
            device.setFocusArea(area);
        if (focusTracking)
            device.autoFocus(null);
        return true;
    }

    private static int clamp(float v) {
        return (int) Math.max(-1000, Math.min(1000, v));
    }

    /**
     * With anti-blur on, Camera2Activity.tempFileCount shots are taken in a row into the temp
     * files; otherwise one shot goes to the output path. skipFocus leaves out the autofocus run.
     */
    public void takePicture(boolean skipFocus, boolean silent) {
        if (device == null || capturing) return;
        capturing = true;
        shotIndex = 0;
        shotCount = activity.usesTempFiles() ? Camera2Activity.tempFileCount : 1;

        String focus = device.getFocusValue();
        if (!skipFocus && ("focus_mode_auto".equals(focus) || "focus_mode_macro".equals(focus))) {
            device.autoFocus(new Runnable() {
                @Override
                public void run() {
                    shoot(silent);
                }
            });
        } else {
            shoot(silent);
        }
    }

    private void shoot(final boolean silent) {
        device.takePicture(!silent, new CameraDevice.PictureListener() {
            @Override
            public void onPictureTaken(byte[] jpeg) {
                if (device == null) return; // paused while capturing
                String path = activity.getTempPath(shotIndex);
                try {
                    FileOutputStream out = new FileOutputStream(path);
                    try {
                        out.write(jpeg);
                    } finally {
                        out.close();
                    }
                } catch (Exception e) {
                    capturing = false;
                    Toast.makeText(activity, R.string.cantsdcard, Toast.LENGTH_LONG).show();
                    startPreview();
                    return;
                }
                shotIndex++;
                startPreview();
                if (shotIndex < shotCount) {
                    shoot(silent);
                } else {
                    capturing = false;
                    activity.finishCapture();
                }
            }
        });
    }
}

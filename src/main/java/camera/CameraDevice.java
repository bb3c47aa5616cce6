/*
 * Wraps one opened android.hardware.Camera. open() picks the camera id, and the constructor opens
 * it and reads its parameters once into a Capabilities snapshot. Later calls read or change single
 * parameters through a get-modify-set round trip on Camera.Parameters. App value names are
 * translated both ways through FOCUS_NAMES and FLASH_NAMES, and the flash and focus setters refuse
 * names the snapshot does not list. The previewing flag records whether a preview runs, so
 * stopPreview, setPreviewSize and release only stop a running one; takePicture clears it because
 * the preview stops for a capture. release() comes last.
 */
package camera;

import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The back camera over android.hardware.Camera. Focus and flash modes use the app's value names
 * ("focus_mode_auto", "flash_off", ...), which are mapped to the API's names here.
 */
@SuppressWarnings("deprecation")
public class CameraDevice {

    /**
     * Width and height in pixels as the camera reports them; toString gives text such as
     * "1920x1080", which the preview size list shows.
     */
    public static class Resolution {
        public final int width;
        public final int height;

        public Resolution(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public String toString() {
            return width + "x" + height;
        }
    }

    /** What the opened camera supports. flashValues is null when it has no flash. */
    public static class Capabilities {
        /**
         * Left null when the API reports no flash modes or when at most one of its modes maps to
         * an app name; otherwise the app names in the API's order.
         */
        public List<String> flashValues;
        public List<String> focusValues = new ArrayList<>();
        public List<Resolution> pictureSizes = new ArrayList<>();
        public List<Resolution> previewSizes = new ArrayList<>();
        public boolean zoomSupported;
        /**
         * 0 when zoomSupported is false, else the API's highest zoom index, which the zoom bar
         * uses as its maximum.
         */
        public int maxZoom;
        /**
         * Range of exposure compensation indices; one index changes exposure by exposureStep EV.
         */
        public int minExposure, maxExposure;
        public float exposureStep;
        public boolean focusAreasSupported;
        public boolean stabilizationSupported;
    }

    public interface PictureListener {
        void onPictureTaken(byte[] jpeg);
    }

    /**
     * Each row pairs an app name with an API name. toApp matches column 1 and toApi matches column
     * 0, so a mode missing here is dropped from the capabilities and refused by the setters.
     */
    private static final String[][] FOCUS_NAMES = {
            {"focus_mode_auto", Camera.Parameters.FOCUS_MODE_AUTO},
            {"focus_mode_continuous_picture", Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE},
            {"focus_mode_macro", Camera.Parameters.FOCUS_MODE_MACRO},
            {"focus_mode_infinity", Camera.Parameters.FOCUS_MODE_INFINITY},
            {"focus_mode_fixed", Camera.Parameters.FOCUS_MODE_FIXED},
            {"focus_mode_edof", Camera.Parameters.FOCUS_MODE_EDOF},
    };

    private static final String[][] FLASH_NAMES = {
            {"flash_off", Camera.Parameters.FLASH_MODE_OFF},
            {"flash_auto", Camera.Parameters.FLASH_MODE_AUTO},
            {"flash_on", Camera.Parameters.FLASH_MODE_ON},
            {"flash_torch", Camera.Parameters.FLASH_MODE_TORCH},
            {"flash_red_eye", Camera.Parameters.FLASH_MODE_RED_EYE},
    };

    private final Camera camera;
    /**
     * Filled for the opened id in the constructor; only its orientation is read later.
     */
    private final Camera.CameraInfo info = new Camera.CameraInfo();
    private final Capabilities capabilities = new Capabilities();
    private boolean previewing = false;

    /**
     * Open, info and capabilities run in this order because readCapabilities needs the open
     * camera's parameters. Camera.open throws a RuntimeException when the camera cannot be opened.
     */
    private CameraDevice(int cameraId) {
        camera = Camera.open(cameraId);
        Camera.getCameraInfo(cameraId, info);
        readCapabilities();
    }

    /** Opens the first back-facing camera, or camera 0. Throws RuntimeException when it is busy or missing. */
    public static CameraDevice open() {
        // Stays 0 when no camera is back-facing, including on a device that reports no cameras;
        // opening 0 then fails.
        int id = 0;
        Camera.CameraInfo ci = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, ci);
            if (ci.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                id = i;
                break;
            }
        }
        return new CameraDevice(id);
    }

    /**
     * Linear search from API name to app name. It returns null for modes the table does not know,
     * and callers use that to skip them.
     */
    private static String toApp(String[][] names, String apiName) {
        for (String[] n : names)
            if (n[1].equals(apiName)) return n[0];
        return null;
    }

    /**
     * Reverse lookup from app name to API name; null for a name not in the table.
     */
    private static String toApi(String[][] names, String appName) {
        for (String[] n : names)
            if (n[0].equals(appName)) return n[1];
        return null;
    }

    /**
     * A null size list from the API gives an empty list, so the size lists in Capabilities are
     * never null.
     */
    private static List<Resolution> toResolutions(List<Camera.Size> sizes) {
        List<Resolution> list = new ArrayList<>();
        if (sizes != null)
            for (Camera.Size s : sizes) list.add(new Resolution(s.width, s.height));
        return list;
    }

    /**
     * Runs once per open, and the snapshot is not refreshed afterwards. Example: API flash modes
     * off and torch map to flash_off and flash_torch, two entries, so flashValues keeps them; off
     * alone maps to one entry and leaves it null.
     */
    private void readCapabilities() {
        Camera.Parameters p = camera.getParameters();
        List<String> flash = p.getSupportedFlashModes();
        if (flash != null) {
            List<String> values = new ArrayList<>();
            for (String f : flash) {
                String v = toApp(FLASH_NAMES, f);
                if (v != null) values.add(v);
            }
            // A camera that lists only "off" has no flash to control.
            capabilities.flashValues = values.size() > 1 ? values : null;
        }
        List<String> focus = p.getSupportedFocusModes();
        if (focus != null)
            for (String f : focus) {
                String v = toApp(FOCUS_NAMES, f);
                if (v != null) capabilities.focusValues.add(v);
            }
        capabilities.pictureSizes = toResolutions(p.getSupportedPictureSizes());
        capabilities.previewSizes = toResolutions(p.getSupportedPreviewSizes());
        capabilities.zoomSupported = p.isZoomSupported();
        capabilities.maxZoom = capabilities.zoomSupported ? p.getMaxZoom() : 0;
        capabilities.minExposure = p.getMinExposureCompensation();
        capabilities.maxExposure = p.getMaxExposureCompensation();
        capabilities.exposureStep = p.getExposureCompensationStep();
        // Any positive maximum count counts as support; setFocusArea only ever sets a single area.
        capabilities.focusAreasSupported = p.getMaxNumFocusAreas() > 0;
        capabilities.stabilizationSupported = p.isVideoStabilizationSupported();
    }

    public Capabilities getCapabilities() {
        return capabilities;
    }

    /** The sensor's mounting angle in degrees, as Camera.CameraInfo gives it. */
    public int getSensorOrientation() {
        return info.orientation;
    }

    public void setPreviewDisplay(SurfaceHolder holder) throws IOException {
        camera.setPreviewDisplay(holder);
    }

    public void startPreview() {
        camera.startPreview();
        previewing = true;
    }

    public void stopPreview() {
        // A stopped camera is not stopped again; the flag is cleared either way.
        if (previewing) camera.stopPreview();
        previewing = false;
    }

    public void release() {
        // The preview is stopped before the handle is released; after release the camera object
        // must not be used again.
        stopPreview();
        camera.release();
    }

    /** Turns the preview by displayDegrees and stores the matching rotation in the JPEG shots. */
    public void setOrientation(int displayDegrees, int pictureDegrees) {
        // The API accepts display orientations of 0, 90, 180 or 270 degrees.
        camera.setDisplayOrientation(displayDegrees);
        Camera.Parameters p = camera.getParameters();
        p.setRotation(pictureDegrees);
        camera.setParameters(p);
    }

    public void setPictureSize(Resolution size) {
        Camera.Parameters p = camera.getParameters();
        p.setPictureSize(size.width, size.height);
        camera.setParameters(p);
    }

    /** The preview is stopped while the size changes and restarted if it was running. */
    public void setPreviewSize(int width, int height) {
        // Saved before stopPreview clears the flag, so the restart decision uses the state at
        // entry. The legacy API needs the preview stopped while its size changes.
        boolean wasPreviewing = previewing;
        stopPreview();
        Camera.Parameters p = camera.getParameters();
        p.setPreviewSize(width, height);
        camera.setParameters(p);
        if (wasPreviewing) startPreview();
    }

    public Resolution getPreviewSize() {
        Camera.Size s = camera.getParameters().getPreviewSize();
        return new Resolution(s.width, s.height);
    }

    public void setFlashValue(String value) {
        String mode = toApi(FLASH_NAMES, value);
        // Names with no API mode, cameras without a flash and modes this camera lacks are ignored
        // without notice, so the caller cannot tell whether the change applied.
        if (mode == null || capabilities.flashValues == null || !capabilities.flashValues.contains(value)) return;
        Camera.Parameters p = camera.getParameters();
        p.setFlashMode(mode);
        camera.setParameters(p);
    }

    /** Returns false when the camera lacks the mode; the current mode then stays. */
    public boolean setFocusValue(String value) {
        String mode = toApi(FOCUS_NAMES, value);
        if (mode == null || !capabilities.focusValues.contains(value)) return false;
        // Any focus run in progress is cancelled before the mode switch.
        camera.cancelAutoFocus();
        Camera.Parameters p = camera.getParameters();
        p.setFocusMode(mode);
        camera.setParameters(p);
        return true;
    }

    public String getFocusValue() {
        // Returns null when the current API mode is not in FOCUS_NAMES.
        return toApp(FOCUS_NAMES, camera.getParameters().getFocusMode());
    }

    /** The current focus distance in diopters (1/metres); 0 means infinity. */
    public float getFocusDistance() {
        // getFocusDistances fills the near, optimal and far distances in metres, with Infinity for
        // infinity. Example: an optimal distance of 0.5 m gives 1 / 0.5 = 2 diopters; Infinity or
        // a value of 0 or less gives 0.
        float[] d = new float[3];
        camera.getParameters().getFocusDistances(d);
        float optimal = d[Camera.Parameters.FOCUS_DISTANCE_OPTIMAL_INDEX];
        if (Float.isInfinite(optimal) || optimal <= 0) return 0f;
        return 1.0f / optimal;
    }

    /** The nearest focus distance in diopters; 0 when the camera does not tell. */
    public float getMinimumFocusDistance() {
        float[] d = new float[3];
        camera.getParameters().getFocusDistances(d);
        // The near distance gives the largest diopter value, the closest the lens can focus; 0.1 m
        // gives 10.
        float near = d[Camera.Parameters.FOCUS_DISTANCE_NEAR_INDEX];
        if (Float.isInfinite(near) || near <= 0) return 0f;
        return 1.0f / near;
    }

    public int getZoom() {
        return camera.getParameters().getZoom();
    }

    /**
     * Passed to the API as given; callers keep it within 0..capabilities.maxZoom.
     */
    public void setZoom(int zoom) {
        Camera.Parameters p = camera.getParameters();
        p.setZoom(zoom);
        camera.setParameters(p);
    }

    public int getExposureCompensation() {
        return camera.getParameters().getExposureCompensation();
    }

    /**
     * Callers keep it within minExposure..maxExposure; 0 means no compensation.
     */
    public void setExposureCompensation(int value) {
        Camera.Parameters p = camera.getParameters();
        p.setExposureCompensation(value);
        camera.setParameters(p);
    }

    public void setStabilization(boolean enabled) {
        if (!capabilities.stabilizationSupported) return;
        Camera.Parameters p = camera.getParameters();
        p.setVideoStabilization(enabled);
        camera.setParameters(p);
    }

    /** area is in the camera's -1000..1000 coordinates. */
    public void setFocusArea(Rect area) {
        if (!capabilities.focusAreasSupported) return;
        Camera.Parameters p = camera.getParameters();
        // A single area with weight 1000, the highest the API allows. Metering uses the same
        // rectangle when the camera supports metering areas.
        p.setFocusAreas(Collections.singletonList(new Camera.Area(area, 1000)));
        if (p.getMaxNumMeteringAreas() > 0)
            p.setMeteringAreas(Collections.singletonList(new Camera.Area(area, 1000)));
        camera.setParameters(p);
    }

    /** done runs with the focus result; in continuous mode this also locks the focus. */
    public void autoFocus(final Runnable done) {
        camera.autoFocus(new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera c) {
                // The success flag is dropped, so done runs whether or not focus succeeded; a null
                // done is allowed.
                if (done != null) done.run();
            }
        });
    }

    /** Ends a running focus and, in continuous mode, returns to tracking. */
    public void cancelAutoFocus() {
        camera.cancelAutoFocus();
    }

    public void takePicture(boolean shutterSound, final PictureListener listener) {
        // The callback does nothing; passing it instead of null is all that shutterSound changes
        // here.
        Camera.ShutterCallback shutter = shutterSound ? new Camera.ShutterCallback() {
            @Override
            public void onShutter() {
            }
        } : null;
        // The platform stops the preview to take the picture, so the flag is cleared; a later
        // startPreview sets it again.
        previewing = false;
        camera.takePicture(shutter, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera c) {
                // Receives the JPEG bytes; listener must not be null.
                listener.onPictureTaken(data);
            }
        });
    }
}

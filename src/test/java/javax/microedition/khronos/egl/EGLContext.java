package javax.microedition.khronos.egl;

/**
 * Test stand-in for the device's GPU (EGL), with EGL10 beside it. The framework's EGL classes live
 * in a javax package, so Robolectric loads them outside its sandbox, where their native methods
 * cannot be shadowed and Utils.decodeFile (asking for the texture limit) would fail. Here EGL
 * answers as a display with no configs, so the app falls back to its own minimum.
 */
public abstract class EGLContext {
    private static final EGL EGL_INSTANCE = new EGL10() {
        public EGLDisplay eglGetDisplay(Object display) { return null; }
        public boolean eglInitialize(EGLDisplay display, int[] version) { return true; }
        public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int size, int[] count) {
            count[0] = 0;
            return true;
        }
        public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
            value[0] = 0;
            return true;
        }
        public boolean eglTerminate(EGLDisplay display) { return true; }
    };

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract javax.microedition.khronos.opengles.GL getGL();
}

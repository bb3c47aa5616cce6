package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;

/**
 * Test stand-in for the device's GPU (EGL). The framework's EGLContext lives in a javax package, so
 * Robolectric loads it outside its sandbox, where EGLImpl's native methods cannot be shadowed and
 * Utils.decodeFile (asking for the texture limit) would fail. Here EGL answers as a display with no
 * configs: every call succeeds and counts are 0, so the app falls back to its own minimum.
 */
public abstract class EGLContext {
    private static final EGL EGL_INSTANCE = (EGL) Proxy.newProxyInstance(EGLContext.class.getClassLoader(),
            new Class<?>[] {EGL10.class}, (proxy, method, args) -> {
                if (args != null && args.length > 0 && args[args.length - 1] instanceof int[])
                    java.util.Arrays.fill((int[]) args[args.length - 1], 0);
                Class<?> r = method.getReturnType();
                return r == boolean.class ? Boolean.TRUE : r == int.class ? 0 : null;
            });

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract javax.microedition.khronos.opengles.GL getGL();
}

/*
 * Stand-in for the framework's EGL 1.0 context (EGL10's EGL_NO_CONTEXT and EGLImpl's contexts),
 * whose GL is native code that is not on the JVM. Part of the EGL stand-in beside it, not a
 * renderer: its GL does nothing and answers 0, false or null, so it draws and reads nothing.
 */
package com.google.android.gles_jni;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

public class EGLContextImpl extends EGLContext {

    private static final GL NO_GL = (GL) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
            (proxy, method, args) -> {
                Class<?> type = method.getReturnType();
                if (type == boolean.class) return false;
                if (type == int.class) return 0;
                return null;
            });

    /**
     * The handle is ignored in this stub, unlike the framework class, which keeps it as the native
     * context it stands for.
     */
    public EGLContextImpl(long context) {
    }

    @Override public GL getGL() {
        return NO_GL;
    }
}

/*
 * Creates and destroys the EGL rendering context for a GLSurfaceView, asking for an OpenGL ES
 * client version 1 context that shares objects with no other context.
 */
package unnamed;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

final class EglContextFactory implements GLSurfaceView.EGLContextFactory {
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

    @Override
    public final EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
        // The attribute list is key-value pairs closed by EGL_NONE, and EGL_NO_CONTEXT means no
        // object sharing.
        return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT,
                new int[] { EGL_CONTEXT_CLIENT_VERSION, 1, EGL10.EGL_NONE });
    }

    @Override
    public final void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
        egl.eglDestroyContext(display, context);
    }
}

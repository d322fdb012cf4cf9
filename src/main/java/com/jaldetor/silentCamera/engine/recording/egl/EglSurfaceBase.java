package com.jaldetor.silentCamera.engine.recording.egl;

import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.util.Log;

/**
 * One EGL surface made with an OffscreenRenderer, which must outlive it.
 */
public class EglSurfaceBase {
    private static final String TAG = "EglSurfaceBase";

    protected OffscreenRenderer eglCore;

    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

    protected EglSurfaceBase(OffscreenRenderer eglCore) {
        this.eglCore = eglCore;
    }

    /** Makes the window surface over surface (a Surface or SurfaceTexture); at most once. */
    public void createWindowSurface(Object surface) {
        if (eglSurface != EGL14.EGL_NO_SURFACE) {
            throw new IllegalStateException("surface already created");
        }
        eglSurface = eglCore.createWindowSurface(surface);
    }

    /** Makes the surface and its renderer's context current on this thread. */
    public void makeCurrent() {
        eglCore.makeCurrent(eglSurface);
    }

    /** Sets the time stamp, in nanoseconds, of the frame the next swapBuffers posts. */
    public void setPresentationTime(long nsecs) {
        eglCore.setPresentationTime(eglSurface, nsecs);
    }

    public boolean swapBuffers() {
        boolean swapped = eglCore.swapBuffers(eglSurface);
        if (!swapped) {
            Log.d(TAG, "eglSwapBuffers failed");
        }
        return swapped;
    }

    public void releaseEglSurface() {
        eglCore.releaseSurface(eglSurface);
        eglSurface = EGL14.EGL_NO_SURFACE;
    }
}

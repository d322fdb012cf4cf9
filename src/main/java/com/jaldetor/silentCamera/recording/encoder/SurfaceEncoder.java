/*
 * Wraps an EGL window surface made on a given Surface through EglSurfaceBase. releaseSurface frees
 * the EGL surface, and it releases the Surface only if the flag passed in was true. It then drops
 * the reference, so a later call skips the Surface.
 */
package com.jaldetor.silentCamera.recording.encoder;

import android.view.Surface;

import com.jaldetor.silentCamera.engine.recording.egl.EglSurfaceBase;
import com.jaldetor.silentCamera.engine.recording.egl.OffscreenRenderer;

public class SurfaceEncoder extends EglSurfaceBase {
    private Surface surface;
    private boolean releaseSurface;

    public SurfaceEncoder(OffscreenRenderer eglCore, Surface surface, boolean releaseSurface) {
        super(eglCore);
        createWindowSurface(surface);
        this.surface = surface;
        this.releaseSurface = releaseSurface;
    }

    public void releaseSurface() {
        releaseEglSurface();
        if (surface != null) {
            if (releaseSurface) {
                surface.release();
            }
            surface = null;
        }
    }
}

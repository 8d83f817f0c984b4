// Stand-in for the GL render thread, which Robolectric does not run: it keeps the renderer,
// starts no thread, and draws each requested frame on the main looper about 16 ms later.
package com.cyrerel.tripeaks;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;

@Implements(GLSurfaceView.class)
public class ShadowGLRenderThread extends ShadowGLSurfaceView {
    @RealObject
    private GLSurfaceView view;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private GLSurfaceView.Renderer renderer;
    private boolean framePending;
    private boolean surfaceCreated;

    @Implementation
    public void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
    }

    @Implementation
    public void setRenderMode(int renderMode) {
    }

    @Implementation
    public void onPause() {
    }

    @Implementation
    public void onResume() {
        requestRender();
    }

    /** Requests made while a frame is pending share that frame. */
    @Implementation
    public void requestRender() {
        if (framePending)
            return;
        framePending = true;
        mainHandler.postDelayed(this::drawFrame, 16);
    }

    /** As a device that loses the EGL context: the next frame makes a new one and creates the surface again. */
    public void loseContext() {
        surfaceCreated = false;
        requestRender();
    }

    /** Until the view has a size there is no surface, and the frame waits for one. */
    private void drawFrame() {
        framePending = false;
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            requestRender();
            return;
        }
        if (!surfaceCreated) {
            surfaceCreated = true;
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, view.getWidth(), view.getHeight());
        }
        renderer.onDrawFrame(null);
    }
}

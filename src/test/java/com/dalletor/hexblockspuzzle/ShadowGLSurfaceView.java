package com.dalletor.hexblockspuzzle;

import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * GL host stand-in: Robolectric gives a GLSurfaceView no surface and no GL thread, so this shadow
 * keeps the renderer and the queued events, and the launcher and tests play the GL thread:
 * createSurface once, then drawFrame for each frame (queued events first, then onDrawFrame).
 */
@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends ShadowSurfaceView {
    private GLSurfaceView.Renderer renderer;
    private final List<Runnable> queuedEvents = new ArrayList<>();

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
    }

    @Implementation
    protected void queueEvent(Runnable r) {
        synchronized (queuedEvents) {
            queuedEvents.add(r);
        }
    }

    @Implementation
    protected void onPause() {
    }

    @Implementation
    protected void onResume() {
    }

    public void createSurface(int width, int height) {
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, width, height);
    }

    public void drawFrame() {
        List<Runnable> events;
        synchronized (queuedEvents) {
            events = new ArrayList<>(queuedEvents);
            queuedEvents.clear();
        }
        for (Runnable r : events)
            r.run();
        renderer.onDrawFrame(null);
    }
}

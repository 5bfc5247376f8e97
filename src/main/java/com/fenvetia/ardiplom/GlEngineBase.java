/*
 * Init checks the context and the view, then attaches a new GlRendererBlank to the view. The
 * lifecycle calls pass straight to the view, and the overlay switch writes the renderer's flag.
 */
package com.fenvetia.ardiplom;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * GL side of the AR engine: owns the renderer of the GL view. The base renderer draws nothing.
 */
public class GlEngineBase {
    protected Context appContext;
    protected GLSurfaceView surfaceView;
    protected AREngineBase engine;
    protected GlRendererBase renderer;

    public boolean Init(final Context _context, final AREngineBase _engine, final GLSurfaceView _surface_view) {
        // On false no field is set, so onResume, onPause and setShowOverlay would then fail on
        // null fields.
        if (_context == null) return false;
        if (_surface_view == null) return false;
        this.appContext = _context;
        this.surfaceView = _surface_view;
        this.engine = _engine;
        this.renderer = new GlRendererBlank(this.appContext);
        // GLSurfaceView accepts setRenderer only once per view and throws on a second call, so
        // Init must run once per view.
        this.surfaceView.setRenderer(this.renderer);
        return true;
    }

    public void Destroy() {
        // The view releases its GL context when it leaves the window.
    }

    public void onResume() {
        this.surfaceView.onResume();
    }

    public void onPause() {
        this.surfaceView.onPause();
    }

    /**
     * Ignores every message here; a subclass reacts to the codes it knows.
     */
    public void onMessage(String _type, String _data) {
    }

    public void setShowOverlay(boolean _isShowOverlay) {
        this.renderer.isShowOverlay = _isShowOverlay;
    }
}

/*
 * The GL thread calls onSurfaceCreated when a new context exists and onSurfaceChanged for each
 * size. As a result, contextLost is true in the first onCreate after a new context and false on
 * later size changes. onDrawFrame only updates the frame rate that getFPS reads.
 */
package com.fenvetia.ardiplom;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer of the GL view: hands the surface size to the subclass's onCreate and counts the
 * frames drawn each second.
 */
public abstract class GlRendererBase implements GLSurfaceView.Renderer {
    protected Context appContext;
    protected boolean isShowOverlay = true;
    // true from a new GL context until onCreate has been told of it
    protected boolean contextLost = false;

    protected int fpsValue;
    protected long fpsFrames;
    /**
     * The clock starts at construction, so the first rate also covers the time before the first
     * draw.
     */
    protected long fpsLastTime = System.currentTimeMillis();

    public GlRendererBase(Context _context) {
        this.appContext = _context;
    }

    public abstract void onCreate(int _width, int _height, boolean contextLost);

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        this.contextLost = true;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.onCreate(width, height, this.contextLost);
        this.contextLost = false;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        this.fpsFrames++;
        long now = System.currentTimeMillis();
        if (now - this.fpsLastTime >= 1000) {
            // Frames per elapsed millisecond times 1000, rounded: 45 frames in 1500 ms gives 45 *
            // 1000 / 1500 = 30.0, and adding 0.5 then truncating gives 30. The value changes only
            // once a second or more has passed.
            this.fpsValue = (int) ((float) this.fpsFrames * 1000 / (now - this.fpsLastTime) + 0.5f);
            // The count restarts for the next period, so each rate covers only its own period.
            this.fpsFrames = 0;
            this.fpsLastTime = now;
        }
    }

    public int getFPS() {
        return this.fpsValue;
    }
}

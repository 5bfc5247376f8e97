/*
 * Minimal renderer that draws nothing of its own: every frame it clears colour and depth so the
 * views below show through.
 */
package com.fenvetia.ardiplom;

import android.content.Context;
import android.opengl.GLES20;

import javax.microedition.khronos.opengles.GL10;

public class GlRendererBlank extends GlRendererBase {
    public GlRendererBlank(Context _context) {
        super(_context);

    }

    @Override
    public void onCreate(int _width, int _height, boolean contextLost) {
    }

    @Override
    public void onDrawFrame(GL10 glUnused) {
        super.onDrawFrame(glUnused);
        // Clear to transparent, or almost transparent when the overlay is shown
        if (!isShowOverlay) {
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        }
        else {
            // This runs after the base frame step, so whatever the base drew is wiped each frame.
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.001f);
        }
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    }

}

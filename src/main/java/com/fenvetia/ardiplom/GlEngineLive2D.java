/*
 * Sets up a translucent OpenGL ES 1 surface with a Live2D renderer and turns face-data text
 * messages into avatar parameters. Init must succeed first, because onMessage queues work on the
 * surface it stores. Each message is parsed into mouth, eye, look, head-angle and position values
 * that depend on the mode and the face count, then handed to the renderer on the GL thread.
 */
package com.fenvetia.ardiplom;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

import java.util.Scanner;

public class GlEngineLive2D extends GlEngineBase {
    @Override
    public boolean Init(final Context _context, final AREngineBase _engine, final GLSurfaceView _surface_view) {
        if (_context == null) return false;
        if (_surface_view == null) return false;
        this.appContext = _context;
        this.surfaceView = _surface_view;
        this.engine = _engine;
        //Renderer for display processed image
        this.renderer = new GlRendererLive2D(this.appContext);
        if (this.renderer == null) return false;
        this.surfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        // The client version and EGL config must be set before setRenderer, which starts the
        // render thread. The 8-bit alpha config and translucent holder let transparent GL pixels
        // show the camera beneath.
        this.surfaceView.setEGLContextClientVersion(1);
        this.surfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        this.surfaceView.setPreserveEGLContextOnPause(true);
        this.surfaceView.setRenderer(this.renderer);

        return true;
    }

    @Override
    public void Destroy() {
        super.Destroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onMessage(String _type, String _data) {
        if(_type == "FaceData") {
            try {
                // Scanner for parsing msg;
                Scanner s = new Scanner(_data);
                // The first token is skipped. The next six must be integers, in the order x, y,
                // smile flag, angle, face count and mode. Any parse failure throws, and the catch
                // drops the whole message.
                s.next();
                final float face_x = s.nextInt() / 1000.0f - 0.5f;
                final float face_y = s.nextInt() / 1000.0f - 0.5f;
                final int isSmile = s.nextInt();
                final float face_angle = s.nextInt() / 1000.0f;
                final int faces = s.nextInt();
                final int mode = s.nextInt();
                final float faceTranslateX = (mode == 0)? face_x: 0.0f;
                final float faceTranslateY = (mode == 0)? face_y: 0.0f;
                final float lookX = (mode == 1)? face_x * 2.6f: 0;
                final float lookY =  (mode == 1)? face_y * -7.0f: 0.0f;
                float head_angle = face_angle;
                if(mode != 0) {
                    // Mode 1 example: x token 700 and y token 400 give lookX 0.52 and lookY 0.7.
                    // The angle is then 0.7*0.52*4 = 1.456, negated to -1.456 because lookX
                    // exceeds 0.01.
                    head_angle = (lookY * Math.abs(lookX) * 4.0f);
                    if(lookX > 0.01f) head_angle *= -1;
                }
                final float faceAngle = head_angle;
                final float eyeForm = (mode == 1)? ((faces == 0) ? 0.65f : 0.0f): 0.0f;
                // A smile gives 1.0. Otherwise the value is -0.5, except in mode 1 with a face
                // present, which gives 0.5.
                final float mouthForm = (isSmile == 0) ? ((mode != 1 || faces == 0) ? -0.5f : 0.5f) : 1.0f;
                final float mouthOpen = (isSmile == 0) ? -0.5f : 0.42f;

                // The setters run between frames on the render thread, not on the caller's thread,
                // which is why every value is captured as final.
                this.surfaceView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        ((GlRendererLive2D) renderer).setMouthParams(mouthForm, mouthOpen);
                        if(faces != 0 || mode != 0) ((GlRendererLive2D) renderer).setFaceTranslate(faceTranslateX, faceTranslateY);
                        if(faces != 0 || mode == 0) {
                            ((GlRendererLive2D) renderer).setLook(lookX, lookY);
                            ((GlRendererLive2D) renderer).setHeadAngle(faceAngle);
                        }
                        ((GlRendererLive2D) renderer).setEyeForm(eyeForm);
                        if(Math.abs(faceAngle) > 0.01f && mode == 0) ((GlRendererLive2D) renderer).setHeadAngle(faceAngle);
                    }
                });

            } catch(Exception ex) {
            }
        }
    }
}

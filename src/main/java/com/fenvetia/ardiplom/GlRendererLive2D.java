/*
 * The setters only store values. Each onDrawFrame clears to transparent black and, when the
 * overlay is shown, builds a fresh orthographic matrix shifted by the face offset. It then writes
 * all six values to the model before the model is updated and drawn. onCreate keeps only the
 * aspect ratio, which widens the x range of the view.
 */
package com.fenvetia.ardiplom;

import android.content.Context;
import android.opengl.Matrix;

import javax.microedition.khronos.opengles.GL10;

import jp.live2d.Live2D;
import jp.live2d.android.Live2DModelAndroid;

/**
 * Draws the Live2D character with the face values GlEngineLive2D sets: mouth, position, look,
 * head angle and eye form.
 */
public class GlRendererLive2D extends GlRendererBase {
    protected Live2DModelAndroid model;
    protected final float[] matrix = new float[16];
    protected float aspect = 1.0f;

    protected float mouthForm;
    protected float mouthOpen;
    protected float faceTranslateX;
    protected float faceTranslateY;
    protected float lookX;
    protected float lookY;
    protected float headAngle;
    protected float eyeForm;

    public GlRendererLive2D(Context _context) {
        super(_context);
        // Live2D.init runs before the model is made, once per renderer.
        Live2D.init();
        this.model = new Live2DModelAndroid();
    }

    public void setMouthParams(float form, float open) {
        this.mouthForm = form;
        this.mouthOpen = open;
    }

    public void setFaceTranslate(float x, float y) {
        this.faceTranslateX = x;
        this.faceTranslateY = y;
    }

    public void setLook(float x, float y) {
        this.lookX = x;
        this.lookY = y;
    }

    public void setHeadAngle(float angle) {
        this.headAngle = angle;
    }

    public void setEyeForm(float form) {
        this.eyeForm = form;
    }

    @Override
    public void onCreate(int _width, int _height, boolean contextLost) {
        // A 1280 by 720 surface gives 1.78, so x spans -1.78 to 1.78 while y spans -1 to 1.
        this.aspect = (float) _width / _height;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        super.onDrawFrame(gl);
        gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        // With the overlay off the model gets no new values and keeps whatever was last set.
        if (!this.isShowOverlay) return;

        // Face position in thousandths around the centre moves the model across the view; the
        // image's y grows downwards, GL's upwards.
        Matrix.orthoM(this.matrix, 0, -this.aspect, this.aspect, -1.0f, 1.0f, -1.0f, 1.0f);
        // After the translation, matrix[12] is 2 * faceTranslateX * aspect / aspect = 2 *
        // faceTranslateX, whatever the aspect. So faceTranslateX 0.25 puts the model a quarter of
        // the view width right of centre, and faceTranslateY -0.25 gives matrix[13] 0.5, a quarter
        // of the height up.
        Matrix.translateM(this.matrix, 0, this.faceTranslateX * 2.0f * this.aspect, -this.faceTranslateY * 2.0f, 0.0f);
        this.model.setMatrix(this.matrix);
        this.model.setParamFloat("PARAM_MOUTH_FORM", this.mouthForm);
        this.model.setParamFloat("PARAM_MOUTH_OPEN_Y", this.mouthOpen);
        this.model.setParamFloat("PARAM_EYE_BALL_X", this.lookX);
        this.model.setParamFloat("PARAM_EYE_BALL_Y", this.lookY);
        this.model.setParamFloat("PARAM_ANGLE_Z", this.headAngle);
        this.model.setParamFloat("PARAM_EYE_FORM", this.eyeForm);
        this.model.setGL(gl);
        this.model.update();
        this.model.draw();
    }
}

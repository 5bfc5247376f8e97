/*
 * setGL, update and draw do nothing here, unlike the SDK model, which renders through the given
 * GL.
 */
package jp.live2d.android;

import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the Live2D SDK's model (a renderer, not served by any registry): it keeps the
 * named parameter values and the matrix it is given and draws nothing.
 */
public class Live2DModelAndroid {
    private final Map<String, Float> params = new HashMap<>();
    private final float[] matrix = new float[16];

    public void setGL(GL10 gl) {
    }

    public void setMatrix(float[] m) {
        System.arraycopy(m, 0, matrix, 0, matrix.length);
    }

    public float[] getMatrix() {
        return matrix;
    }

    public void setParamFloat(String name, float value) {
        params.put(name, value);
    }

    public float getParamFloat(String name) {
        Float value = params.get(name);
        return value == null ? 0.0f : value;
    }

    public void update() {
    }

    public void draw() {
    }
}

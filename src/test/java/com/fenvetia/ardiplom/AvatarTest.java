/*
 * Checks the GL side alone. FaceData messages go to the GL engine, the renderer draws one frame
 * with a GL10 whose calls do nothing, and the model's stored parameters and matrix are compared
 * with expected values. The overlay switch and the FPS text are covered too.
 */
package com.fenvetia.ardiplom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.fenvetia.arlive2ddiplom.R;

import android.os.Looper;
import android.view.View;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import jp.live2d.android.Live2DModelAndroid;

import org.junit.Test;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

public class AvatarTest extends AppTestBase {
    /**
     * A dynamic proxy answers every GL10 call with null. A method returning a primitive would
     * throw on that null, but onDrawFrame calls only void ones.
     */
    private static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (p, m, a) -> null);

    /** Sends FaceData to the GL engine, then draws one frame as the GL thread would. */
    private Live2DModelAndroid draw(String faceData) throws InterruptedException {
        engine.sendMessage(AREngineBase.MSG_ENUM.TO_GL, "FaceData", faceData);
        // The values must be applied before the draw reads them, so this waits for the GL thread's
        // queued work.
        glSync();
        GlRendererLive2D renderer = (GlRendererLive2D) engine.glEngine.renderer;
        // Called directly on the test thread.
        renderer.onDrawFrame(GL);
        return renderer.model;
    }

    private static void assertModel(Live2DModelAndroid model, float mouthForm, float mouthOpen, float lookX, float lookY, float angle, float eyeForm) {
        float[] expected = {mouthForm, mouthOpen, lookX, lookY, angle, eyeForm};
        String[] names = {"PARAM_MOUTH_FORM", "PARAM_MOUTH_OPEN_Y", "PARAM_EYE_BALL_X", "PARAM_EYE_BALL_Y", "PARAM_ANGLE_Z", "PARAM_EYE_FORM"};
        // The 1e-4 tolerance absorbs float rounding in the values GlEngineLive2D derives.
        for (int i = 0; i < names.length; i++)
            assertEquals(names[i], expected[i], model.getParamFloat(names[i]), 1e-4);
    }

    @Test
    public void faceDataMovesTheCharacterInCopyModeAndTurnsItsLookInTrackMode() throws Exception {
        launch();
        // copy mode: a smiling face right and up, tilted
        Live2DModelAndroid model = draw("Face 750 250 1 200 1 0");
        assertModel(model, 1.0f, 0.42f, 0, 0, 0.2f, 0);
        // Index 12 holds 2 * faceTranslateX and index 13 holds -2 * faceTranslateY, so 0.5 means a
        // quarter of the view right and up.
        assertEquals(0.5f, model.getMatrix()[12], 1e-4);
        assertEquals(0.5f, model.getMatrix()[13], 1e-4);
        // track mode: the character stays and looks toward the face
        model = draw("Face 750 750 0 0 1 1");
        assertModel(model, 0.5f, -0.5f, 0.65f, -1.75f, 4.55f, 0);
        // Track mode leaves the model unmoved.
        assertEquals(0, model.getMatrix()[12], 1e-4);
        // track mode, no face: the look is kept, the eyes take the no-face form
        model = draw("Face 0 0 0 0 0 1");
        assertModel(model, -0.5f, -0.5f, 0.65f, -1.75f, 4.55f, 0.65f);
    }

    @Test
    public void overlayOffHidesTheCharacterAndOnShowsIt() throws Exception {
        launch();
        select(R.id.action_3DOverlay);
        Live2DModelAndroid model = draw("Face 750 250 1 200 1 0");
        // With the overlay off no parameter reaches the model, so it still reads 0, which is what
        // the model gives for a name never set.
        assertEquals(0, model.getParamFloat("PARAM_MOUTH_OPEN_Y"), 0);
        select(R.id.action_3DOverlay);
        model = draw("Face 750 250 1 200 1 0");
        // Turned back on, the same message reaches the model.
        assertEquals(0.42f, model.getParamFloat("PARAM_MOUTH_OPEN_Y"), 0);
    }

    @Test
    public void fpsViewShowsCameraFpsAndHides() throws Exception {
        launch();
        long start = System.currentTimeMillis();
        // A plain grey frame, since only the frame count matters.
        Mat grey = new Mat(240, 320, CvType.CV_8UC4, new Scalar(128, 128, 128, 255));
        frame(grey);
        // The two frames are more than a second apart, and the text must then show a nonzero CV
        // rate.
        Thread.sleep(1100);
        frame(grey);
        // Sleeps until 2 s after the start, past the FPS view's refresh, then runs the main
        // looper's due work.
        Thread.sleep(Math.max(0, start + 2000 - System.currentTimeMillis()));
        shadowOf(Looper.getMainLooper()).idle();
        String text = StartApp.fpsView(activity).getText().toString();
        // Only the CV rate must be nonzero; any GL count, 0 included, passes.
        assertTrue(text, text.matches("CV fps: [1-9][0-9]*  GL fps: [0-9]+"));
        select(R.id.action_showFPS);
        // Turning FPS off both hides the view and empties the text.
        assertEquals(View.INVISIBLE, StartApp.fpsView(activity).getVisibility());
        assertEquals("", engine.getFPSString());
    }
}

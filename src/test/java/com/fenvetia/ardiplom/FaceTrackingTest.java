/*
 * Runs photos through the whole app and checks the FaceData text and the overlays drawn on the
 * shown frame. As these tests read it, FaceData is a tag followed by six numbers: face x, face y
 * (both in thousandths of the frame), smile flag, eye angle, face found, and mode.
 */
package com.fenvetia.ardiplom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenvetia.arlive2ddiplom.R;

import android.view.MenuItem;

import org.junit.Test;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.robolectric.Robolectric;

public class FaceTrackingTest extends AppTestBase {
    /**
     * Exact colours of the face, smile and eye rectangles; pixels counts only exact matches.
     */
    private static final Scalar FACE = new Scalar(0, 255, 0);
    private static final Scalar SMILE = new Scalar(100, 0, 255);
    private static final Scalar EYE = new Scalar(255, 0, 50);

    @Test
    public void frameGivesFaceSmileOverlaysAndFaceDataForGl() throws Exception {
        launch();
        Mat shown = frame(photo("astronaut.png", 1, 0));
        String[] data = faceData();
        // the frame is mirrored: the face centre at x 228 of 512 is seen at 1000 - 445
        assertEquals("Face", data[0]);
        // The tolerance of 40 covers the detector's spread around 555.
        assertEquals(560, Integer.parseInt(data[1]), 40);
        assertEquals(224, Integer.parseInt(data[2]), 40);
        // Smile 1, angle 0, face found 1 and copy mode 0.
        assertArrayEquals(new String[] {"1", "0", "1", "0"}, new String[] {data[3], data[4], data[5], data[6]});
        assertTrue(pixels(shown, FACE) > 0 && pixels(shown, SMILE) > 0);
        glSync();
        // Once glSync returns, the GL engine has taken the FaceData, and a smile gives a mouth
        // opening of 0.42.
        assertEquals(0.42f, ((GlRendererLive2D) engine.glEngine.renderer).mouthOpen, 0);
    }

    @Test
    public void cameraImageOffShowsBlackAndStillSendsFaceData() throws Exception {
        launch();
        select(R.id.action_showCamera);
        Mat shown = frame(photo("astronaut.png", 1, 0));
        // Every byte is zero, yet detection still ran on the camera image.
        assertEquals(0, Core.countNonZero(shown.reshape(1)));
        assertEquals("1", faceData()[5]);
        glSync();
        // A nonzero offset shows that copy mode moved the model even with the image hidden.
        assertTrue(((GlRendererLive2D) engine.glEngine.renderer).faceTranslateX != 0);
    }

    @Test
    public void overlayOffDrawsNoRectangles() throws Exception {
        launch();
        select(R.id.action_2DOverlay);
        Mat shown = frame(photo("astronaut.png", 1, 0));
        assertEquals("1", faceData()[5]);
        // Neither colour appears, although a face was found.
        assertEquals(0, pixels(shown, FACE) + pixels(shown, SMILE));
    }

    @Test
    public void smileThresholdStepsToNeverThenWrapsToTen() throws Exception {
        launch();
        MenuItem item = menu.findItem(R.id.action_smile_treshold);
        select(R.id.action_smile_treshold);
        // One step from the start value gives never, after which no frame counts as smiling; the
        // next step wraps to 10 percent.
        assertEquals("smile treshold never%", item.getTitle().toString());
        frame(photo("astronaut.png", 1, 0));
        assertEquals("0", faceData()[3]);
        select(R.id.action_smile_treshold);
        assertEquals("smile treshold 10%", item.getTitle().toString());
        frame(photo("astronaut.png", 1, 0));
        assertEquals("1", faceData()[3]);
    }

    @Test
    public void smileThresholdSentBeforeOpenCvLoadsIsKept() throws Exception {
        // Only created, so the threshold message arrives before start and resume load OpenCV. The
        // value 110 must be kept and applied once the detector exists, giving a found face but no
        // smile.
        controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        engine = StartApp.engine(activity);
        engine.sendMessage(AREngineBase.MSG_ENUM.TO_CV, "smileTreshold", "110");
        controller.start().resume();
        frame(photo("astronaut.png", 1, 0));
        assertEquals("1", faceData()[5]);
        assertEquals("0", faceData()[3]);
    }

    @Test
    public void trackModeSearchesNoEyes() throws Exception {
        launch();
        select(R.id.action_live2d_mode);
        // At scale 2 the face is large enough for copy mode to find eyes, as
        // eyeAngleSignFollowsTheTurn shows.
        Mat shown = frame(photo("astronaut.png", 2, 0));
        assertEquals(0, pixels(shown, EYE));
        assertEquals("1", faceData()[6]);
    }

    @Test
    public void flipCameraFindsTheFaceOfAnUpsideDownCamera() throws Exception {
        launch();
        frame(photo("astronaut.png", 1, 180));
        // Upside down, the face is not found until flip is turned on.
        assertEquals("0", faceData()[5]);
        select(R.id.action_flipCamera);
        frame(photo("astronaut.png", 1, 180));
        // turned upright by a vertical flip alone: not mirrored, so x stays at 1000 - 445
        assertEquals("1", faceData()[5]);
        assertEquals(555, Integer.parseInt(faceData()[1]), 40);
    }

    @Test
    public void noFaceGivesZeroFaceData() throws Exception {
        launch();
        frame(new Mat(512, 512, CvType.CV_8UC4, new Scalar(128, 128, 128, 255)));
        assertEquals("Face 0 0 0 0 0 0", engine.cvEngine.processor.pullStringData());
    }

    @Test
    public void smileIsTheRatioOfSmilingFramesInTheWindow() throws Exception {
        launch();
        // If the second photo's face does not smile, the ratios are 1/1, 1/2 and 1/3. With a 50
        // percent threshold the first two pass and the third does not.
        engine.sendMessage(AREngineBase.MSG_ENUM.TO_CV, "smileTreshold", "50");
        frame(photo("astronaut.png", 1, 0));
        assertEquals("1", faceData()[3]);
        frame(photo("grace_hopper.jpg", 1, 0));
        assertEquals("1", faceData()[3]);
        frame(photo("grace_hopper.jpg", 1, 0));
        assertEquals("0", faceData()[3]);
    }

    @Test
    public void eyeAngleSignFollowsTheTurn() throws Exception {
        launch();
        // the engine mirrors the frame: a turn to the left is seen as a turn to the right
        Mat shown = frame(photo("astronaut.png", 2, 5));
        assertTrue(pixels(shown, EYE) > 0);
        // A positive turn of the photo gives a positive eye angle, and a negative one a negative
        // angle.
        assertTrue(Integer.parseInt(faceData()[4]) > 0);
        frame(photo("astronaut.png", 2, -5));
        assertTrue(Integer.parseInt(faceData()[4]) < 0);
    }
}

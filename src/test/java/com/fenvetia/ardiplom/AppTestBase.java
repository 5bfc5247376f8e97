/*
 * Tests call launch to run MainActivity through setup, read its engine and build the options menu.
 * select then drives that menu, frame feeds a Mat as the camera would, and faceData reads what the
 * detector produced. finish runs after each test and tears the activity down, so a test that
 * builds its own controller must store it in the field for it to be freed. glSync orders checks
 * after the GL thread's work.
 */
package com.fenvetia.ardiplom;

import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.widget.PopupMenu;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity as the app does and drives its menu, camera frames and GL engine. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected AREngineBase engine;
    protected Menu menu;

    protected void launch() throws ReflectiveOperationException {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        engine = StartApp.engine(activity);
        // onCreateOptionsMenu does not call super, so Robolectric keeps no menu: build one
        menu = new PopupMenu(activity, null).getMenu();
        activity.onCreateOptionsMenu(menu);
    }

    @After
    public void finish() {
        if (controller != null)
            controller.pause().stop().destroy();
        // Cleared so that a second call, as from relaunch followed by @After, does not destroy the
        // same activity twice.
        controller = null;
    }

    protected void relaunch() throws ReflectiveOperationException {
        finish();
        launch();
    }

    protected void select(int id) {
        activity.onOptionsItemSelected(menu.findItem(id));
    }

    /** A photo cut to the 512x512 of one camera, scaled and turned by angle degrees, as RGBA. */
    protected static Mat photo(String name, double scale, double angle) {
        // The folder comes from the photos system property. A missing file gives imread an empty
        // Mat, and submat then fails; the submat shares the full image's data.
        Mat image = Imgcodecs.imread(new File(System.getProperty("photos"), name).getPath()).submat(0, 512, 0, 512);
        Mat frame = new Mat();
        // An empty Size scales both sides by the factors, so scale 2 gives 1024x1024.
        Imgproc.resize(image, frame, new Size(), scale, scale);
        Point centre = new Point(frame.cols() / 2.0, frame.rows() / 2.0);
        // Turns about the centre and keeps the size, so the corners are cut off and filled with
        // black; a positive angle turns anticlockwise.
        Imgproc.warpAffine(frame, frame, Imgproc.getRotationMatrix2D(centre, angle, 1), frame.size());
        // imread gives BGR, while the camera path hands RGBA.
        Imgproc.cvtColor(frame, frame, Imgproc.COLOR_BGR2RGBA);
        return frame;
    }

    /** Hands one frame to the CV engine as the camera does; returns the frame shown. */
    protected Mat frame(Mat rgba) {
        // The lambda hands back rgba as the camera's frame.
        return engine.cvEngine.onCameraFrame(() -> rgba);
    }

    /** The FaceData the last frame produced, split at spaces. */
    protected String[] faceData() {
        // Before any frame the string data may still be null, and split would then throw.
        return engine.cvEngine.processor.pullStringData().split(" ");
    }

    protected static int pixels(Mat shown, Scalar color) {
        Mat mask = new Mat();
        // Lower and upper bounds are both color, so only pixels that match exactly are counted.
        Core.inRange(shown, color, color, mask);
        return Core.countNonZero(mask);
    }

    /** Waits until the GL thread has run the events queued so far. */
    protected void glSync() throws InterruptedException {
        // queueEvent runs events in order on the GL thread, so once the latch opens, every event
        // queued before it has run; the test fails if that takes over 10 s.
        CountDownLatch done = new CountDownLatch(1);
        engine.glEngine.surfaceView.queueEvent(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }
}

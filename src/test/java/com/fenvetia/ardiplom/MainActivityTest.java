/*
 * Checks MainActivity's own behaviour: frames fed from files, settings saved and restored at
 * start, menu actions, touch, and the lifecycle of the detector and the FPS timer. Settings are
 * read back from the preferences file named after MainActivity.
 */
package com.fenvetia.ardiplom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenvetia.arlive2ddiplom.R;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.WindowManagerGlobal;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static SharedPreferences prefs() {
        // Robolectric starts each test with a fresh application, so no settings carry over between
        // tests.
        return RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.class.getName(), Context.MODE_PRIVATE);
    }

    private static long logCount(String message) {
        // Counts log entries with exactly this message, whatever their tag.
        return ShadowLog.getLogs().stream().filter(item -> message.equals(item.msg)).count();
    }

    @Test
    public void startRunsCameraFramesThroughTheDetector() throws Exception {
        // frames holds the one photo to feed, and shown receives what the app shows; the wait ends
        // once shown holds as many files.
        File frames = tmp.newFolder("frames");
        File shown = tmp.newFolder("shown");
        Files.copy(new File(System.getProperty("photos"), "astronaut.png").toPath(), new File(frames, "astronaut.png").toPath());
        System.setProperty("camera.frames", frames.getPath());
        System.setProperty("camera.shown", shown.getPath());
        try {
            launch();
            StartApp.awaitShownFrames(30000);
        } finally {
            System.clearProperty("camera.frames");
            System.clearProperty("camera.shown");
        }
        // One OpenCV load per resume so far.
        assertEquals(1, logCount("OpenCV loaded successfully"));
        assertTrue(new File(shown, "astronaut.png").isFile());
        assertEquals("1", faceData()[5]);
    }

    @Test
    public void startRestoresSavedSettingsAndSendsThemToTheDetector() throws Exception {
        // commit writes at once, before launch reads the values.
        prefs().edit().putInt("saved_camera_id", 1).putInt("saved_live2d_mode_id", 1).putBoolean("saved_flip_id", true).commit();
        launch();
        CvEngineLive2D cv = (CvEngineLive2D) engine.cvEngine;
        // no second camera on this device: camera 0
        assertEquals(0, cv.cameraId);
        assertEquals(1, cv.mode);
        assertTrue(cv.flip);
        assertEquals("Mode track", menu.findItem(R.id.action_live2d_mode).getTitle().toString());
        // An unknown mode 2 falls back to copy mode 0 at the next start.
        prefs().edit().putInt("saved_live2d_mode_id", 2).commit();
        relaunch();
        assertEquals(0, ((CvEngineLive2D) engine.cvEngine).mode);
    }

    @Test
    public void swapCameraSavesTheOtherIdForTheNextStart() throws Exception {
        launch();
        select(R.id.action_swap_camera);
        // The change applies only at the next start, so for now only the saved id changes.
        assertEquals("Restart app to change camera.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, prefs().getInt("saved_camera_id", 0));
        // With two cameras now known, the saved id 1 is used after relaunch.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        relaunch();
        assertEquals(1, engine.cvEngine.cameraId);
        select(R.id.action_swap_camera);
        // Swapping from camera 1 saves 0.
        assertEquals(0, prefs().getInt("saved_camera_id", 1));
    }

    @Test
    public void aboutShowsToast() throws Exception {
        launch();
        select(R.id.action_about);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("developer@mail.example"));
    }

    @Test
    public void modeSwitchesTitleSavesAndTellsTheDetector() throws Exception {
        launch();
        select(R.id.action_live2d_mode);
        assertEquals("Mode track", menu.findItem(R.id.action_live2d_mode).getTitle().toString());
        assertEquals(1, prefs().getInt("saved_live2d_mode_id", 0));
        assertEquals(1, ((CvEngineLive2D) engine.cvEngine).mode);
        select(R.id.action_live2d_mode);
        assertEquals("Mode copy", menu.findItem(R.id.action_live2d_mode).getTitle().toString());
        assertEquals(0, prefs().getInt("saved_live2d_mode_id", 1));
    }

    @Test
    public void flipTogglesCheckSavesAndTellsTheDetector() throws Exception {
        launch();
        select(R.id.action_flipCamera);
        assertTrue(menu.findItem(R.id.action_flipCamera).isChecked());
        assertTrue(prefs().getBoolean("saved_flip_id", false));
        assertTrue(engine.cvEngine.flip);
        select(R.id.action_flipCamera);
        assertFalse(engine.cvEngine.flip);
    }

    @Test
    public void touchOpensTheOptionsMenu() throws Exception {
        launch();
        // A touch on the main view opens the options menu as a popup, which adds one window root.
        int windows = WindowManagerGlobal.getInstance().getViewRootNames().length;
        long now = SystemClock.uptimeMillis();
        activity.findViewById(R.id.activityMainView).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(windows + 1, WindowManagerGlobal.getInstance().getViewRootNames().length);
    }

    @Test
    public void pauseStopsCameraAndTimerResumeReloadsDestroyFreesDetector() throws Exception {
        launch();
        // The timer field is read by reflection; pause must set it to null, and resume must start
        // a live thread.
        Field timer = MainActivity.class.getDeclaredField("fpsTextThread");
        timer.setAccessible(true);
        CvProcessorBase first = engine.cvEngine.processor;
        controller.pause();
        assertNull(timer.get(activity));
        controller.resume();
        // Resume loads OpenCV a second time and builds a new detector, and the old one's native
        // object is freed.
        assertEquals(2, logCount("OpenCV loaded successfully"));
        assertTrue(((Thread) timer.get(activity)).isAlive());
        CvProcessorFaceDetection detector = (CvProcessorFaceDetection) engine.cvEngine.processor;
        assertNotSame(first, detector);
        assertEquals(0, ((CvProcessorFaceDetection) first).faceNativeObject);
        assertTrue(detector.faceNativeObject != 0);
        controller.pause().stop().destroy();
        controller = null;
        // Destroy frees all three native handles, so their sum is 0.
        assertEquals(0, detector.faceNativeObject + detector.smileNativeObject + detector.eyeNativeObject);
    }
}

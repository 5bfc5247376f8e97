/*
 * start runs the whole app once and prints its log and FPS text; the static helpers are shared
 * with the tests. awaitShownFrames polls until as many files have been shown as were fed, or until
 * time runs out, without failing either way.
 */
package com.fenvetia.ardiplom;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start (not run by `mvn test`): MainActivity under Robolectric, fed by the camera
 * stand-in with the images of -Dcamera.frames, writing what it shows into -Dcamera.shown.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        long resumed = System.currentTimeMillis();
        // Allows up to 60 s for every fed frame to be shown.
        awaitShownFrames(60000);
        // the FPS view is refreshed 1.8 s after the resume
        Thread.sleep(Math.max(0, resumed + 2000 - System.currentTimeMillis()));
        // Runs the main looper's due work, the FPS refresh among it.
        shadowOf(Looper.getMainLooper()).idle();
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            System.out.println(item.tag + ": " + item.msg);
        System.out.println("FPS view: " + fpsView(controller.get()).getText());
        controller.pause().stop().destroy();
    }

    /** Waits until camera.shown holds as many files as camera.frames. */
    static void awaitShownFrames(long timeoutMs) throws InterruptedException {
        String frames = System.getProperty("camera.frames");
        String shown = System.getProperty("camera.shown");
        long end = System.currentTimeMillis() + timeoutMs;
        // With either property unset it returns at once; it never throws on timeout, so callers
        // must check the results themselves.
        while (frames != null && shown != null && System.currentTimeMillis() < end
                && count(shown) < count(frames))
            Thread.sleep(50);
    }

    private static int count(String dir) {
        String[] names = new File(dir).list();
        // A missing or unreadable folder counts as empty.
        return names == null ? 0 : names.length;
    }

    static TextView fpsView(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Takes the content view's last child as the FPS text, so the activity must add that view
        // last.
        return (TextView) content.getChildAt(content.getChildCount() - 1);
    }

    static AREngineBase engine(MainActivity activity) throws ReflectiveOperationException {
        // Reads arEngine by reflection, with access checks turned off.
        Field field = MainActivity.class.getDeclaredField("arEngine");
        field.setAccessible(true);
        return (AREngineBase) field.get(activity);
    }
}

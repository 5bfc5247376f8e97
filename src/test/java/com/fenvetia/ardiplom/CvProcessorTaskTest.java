/*
 * Tests two ways of running a processor off the caller's thread: a task with myTask and a single
 * worker thread. Each draws on a black 64x64 frame. Success shows only as some nonzero byte in the
 * frame, and each wait is capped at 10 s.
 */
package com.fenvetia.ardiplom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CvProcessorTaskTest {
    @BeforeClass
    public static void loadOpenCv() {
        // OpenCV's native library must be loaded once before any Mat is made.
        System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
    }

    private static Mat black() {
        return new Mat(64, 64, CvType.CV_8UC4, Scalar.all(0));
    }

    private static boolean drawn(Mat frame) {
        // reshape(1) gives one channel, which countNonZero needs; a nonzero byte in any channel
        // counts.
        return Core.countNonZero(frame.reshape(1)) > 0;
    }

    @Test
    public void asyncTaskDrawsOnTheFrameAndStopLetsItStartAgain() throws Exception {
        CvProcessorTaskAT task = new CvProcessorTaskAT();
        Mat frame = black();
        assertTrue(task.start(frame));
        // Waits for the task's result, then idles the main looper so the completion step runs and
        // busy is cleared.
        task.myTask.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(task.isBusy());
        assertTrue(drawn(frame));
        // After each stop a new start must return true again.
        task.stop();
        assertTrue(task.start(black()));
        task.stop();
        assertTrue(task.start(black()));
    }

    @Test
    public void threadTaskHandsEachFrameToOneWorkerThatStopEnds() throws Exception {
        CvProcessorTaskBase task = new CvProcessorTaskBase();
        Mat first = black();
        Mat second = black();
        assertTrue(task.start(first));
        CvProcessorThread worker = task.thread;
        long end = System.currentTimeMillis() + 10000;
        // Polls until the frame shows drawing and the task is idle; both waits share one 10 s
        // deadline.
        while ((!drawn(first) || task.isBusy()) && System.currentTimeMillis() < end)
            Thread.sleep(10);
        assertTrue(task.start(second));
        // The second frame goes to the same worker, not a new thread.
        assertSame(worker, task.thread);
        while ((!drawn(second) || task.isBusy()) && System.currentTimeMillis() < end)
            Thread.sleep(10);
        assertTrue(drawn(second));
        task.stop();
        // stop must end the worker's run, so join returns and the thread terminates.
        worker.join(10000);
        assertEquals(Thread.State.TERMINATED, worker.getState());
    }
}

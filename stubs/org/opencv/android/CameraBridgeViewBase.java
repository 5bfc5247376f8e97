package org.opencv.android;

import android.content.Context;
import android.view.SurfaceView;

import java.io.File;
import java.util.Arrays;

import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * Stand-in for OpenCV's Android camera view and the camera device (not served). Once enabled, a
 * thread hands the listener one RGBA frame for each image file in the folder named by the system
 * property camera.frames, in name order; each frame the listener returns is what the screen
 * shows, written as an image file of the same name into the folder named by camera.shown when
 * that is set.
 */
public abstract class CameraBridgeViewBase extends SurfaceView {

    /**
     * Only rgba() is offered, while OpenCV's frame also gives gray().
     */
    public interface CvCameraViewFrame {
        Mat rgba();
    }

    public interface CvCameraViewListener2 {
        void onCameraViewStarted(int width, int height);

        void onCameraViewStopped();

        Mat onCameraFrame(CvCameraViewFrame inputFrame);
    }

    protected int mCameraIndex;
    private CvCameraViewListener2 mListener;
    private Thread mThread;

    public CameraBridgeViewBase(Context context, int cameraId) {
        super(context);
        // The id is kept but selects nothing, where OpenCV's view opens that camera.
        mCameraIndex = cameraId;
    }

    public void setCvCameraViewListener(CvCameraViewListener2 listener) {
        mListener = listener;
    }

    public void enableView() {
        if (mThread != null)
            return;
        // Frames start at once, while OpenCV's view waits until its surface exists.
        mThread = new Thread(this::deliverFrames, "camera");
        mThread.start();
    }

    public void disableView() {
        if (mThread == null)
            return;
        mThread.interrupt();
        try {
            mThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        mThread = null;
        if (mListener != null)
            mListener.onCameraViewStopped();
    }

    private void deliverFrames() {
        String framesDir = System.getProperty("camera.frames");
        String shownDir = System.getProperty("camera.shown");
        File[] files = framesDir == null ? null : new File(framesDir).listFiles();
        if (files == null || mListener == null)
            return;
        Arrays.sort(files);
        if (shownDir != null)
            new File(shownDir).mkdirs();
        boolean started = false;
        for (File file : files) {
            if (Thread.currentThread().isInterrupted())
                return;
            Mat image = Imgcodecs.imread(file.getPath());
            if (image.empty())
                continue;
            Mat rgba = new Mat();
            Imgproc.cvtColor(image, rgba, Imgproc.COLOR_BGR2RGBA);
            if (!started) {
                mListener.onCameraViewStarted(rgba.cols(), rgba.rows());
                started = true;
            }
            Mat shown = mListener.onCameraFrame(() -> rgba);
            if (shownDir != null && shown != null) {
                Imgproc.cvtColor(shown, image, Imgproc.COLOR_RGBA2BGR);
                Imgcodecs.imwrite(new File(shownDir, file.getName()).getPath(), image);
            }
        }
    }
}

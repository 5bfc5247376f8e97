package org.opencv.android;

/**
 * Stand-in for OpenCV's Android SDK (org.opencv.android, not served): how OpenCVLoader reports.
 */
public interface LoaderCallbackInterface {
    int SUCCESS = 0;
    /**
     * OpenCV's other status codes are absent.
     */
    int INIT_FAILED = 0xff;

    void onManagerConnected(int status);
}

package org.opencv.android;

import android.content.Context;

import org.opencv.core.Core;

/**
 * Stand-in for OpenCV's Android SDK and the OpenCV Manager app (not served): loads the machine's
 * OpenCV Java library and tells the callback whether that worked.
 */
public class OpenCVLoader {
    public static final String OPENCV_VERSION_2_4_6 = "2.4.6";

    public static boolean initAsync(String version, Context appContext, LoaderCallbackInterface callback) {
        int status = LoaderCallbackInterface.SUCCESS;
        try {
            System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
        } catch (UnsatisfiedLinkError e) {
            status = LoaderCallbackInterface.INIT_FAILED;
        }
        // Calls back before returning, unlike OpenCV's asynchronous loader; the version is ignored
        // and the result always true.
        callback.onManagerConnected(status);
        return true;
    }
}

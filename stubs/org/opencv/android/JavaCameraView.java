package org.opencv.android;

import android.content.Context;

/**
 * Stand-in for OpenCV's Android camera view (not served): the camera with the given id; see
 * CameraBridgeViewBase for where its frames come from.
 */
public class JavaCameraView extends CameraBridgeViewBase {
    /**
     * Opens no camera, unlike OpenCV's version, which drives android.hardware.Camera.
     */
    public JavaCameraView(Context context, int cameraId) {
        super(context, cameraId);
    }
}

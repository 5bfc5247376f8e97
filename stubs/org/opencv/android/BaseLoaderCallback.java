package org.opencv.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for OpenCV's Android SDK (org.opencv.android, not served): a callback whose default
 * only reports a failed load.
 */
public abstract class BaseLoaderCallback implements LoaderCallbackInterface {
    protected Context mAppContext;

    public BaseLoaderCallback(Context context) {
        mAppContext = context;
    }

    @Override
    public void onManagerConnected(int status) {
        // Failure is only logged, where OpenCV's class also shows an error dialog.
        if (status != SUCCESS)
            Log.e("OpenCVLoader", "OpenCV could not be loaded, status " + status);
    }
}

/*
 * Connects an OpenCV camera view to a frame processor and measures the camera frame rate. Init
 * stores the context, engine and view, registers this object as the view's listener and builds a
 * loader callback that loads the native library and then enables the view. onResume starts that
 * loading, so Init must come first. Each delivered frame is counted, flipped according to display
 * rotation, pushed to the processor and replaced by what the processor returns, and the view
 * displays the result.
 */
package com.fenvetia.ardiplom;

import android.content.Context;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.WindowManager;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.Mat;

public class CvEngineBase implements CameraBridgeViewBase.CvCameraViewListener2
{



	protected CameraBridgeViewBase cameraView;
	/**
	 * Built in Init and passed to OpenCVLoader.initAsync on every onResume; its success branch is
	 * the only place the view gets enabled.
	 */
	protected BaseLoaderCallback loaderCallback;		
	protected Context appContext;	
	
	protected int cameraId;
	protected AREngineBase engine;
	
	protected boolean isShowCamera = true;
	/**
	 * Set by the "flip" message; it inverts which rotations get the vertical flip in
	 * getMatFromFrameWithRotation.
	 */
	protected boolean flip = false;
	
	protected boolean isShowOverlay = true;
	
	protected CvProcessorBase processor;
	
	protected int frameWidth;	
	protected int frameHeight;
	
	protected int fpsValue;
	protected long fpsFrames;
	protected long fpsLastTime;
	
	public boolean Init(Context context, AREngineBase _engine, CameraBridgeViewBase _cameraView){
		boolean res = false;
		if (context != null && _cameraView != null){
			fpsLastTime = System.currentTimeMillis();
			fpsFrames = 0;
			
			engine = _engine;
			cameraView = _cameraView;
			appContext = context;
			
			loaderCallback = new BaseLoaderCallback(appContext) {
	            @Override
	            public void onManagerConnected(int status) {
	                switch (status) {
	                    case LoaderCallbackInterface.SUCCESS:
	                    {
	                        Log.i("AREngine", "OpenCV loaded successfully");

	                        // Load native library after(!) OpenCV initialization
	                        System.loadLibrary("ar-diplom-native");
	                        
	                        // Enabling the view starts frame delivery to onCameraFrame, so frames
	                        // arrive only after the native library is loaded.
	                        cameraView.enableView();
	                        
	                    } break;
	                    default:
	                    {
	                        super.onManagerConnected(status);
	                    } break;
	                }
	            }
	        };
	        
	        if (loaderCallback != null){
	        		        	
	        	cameraView.setVisibility(SurfaceView.VISIBLE);	        	
	        	cameraView.setCvCameraViewListener(this);
	        	
	        	createProcessor();
	        	if (processor != null)
	        		processor.Init(appContext);
	        	  	
	        	res = true;
	        }
		}
			
		return res;
	}
	
	public void Destroy(){
		if (cameraView != null)
			cameraView.disableView();
		
		if (processor != null)
			processor.Destroy();
	}
		
	public void onResume()
    {        
		// Loading is asynchronous: the view is enabled later from loaderCallback, so frames resume
		// only after the callback reports success.
		OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_2_4_6, appContext, loaderCallback);
		if (processor != null)
			processor.onResume();
    }
	
	public void onPause()
    {        
		if (cameraView != null)
			cameraView.disableView();
		
		if (processor != null)
			processor.onPause();
    }
	
	public boolean isShowOverlay() {
		return isShowOverlay;
	}

	public void setShowOverlay(boolean _isShowOverlay) {
		isShowOverlay = _isShowOverlay;
		if (processor != null)
			processor.setShowOverlay(isShowOverlay);		
	}
	
	public int getFPS(){
		return fpsValue;
	}
	
	public int getProcessorFPS(){
		
		return fpsValue;
	}
	
	public int getFrameWidth(){
		return frameWidth;
	}
	
	public int getFrameHeight(){
		return frameHeight;
	}
	
	public void onCameraViewStarted(int width, int height) {
		
		
	}

	public void onCameraViewStopped() {
		
	}	
	
	/**
	 * The camera view calls this for each frame and draws the returned Mat, so the processor's
	 * output replaces the camera image.
	 */
	public Mat onCameraFrame(CameraBridgeViewBase.CvCameraViewFrame inputFrame) {
		fpsWork();
		
		Mat mat = getMatFromFrameWithRotation(inputFrame, false, flip);		
			
		frameWidth = mat.width();			
		frameHeight = mat.height();
		
		if (processor != null){
			processor.pushFrame(mat);
			mat = processor.pullFrame();			
		}
			
		return mat;
    }
	

	protected void fpsWork(){
		fpsFrames++;
		long now = System.currentTimeMillis();
		if (now - fpsLastTime >= 1000){
			// This is a rounded average over the elapsed span: 31 frames in 1020 ms gives
			// 31*1000/1020 = 30.39, plus 0.5 is 30.89, cast to 30.
			fpsValue = (int) ((float)fpsFrames * 1000 / (now - fpsLastTime) + 0.5f);
			fpsFrames = 0;
			fpsLastTime = now;
		}
	}
	
	/**
	 * Picks a Core.flip code from the display rotation, where -2 marks no flip. With defaultRotate
	 * false and defaultFlip false, rotation 270 gives -1 (both axes) and rotation 0 leaves -2.
	 * With defaultRotate true and no flip, rotation 0 gives 1 and rotation 270 gives 0.
	 */
	protected Mat getMatFromFrameWithRotation(CameraBridgeViewBase.CvCameraViewFrame inputFrame, boolean defaultRotate, boolean defaultFlip){		
		WindowManager wm = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
		int rotation = wm.getDefaultDisplay().getRotation();
    	
    	Mat res = inputFrame.rgba();    	
    	int flipCod = -2;
		if (defaultRotate)
			flipCod = 1; //horizontally
		
		// a 270 degree rotation inverts the requested vertical flip
		if ((rotation == Surface.ROTATION_270 && !defaultFlip) || (rotation != Surface.ROTATION_270 && defaultFlip)){
			if (defaultRotate)
				flipCod = 0; //vertically
			else
				flipCod = -1; //both
		}
			
		if (flipCod != -2)
			Core.flip(res, res, flipCod);
				
		return res;
	}
	
	protected void createProcessor(){
		processor = new CvProcessorBase();
	}		
	
	/**
	 * Unknown codes are ignored. A non-numeric cameraId throws NumberFormatException to the
	 * caller, and parseBoolean treats any text other than "true" as false.
	 */
	public void onMessage(String code, String message){
		if ("cameraId".equals(code))				
			cameraId = Integer.parseInt(message);
		else if ("flip".equals(code))
			flip = Boolean.parseBoolean(message);				
	}
	
}

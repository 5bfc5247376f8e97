/*
 * Runs the face detection processor on each camera frame and forwards its text result to the
 * rendering side. Unlike the base Init, this Init does not create the processor. Instead, the
 * loader callback frees any previous processor, creates a new one and reapplies the stored mode,
 * smile threshold and overlay flag, so these fields must always hold the current settings. Each
 * frame is flipped with defaultRotate true and processed, and its text is sent to GL as a
 * "FaceData" message.
 */
package com.fenvetia.ardiplom;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceView;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

public class CvEngineLive2D extends CvEngineBase
{
			
	
	/**
	 * When false, the whole returned frame is painted black after processing, overlay rectangles
	 * included.
	 */
	protected boolean isShowImage = true;
	protected int mode = 0;
	/**
	 * The fraction of frames in the processor's window that must contain a smile; a value of 1
	 * requires every frame to have one.
	 */
	protected float smileTreshold = 1;
	
	
	@Override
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
	                        
	                        // The processor is created inside the success callback because its
	                        // Init calls native methods, so it must follow loadLibrary above. Each
	                        // resume comes here again, so the previous processor is freed first.
	                        if (processor != null)
	                        	processor.Destroy();
	                        // The casts below need createProcessor to return a
	                        // CvProcessorFaceDetection; any other type throws ClassCastException
	                        // here.
	                        createProcessor();
	    		        	if (processor != null){
	    		        		// mode, threshold and overlay may have been set before this
	    		        		// processor existed, so they are applied here.
	    		        		processor.Init(appContext);		        		
	    		        		((CvProcessorFaceDetection) processor).setMode(mode);   
	    		        		((CvProcessorFaceDetection) processor).setSmileTreshold(smileTreshold);
	    		        		processor.setShowOverlay(isShowOverlay);
	    		        	}
	    		        	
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

	        	res = true;
	        }	        
		}					
		return res;
	}

	protected void createProcessor(){
		processor = new CvProcessorFaceDetection();
	}
	
	@Override
	public Mat onCameraFrame(CameraBridgeViewBase.CvCameraViewFrame inputFrame) {
		fpsWork();
    	
		// With defaultRotate true, rotation 0 and no flip give a horizontal mirror, while rotation
		// 270 gives a vertical flip instead.
		Mat mat = getMatFromFrameWithRotation(inputFrame, true, flip);		
			
		frameWidth = mat.width();			
		frameHeight = mat.height();		
				
		if (processor != null){
			processor.pushFrame(mat);			
			mat = processor.pullFrame();	
			String data = processor.pullStringData();
			engine.sendMessage(AREngineBase.MSG_ENUM.TO_GL, "FaceData", data);
		}
		
		if (!isShowImage)
			mat.setTo(new Scalar(0, 0, 0));
			
		return mat;
    }
	
	@Override
	public void onMessage(String code, String message){
		super.onMessage(code, message);		
		
		Log.i("AREngine", "msg to cv" + message);
		// Only the text "1" shows the image; any other value hides it.
		if ("showImage".equals(code))				
			isShowImage = "1".equals(message);
		else if ("smileTreshold".equals(code)){
			try {					
			   // The message is a percentage, so "75" becomes 0.75. A non-numeric value is ignored
			   // and the old threshold stays.
			   int tresh =  Integer.parseInt(message);

			   smileTreshold = tresh * 0.01f;
			   if (processor != null)
				   ((CvProcessorFaceDetection) processor).setSmileTreshold(smileTreshold);
			  } catch(NumberFormatException nfe) {
			}
		} else if ("mode".equals(code)){
			// A non-numeric mode throws NumberFormatException to the caller. The stored mode is
			// also applied to any processor created later.
			mode = Integer.parseInt(message);			
			if (processor != null)
				((CvProcessorFaceDetection) processor).setMode(mode);
		}			
	}
	

	
}

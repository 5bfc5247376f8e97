/*
 * Init builds both engines through createEngines and gives each this AREngineBase, so either side
 * can reach the other through sendMessage. Lifecycle calls always reach the CV engine first, then
 * the GL engine. The FPS text reads both engines' counters each time it is asked for.
 */
package com.fenvetia.ardiplom;

import android.content.Context;
import android.opengl.GLSurfaceView;

import org.opencv.android.CameraBridgeViewBase;

/**
 * Pairs an OpenCV engine (camera image, detection, 2D overlay) with a GL engine (3D overlay) and
 * passes messages and lifecycle calls between the activity and both.
 */
public class AREngineBase
{
	public enum MSG_ENUM { TO_CV, TO_GL }

	protected CvEngineBase cvEngine;
	protected GlEngineBase glEngine;

	protected boolean isShowFPS = true;

	/**
	 * Subclasses override this to put in their own engines; Init calls it first, so any other
	 * method called before Init meets null engines.
	 */
	public void createEngines(){
		cvEngine = new CvEngineBase();
		glEngine = new GlEngineBase();
	}

	public boolean Init(Context context, CameraBridgeViewBase cameraView, GLSurfaceView glView){
		createEngines();
		// Both Init calls always run, even when the first fails, because the results are combined
		// only afterwards.
		boolean cvRes = cvEngine.Init(context, this, cameraView);
		boolean glRes = glEngine.Init(context, this, glView);
		return cvRes && glRes;
	}

	/**
	 * Any value other than TO_CV, null included, goes to the GL engine.
	 */
	public void sendMessage(MSG_ENUM to, String code, String message){
		if (to == MSG_ENUM.TO_CV)
			cvEngine.onMessage(code, message);
		else
			glEngine.onMessage(code, message);
	}

	public void onResume(){
		cvEngine.onResume();
		glEngine.onResume();
	}

	public void onPause(){
		cvEngine.onPause();
		glEngine.onPause();
	}

	public void Destroy(){
		cvEngine.Destroy();
		glEngine.Destroy();
	}

	public void setShowCVOverlay(boolean isShow){
		cvEngine.setShowOverlay(isShow);
	}

	public void setShowGLOverlay(boolean isShow){
		glEngine.setShowOverlay(isShow);
	}

	public void setShowFPS(boolean isShow){
		isShowFPS = isShow;
	}

	public String getFPSString(){
		if (!isShowFPS)
			return "";
		// Reads the renderer's count directly, so this needs the renderer that the GL engine's
		// Init sets.
		return "CV fps: " + cvEngine.getFPS() + "  GL fps: " + glEngine.renderer.getFPS();
	}
}

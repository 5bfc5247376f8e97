/*
 * pushFrame stores the frame and runs process on it. After that, pullFrame returns the same Mat,
 * and pullStringData returns the last text a subclass set through pushStringData.
 */
package com.fenvetia.ardiplom;

import android.content.Context;

import org.opencv.core.Mat;

/**
 * Processes each camera frame in place and keeps a text result. The base lets the frame pass
 * through unchanged.
 */
public class CvProcessorBase
{
	protected Context appContext;
	protected Mat frame;
	protected String stringData;
	protected boolean isShowOverlay = true;

	public void Init(Context _context){
		appContext = _context;
	}

	public void Destroy(){
		frame = null;
	}

	public void onResume(){
	}

	public void onPause(){
	}

	public void setShowOverlay(boolean _isShowOverlay){
		isShowOverlay = _isShowOverlay;
	}

	/**
	 * Always reports success; a subclass's process changes the pushed Mat itself, so the caller's
	 * frame holds the result.
	 */
	public boolean pushFrame(Mat _frame){
		frame = _frame;
		process();
		return true;
	}

	public Mat pullFrame(){
		return frame;
	}

	/**
	 * Null until a subclass first calls pushStringData.
	 */
	public String pullStringData(){
		return stringData;
	}

	protected void pushStringData(String _stringData){
		stringData = _stringData;
	}

	protected void process(){
	}
}

/*
 * Processes one frame at a time on an AsyncTask that outlines the top-left quarter in yellow and
 * blurs the frame in place. start refuses a new frame while the task is busy or while the previous
 * task object is still held, so clean or stop must run before the next start. The task's callbacks
 * set and clear isBusy on the UI thread.
 */
package com.fenvetia.ardiplom;

import android.os.AsyncTask;
import android.util.Log;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class CvProcessorTaskAT extends CvProcessorTaskBase
{
	protected boolean isBusy = false;
	
	protected MyTask myTask = null;
	
	public void clean(){
		super.clean();
		myTask = null;			
		isBusy = false;
	}
	
	public boolean start(Mat _frame){
		if (isBusy() || myTask != null)
			return false;
		
		frame = _frame;
		try {
			myTask = new MyTask();
			// The task draws into this same Mat, so the caller's frame is changed without a copy.
			myTask.execute(frame);			
		} catch (IllegalThreadStateException ex){
			Log.i("AREngine", "Can't start async task");
			myTask = null;
			return false;
		}
		
		startTime = System.currentTimeMillis();
		
		Log.i("AREngine", "Async Task notifyed");
		return true;
	}
	
	public void stop(){
		if (myTask != null)
			myTask.cancel(true);
		clean();
	}
		
	public boolean isBusy(){
		return isBusy;
	}
	
	class MyTask extends AsyncTask<Mat, Void, Void> {
		protected Mat rgb = null;
	    @Override
	    protected Void doInBackground(Mat... p) {
	        rgb = p[0];
            if (rgb != null){              
                Imgproc.rectangle(rgb, new Point(0,0), new Point(rgb.width() / 2, rgb.height() / 2), new Scalar(255,255, 0));	                        
            	Imgproc.GaussianBlur(rgb, rgb, new Size(3,3), 2);
            }		                	
 	        return null;
	    }
	    
	    @Override
	    protected void onPreExecute() {
	    	// isBusy is set and cleared on the UI thread, bracketing the whole background run.
	    	// After cancel, onCancelled runs instead of onPostExecute, so stop clears isBusy through
	    	// clean.
	    	isBusy = true;
	        super.onPreExecute();
	    }

	    // Runs on the UI thread after doInBackground
	    @Override
	    protected void onPostExecute(Void result) {
	        super.onPostExecute(result);
	        isBusy = false;
	    }
	}

}

/*
 * Hands frames to one long-lived CvProcessorThread through wait and notify on the thread object.
 * start creates and starts the thread on first use, then stores the frame in it and wakes it. stop
 * interrupts and drops the thread, so the next start builds a new one.
 */
package com.fenvetia.ardiplom;

import android.os.Handler;
import android.util.Log;

import org.opencv.core.Mat;

public class CvProcessorTaskBase 
{
	protected Mat frame;
	protected Handler handler;
	protected CvProcessorThread thread;
	protected long startTime;
	
	public void clean(){
		frame = null;
		startTime = 0;
	}
	
	public boolean start(Mat _frame){		
		// The frame is stored before the busy and null checks, so it is kept even when start
		// returns false.
		frame = _frame;
		try {
			if (isBusy() || _frame == null)
				return false;
			
			if (thread == null){
				thread = new CvProcessorThread();																
			}
			
			try {
				// A Thread can be started only once, so the worker is started when new and later
				// frames go to it.
				if (thread.getState() == Thread.State.NEW)
					thread.start();
			} catch (IllegalThreadStateException ex){
				Log.i("AREngine", "Can't start thread");
				thread = null;
				return false;
			}
			startTime = System.currentTimeMillis();
			
			synchronized (thread) {
				thread.frame = _frame;
				thread.notifyAll();				
			}
			Log.i("AREngine", "Thread notifyed");
        } catch (Exception e) {
            e.printStackTrace();
        }
		
		return true;
	}
	
	public void stop(){
		if (thread != null){
			synchronized (thread) {
				thread.interrupt();
				thread = null;
			}
		}
		clean();
	}
	
	public boolean isBusy(){
		return thread != null && thread.getState() == Thread.State.RUNNABLE;
	}
	
	public boolean isEmpty(){
		return frame == null;
	}
	
	public long getStartTime(){
		return startTime;
	}
}

package com.fenvetia.ardiplom;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

/**
 * Worker that waits until it is given a frame, then draws on it.
 */
public class CvProcessorThread extends Thread 
{
	public Mat frame = null;
	
	@Override
	public void run(){
		super.run();
        while (true) {        	
        	// It waits only while frame is null. Once set, the frame is never cleared here, so the
        	// loop keeps drawing on it. An interrupt ends the wait but not the loop.
        	if (frame == null) {
                try {
                    synchronized (this) {
                        wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        	
            if (frame != null){
                Imgproc.rectangle(frame, new Point(0,0), new Point(frame.width() / 2, frame.height() / 2), new Scalar(255,255, 0), 25);
            }
        }
	}
}

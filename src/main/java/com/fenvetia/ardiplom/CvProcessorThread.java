package com.fenvetia.ardiplom;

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
        	// It waits while frame is null and clears the frame once drawn. An interrupt ends the
        	// loop.
        	synchronized (this) {
        	if (frame == null) {
                try {
                        wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
            }
        	
            if (frame != null){
                Imgproc.rectangle(frame, new Point(0,0), new Point(frame.width() / 2, frame.height() / 2), new Scalar(255,255, 0), 25);
                frame = null;
            }
        	}
        }
	}
}

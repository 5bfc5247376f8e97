/*
 * Detects faces, smiles and eyes in each frame through native cascade detectors, and turns the
 * results into overlay rectangles and a text record. Init creates one native detector per cascade
 * file and Destroy frees them; both need the native library already loaded. process works on a
 * half-size gray copy and scales the rectangles back to frame size. It also smooths the smile flag
 * over a window of frames and derives a tilt angle from two eyes, then writes "Face x y smile
 * angle faceCount mode".
 */
package com.fenvetia.ardiplom;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;

public class CvProcessorFaceDetection extends CvProcessorBase 
{

	
    protected CascadeClassifier faceDetector = null;    
    protected CascadeClassifier smileDetector = null; 
    
    /**
     * These are native detector handles, where 0 means absent; process does nothing while the face
     * handle is 0.
     */
    protected long faceNativeObject = 0;
    protected long smileNativeObject = 0;
    protected long eyeNativeObject = 0;
    
    /**
     * Allocated on the first processed frame, so the gray sizes stay fixed from that frame on.
     */
    protected Mat grayMap = null;
    protected Mat grayMapBig = null;
    /**
     * statCounter counts the frames in the current smile window, up to statLimit, and
     * smileAccumulator counts those frames that had a smile.
     */
    protected int statCounter = 0;
    protected int smileAccumulator = 0;
    
    private int mAbsoluteFaceSize   = 0;
    
    private int mode = 0;
    
    
    protected String cascadeDirName  = "cascades";    
    protected String cascadeFileNameSmile  = "haarcascade_smile.xml";
    protected String cascadeFileNameEye  = "haarcascade_eye.xml";
    protected String cascadeFileNameFace  = "haarcascade_frontalface_alt.xml";
    
    protected int statLimit = 20;
    protected float smileTreshold = 1;
    
    protected int grayWidth;
    protected int grayHeight;
    protected float graySizeMultiplier = 0.5f;
    /**
     * The share of the gray height used as the face size: a 720-row frame gives 360 gray rows, and
     * 360*0.15 = 54 pixels.
     */
    private float mRelativeFaceSize   = 0.15f;
    
    public void setSmileTreshold(float smileTreshold) {
		this.smileTreshold = smileTreshold;
		Log.i("AREngine", "tresh " + smileTreshold);
	}


    public void Init(Context _context){
    	super.Init(_context);

    	faceNativeObject = createDetectorNativeObject(cascadeDirName, cascadeFileNameFace);
    	smileNativeObject = createDetectorNativeObject(cascadeDirName, cascadeFileNameSmile);
    	eyeNativeObject = createDetectorNativeObject(cascadeDirName, cascadeFileNameEye);
    }
    
    // copies the cascade from the assets to a private file and loads it natively
    protected long createDetectorNativeObject(String dir, String filename){
    	long res = 0;
    	try {
    		// Copies cascades/<name> from the assets to a file of the same name in the app's
    		// private cascades directory, replacing any earlier copy, because the native loader
    		// takes a file path.
    		InputStream is = appContext.getAssets().open(dir + "/" + filename);
            File cascadeDir = appContext.getDir(dir, Context.MODE_PRIVATE);
            File mCascadeFile = new File(cascadeDir, filename);
            
            FileOutputStream os = new FileOutputStream(mCascadeFile);
            
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = is.read(buffer)) != -1) {
                os.write(buffer, 0, bytesRead);
            }
            is.close();
            os.close();
            
            res = nativeCreateObject(mCascadeFile.getAbsolutePath(), 0);
            cascadeDir.delete();
                        
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("AREngine", "Failed to load cascade. Exception thrown: " + e);
        }
    	return res;
    }
    
    @Override    
    public void Destroy(){
    	nativeDestroyObject(faceNativeObject);
    	faceNativeObject = 0;
    	nativeDestroyObject(smileNativeObject);
    	smileNativeObject = 0;
    	nativeDestroyObject(eyeNativeObject);
    	eyeNativeObject = 0;
    	super.Destroy();
    }
    
    @Override    
    public boolean pushFrame(Mat _frame){  
    	return super.pushFrame(_frame);
    }

    @Override    
    public Mat pullFrame(){  
    	return super.pullFrame();
    }
    
    @Override    
    protected void process(){  
    	if (grayMap == null){
    		// The gray image is half the frame size, so a 1280x720 frame gives 640x360.
    		grayWidth = Math.round(frame.width() * graySizeMultiplier);
    		grayHeight = Math.round(frame.height() * graySizeMultiplier);
    		grayMap = new Mat(grayWidth, grayHeight, CvType.CV_8UC1);
    		grayMapBig = new Mat(frame.width(), frame.height(), CvType.CV_8UC1);
    	}
    	if (frame != null && faceNativeObject != 0){
        	Imgproc.cvtColor(frame, grayMapBig, Imgproc.COLOR_RGBA2GRAY);
        	Imgproc.resize(grayMapBig, grayMap, new Size(grayWidth, grayHeight));        
                			        
            if (mAbsoluteFaceSize == 0) {
                int height = grayMap.rows();
                // A size that rounds to 0 is not stored, so the computation is tried again on the
                // next frame.
                if (Math.round(height * mRelativeFaceSize) > 0) {
                    mAbsoluteFaceSize = Math.round(height * mRelativeFaceSize);
                }
            }
            
	        MatOfRect faces = new MatOfRect();
	        MatOfRect smiles = new MatOfRect();
	        MatOfRect eyes = new MatOfRect();	       
	        
	        // eyes are detected only in mode 0
	        if (mode == 0){
	        	// mAbsoluteFaceSize is passed as both the minimum and the maximum face size.
	        	nativeDetectFaceSmile(faceNativeObject, smileNativeObject, eyeNativeObject, grayMap.getNativeObjAddr(), faces.getNativeObjAddr(), smiles.getNativeObjAddr(), eyes.getNativeObjAddr(), mAbsoluteFaceSize, mAbsoluteFaceSize);
	        } else {
	        	nativeDetectFaceSmile(faceNativeObject, smileNativeObject, 0, grayMap.getNativeObjAddr(), faces.getNativeObjAddr(), smiles.getNativeObjAddr(), eyes.getNativeObjAddr(), mAbsoluteFaceSize, mAbsoluteFaceSize);
	        }
	
	        Rect[] facesArray = faces.toArray();
	        Rect[] smilesArray = smiles.toArray();
	        Rect[] eyesArray = eyes.toArray();
	        
	       
	        // This is the default record when no face is found. With several faces, each one
	        // overwrites it, so the center of the last face is sent.
	        stringData = "Face 0 0";                    
	        float sizeMul = 1.0f/graySizeMultiplier;
	        for (int i = 0; i < facesArray.length; i++) {
	        	Rect rect = facesArray[i];
	        	// Scaled in place by 1/0.5 = 2 back to frame coordinates before drawing and
	        	// measuring.
	        	scaleRect(rect, sizeMul);
	        	// The center is given in thousandths of the frame size: x 200 and width 100 in a
	        	// 1280-wide frame give 250/1280*1000 = 195.
	        	float rx = 1000.0f * (rect.x + rect.width * 0.5f)/frame.width();
	        	float ry = 1000.0f * (rect.y + rect.height * 0.5f)/frame.height();
	        	stringData = "Face " + ((int)rx) + " " + ((int)ry);
	        	
	        	if (isShowOverlay)
	        		Imgproc.rectangle(frame, rect.tl(), rect.br(), new Scalar(0,255, 0), 2);        	
	        }
	        
	        boolean hasSmile = false;
	        for (int i = 0; i < smilesArray.length; i++) {
	        	Rect rect = smilesArray[i];
	        	scaleRect(rect, sizeMul);
	        	// Any smile rectangle anywhere in the gray image counts for this frame.
	        	hasSmile = true;
	        	if (isShowOverlay)
	        		Imgproc.rectangle(frame, rect.tl(), rect.br(), new Scalar(100,0, 255), 2);        	
	        }
	        
	        int smile = 0;
	        // The window resets before counting, so statCounter runs from 1 to 20. With 15 smiling
	        // frames out of 20 the ratio is 0.75, which passes a 0.75 threshold. Just after a
	        // reset, a single smiling frame alone gives a ratio of 1.
	        if (statCounter == statLimit){
	        	statCounter = 0;
	        	smileAccumulator = 0;
	        }
	        statCounter++;
	        smileAccumulator += hasSmile?1:0;
	        
	        float ratio = (float)smileAccumulator / statCounter;
	        smile = ratio >= smileTreshold?1:0;
        	stringData += " " + smile;	        	          
	        float angle = 0;
	        
	        Point eye1 = null;
			Point eye2 = null;
				
	        for (int i = 0; i < eyesArray.length; i++) {
	        	Rect rect = eyesArray[i];
	        	scaleRect(rect, sizeMul);
	        	
	        	// Eye centers are taken only when exactly two eyes are found; otherwise the eyes
	        	// are only drawn and the angle stays 0.
	        	if (eyesArray.length == 2){
		        	if (i == 0)
	        			eye1 = new Point(rect.x + rect.width * 0.5f, rect.y + rect.height * 0.5f);
		        	if (i == 1) 
	        			eye2 = new Point(rect.x + rect.width * 0.5f, rect.y + rect.height * 0.5f);	
	        	} 
	        		
	        	if (isShowOverlay)
	        		Imgproc.rectangle(frame, rect.tl(), rect.br(), new Scalar(255,0, 50), 2);        	
	        }
	        		
	        
			if (eye1 != null && eye2 != null){
				if (eye2.x < eye1.x){
					Point t = eye1;
					eye1 = eye2;
					eye2 = t;
				}
				
				Point middle = new Point((eye1.x + eye2.x) * 0.5, (eye1.y + eye2.y) * 0.5);
				// Both distances are non-negative, so angleRad lies between 0 and pi/2, and the
				// sign comes from the eye heights below. For eyes at (100,100) and (200,110), the
				// middle is (150,105) and atan2(5,50) = 0.0997; times 282.6 this gives about
				// 28.17, which is sent as 28166.
				float angleRad = (float) Math.atan2(Math.abs(eye1.y - middle.y), Math.abs(eye1.x - middle.x));		    
				angle = angleRad * 282.6f;
				// The angle is negative when the left eye is lower in the image, meaning it has
				// the larger y.
				if (eye1.y > eye2.y)
					angle = -angle;
				// Tilts above 45 in these units are reported as 0.
				if (Math.abs(angle) > 45)
					angle = 0;
				
				Log.i("AREngine", "Angle: " + angle);
			}
	        
			// format: Face x y smile angle*1000 faceCount mode
			stringData+= " " + (int)(1000 * angle);	
			stringData+= " " + facesArray.length;
			stringData+= " " + mode;		        
    	}  	
    }
    
    protected void scaleRect(Rect r, float mul){
    	r.x = Math.round(r.x * mul);
    	r.y = Math.round(r.y * mul);
    	r.width = Math.round(r.width * mul);
    	r.height = Math.round(r.height * mul);	    	
    }
    
    @Override    
    public String pullStringData(){  
    	return super.pullStringData();
    }
    
    @Override    
    protected void pushStringData(String _stringData){  
    		
    }
    
    /**
     * Any value other than 0 turns off eye detection, and with it the angle.
     */
    protected void setMode(int m){
    	mode = m;
    }
    
    /**
     * Static natives that work on the handles returned by nativeCreateObject; the engines' loader
     * callback loads their library.
     */
    private static native long nativeCreateObject(String cascadeFileName, int minFaceSize);

    private static native void nativeDestroyObject(long thiz);

    private static native void nativeDetect(long thiz, long inputImage, long faces, int minFaceSize, int maxFaceSize);
    
    private static native void nativeDetectFaceSmile(long thizFace, long thizSmile, long thizEye, long inputImage, long faces, long smiles, long eyes, int minFaceSize, int maxFaceSize);
}

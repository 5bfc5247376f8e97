/*
 * Hosts the AR screen. It reads the saved camera id, tracking mode and flip flag, then stacks an
 * OpenCV camera view, a GL surface and an FPS label, handing the first two to an AREngineAnime.
 * Settings reach the detector as text messages through sendMessage, both at start-up and whenever
 * a menu item changes them. Mode, flip and camera choices persist in this activity's private
 * preferences and are read back in onCreate. A background thread refreshes the FPS label, and a
 * touch on the main view opens the options menu.
 */
package com.fenvetia.ardiplom;

import android.app.Activity;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvetia.arlive2ddiplom.R;

import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.JavaCameraView;

public class MainActivity extends Activity implements View.OnTouchListener  {

	private final String SAVED_CAMERA_ID = "saved_camera_id";
    private final String SAVED_LIVE2D_MODE_ID = "saved_live2d_mode_id";
    private final String SAVED_CAMERA_FLIP = "saved_flip_id";
	
	private CameraBridgeViewBase cvCameraView;
	private GLSurfaceView glSurfaceView;
    /**
     * Cycles through 20, 30 … 110 in steps of 10 and wraps back to 10. Any value above 100 is
     * labelled "never".
     */
    private int smileTreshold = 100;
    private int live2d_mode = 0;
    private boolean camera_flip = false;
    /**
     * Modes run from 0 to this value: 0 is shown as "Mode copy" and 1 as "Mode track".
     */
    private final int live2d_mode_max = 1;

    private AREngineBase arEngine;

    //fps textview
    private TextView fpsTextView;
    private Thread fpsTextThread;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        //get saved camera id or 0
        SharedPreferences sPref = getPreferences(MODE_PRIVATE);
        int camId = sPref.getInt(SAVED_CAMERA_ID, 0);
        // A stored id outside the device's camera range falls back to 0. With one camera, a saved
        // id of 1 gives 1 + 1 > 1, so camId becomes 0.
        if (camId + 1 > Camera.getNumberOfCameras()) camId = 0;

        this.live2d_mode = sPref.getInt(SAVED_LIVE2D_MODE_ID, 0);
        if(this.live2d_mode > this.live2d_mode_max) this.live2d_mode = 0;

        this.camera_flip = sPref.getBoolean(SAVED_CAMERA_FLIP, false);


        // The layout must be set before findViewById can find the touch target.
        setContentView(R.layout.activity_main);


        //CvCamera Java
        this.cvCameraView = new JavaCameraView(this, camId);
        //GLView
        this.glSurfaceView = new GLSurfaceView(this);
        //Fps text
        this.fpsTextView = new TextView(this);
        this.fpsTextView.setTextColor(0xffff0000);

        //Gesture view (need for menu) for live2d
        View mainView = findViewById(R.id.activityMainView);
        mainView.setOnTouchListener(this);

       /*
        *  AR engine for 3D and 2D-screen rendering live opencv image
        *  including AR part.
        */
        this.arEngine = new AREngineAnime();
        // The views are added only if Init succeeds. Later lifecycle calls still reach arEngine
        // either way.
        if(this.arEngine.Init(this, this.cvCameraView, this.glSurfaceView)) {
            //Overlay views with AR engine;
            this.addContentView(cvCameraView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Views added later are stacked above earlier ones, so the GL surface sits over the
            // camera view and the FPS label sits on top.
            this.addContentView(glSurfaceView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            this.addContentView(this.fpsTextView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
            //3D(GL) above 2D(cv)
            this.glSurfaceView.setZOrderMediaOverlay(true);

            //set parametres for detector
            this.arEngine.sendMessage(AREngineBase.MSG_ENUM.TO_CV, "mode", String.valueOf(this.live2d_mode));
            this.arEngine.sendMessage(AREngineBase.MSG_ENUM.TO_CV, "flip", String.valueOf(this.camera_flip));
            this.arEngine.sendMessage(AREngineBase.MSG_ENUM.TO_CV, "cameraId", String.valueOf(camId));
        }

        //start fps
        this.startFPSTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.arEngine.onResume();
        //start fps
        this.startFPSTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.arEngine.onPause();
        // Interrupting ends the timer loop, so the label stops updating while the activity is not
        // visible.
        if(this.fpsTextThread != null) {
            this.fpsTextThread.interrupt();
            this.fpsTextThread = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.arEngine.Destroy();
        if(this.fpsTextThread != null) {
            this.fpsTextThread.interrupt();
            this.fpsTextThread = null;
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		this.getMenuInflater().inflate(R.menu.main, menu);
        MenuItem item = menu.findItem(R.id.action_live2d_mode);
        item.setTitle(this.live2d_mode == 0 ? "Mode copy" : "Mode track");
        menu.findItem(R.id.action_flipCamera).setChecked(this.camera_flip);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
        boolean state;
		switch (item.getItemId()) {
			case R.id.action_swap_camera: {
                //save newCameraId
                SharedPreferences sPref = getPreferences(MODE_PRIVATE);
                int camId = sPref.getInt(SAVED_CAMERA_ID, 0);
                // Toggles only between 0 and 1. The value is read again only in onCreate, which is
                // why the toast asks for a restart.
                camId = (camId == 0) ? 1 : 0;
                SharedPreferences.Editor ed = sPref.edit();
                ed.putInt(SAVED_CAMERA_ID, camId);
                ed.commit();

				Toast.makeText(getBaseContext(), "Restart app to change camera.", Toast.LENGTH_SHORT).show();
				return true;
			}
			case R.id.action_showCamera: {
				state = item.isChecked();
				state = !state;
				item.setChecked(state);
				
				//send  message to detector for send image to GUI
				this.arEngine.sendMessage(AREngineBase.MSG_ENUM.TO_CV, "showImage", state ? "1" : "0");

				return true;
			}
			case R.id.action_smile_treshold: {
				smileTreshold += 10;	
				// Example: 100 becomes 110 and shows "never"; one more press gives 120, which
				// wraps to 10.
				if(smileTreshold > 110) smileTreshold = 10;
				this.arEngine.sendMessage(AREngineBase.MSG_ENUM.TO_CV, "smileTreshold", Integer.toString(smileTreshold));
				item.setTitle("smile treshold " + (smileTreshold > 100 ? "never" : smileTreshold) + "%");
				return true;
			}
            case R.id.action_2DOverlay:
            {
                state = item.isChecked();
                state = !state;
                item.setChecked(state);

                // The checkbox toggles, and the new state goes to the engine directly rather than
                // through a detector message.
                this.arEngine.setShowCVOverlay(state);

                return true;
            }
            case R.id.action_3DOverlay:
            {
                state = item.isChecked();
                state = !state;
                item.setChecked(state);

                this.arEngine.setShowGLOverlay(state);

                return true;
            }
            case R.id.action_showFPS:
            {
                state = item.isChecked();
                state = !state;
                item.setChecked(state);

                this.arEngine.setShowFPS(state);
                this.fpsTextView.setVisibility(state ? View.VISIBLE : View.INVISIBLE);

                return true;
            }
            case R.id.action_about:
            {
                Toast.makeText(
                        getBaseContext(),
                "не дипломная работа\ndeveloper@mail.example\ncode.example/ar-live2d", Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.action_live2d_mode:
            {
                this.live2d_mode++;
                // Increments and wraps past live2d_mode_max, then saves the mode and sends it so
                // it survives a restart.
                if (this.live2d_mode > this.live2d_mode_max)this.live2d_mode = 0;
                item.setTitle(this.live2d_mode == 0 ? "Mode copy" : "Mode track");

                SharedPreferences sPref = getPreferences(MODE_PRIVATE);
                SharedPreferences.Editor ed = sPref.edit();
                ed.putInt(SAVED_LIVE2D_MODE_ID, this.live2d_mode);
                ed.commit();

                this.arEngine.sendMessage(AREngineBase.MSG_ENUM.TO_CV, "mode", String.valueOf(this.live2d_mode));
                return true;
            }
            case R.id.action_flipCamera:
            {
                // The toggled checkbox state becomes the stored flip value.
                item.setChecked(!item.isChecked());
                this.camera_flip = item.isChecked();

                SharedPreferences sPref = getPreferences(MODE_PRIVATE);
                SharedPreferences.Editor ed = sPref.edit();
                ed.putBoolean(SAVED_CAMERA_FLIP, this.camera_flip);
                ed.commit();

                this.arEngine.sendMessage(AREngineBase.MSG_ENUM.TO_CV, "flip", String.valueOf(this.camera_flip));
                return true;
            }
		}
		// Items not matched above go to the default handling.
		return super.onOptionsItemSelected(item);
	}

    protected void startFPSTimer() {
        // stop a timer that is still running so it is not leaked
        if(this.fpsTextThread != null) {
            this.fpsTextThread.interrupt();
        }
        this.fpsTextThread = new Thread() {
            @Override
            public void run() {
                try {
                    while (!this.isInterrupted()) {
                        // An interrupt during the 1800 ms sleep throws InterruptedException,
                        // ending the loop through the empty catch. An interrupt between sleeps is
                        // caught by the isInterrupted check.
                        Thread.sleep(1800);
                        // The TextView may be changed only on the UI thread, so the update is
                        // posted there.
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(MainActivity.this.arEngine != null) MainActivity.this.fpsTextView.setText(MainActivity.this.arEngine.getFPSString());
                            }
                        });
                    }
                } catch (InterruptedException e) {
                }
            }
        };
        this.fpsTextThread.start();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Log.i("AREngine", "touch: " + event.getX() + " " + event.getY());
        this.openOptionsMenu();
        // Returning false leaves the event unconsumed. The menu opens on every touch event passed
        // in, not only on a tap.
        return false;
    }
}

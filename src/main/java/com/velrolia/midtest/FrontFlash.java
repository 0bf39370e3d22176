/*
 * Runs the same torch check as Flash but on camera 1. onCreate opens it once, starts the preview,
 * selects torch mode and shows whether that worked; the OK and error buttons finish with 1 or -1.
 * onPause releases the camera with the flash off, and onResume reopens it in torch mode when a
 * camera had been open before the pause. A reader and a writer on an LED brightness node can also
 * be prepared, keeping the node's first character in mFlashvalue.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class FrontFlash extends Activity{

    static final String TAG = "Midtest-FrontFlash";

    private TextView mTextView;
    
    /**
     * Holds what FileReader.read() returned in prepareFileAccess: the first character's code, or
     * -1 when the node is empty.
     */
    private int mFlashvalue;

    /**
     * This static field is separate from Flash.camera. It is cleared by destroy() and onPause().
     */
    private static Camera camera = null;
    /**
     * Set whenever a camera is opened and kept after release; releaseCamera needs it for the
     * flash-off step, and onResume treats non-null with a null camera as a camera released by a
     * pause.
     */
    private Parameters parameters = null;
   
    private FileReader  mFlashLedReader = null;
    private FileWriter  mFlashLedWriter = null;
	private final String flashledfileName = "/sys/class/leds/blue/brightness";

    private void releaseCamera() {
        if (camera != null) {
            parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
            camera.stopPreview();
            camera.release();
            camera = null;     
        }
    }

    private void destroy(int result) {
        releaseCamera();
        Intent mIntent = new Intent();     
        setResult(result, mIntent);     
        finish();
    }
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            destroy(1);
        }
    };

    View.OnClickListener listener2 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	destroy(-1);
        }
    };

    /**
     * The writer is opened before the read, so the value read comes after the node was opened for
     * writing; any IOException returns false and leaves the streams opened so far assigned.
     */
    boolean prepareFileAccess() {
		boolean ret = true;
		try{
			mFlashLedReader = new FileReader(flashledfileName);
			mFlashLedWriter = new FileWriter(flashledfileName);
			mFlashvalue = mFlashLedReader.read();
		}
		catch(IOException ex){
			ex.printStackTrace();
			ret = false;
		}
		return ret;
	}

    /**
     * Camera.open(int) is static, so calling it through the null field opens camera 1; failures
     * throw RuntimeException, which onResume catches.
     */
    private void FlashLedControl(boolean isTurnOn) {
        if (camera == null) {
            //turn on led flashlight when camera is null
            camera = camera.open(1);
            camera.startPreview();
            parameters = camera.getParameters();     
            parameters.setFlashMode(Parameters.FLASH_MODE_TORCH);
            camera.setParameters(parameters);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.frontflash);
    mTextView = (TextView)findViewById(R.id.info);
    mTextView.setText(getString(R.string.flashledtest).toString());
    Button okButton = (Button)findViewById(R.id.ok_button);
    Button errorButton = (Button)findViewById(R.id.error_button);
    okButton.setOnClickListener(listener);
    errorButton.setOnClickListener(listener2);
    if (camera == null) {
        // Camera.open throws RuntimeException when it cannot connect; camera then stays null and
        // the error text is shown.
        try {
            camera = camera.open(1);
        } catch (RuntimeException e) {
            camera = null;
        }
    }
    // A single attempt, unlike Flash: a failure leaves camera null and goes straight to the error
    // text.
    if(camera != null){
        camera.startPreview();
        parameters = camera.getParameters();     
        parameters.setFlashMode(Parameters.FLASH_MODE_TORCH);
        camera.setParameters(parameters);
        mTextView.setText(getString(R.string.work_well).toString());
    }else{
    	mTextView.setText(getString(R.string.work_error).toString());
    }
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only a camera that onCreate opened and onPause released is reopened; after a failed
        // first open parameters is null and nothing is retried.
        if (camera == null && parameters != null) {
            try {
                FlashLedControl(true);
            } catch (RuntimeException e) {
                mTextView.setText(getString(R.string.work_error).toString());
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event){

       // hardware keys are swallowed so the test ends only through the buttons
       boolean handled = true;
       switch (event.getKeyCode()) {
       case KeyEvent.KEYCODE_HOME:
       case KeyEvent.KEYCODE_CALL:
       case KeyEvent.KEYCODE_ENDCALL:
       case KeyEvent.KEYCODE_DPAD_UP:
       case KeyEvent.KEYCODE_DPAD_DOWN:
       case KeyEvent.KEYCODE_DPAD_LEFT:
       case KeyEvent.KEYCODE_DPAD_RIGHT:
       case KeyEvent.KEYCODE_DPAD_CENTER:
       case KeyEvent.KEYCODE_VOLUME_UP:
       case KeyEvent.KEYCODE_VOLUME_DOWN:
       case KeyEvent.KEYCODE_POWER:
       case KeyEvent.KEYCODE_CAMERA:
       case KeyEvent.KEYCODE_ENTER:
       case KeyEvent.KEYCODE_HEADSETHOOK:
       case KeyEvent.KEYCODE_FOCUS:
       case KeyEvent.KEYCODE_BACK:
       case KeyEvent.KEYCODE_MENU:
       case KeyEvent.KEYCODE_SEARCH:
            // These return true without reaching the default dispatch, so Back does not close the
            // screen.
            break;
       default:
           handled = super.dispatchKeyEvent(event);
           break;
       }
       return handled;
   }
}

/*
 * Runs a camera capture test. onCreate inserts an empty JPEG entry into the media store, calls the
 * subclass's setCamera, then launches an ACTION_IMAGE_CAPTURE intent that writes into that entry.
 * onActivityResult shows a downsampled preview and enables the OK button only on success. Both
 * buttons go through destroy, which deletes the captured image and may also delete the entry with
 * the next id, then finishes with result 1 or -1. A HOME key-up does the same with result 2. A
 * system property is set to "1" in onCreate and back to "0" in onDestroy.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemProperties;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public abstract class CameraBaseActivity extends Activity {
	private final String TAG = "Midtest-camera";
	public final int CAMERA_BACK = 1;
	public final int CAMERA_FRONT = 2;
	public final int CAPTURE_REQUEST = 2;
	protected TextView mTextView;
	private Bitmap mBitmap;
	protected int mCameraId = CAMERA_BACK;
	private ImageView mImage;
	/**
	 * When true, deletePicture also tries the media entry whose id is one above mUri's. It is set
	 * true once the capture activity is launched and set false when the capture result is not
	 * RESULT_OK.
	 */
	private boolean  needDeleteMore = true;
	/**
	 * Media store entry created in onCreate. The capture app writes to it, and showPicture and
	 * deletePicture read it. It stays null if the insert returns null.
	 */
	private Uri mUri;
	protected Button local_ok_button;
	private String pic_path = "/sdcard/cittest.jpg"; 
	private int mId;
	/**
	 * Shared exit path for both buttons: cleanup first, then report res to the caller.
	 */
	private void destroy(int res) {
			deletePicture();
			Intent mIntent = new Intent(); 
			setResult(res, mIntent);
			finish();
	}

	/**
	 * Called from onCreate before the intent is built, so an implementation must set mCameraId
	 * here. CAMERA_FRONT adds the camera-facing extra.
	 */
	public abstract void setCamera(); 
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.camera_preview);
		local_ok_button = (Button) findViewById(R.id.ok_button);
		Button errorButton = (Button) findViewById(R.id.error_button);
		local_ok_button.setOnClickListener(listener);
		errorButton.setOnClickListener(listener2);
		mTextView = (TextView) findViewById(R.id.testinfo);
		mImage = (ImageView) findViewById(R.id.captured_image);
		SystemProperties.set("persist.sys.camcal_change", "1");
		setCamera();
		
		// OK stays disabled until onActivityResult reports a successful capture.
		local_ok_button.setEnabled(false);
		
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		ContentValues cv = new ContentValues();
		cv.put(MediaStore.Images.Media.DISPLAY_NAME, "captrued_image");
		cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		// Passing this Uri as EXTRA_OUTPUT makes the camera app save the full image into this
		// entry.
		mUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
		
        try{
        	intent.putExtra(MediaStore.EXTRA_OUTPUT, mUri);
        	if (mCameraId == CAMERA_FRONT) {
            	intent.putExtra("android.intent.extras.CAMERA_FACING",1);
            }
            intent.putExtra("flash-mode", "on");
	    	Log.i(TAG, "go to camera screen");
	        startActivityForResult(intent, CAPTURE_REQUEST);	
	        needDeleteMore = true;
        }catch(Exception e){
            // Reached if building or launching the intent throws, for example when no activity can
            // handle the capture action.
            local_ok_button.setEnabled(false);
            mTextView.setText(R.string.Fail);
            Log.e(TAG, "go to camera fail", e);
        }
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		
	}

	@Override
	public void onDestroy() {
		SystemProperties.set("persist.sys.camcal_change", "0");
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode , int resultCode , Intent data ){
	    // Only a RESULT_OK reply to CAPTURE_REQUEST counts as a pass. A cancel or any other code
	    // shows Fail and turns off the extra-entry deletion.
	    if (requestCode == CAPTURE_REQUEST && resultCode == RESULT_OK) {
            local_ok_button.setEnabled(true);
            showPicture(mImage);
			Log.i(TAG, " capture file uri " + mUri);  
        } else {
        	needDeleteMore = false;
            local_ok_button.setEnabled(false);
            mTextView.setText(R.string.Fail);            
        }
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Returning true marks the event as consumed.
		boolean ret = true;
		switch(event.getKeyCode()) {
			case KeyEvent.KEYCODE_HOME:
				// Acting only on key up makes one press finish the activity once. Result 2 keeps
				// it distinct from the buttons' 1 and -1.
				if (event.getAction() == KeyEvent.ACTION_UP) {
					deletePicture();
					Intent mIntent = new Intent(); 
					setResult(2, mIntent);
					finish();
				}
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_CALL:
			case KeyEvent.KEYCODE_ENDCALL:
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_FOCUS:
			case KeyEvent.KEYCODE_POWER:
			case KeyEvent.KEYCODE_CAMERA:
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_HEADSETHOOK:
			case KeyEvent.KEYCODE_SEARCH:
				// These keys are consumed without action, so they neither close the screen nor
				// reach the views.
				break;
			default:
				ret = super.dispatchKeyEvent(event);
				break;
		}
		return ret;
	}


	private void showPicture(ImageView im) {
		if (mUri != null) {
			try {
				InputStream is = getContentResolver().openInputStream(mUri);
 				BitmapFactory.Options opt = new BitmapFactory.Options();
				// Decodes at a quarter of the width and height; for example, 4000x3000 becomes
				// 1000x750, one sixteenth of the pixels.
				opt.inSampleSize = 4;
				try {
					mBitmap = BitmapFactory.decodeStream(is, null, opt);
				} finally {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			    im.setImageBitmap(mBitmap);
			  } catch (FileNotFoundException e) {
				  e.printStackTrace();
			  }
		}
   	}
	
	private void deletePicture() {
		if(mBitmap != null) {
			// Frees the preview's pixel memory; every caller finishes the activity right after
			// this.
			mBitmap.recycle();
		}
		ContentResolver cr = getContentResolver();
		Log.i(TAG, " to delete " + mUri);

		Uri nextUri = null;
		// For a Uri ending in ".../media/57", index points at the last '/', picId becomes "57" and
		// nextUri ends in "58".
		int index = mUri != null ? mUri.toString().lastIndexOf('/') : -1;
		// The camera app may store a second image under the next id; remove it too.
		if (needDeleteMore && (index > 0)) {
			String picId = mUri.toString().substring(index + 1 , mUri.toString().length());				
			try {
				int id = Integer.parseInt(picId);
				id += 1;
				nextUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
				Log.i(TAG, "nextUri = " + nextUri);
			} catch( NumberFormatException e) {
				e.printStackTrace();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		if (mUri != null) {
			// DATA holds the file path, so both the media row and the file on disk can be removed.
			String[] projection = new String[] { MediaStore.Images.ImageColumns.DATA };
			Cursor c = cr.query(mUri, projection, null, null, null);
			if(c != null && c.moveToFirst()) {
				try {
					Log.i(TAG, " delete file path " + c.getString(0));
					File f = new File(c.getString(0));
					cr.delete(mUri, null, null);
					f.delete();
				} catch (Exception e) {
					Log.e(TAG, " delete file exception ", e);
				}
			}
			if (nextUri != null) {
				// The next-id entry is removed only if a query on it returns a row.
				Cursor c1 = cr.query(nextUri, projection, null, null, null);
				if(c1 != null && c1.moveToFirst()) {
					try {
						Log.i(TAG, " delete file path " + c1.getString(0));
						File f = new File(c1.getString(0));
						cr.delete(nextUri, null, null);
						f.delete();
					} catch (Exception e) {
						Log.e(TAG, " delete file exception ", e);
					}
				}
				if(c1 != null) {
					c1.close();
				}
			}
			// The first cursor is closed only after the next-id entry has been handled.
			if(c != null) {
				c.close();
			}
		}
	}

	View.OnClickListener listener = new View.OnClickListener() {
		public void onClick( View v)
		{
			// Pass result.
			destroy(1);
		}
	};

	View.OnClickListener listener2 = new View.OnClickListener() {
		public void onClick( View v)
		{
			// Fail result.
			destroy(-1);
		}
	};

}

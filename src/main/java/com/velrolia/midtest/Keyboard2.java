/*
 * Runs a hardware key test screen. On creation it reads res/xml/keytest.xml, turns each enabled
 * key entry into a bit in TEST_OK and shows that key's image. dispatchKeyEvent then turns each
 * recognised key event into the same bit in mTestResult and colours the image green. When the
 * pressed bits equal TEST_OK, timeout_exit is posted after TIME_EXIT milliseconds; otherwise it
 * fires 30 seconds after onCreate and swaps to the pass/fail layout, enabling Pass only on an
 * exact match. The buttons, or a released Home key on that screen, end the activity with result 1,
 * -1 or 2, while media buttons are routed to the nested receiver between onResume and onDestroy.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;
import android.view.IWindowManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Keyboard2 extends Activity {

	private final String TAG = "keyboard";
	IWindowManager mWm;
	/**
	 * Bit mask of the keys the XML asks to test, built by readFromXml, with one bit per key: for
	 * example power 0x0001, volume up 0x0002 and home 0x0100, so a file enabling those three gives
	 * 0x0103.
	 */
	private int TEST_OK = 0x0000;
	/**
	 * Bits of the keys pressed so far, using the same bit per key as TEST_OK. It is static, so
	 * every instance of this activity shares it, and onCreate clears it before the XML is read.
	 */
	private static int mTestResult = 0x0000;
	private ImageView mPower;
	private ImageView mVolumeUp;
	private ImageView mVolumeDown;
	private ImageView mUp;
	private ImageView mDown;
	private ImageView mLeft;
	private ImageView mRight;
	private ImageView mCenter;
	private ImageView mHome;
	private ImageView mMenu;
	private ImageView mBack;
	private ImageView mSearch;
	private ImageView mCall;
	private ImageView mEndcall;
	private ImageView mcamera;
	private ImageView mPlayPause;
	private ImageView mNext;
	private ImageView mPrevious;
	private ImageView mAppSwitch;
	private AudioManager mAudioManager;

	/**
	 * Delay in milliseconds between the key event that completes the match and the result screen.
	 */
	private final int TIME_EXIT = 500;

	/**
	 * False while the key layout is shown, so Home counts as a tested key; timeout_exit sets it
	 * true, after which a released Home key closes the activity.
	 */
	private boolean home_key_enable = false;
	/**
	 * Event time of the last key passed to dispatchKeyEvent.
	 */
	private long m_keyEventTime = 0;
	/**
	 * Bit of the last recognised key, or -1 before any is pressed.
	 */
	private int m_keyTempView = -1;

	/**
	 * Sets the result code with an empty Intent and finishes: 1 for Pass, -1 for Fail, 2 for Home
	 * on the result screen.
	 */
	private void destroy(int res) {
		Intent mIntent = new Intent();
		setResult(res, mIntent);
		finish();
	}

	private Handler timeout_handler = new Handler();
	/**
	 * Builds the result screen, either 30 seconds after onCreate or TIME_EXIT after the pressed
	 * bits match TEST_OK, whichever comes first.
	 */
	private Runnable timeout_exit = new Runnable() {
		public void run() {
			// Every matching key event posts this runnable again, and key down and key up each
			// count, so copies still queued, such as the 30 second post, are removed here and do
			// not rebuild the screen.
			timeout_handler.removeCallbacks(timeout_exit);
			setContentView(R.layout.passorfail);
			// Set only after the layout swap, so from here on Home acts as an exit key instead of
			// a tested key.
			home_key_enable = true;
			TextView info = (TextView) findViewById(R.id.info);
			Button pass = (Button) findViewById(R.id.ok_button);
			Button fail = (Button) findViewById(R.id.error_button);
			pass.setOnClickListener(pass_listener);
			fail.setOnClickListener(fail_listener);
			Log.d(TAG, "clee::mTestResult==" + mTestResult + ",TEST_OK=="
					+ TEST_OK);
			// Pass needs an exact match: a pressed key that the XML does not list adds a bit
			// TEST_OK lacks, e.g. TEST_OK 0x0003 with volume down also pressed gives 0x0007 and
			// Fail. If the XML enables no keys and none is pressed, both are 0 and the result is
			// Success.
			if (mTestResult == TEST_OK) {
				info.setText(getString(R.string.test_result).toString() + ":  "
						+ getString(R.string.Success));
				pass.setEnabled(true);
			} else {
				info.setText(getString(R.string.test_result).toString() + ":  "
						+ getString(R.string.Fail));
				pass.setEnabled(false);
			}

		}
	};

	View.OnClickListener pass_listener = new View.OnClickListener() {
		public void onClick(View v) {
			destroy(1);
		}
	};

	View.OnClickListener fail_listener = new View.OnClickListener() {
		public void onClick(View v) {
			destroy(-1);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Keeps the screen on, since the result can take up to 30 seconds to appear.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.keyboard);
		mPower = (ImageView) findViewById(R.id.power);
		mVolumeUp = (ImageView) findViewById(R.id.volume_up);
		mVolumeDown = (ImageView) findViewById(R.id.volume_down);
		mUp = (ImageView) findViewById(R.id.up);
		mDown = (ImageView) findViewById(R.id.down);
		mLeft = (ImageView) findViewById(R.id.left);
		mRight = (ImageView) findViewById(R.id.right);
		mCenter = (ImageView) findViewById(R.id.center);
		mHome = (ImageView) findViewById(R.id.home);
		mMenu = (ImageView) findViewById(R.id.menu);
		mBack = (ImageView) findViewById(R.id.back);
		mSearch = (ImageView) findViewById(R.id.search);
		mCall = (ImageView) findViewById(R.id.call);
		mcamera = (ImageView) findViewById(R.id.camera);
		mEndcall = (ImageView) findViewById(R.id.endcall);
		mPlayPause = (ImageView) findViewById(R.id.play_pause);
		mNext = (ImageView) findViewById(R.id.next);
		mPrevious = (ImageView) findViewById(R.id.previous);
		mAppSwitch = (ImageView) findViewById(R.id.app_switch);

		// Cleared here because the static field would otherwise keep the bits of an earlier run.
		mTestResult = 0x0000;

		// Must run after the views are found, because it makes the enabled keys' images visible
		// through these fields.
		readFromXml();

		m_keyEventTime = 0;

		// Fallback that shows the result screen after 30 seconds even if not every key was
		// pressed.
		timeout_handler.postDelayed(timeout_exit, 30000);

		m_keyTempView = -1;
	}

	public void onResume() {
		super.onResume();
		// Gets the window manager binder straight from ServiceManager and sets its test flag;
		// security and remote failures are only logged, so the test continues either way.
		mWm = IWindowManager.Stub.asInterface(ServiceManager
				.getService(Context.WINDOW_SERVICE));
		try {
			mWm.setTestFlag(true);
			Log.d(TAG, "set test flag");
		} catch (SecurityException e) {
			Log.e(TAG, "unexpected security exception");
		} catch (RemoteException e) {
			Log.e(TAG, "unexpected remote exception");
		}
		// Registers the nested receiver by component name as the media button target; onDestroy
		// unregisters the same component.
		mAudioManager.registerMediaButtonEventReceiver(new ComponentName(
				getPackageName(),
				MediaButtonIntentReceiver.class.getName()));
		android.util.Log.d("jdoe", "onResume registerMediaButtonEventReceiver: "
				+ MediaButtonIntentReceiver.class.getName());
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
		// ok_button exists only in the result layout, so while the key layout is still shown Home
		// stays a tested key.
		if (findViewById(R.id.ok_button) == null) {
			home_key_enable = false;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops a pending result screen from being built after the activity is gone.
		timeout_handler.removeCallbacks(timeout_exit);
		mAudioManager.unregisterMediaButtonEventReceiver(new ComponentName(
				getPackageName(),
				MediaButtonIntentReceiver.class.getName()));
		android.util.Log.d("jdoe", "onDestroy unregisterMediaButtonEventReceiver: "
				+ MediaButtonIntentReceiver.class.getName());
	}

	// read keytest items from res/xml/keytest.xml
	public int readFromXml() {
		// Counts every enabled testkeytype tag, including names no branch matches; the count is
		// only logged.
		int item_count = 0;
		XmlResourceParser xrp = getResources().getXml(R.xml.keytest);
		Log.d("asmith", "bjones keytest");
		try {
			// Walks all parser events; only start tags named testkeytype are used, with the first
			// attribute naming the key.
			while (xrp.getEventType() != XmlPullParser.END_DOCUMENT) {
				if (xrp.getEventType() == XmlPullParser.START_TAG) {
					// Attributes are read by position, so the enable flag must be the second
					// attribute and must be exactly yes.
					if ((xrp.getName().equals("testkeytype"))
							&& (xrp.getAttributeValue(1).equals("yes"))) {
						if (xrp.getAttributeValue(0).equals("KEY_POWER")) {
							TEST_OK = TEST_OK | 0x0001;
							mPower.setVisibility(ImageView.VISIBLE);
							Log.d(TAG, "read from KEY_POWER");
						} else if (xrp.getAttributeValue(0).equals(
								"KEY_VOLUME_UP")) {
							TEST_OK = TEST_OK | 0x0002;
							mVolumeUp.setVisibility(ImageView.VISIBLE);
							Log.d(TAG, "read from KEY_VOLUME_UP");
						} else if (xrp.getAttributeValue(0).equals(
								"KEY_VOLUME_DOWN")) {
							TEST_OK = TEST_OK | 0x0004;
							mVolumeDown.setVisibility(ImageView.VISIBLE);
							Log.d(TAG, "read from KEY_VOLUME_DOWN");
						} else if (xrp.getAttributeValue(0).equals("KEY_RESET")) {
							// KEY_RESET has a bit but no image; dispatchKeyEvent records it from
							// key code 54, which sets the same bit 0x100000.
							TEST_OK = TEST_OK | 0x0100000;
							Log.d(TAG, "read from KEY_RESET");
						} else if (xrp.getAttributeValue(0).equals("KEY_UP")) {
							Log.d("asmith", "bjones KEY_UP:");
							TEST_OK = TEST_OK | 0x0008;
							mUp.setVisibility(ImageView.VISIBLE);
						} else if (xrp.getAttributeValue(0).equals("KEY_DOWN")) {
							TEST_OK = TEST_OK | 0x0010;
							Log.d("asmith", "bjones KEY_DOWN:");
							mDown.setVisibility(ImageView.VISIBLE);
						} else if (xrp.getAttributeValue(0).equals("KEY_LEFT")) {
							TEST_OK = TEST_OK | 0x0020;
							mLeft.setVisibility(ImageView.VISIBLE);
						} else if (xrp.getAttributeValue(0).equals("KEY_RIGHT")) {
							TEST_OK = TEST_OK | 0x0040;
							mRight.setVisibility(ImageView.VISIBLE);
						} else if (xrp.getAttributeValue(0)
								.equals("KEY_CENTROL")) {
							TEST_OK = TEST_OK | 0x0080;
							mCenter.setVisibility(ImageView.VISIBLE);
						} else if (xrp.getAttributeValue(0).equals("KEY_HOME")) {
							TEST_OK = TEST_OK | 0x0100;
							mHome.setVisibility(ImageView.VISIBLE);
							Log.d(TAG, "read from KEY_HOME");
						} else if (xrp.getAttributeValue(0).equals("KEY_BACK")) {
							TEST_OK = TEST_OK | 0x0200;
							mBack.setVisibility(ImageView.VISIBLE);
							Log.d(TAG, "read from KEY_BACK");
						} else if (xrp.getAttributeValue(0)
								.equals("KEY_SEARCH")) {
							TEST_OK = TEST_OK | 0x0400;
							mSearch.setVisibility(ImageView.VISIBLE);
							Log.d(TAG, "read from KEY_SEARCH");
						} else if (xrp.getAttributeValue(0).equals("KEY_MENU")) {
							TEST_OK = TEST_OK | 0x1000;
							mMenu.setVisibility(ImageView.VISIBLE);
							Log.d(TAG, "read from KEY_MENU");
						} else if (xrp.getAttributeValue(0)
								.equals("KEY_CAMERA")) {
							TEST_OK = TEST_OK | 0x4000;
							mcamera.setVisibility(ImageView.VISIBLE);
						} else if (xrp.getAttributeValue(0).equals("KEY_CALL")) {
							TEST_OK = TEST_OK | 0x0800;
							mCall.setVisibility(ImageView.VISIBLE);
						} else if (xrp.getAttributeValue(0)
								.equals("KEY_ENDCALL")) {
							TEST_OK = TEST_OK | 0x2000;
							mEndcall.setVisibility(ImageView.VISIBLE);
						} else if (xrp.getAttributeValue(0).equals(
								"KEY_MEDIA_PLAY_PAUSE")) {
							TEST_OK = TEST_OK | 0x8000;
							mPlayPause.setVisibility(ImageView.VISIBLE);
						} else if (xrp.getAttributeValue(0).equals(
								"KEY_MEDIA_NEXT")) {
							TEST_OK = TEST_OK | 0x10000;
							mNext.setVisibility(ImageView.VISIBLE);
						} else if (xrp.getAttributeValue(0).equals(
								"KEY_MEDIA_PREVIOUS")) {
							TEST_OK = TEST_OK | 0x20000;
							mPrevious.setVisibility(ImageView.VISIBLE);
						} else if (xrp.getAttributeValue(0).equals(
								"KEY_APP_SWITCH")) {
							TEST_OK = TEST_OK | 0x40000;
							mAppSwitch.setVisibility(ImageView.VISIBLE);
						}

						item_count++;
					}
				}

				// Advances to the next event; without it getEventType would keep returning the
				// same one and the loop would not end.
				xrp.next();
				Log.d(TAG, "TEST_OK = " + TEST_OK);
				Log.d(TAG, "read from xml item count = " + item_count);
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (final Throwable e) {
		} finally {
			// Any other Throwable is caught without logging; the parser is closed on every path.
			xrp.close();
		}
		// Always returns 0; the outcome lives in TEST_OK and in which images are visible.
		return 0;
	}

	/**
	 * Handles every key event, down and up alike; since OR-ing a bit twice changes nothing, a key
	 * counts once however often it is pressed. Recognised keys return true to skip default
	 * handling, except the media keys and ENDCALL, which also reach super.dispatchKeyEvent.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		long eventtime = event.getEventTime();

		Log.d(TAG, "--" + event.getKeyCode());
		Log.d(TAG, "--eventtime" + event.getEventTime()
				+ ",TAST_OK==" + TEST_OK + ",mTestResult is : " + mTestResult);
		m_keyEventTime = eventtime;
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_HOME:
			// Before the result screen Home is a tested key; afterwards only its key up event
			// finishes the activity with result 2.
			if (!home_key_enable) {
				mHome.setBackgroundColor(Color.GREEN);
				mTestResult = mTestResult | 0x0100;
				if (mTestResult == TEST_OK) {
					// Posting here can show the result screen well before the 30 second fallback;
					// timeout_exit removes the extra posts.
					timeout_handler.postDelayed(timeout_exit, TIME_EXIT);
				}
			} else if (event.getAction() == KeyEvent.ACTION_UP) {
				destroy(2);
			}
			m_keyTempView = 0x0100;
			return true;
		case KeyEvent.KEYCODE_VOLUME_UP:
			mVolumeUp.setBackgroundColor(Color.GREEN);
			mTestResult = mTestResult | 0x0002;
			if (mTestResult == TEST_OK) {
				timeout_handler.postDelayed(timeout_exit, TIME_EXIT);
			}
			m_keyTempView = 0x0002;
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			mVolumeDown.setBackgroundColor(Color.GREEN);
			mTestResult = mTestResult | 0x0004;
			if (mTestResult == TEST_OK) {
				timeout_handler.postDelayed(timeout_exit, TIME_EXIT);
			}
			m_keyTempView = 0x0004;
			return true;
		case KeyEvent.KEYCODE_POWER:
			mPower.setBackgroundColor(Color.GREEN);
			mTestResult = mTestResult | 0x0001;
			if (mTestResult == TEST_OK) {
				timeout_handler.postDelayed(timeout_exit, TIME_EXIT);
			}
			m_keyTempView = 0x0001;
			return true;
		case KeyEvent.KEYCODE_DPAD_UP:
			mUp.setBackgroundColor(Color.GREEN);
			mTestResult = mTestResult | 0x0008;
			if (mTestResult == TEST_OK) {
				timeout_handler.postDelayed(timeout_exit, TIME_EXIT);
			}
			m_keyTempView = 0x0008;
			return true;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			mDown.setBackgroundColor(Color.GREEN);
			mTestResult = mTestResult | 0x0010;
			if (mTestResult == TEST_OK) {
				timeout_handler.postDelayed(timeout_exit, TIME_EXIT);
			}
			m_keyTempView = 0x0010;
			return true;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			mLeft.setBackgroundColor(Color.GREEN);
			mTestResult = mTestResult | 0x0020;
			if (mTestResult == TEST_OK) {
				timeout_handler.postDelayed(timeout_exit, TIME_EXIT);
			}
			m_keyTempView = 0x0020;
			return true;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			mRight.setBackgroundColor(Color.GREEN);
			mTestResult = mTestResult | 0x0040;
			if (mTestResult == TEST_OK) {
				timeout_handler.postDelayed(timeout_exit, TIME_EXIT);
			}
			m_keyTempView = 0x0040;
			return true;
		case KeyEvent.KEYCODE_DPAD_CENTER:
			mCenter.setBackgroundColor(Color.GREEN);
			mTestResult = mTestResult | 0x0080;
			if (mTestResult == TEST_OK) {
				timeout_handler.postDelayed(timeout_exit, TIME_EXIT);
			}
			m_keyTempView = 0x0080;
			return true;
		case KeyEvent.KEYCODE_MENU:
			mMenu.setBackgroundColor(Color.GREEN);
			mTestResult = mTestResult | 0x1000;
			if (mTestResult == TEST_OK) {
				timeout_handler.postDelayed(timeout_exit, TIME_EXIT);
			}
			m_keyTempView = 0x1000;
			return true;
		case KeyEvent.KEYCODE_BACK:
			mBack.setBackgroundColor(Color.GREEN);
			mTestResult = mTestResult | 0x0200;
			if (mTestResult == TEST_OK) {
				timeout_handler.postDelayed(timeout_exit, TIME_EXIT);
			}
			m_keyTempView = 0x0200;
			return true;
		case KeyEvent.KEYCODE_SEARCH:
			mSearch.setBackgroundColor(Color.GREEN);
			mTestResult = mTestResult | 0x0400;
			if (mTestResult == TEST_OK) {
				timeout_handler.postDelayed(timeout_exit, TIME_EXIT);
			}
			m_keyTempView = 0x0400;
			return true;
		case KeyEvent.KEYCODE_CALL:
			mCall.setBackgroundColor(Color.GREEN);
			mTestResult = mTestResult | 0x0800;
			if (mTestResult == TEST_OK) {
				timeout_handler.postDelayed(timeout_exit, TIME_EXIT);
			}
			m_keyTempView = 0x0800;
			return true;
		case KeyEvent.KEYCODE_ENDCALL:
			mEndcall.setBackgroundColor(Color.GREEN);
			mTestResult = mTestResult | 0x2000;
			if (mTestResult == TEST_OK) {
				timeout_handler.postDelayed(timeout_exit, TIME_EXIT);
			}
			m_keyTempView = 0x2000;
			// Leaves the switch, so after being recorded the event goes on to
			// super.dispatchKeyEvent below.
			break;
		case KeyEvent.KEYCODE_CAMERA:
			mcamera.setBackgroundColor(Color.GREEN);
			mTestResult = mTestResult | 0x4000;
			if (mTestResult == TEST_OK) {
				timeout_handler.postDelayed(timeout_exit, TIME_EXIT);
			}
			m_keyTempView = 0x4000;
			return true;
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			mPlayPause.setBackgroundColor(Color.GREEN);
			mTestResult = mTestResult | 0x8000;
			if (mTestResult == TEST_OK) {
				timeout_handler.postDelayed(timeout_exit, TIME_EXIT);
			}
			m_keyTempView = 0x8000;
			// Media keys are recorded and then passed on to the default handling.
			return super.dispatchKeyEvent(event);
		case KeyEvent.KEYCODE_MEDIA_NEXT:
			mNext.setBackgroundColor(Color.GREEN);
			mTestResult = mTestResult | 0x10000;
			if (mTestResult == TEST_OK) {
				timeout_handler.postDelayed(timeout_exit, TIME_EXIT);
			}
			m_keyTempView = 0x10000;
			return super.dispatchKeyEvent(event);
		case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			mPrevious.setBackgroundColor(Color.GREEN);
			mTestResult = mTestResult | 0x20000;
			if (mTestResult == TEST_OK) {
				timeout_handler.postDelayed(timeout_exit, TIME_EXIT);
			}
			m_keyTempView = 0x20000;
			return super.dispatchKeyEvent(event);
		case KeyEvent.KEYCODE_APP_SWITCH:
			mAppSwitch.setBackgroundColor(Color.GREEN);
			mTestResult = mTestResult | 0x40000;
			if (mTestResult == TEST_OK) {
				timeout_handler.postDelayed(timeout_exit, TIME_EXIT);
			}
			m_keyTempView = 0x40000;
			return true;
		// key code 54 is used as the reset key
		case 54:
			mTestResult = mTestResult | 0x100000;
			if (mTestResult == TEST_OK) {
				timeout_handler.postDelayed(timeout_exit, TIME_EXIT);
			}
			m_keyTempView = 0x100000;
			return true;
		// consumed without being recorded
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_FOCUS:
			return true;
		}
		// Keys not listed take default handling and leave mTestResult unchanged.
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Registered in onResume as the media button target; it only logs each intent it receives.
	 */
	public static class MediaButtonIntentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			android.util.Log.d("jdoe", "Receive MediaButtonIntent");
		}
	}
}

/*
 * Runs a configurable sequence of factory test screens and records one overall pass or fail flag
 * for item 88. onCreate loads the item list, writes an initial fail, prepares the screen and
 * radios, binds a background test service and launches item 0. Each item reports back through
 * onActivityResult: the request code is the item index and the result code chooses retest,
 * save-and-advance, continue or abort. After the last foreground item, the service's result
 * bitmask is checked against the expected mask, and failed background checks can be run again as
 * their own items. Per-item outcomes go to DBAdapter, SaveResult turns them into the final flag,
 * and FactorytestUnInit or onDestroy undo the screen, power and radio changes.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.SQLException;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.Settings;
import android.util.Log;
import android.view.IWindowManager;
import android.view.KeyEvent;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MidtestAgain extends Activity {
	private final String TAG = "MIDTEST_AGAIN";
	PowerManager mPM;
	PowerManager.WakeLock mWakeLock = null;
	IWindowManager mWm;
	/**
	 * Static brightness saved before the test forces the backlight to 100; -1 means the setting
	 * could not be read, and the restore steps skip it then.
	 */
	static int mBrightness;
	/**
	 * Total number of configured items, taken from Config after readFromXml fills it.
	 */
	private static int mTestCount = 0;
	/**
	 * Static, so it is shared by every instance of this activity in the process; true means no run
	 * is in progress, and onCreate only starts a new run while it is true.
	 */
	private static boolean mFinished = true;
	private static final String sendBroadcastAction = "com.android.External.MMITEST";
	final private int NV_TEST_INF2_I = 7235;

	private final int EVENT_TIMER_OUT = 0;

	private Timer mTimer;
	private MyTimerTask mTimerTask;
	private Handler mHandler;
	private ProgressDialog mProgressDialog;

	/**
	 * Which background checks run, read from mcheck after readFromXml has fed it each item name.
	 */
	private boolean mTestBT = false;
	private boolean mTestWIFI = false;
	private boolean mTestGPS = false;
	private boolean mTestSDCARD = false;

	/**
	 * Set when no failed background item remains to retest, which sends the flow to SaveResult
	 * instead of another item.
	 */
	private boolean mLastTest = false;

	/**
	 * One plus the number of enabled background checks, so mTestCount - mBackCount is the index of
	 * the last foreground item.
	 */
	private int mBackCount = 1;

	/**
	 * Each holds its test's bit masked out of the service result, so nonzero means passed and 0
	 * means failed or not run.
	 */
	private int mSDCardResult;
	private int mGpsResult;
	private int mWifiResult;
	private int mBTResult;
	/**
	 * Expected result mask, with one bit per enabled check: BT 0x08, Wi-Fi 0x04, GPS 0x02, SD card
	 * 0x01.
	 */
	private int mBGTestOK = 0;

	private BGWSerivce myService;

	private int UIT88 = 3;

	/**
	 * Last mask read from the service, kept so a later continue request can tell whether every
	 * background check passed.
	 */
	private int mBgTestResult = 0;
	TextView mGps;
	TextView mBt;
	TextView mWifi;
	BGWCheck mcheck;
	AudioManager am;
	/**
	 * Sets myService when the bound service connects and clears it on disconnect, so a null
	 * myService makes the background result read as 0.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			myService = null;
			Log.d(TAG, "Macle onServiceDisconnected");
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d("Macle", "Macle onServiceConnected");
			myService = ((BGWSerivce.MyBinder) service).getService();
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e(TAG, "onCreate");
		mcheck = new BGWCheck();
		// Must run before Config.get_count and the mcheck getters below, because it fills both the
		// item list and the background test flags.
		readFromXml();

		mTestCount = Config.get_count();
		Log.d(TAG, "onCreate TestCount = " + mTestCount);
		// Writes fail for item 88 up front, through a broadcast and WriteMmiFlagActivity, and
		// deletes the midtestagain.db file; only SaveResult can later record pass, so a run that
		// never finishes leaves fail.
		if (mFinished == true) {
			Intent mSendAction = new Intent(sendBroadcastAction);
			mSendAction.putExtra("MSG", "fail");
			mSendAction.putExtra("item", "88");
			mSendAction.putExtra("init", true);
			mSendAction.setAction(sendBroadcastAction);
			sendBroadcast(mSendAction);
			Intent mSendAction2 = new Intent();
			mSendAction2.putExtra("MSG", "fail");
			mSendAction2.putExtra("MMI", "88");
			Log.v(TAG, "anney::sendBroadcastAction:saveresult:fail");
			mSendAction2.setClass(MidtestAgain.this, WriteMmiFlagActivity.class);
			MidtestAgain.this.startActivity(mSendAction2);
			File file = getDatabasePath("midtestagain.db");
			if (file.exists()) {
				file.delete();
			}
		}

		mTestBT = mcheck.GetTestBT();
		mTestWIFI = mcheck.GetTestWIFI();
		mTestGPS = mcheck.GetTestGPS();
		mTestSDCARD = mcheck.GetTestSDCARD();

		// Example: with BT and GPS enabled, mBGTestOK becomes 0x08 | 0x02 = 0x0A and mBackCount
		// becomes 3.
		if (mTestBT) {
			mBGTestOK = mBGTestOK | 0x08;
			mBackCount++;
		}
		if (mTestWIFI) {
			mBGTestOK = mBGTestOK | 0x04;
			mBackCount++;
		}
		if (mTestGPS) {
			mBGTestOK = mBGTestOK | 0x02;
			mBackCount++;
		}
		if (mTestSDCARD) {
			mBGTestOK = mBGTestOK | 0x01;
			mBackCount++;
		}
		// Runs after the flags are set, because it enables only the radios chosen for testing.
		FactorytestInit();
		Intent serviceIntent = new Intent(MidtestAgain.this, BGWSerivce.class);
		serviceIntent.putExtra("BT", mTestBT);
		serviceIntent.putExtra("WIFI", mTestWIFI);
		serviceIntent.putExtra("GPS", mTestGPS);
		serviceIntent.putExtra("SDCARD", mTestSDCARD);
		// The extras tell the service which checks to run; BIND_AUTO_CREATE creates it if it is
		// not running.
		bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

		// start the first item for test
		if (mFinished) {
			Log.d(TAG, "[YH] start item(" + 0 + ")");
			try {
				// The item class is the package name plus the configured class name; if the class
				// is missing, only the stack trace is printed and no item starts.
				Class itemclass = Class.forName("com.velrolia.midtest."
						+ Config.get_item_classname(0));
				Intent in = new Intent(MidtestAgain.this, itemclass);
				MidtestAgain.this.startActivityForResult(in, 0);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}

			mFinished = false;
		} else {
			Log.d(TAG, "[YH] ignore start");
		}

		// Runs on the main thread, so the timer task posts EVENT_TIMER_OUT here before any dialog
		// or activity is touched.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				Log.i(TAG, "--jerry message handler run");
				if (message.what == EVENT_TIMER_OUT) {
					Log.i(TAG, "--jerry message show result");
					mProgressDialog.dismiss();
					showResultScreen();
				}
			}
		};
	}

	private void FactorytestInit() {

		// Puts the window manager into test mode; a security or remote failure is only logged and
		// the setup continues.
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

		mPM = (PowerManager) getSystemService(POWER_SERVICE);

		// Reads the current brightness so it can be restored; any failure stores -1 instead.
		try {
			mBrightness = Settings.System.getInt(getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS);
			Log.e(TAG, "brightness : " + mBrightness);
		} catch (Exception e) {
			mBrightness = -1;
			Log.e(TAG, e.toString());
		}
		mPM.setBacklightBrightness(100);
		mPM.setButtonLight(false);

		// The full wake lock keeps the screen on for the whole run and is released by
		// FactorytestUnInit or onDestroy, whichever runs first, because both set it to null.
		mWakeLock = mPM.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Midtest");
		mWakeLock.acquire();
		setAirplaneModeOn(false);
		Log.d(TAG, " FactorytestInit  mTestBT:" + mTestBT + "mTestWIFI:"
				+ mTestWIFI + "mTestGPS:" + mTestGPS);
		if (mTestBT) {
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
					.getDefaultAdapter();
			if (mBluetoothAdapter != null) {
				if (!mBluetoothAdapter.isEnabled()) {
					Log.d(TAG, "Macle===enable BT");
					mBluetoothAdapter.enable();
				}
			}
		}

		if (mTestWIFI) {

			try {
				WifiManager mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				int wifiState = mWifiManager.getWifiState();
				// Wi-Fi is turned on when it is disabled or still enabling; other states are left
				// alone.
				if (wifiState == mWifiManager.WIFI_STATE_DISABLED
						|| wifiState == mWifiManager.WIFI_STATE_ENABLING) {
					Log.d(TAG, "Macle===enable WIFI");
					mWifiManager.setWifiEnabled(true);
				}

			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		}
		if (mTestGPS) {
		}

	}

	private void FactorytestUnInit() {

		// Reverses FactorytestInit: releases the wake lock, restores brightness and the window
		// test flag, then turns off the BT and Wi-Fi radios only if they were under test.
		am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		am.setSpeakerphoneOn(false);
		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}
		try {
			if (mBrightness != -1)
				mPM.setBacklightBrightness(mBrightness);
			mWm.setTestFlag(false);
		} catch (SecurityException e) {
			Log.e(TAG, "unexpected security exception");
		} catch (RemoteException e) {
			Log.e(TAG, "unexpected remote exception");
		}
		try {
			mPM.setButtonLight(false);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}

		if (mTestBT) {
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
					.getDefaultAdapter();
			if (mBluetoothAdapter != null) {
				if (mBluetoothAdapter.isEnabled()) {
					Log.d(TAG, "Macle===now disable BT");
					mBluetoothAdapter.disable();
				}
			}
		}

		if (mTestWIFI) {
			try {
				WifiManager mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				if (mWifiManager.getWifiState() == mWifiManager.WIFI_STATE_ENABLED) {
					Log.d(TAG, "Macle===now disable wifi");
					mWifiManager.setWifiEnabled(false);
				}

			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		}
		if (mTestGPS) {
		}

		Log.d(TAG, "FactorytestUnInit serviceConnection=" + serviceConnection);
		// Unbinds only if getBackGroundTestResult or an earlier call has not already done so,
		// because unbinding the same connection twice throws.
		if (serviceConnection != null) {
			unbindService(serviceConnection);
			serviceConnection = null;
		}

	}

	public void setAirplaneModeOn(boolean enabling) {
		Log.d(TAG, "[Macle] setAirplaneModeOn");

		// Change the system setting
		Settings.Global.putInt(getContentResolver(),
				Settings.Global.AIRPLANE_MODE_ON, enabling ? 1 : 0);
		// Post the intent
		Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		intent.putExtra("state", enabling);
		sendBroadcast(intent);

	}

	/**
	 * Counts DB rows still marked untested or marked error. Only when both counts are 0 is pass
	 * written for item 88; otherwise fail is both broadcast and written. The return value is 1 on
	 * every path.
	 */
	private int SaveResult() {
		Cursor cur = null;
		Integer err_count = 0;
		Integer notest_count = 0;

		DBAdapter db = new DBAdapter(MidtestAgain.this, UIT88);
		db.open();

		try {
			cur = db.getResultTitle("0"); // untested
			notest_count = cur.getCount();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			cur.close();
		}

		try {
			cur = db.getResultTitle("2"); // error
			err_count = cur.getCount();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			cur.close();
		}
		db.close();
		if ((err_count + notest_count) == 0) {
			Log.d(TAG, "error_count: " + err_count + "   no test count: "
					+ notest_count);
			Intent mSendAction2 = new Intent();
			mSendAction2.putExtra("MSG", "pass");
			mSendAction2.putExtra("MMI", "88");
			Log.v(TAG, "anney::sendBroadcastAction:saveresult:pass");
			mSendAction2.setClass(MidtestAgain.this, WriteMmiFlagActivity.class);
			MidtestAgain.this.startActivity(mSendAction2);
		} else {
			Log.d(TAG, "error_count: " + err_count + "   no test count: "
					+ notest_count);
			Intent mSendAction = new Intent(sendBroadcastAction);
			mSendAction.putExtra("MSG", "fail");
			mSendAction.putExtra("item", "88");
			mSendAction.setAction(sendBroadcastAction);
			sendBroadcast(mSendAction);
			Intent mSendAction2 = new Intent();
			mSendAction2.putExtra("MSG", "fail");
			mSendAction2.putExtra("MMI", "88");
			Log.v(TAG, "anney::sendBroadcastAction:saveresult:fail");
			mSendAction2.setClass(MidtestAgain.this, WriteMmiFlagActivity.class);
			MidtestAgain.this.startActivity(mSendAction2);
		}

		return 1;
	}

	/**
	 * Reads the service's bitmask, or 0 if it is not bound, and unbinds it, since the background
	 * checks run only once per session. It then writes a pass or fail row for each enabled check.
	 * Example: a result of 0x08 with BT and GPS enabled stores Bluetooth as passed and Gps as
	 * failed.
	 */
	int getBackGroundTestResult(int requestCode) {

		mSDCardResult = 0;
		mGpsResult = 0;
		mWifiResult = 0;
		mBTResult = 0;
		int testresult = 0;

		if (myService != null) {
			testresult = myService.getTestResult();
			Log.d(TAG, "Macle BGW testresult = " + testresult);
		}
		Log.d(TAG, "getBackGroundTestResult serviceConnection="
				+ serviceConnection);
		// Clearing the connection here keeps the later unbind calls in FactorytestUnInit and
		// onDestroy from repeating it.
		if (serviceConnection != null) {
			unbindService(serviceConnection);
			serviceConnection = null;
		}
		DBAdapter db = new DBAdapter(MidtestAgain.this, UIT88);
		db.open();
		Log.d("Macle", "Macle Config.get_item_classname(requestCode) = "
				+ Config.get_item_classname(requestCode));
		if (mTestBT) {
			mBTResult = (testresult & 0x08);
			if (mBTResult != 0) {
				db.updateTitle("Bluetooth", true);
			} else {
				db.updateTitle("Bluetooth", false);
			}
		}
		if (mTestWIFI) {
			mWifiResult = (testresult & 0x04);
			if (mWifiResult != 0) {
				db.updateTitle("Wifi", true);
			} else {
				db.updateTitle("Wifi", false);
			}
		}
		if (mTestGPS) {
			mGpsResult = (testresult & 0x02);
			if (mGpsResult != 0) {
				db.updateTitle("Gps", true);
			} else {
				db.updateTitle("Gps", false);
			}
		}
		if (mTestSDCARD) {
			mSDCardResult = (testresult & 0x01);
			if (mSDCardResult != 0) {
				db.updateTitle("TCard", true);
			} else {
				db.updateTitle("TCard", false);
			}
		}

		db.close();
		Log.d(TAG, "Macle mBTResult = " + mBTResult + ", mWifiResult = "
				+ mWifiResult + "mGpsResult = " + mGpsResult + "testresult="
				+ testresult + "mBGTestOK=" + mBGTestOK);
		return testresult;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			mPM.setButtonLight(false);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		Log.d("Macle", "Macle mTestCount = " + mTestCount + ", requestCode = "
				+ requestCode + ", resultCode = " + resultCode + "mBackCount  "
				+ mBackCount);

		int testcount;

		// Aborting restores the device state and marks the run finished, so the next onCreate
		// starts over.
		if (requestCode == 0 && resultCode == -2) {
			FactorytestUnInit();
			mFinished = true;
			finish();
			return;
		} else if (requestCode < (mTestCount - mBackCount)) {
			if (resultCode == 2) {
				testItems(requestCode);
			} else if (resultCode == -1 || resultCode == 1) {
				saveItemTestResult(requestCode, resultCode == 1);
				testItems(requestCode + 1);
			}
		} else if (requestCode == mTestCount - mBackCount) {

			if (resultCode == 2) {
				testItems(requestCode);
			} else {
				if (resultCode == -1 || resultCode == 1) {
					saveItemTestResult(requestCode, resultCode == 1);

					if (mTestCount == 1) {
						if (1 == SaveResult()) {
							showAlertDialog();
						} else {
							Intent result_in = new Intent(MidtestAgain.this,
									TestResult.class);
							startActivityForResult(result_in, mTestCount);
						}
					} else {
						int temp = getBackGroundTestResult(requestCode);
						mBgTestResult = temp;
						// Exact equality is required, so a missing bit or an extra bit both lead
						// to the background result screen.
						if (temp == mBGTestOK) {
							if (1 == SaveResult()) {
								showAlertDialog();
							} else {
								Intent result_in = new Intent(
										MidtestAgain.this, TestResult.class);
								startActivityForResult(result_in, mTestCount);
							}
						} else {
							Intent result_in = new Intent(MidtestAgain.this,
									BackGroundTestResult.class);
							Bundle bundle = new Bundle();
							Log.d(TAG, "Macle mBTResult = " + mBTResult
									+ ", mWifiResult = " + mWifiResult
									+ "\nmGpsResult = " + mGpsResult
									+ ", Sdcard = " + mSDCardResult + "\n");
							bundle.putString("BTRESULT", (mBTResult != 0) ? "PASS" : "FAIL");
							bundle.putString("WIFIRESULT",
									(mWifiResult != 0) ? "PASS" : "FAIL");
							bundle.putString("GPSRESULT",
									(mGpsResult != 0) ? "PASS" : "FAIL");
							bundle.putString("SDCARDRESULT",
									(mSDCardResult != 0) ? "PASS" : "FAIL");
							result_in.putExtra("BT", mTestBT);
							result_in.putExtra("WIFI", mTestWIFI);
							result_in.putExtra("GPS", mTestGPS);
							result_in.putExtra("SDCARD", mTestSDCARD);
							result_in.putExtras(bundle);
							startActivityForResult(result_in, requestCode + 1);
						}

					}
				}

			}

		} else if (requestCode <= (mTestCount - 1)
				&& requestCode > mTestCount - mBackCount) {
			if (resultCode == 3) {
				// continue test
				Log.d("Macle", "Macle resultCode = 3");
				// Counts the enabled checks that passed before the first failed one, in BT, Wi-Fi,
				// GPS, SD card order, and starts the item at that offset. Example: request 8, BT
				// passed and GPS failed gives testcount 1, so item 9 starts.
				testcount = 0;
				if (mTestBT) {
					if (mBTResult != 0) {
						testcount = testcount + 1;

					} else {
						testItems(requestCode + testcount);
						return;
					}

				}

				if (mTestWIFI) {
					if (mWifiResult != 0) {
						testcount = testcount + 1;

					} else {
						testItems(requestCode + testcount);
						return;
					}

				}

				if (mTestGPS) {
					if (mGpsResult != 0) {
						testcount = testcount + 1;

					} else {
						testItems(requestCode + testcount);
						return;
					}

				}

				if (mTestSDCARD) {
					if (mSDCardResult != 0) {
						testcount = testcount + 1;

					} else {
						testItems(requestCode + testcount);
						return;
					}

				}

			} else if (resultCode == 2) {
				Log.d("Macle", "Macle test again");
				testItems(requestCode);
			} else if (resultCode == -1 || resultCode == 1) {
				saveItemTestResult(requestCode, resultCode == 1);
				testcount = 0;
				Log.d("Macle", "lancong ...start next item" + "mBTResult:"
						+ mBTResult + "mWifiResult:" + mWifiResult
						+ "mGpsResult:" + mGpsResult + "mSDCardResult:"
						+ mSDCardResult);
				if (mTestCount - requestCode - 1 > 0) {
					// index is the position of the finished item among the background slots; for
					// request 8 with mTestCount 10 and mBackCount 3 it is 1.
					int index = requestCode - mTestCount + mBackCount;

					// jump to the next failed background item
					findNext: {
						// Skips checks that passed or lie before the current position. Continuing
						// the example, BT is skipped (testcount 0 < 1) and a failed GPS stops the
						// search with testcount 1.
						if (mTestBT) {
							if (mBTResult != 0 || testcount < index) {
								testcount = testcount + 1;
							} else {
								break findNext;
							}

						}

						if (mTestWIFI) {
							if (mWifiResult != 0 || testcount < index) {
								testcount = testcount + 1;

							} else {
								break findNext;
							}

						}

						if (mTestGPS) {
							if (mGpsResult != 0 || testcount < index) {
								testcount = testcount + 1;
							} else {
								break findNext;
							}
						}

						if (mTestSDCARD) {
							if (mSDCardResult != 0) {
								mLastTest = true;
							}

						}
					}

					Log.d("Macle", "testItems:testcount" + testcount);
					// backgroud test only started onece,check backtested item
					// finished;
					if (mTestCount - mBackCount + 1 + testcount >= mTestCount) {
						mLastTest = true;
					}

					if (mLastTest == false) {
						testItems((mTestCount - mBackCount + 1) + testcount);
					} else {
						if (1 == SaveResult()) {
							showAlertDialog();
						} else {
							Intent result_in = new Intent(MidtestAgain.this,
									TestResult.class);
							startActivityForResult(result_in, mTestCount);
						}
					}
				} else {

					if (1 == SaveResult()) {
						showAlertDialog();
					} else {
						Intent result_in = new Intent(MidtestAgain.this,
								TestResult.class);
						startActivityForResult(result_in, mTestCount);
					}

				}

			}

		} else if (requestCode == mTestCount - 1) {
			// Maps continue to pass when every background check succeeded, and to a retest
			// otherwise.
			if (resultCode == 3) {
				// continue test
				if (mBgTestResult == mBGTestOK) {
					resultCode = 1;
				} else {
					resultCode = 2;
				}
			}
			if (resultCode == 2) {
				// test again
				Log.d("Macle", "Macle testagain2");
				testItems(requestCode);
			} else if (resultCode == -1 || resultCode == 1) {

				Log.d("Macle", "Macle start TestResult");
				saveItemTestResult(requestCode, resultCode == 1);

				if (1 == SaveResult()) {
					showAlertDialog();
				} else {
					Intent result_in = new Intent(MidtestAgain.this,
							TestResult.class);
					startActivityForResult(result_in, mTestCount);
				}
			} else if (resultCode == 3) {
				testItems(requestCode);
			}
		} else if (requestCode == mTestCount) {
			FactorytestUnInit();
			mFinished = true;
			finish();
		}

	}

	/**
	 * Starts the configured item at this index, using the index as the request code so its result
	 * comes back to the matching branch above.
	 */
	void testItems(int item) {
		try {
			Log.d("Macle", "here test again than classname is:"
					+ Config.get_item_classname(item) + "   requestcode = "
					+ item);
			Class itemclass = Class.forName("com.velrolia.midtest."
					+ Config.get_item_classname(item));
			Intent in = new Intent(MidtestAgain.this, itemclass);
			startActivityForResult(in, item);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the outcome in the DB under the item's configured class name, which is the title that
	 * SaveResult later counts.
	 */
	void saveItemTestResult(int item, boolean result) {
		DBAdapter db = new DBAdapter(MidtestAgain.this, UIT88);
		db.open();
		if (result == true) {
			db.updateTitle(Config.get_item_classname(item), true);
		} else {
			db.updateTitle(Config.get_item_classname(item), false);
		}
		db.close();

	}

	/**
	 * An external XML checked under the key "enable88" takes priority; if it loads, the bundled
	 * resource is not read.
	 */
	public int readFromXml() {

		boolean ret=PCBATest.readFromExternalXml("enable88",mcheck);
		if(ret){
			return 0;
		}
		
		XmlResourceParser xrp = MidtestAgain.this.getResources().getXml(
				R.xml.midtestagin);

		int count = 0;
		Config.Clear_testitem();
		try {
			// Each testitem start tag is stored at the next index, with its first attribute as the
			// class name and its second as the other Config value. The first attribute is also
			// passed to mcheck, which decides the background test flags.
			while (xrp.getEventType() != XmlResourceParser.END_DOCUMENT) {
				if (xrp.getEventType() == XmlPullParser.START_TAG) {
					if (xrp.getName().equals("testitem")) {
						Config.Set_item(count, xrp.getAttributeValue(0),
								xrp.getAttributeValue(1));
						mcheck.checkTestBGW(xrp.getAttributeValue(0));

						count++;
					}
				} else if (xrp.getEventType() == XmlPullParser.END_TAG) {
				} else if (xrp.getEventType() == XmlPullParser.TEXT) {
				}
				xrp.next();
			}
			Log.d(TAG, "read from xml item count = " + count);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Returning from finally makes the method return 0 on every path, including after
			// parse errors.
			xrp.close();
			return 0;
		}
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "this is Destory mWakeLock=" + mWakeLock);
		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}
		try {
			mWm.setTestFlag(false);
		} catch (SecurityException e) {
			Log.e(TAG, "unexpected security exception");
		} catch (RemoteException e) {
			Log.e(TAG, "unexpected remote exception");
		}
		try {
			if (mBrightness != -1)
				mPM.setBacklightBrightness(mBrightness);
			mPM.setButtonLight(false);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}

		Log.d(TAG, "onDestroy serviceConnection=" + serviceConnection);
		if (serviceConnection != null) {
			unbindService(serviceConnection);
			serviceConnection = null;
		}

		super.onDestroy();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean returnVale;

		// swallow the hardware keys while the test is running
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_HOME:
		case KeyEvent.KEYCODE_BACK:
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
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_SEARCH:
			// Returning true marks the key as handled, so the listed keys never reach the default
			// handling.
			returnVale = true;
			break;
		default:
			returnVale = super.dispatchKeyEvent(event);
			break;
		}

		return returnVale;
	}

	private void send_command(final String command) {
		Log.d(TAG, "send_command()");
		Process proc = null;

		try {
			proc = Runtime.getRuntime().exec(command);

			Log.d(TAG, "send command is:" + command);

			// Both output streams are drained on their own threads so the process cannot block on
			// a full pipe while waitFor waits for it to end.
			StreamGobbler errorGobbler = new StreamGobbler(proc
					.getErrorStream(), "Error");

			StreamGobbler outputGobbler = new StreamGobbler(proc
					.getInputStream(), "Output");

			errorGobbler.start();
			outputGobbler.start();
			proc.waitFor();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads a process stream line by line until end of stream, logging lines at error level when
	 * the type is "Error" and at debug level otherwise.
	 */
	class StreamGobbler extends Thread
	{
		InputStream is;
		String type;

		StreamGobbler(InputStream is, String type) {
			this.is = is;
			this.type = type;
		}

		public void run() {
			try {
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(isr);
				String line = null;
				while ((line = br.readLine()) != null) {
					if (type.equals("Error")) {
						Log.e(TAG, line);
					} else
						Log.d(TAG, line);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fires on the timer thread and only posts EVENT_TIMER_OUT, leaving the UI work to mHandler.
	 */
	class MyTimerTask extends TimerTask {

		@Override
		public void run() {
			Log.i(TAG, "--jerry timer task");
			Message msg = mHandler.obtainMessage(EVENT_TIMER_OUT);
			msg.sendToTarget();
		}

	}

	public void showResultScreen() {
		Log.i(TAG, "--jerry show result");
		Intent result_in = new Intent(MidtestAgain.this, TestResult.class);
		// Uses mTestCount as the request code, so the result lands in the final branch, which
		// cleans up and finishes.
		startActivityForResult(result_in, mTestCount);
	}

	/**
	 * Does nothing until mTimer exists; it cancels any pending task so only one 3000 ms timeout is
	 * active at a time.
	 */
	public void startWaitForSecond() {
		if (mTimer == null) {
			return;
		}

		if (mTimerTask != null) {
			mTimerTask.cancel();
		}

		mTimerTask = new MyTimerTask();
		mTimer.schedule(mTimerTask, 3000);
	}

	public void showAlertDialog() {
		// Cannot be cancelled, so the only way forward is OK, which opens the result screen.
		new AlertDialog.Builder(this).setTitle(R.string.alertdialog_title)
				.setMessage(R.string.alertdialog_message).setPositiveButton(
						android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								showResultScreen();
							}
						}).setCancelable(false).show();
	}

	/**
	 * Switches between sensors-only and off for the current user, and does nothing when that user
	 * may not share location; it returns false in that case or when the write fails.
	 */
	private boolean setLocationEnabled(boolean enabled) {
		int currentUserId = ActivityManager.getCurrentUser();
		boolean modeChanged = false;
		if (!isUserLocationRestricted(currentUserId)) {
			Log.d(TAG, "fengyun setLocationEnabled enabled=" + enabled);
			ContentResolver cr = getContentResolver();
			int mode = enabled ? Settings.Secure.LOCATION_MODE_SENSORS_ONLY
					: Settings.Secure.LOCATION_MODE_OFF;
			modeChanged = Settings.Secure.putIntForUser(cr,
					Settings.Secure.LOCATION_MODE, mode, currentUserId);
		}

		return modeChanged;
	}

	public boolean isLocationEnabled() {

		ContentResolver resolver = getContentResolver();
		// Defaults to LOCATION_MODE_OFF when the setting is absent; the result is true for every
		// mode except sensors-only.
		int mode = Settings.Secure.getIntForUser(resolver,
				Settings.Secure.LOCATION_MODE,
				Settings.Secure.LOCATION_MODE_OFF, ActivityManager
						.getCurrentUser());
		Log.d(TAG, "fengyun isLocationEnabled mode=" + mode);
		return mode != Settings.Secure.LOCATION_MODE_SENSORS_ONLY;

	}

	private boolean isUserLocationRestricted(int userId) {
		UserManager um = (UserManager) getSystemService(Context.USER_SERVICE);
		return um.hasUserRestriction(UserManager.DISALLOW_SHARE_LOCATION,
				new UserHandle(userId));
	}
}

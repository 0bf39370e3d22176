/*
 * Runs a Wi-Fi receive test screen that drives the wlarm_android command-line tool through shell
 * commands and shows how many packets arrived per 1000 counted as sent. The receiver button checks
 * a channel and a rate index, then moduledtask sends ten setup commands, one every 500 ms, with
 * the buttons disabled until it finishes. The result button runs the counters command again.
 * StreamGobbler threads parse that output into mReceivedpgk, and task, posted 500 ms later, turns
 * the change since the last reading into a percentage and moves the previous figures to the old
 * columns. A wake lock is held from onResume to onPause, and onDestroy stops the receive engine.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;

public class AE770CustomWifiRecv extends Activity
{
    private WifiManager mWifiManager = null;
    PowerManager.WakeLock mWakeLock = null;
    private TextView mTextView = null;
    private TextView mHint;
    private EditText mRFreq;
    private EditText mRate;
    /**
     * Rate values indexed by the number typed in the rate field; index 2 sends "wlarm_android rate
     * 5.5".
     */
    private double[] mRateTable = { 1, 2, 5.5, 11, 6, 9, 12, 18, 24, 36, 48, 54 };
    /**
     * Written by the StreamGobbler threads: mReceivedpgk holds the last parsed rxackucast counter,
     * and mTotalPkg holds the last rxbadplcp counter.
     */
    private int mTotalPkg, mReceivedpgk;
    private int mOldTotalPkg, mOldReceivedpgk;
    /**
     * Counter value at the previous result reading, which task subtracts to get the packets
     * received since then. It starts at 0, so the first reading counts the whole counter.
     */
    private int mLastReceivedCounter;
    /**
     * Channel and rate index accepted by receiver_listener and read by moduledtask in steps 6 and
     * 7.
     */
    private int mRecvFreq, mRecvRate;
    private int mNewTotalPkg, mNewReceivedpgk;
    private double mOldCredibility, mNewCredibility;
    private TextView mOldCre, mNewCre;
    private TextView mOldRecpkg, mNewRecpkg;
    private TextView mOldTotpkg, mNewTotpkg;
    /**
     * Matched counter lines collected by the gobbler threads; it is cleared on each result click
     * and shown by task.
     */
    StringBuilder mGlobal_sb = new StringBuilder();
    Button local_exit_button;
    Button local_result_button;
    Button local_receiver_button;
    private Handler timeout_handler = new Handler();
    PowerManager mPM;
    String temp;
    /**
     * State of moduledtask: step selects the next command and temp holds its text.
     */
    int step;

    public void onCreate(Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);
	this.setContentView(R.layout.ae770customwifirecv);

	mTextView = (TextView) this.findViewById(R.id.main_textview);
	mHint = (TextView) this.findViewById(R.id.hint);
	mRFreq = (EditText) this.findViewById(R.id.freq2);
	mRate = (EditText) this.findViewById(R.id.rate);

	Log.d("LANCONG ", "AE770CustomWifiRecv");

	mNewCre = (TextView) this.findViewById(R.id.newcredibility);
	mOldCre = (TextView) this.findViewById(R.id.oldcredibility);
	mNewRecpkg = (TextView) this.findViewById(R.id.newrecvpkg);
	mOldRecpkg = (TextView) this.findViewById(R.id.oldrecvpkg);
	mNewTotpkg = (TextView) this.findViewById(R.id.newsendpkg);
	mOldTotpkg = (TextView) this.findViewById(R.id.oldsendpkg);

	local_exit_button = (Button) this.findViewById(R.id.exit_button);
	local_exit_button.setOnClickListener(listener);
	local_result_button = (Button) this.findViewById(R.id.result_button);
	local_result_button.setOnClickListener(result_listener);
	local_receiver_button = (Button) this.findViewById(R.id.receiver_button);
	local_receiver_button.setOnClickListener(receiver_listener);

	mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
	mWifiManager.setWifiEnabled(false);

	mOldReceivedpgk = 0;
	mOldTotalPkg = 0;
	mNewReceivedpgk = 0;
	mNewTotalPkg = 0;
	mOldCredibility = 0.0;
	mNewCredibility = 0.0;

	mReceivedpgk = 0;
	mTotalPkg = 0;
	// Every reading is measured against a fixed 1000 packets sent; the totals shown never come
	// from the parsed counters.
	mNewTotalPkg = 1000;
	mOldTotalPkg = 1000;

	mOldTotpkg.setText("" + mOldTotalPkg);
	mNewTotpkg.setText("" + mNewTotalPkg);
    }

    @Override
    public void onStart()
    {
	super.onStart();
	Log.e("Midtest-AE770CustomWifiRecv", "++ ON START ++");

	send_command("setprop ctl.start openwifi");
	Log.d("Midtest-AE770CustomWifiRecv", "setprop ctl.start openwifi");

    }

    @Override
    public void onPause()
    {
	// Releases the lock acquired in onResume, so the two calls stay paired across each pause and
	// resume.
	mWakeLock.release();
	super.onPause();

    }

    @Override
    public void onDestroy()
    {
	// Stops the receive packet engine that step 8 of moduledtask starts.
	String start = "wlarm_android pkteng_stop rx";
	send_command(start);
	super.onDestroy();

    }

    @Override
    public void onResume()
    {
	super.onResume();
	mPM = (PowerManager) getSystemService(Context.POWER_SERVICE);
	// A new FULL_WAKE_LOCK is created and acquired on each resume, keeping the screen and CPU on
	// while the test is in front.
	mWakeLock = mPM.newWakeLock(PowerManager.FULL_WAKE_LOCK, "AE770CustomWifiRecv");
	mWakeLock.acquire();
    }

    private Runnable task = new Runnable()
    {

	public void run()
	{
	    Log.d("Midtest-AE770CustomWifiRecv", "run--" + 20 + "seconds exit,return fail");

	    // Drops any still-pending post of task, such as one from a second result click within 500
	    // ms.
	    timeout_handler.removeCallbacks(task);

	    mGlobal_sb.append("\n");

	    mTextView.setText(mGlobal_sb);

	    if (0 == mNewTotalPkg) {
		mNewTotalPkg = 1000;
		mNewReceivedpgk = mReceivedpgk;
		mNewCredibility = (double) 100 * mNewReceivedpgk / mNewTotalPkg;

	    } else {
		// The previous "new" reading becomes the "old" one. With a received counter of 1850 and
		// 900 at the previous reading, new received is 950 and new credibility is 100 * 950 / 1000
		// = 95.0.
		mOldTotalPkg = 1000;
		mOldReceivedpgk = mNewReceivedpgk;
		mOldCredibility = mNewCredibility;

		mNewTotalPkg = 1000;
		mNewReceivedpgk = mReceivedpgk - mLastReceivedCounter;
		mLastReceivedCounter = mReceivedpgk;
		mNewCredibility = (double) 100 * mNewReceivedpgk / mNewTotalPkg;
	    }

	    DecimalFormat formatter = new DecimalFormat();
	    formatter.setGroupingSize(4);

	    mOldTotpkg.setText(mOldTotalPkg + "");
	    mOldRecpkg.setText(mOldReceivedpgk + "");
	    mOldCre.setText(formatter.format(mOldCredibility) + "");
	    mNewTotpkg.setText(mNewTotalPkg + "");
	    mNewRecpkg.setText(mNewReceivedpgk + "");
	    mNewCre.setText(formatter.format(mNewCredibility) + "");

	}
    };

    private Runnable moduledtask = new Runnable()
    {

	public void run()
	{
	    // Each run sends one command and reposts itself 500 ms later. Because the first post is
	    // 500 ms after the click, steps 0 to 9 run from 0.5 s to 5 s, and the Over state follows
	    // at 5.5 s.
	    switch (step) {
	    case 0:
		// The buttons stay disabled until step reaches 10, so no second sequence or result reading
		// can start during setup.
		local_exit_button.setEnabled(false);
		local_result_button.setEnabled(false);
		local_receiver_button.setEnabled(false);
		temp = "wlarm_android disassoc";
		Log.d("macle", "temp = " + temp);
		break;
	    case 1:
		temp = "wlarm_android down";
		Log.d("macle", "temp = " + temp);
		break;
	    case 2:
		temp = "wlarm_android mpc 0";
		Log.d("macle", "temp = " + temp);
		break;
	    case 3:
		temp = "wlarm_android up";
		Log.d("macle", "temp = " + temp);
		break;
	    case 4:
		temp = "wlarm_android PM 0";
		Log.d("macle", "temp = " + temp);
		break;
	    case 5:
		temp = "wlarm_android scansuppress 1";
		Log.d("macle", "temp = " + temp);
		break;
	    case 6:
		temp = "wlarm_android channel " + mRecvFreq;
		Log.d("macle", "temp = " + temp);
		break;
	    case 7:
		// The rate field was checked to be an index into mRateTable before step 0 was posted.
		temp = "wlarm_android rate " + mRateTable[mRecvRate];
		Log.d("macle", "temp = " + temp);
		break;
	    case 8:
		temp = "wlarm_android pkteng_start 00:11:22:33:44:55 rx";
		Log.d("macle", "temp = " + temp);
		break;
	    case 9:
		// Reading the counters here updates mReceivedpgk through the gobbler threads;
		// mLastReceivedCounter changes only in task.
		temp = "wlarm_android counters";
		Log.d("macle", "temp = " + temp);
		break;
	    default:
		break;

	    }
	    // When step is 10 the switch falls to default and temp is not sent, and the sequence ends
	    // without reposting.
	    if (step < 10) {
		mHint.setText(temp);
		send_command(temp);
		step++;
		timeout_handler.postDelayed(moduledtask, 500);
	    } else {
		mHint.setText("Over");
		local_exit_button.setEnabled(true);
		local_result_button.setEnabled(true);
		local_receiver_button.setEnabled(true);
	    }
	}
    };

    OnClickListener listener = new OnClickListener()
    {
	public void onClick(View v)
	{

	    finish();
	}
    };

    OnClickListener result_listener = new OnClickListener()
    {
	public void onClick(View v)
	{

	    // Clears lines from earlier readings so the text view shows only this counters output.
	    mGlobal_sb.setLength(0);
	    String start = "wlarm_android counters";
	    send_command(start);
	    mHint.setText(start);
	    // The gobbler threads may still be parsing after send_command returns; task reads the
	    // counters 500 ms later.
	    timeout_handler.postDelayed(task, 500);
	}
    };

    OnClickListener receiver_listener = new OnClickListener()
    {
	public void onClick(View v)
	{
	    // The value stays -1 when the channel field is empty, which fails the 1 to 13 check below
	    // and shows the channel error.
	    int freq2 = -1;

	    if (mRFreq.getText().toString().length() > 0) {
		freq2 = CustomWifiBase.parseField(mRFreq);
	    }
	    // The rate is checked before the channel, and a bad rate returns at once, clearing only
	    // the rate field.
	    if (mRate.getText().toString().length() == 0) {
		Toast.makeText(AE770CustomWifiRecv.this, R.string.Rate_empty, Toast.LENGTH_LONG).show();
		return;
	    }
	    int rateIndex = CustomWifiBase.parseField(mRate);
	    if ((rateIndex < 0) || (rateIndex >= mRateTable.length)) {
		Toast.makeText(AE770CustomWifiRecv.this, R.string.rateout, Toast.LENGTH_LONG).show();
		mRate.getText().clear();
		return;
	    }
	    // Channel 0 or 14 is rejected. An accepted pair is stored, and the setup sequence restarts
	    // from step 0.
	    if ((freq2 > 13) || (freq2 < 1)) {
		Toast.makeText(AE770CustomWifiRecv.this, R.string.freqout, Toast.LENGTH_LONG).show();
		mRFreq.getText().clear();
	    } else {
		mRecvFreq = freq2;
		mRecvRate = rateIndex;
		step = 0;
		timeout_handler.postDelayed(moduledtask, 500);
	    }
	}
    };

    private void send_command(String command)
    {
	Process proc;
	Log.d("Midtest-AE770CustomWifiRecv", "send_command()");
	try {
	    // Runtime.exec(String) splits the command on whitespace and runs it without a shell.
	    proc = Runtime.getRuntime().exec(command);
	    Log.d("Midtest-AE770CustomWifiRecv", "send command is:" + command);
	    // Both output pipes are drained on their own threads, so the child cannot stall on a full
	    // pipe while waitFor blocks the calling thread, here the UI thread, until the command
	    // exits.
	    StreamGobbler errorGobbler = new StreamGobbler(proc.getErrorStream(), "Error");
	    StreamGobbler outputGobbler = new StreamGobbler(proc.getInputStream(), "Output");
	    errorGobbler.start();
	    outputGobbler.start();
	    proc.waitFor();
	    proc.getOutputStream().close();
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    // disable some button
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
	// The listed keys return true and are consumed here; all other keys go through normal
	// dispatch.
	int keyCode = event.getKeyCode();
	switch (keyCode) {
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
	    return true;
	default:
	    return super.dispatchKeyEvent(event);
	}

    };

    /**
     * Reads one output stream of a command line by line on its own thread, logging each line and
     * pulling packet counters out of the counters output.
     */
    class StreamGobbler extends Thread
    {
	InputStream is;
	String type;

	StreamGobbler(InputStream is, String type)
	{
	    this.is = is;
	    this.type = type;
	}

	public void run()
	{
	    try {
		InputStreamReader isr = new InputStreamReader(is);
		BufferedReader br = new BufferedReader(isr);
		String line = null;
		while ((line = br.readLine()) != null) {
		    if (type.equals("Error"))
			Log.e("Midtest-AE770CustomWifiRecv", line);
		    else
			Log.d("Midtest-AE770CustomWifiRecv", line);
		    // A line that contains both names is handled as rxbadplcp. Matching lines are appended
		    // even when they do not split into 8 parts.
		    if ((line.indexOf("rxbadplcp") != -1) || (line.indexOf("rxackucast") != -1)) {
			if (line.indexOf("rxbadplcp") != -1) {
			    String temp[] = line.split(" ");
			    Log.d("Macle", "Macle line = " + line + ", temp.length = " + temp.length);
			    // Splitting on single spaces counts empty parts between repeated spaces. With
			    // exactly 8 parts, the sixth is parsed, so "a b c d e 1850 g h" gives 1850. A
			    // non-numeric part throws, which ends the loop through the catch below.
			    if (temp.length == 8)
				mTotalPkg = Integer.parseInt(temp[5]);
			} else {
			    String temp[] = line.split(" ");
			    Log.d("Macle", "Macle line = " + line + ", temp.length = " + temp.length);
			    if (temp.length == 8)
				mReceivedpgk = Integer.parseInt(temp[5]);
			}
			mGlobal_sb.append(line + "\n");

		    }
		}

	    } catch (Exception e) {
		e.printStackTrace();
	    } finally {
		try {
		    // The stream is closed in finally, whether reading ends at end of stream or on an
		    // exception.
		    is.close();
		} catch (Exception e) {
		    e.printStackTrace();
		}
	    }
	}
    }
}

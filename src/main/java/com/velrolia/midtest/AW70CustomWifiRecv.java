/*
 * Drives a Wi-Fi receive test screen: it switches framework Wi-Fi off, starts a service by system
 * property, then runs shell commands to tune the radio and read its receive counters. The receiver
 * button checks a channel of 1 to 13 and a rate index. moduledtask then sends six set-up commands,
 * one per 500 ms on the main Handler, with the buttons disabled. The result button runs the
 * counters command; StreamGobbler threads parse two values from its output into shared fields, and
 * task, posted 500 ms later, turns them into per-reading packet counts and a received percentage.
 * send_command waits for the process and both reader threads, so parsed values are visible to
 * later callbacks.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;

public class AW70CustomWifiRecv extends Activity {
    private static final String TAG = "Midtest-AW70CustomWifiRecv";

    /**
     * All three are disabled while the set-up sequence runs and enabled again at its end.
     */
    Button local_exit_button, local_result_button, local_receiver_button;

    private static final int UPDATE_MSG = 1;

    private TextView mTextView, mHint, mNewCre, mOldCre, mNewRecpkg, mOldRecpkg,
            mNewTotpkg, mOldTotpkg;
    private EditText mRFreq, mRate;

    private WifiManager mWifiManager = null;

    /**
     * Created and acquired in onResume and released in onPause, so it is held only while the
     * activity is in front.
     */
    PowerManager.WakeLock mWakeLock = null;
    PowerManager mPM;

    /**
     * step is the next command of moduledtask's sequence and is reset to 0 by the receiver button;
     * temp holds the command text built for that step.
     */
    int step;
    String temp;

    /**
     * Rate values: 1 2 5.5 11 6 9 12 18 24 36 48 54
     */
    private double[] mRateTable = { 1, 2, 5.5, 11, 6, 9, 12, 18, 24, 36, 48,
            54 };

    /**
     * New and Old are the two latest readings shown on screen. mTotalPkg and mReceivedpgk are raw
     * values last parsed by the reader threads. The Last fields keep the previous raw values so
     * the next reading can be taken as a difference.
     */
    private int mNewTotalPkg, mOldTotalPkg, mNewReceivedpgk, mOldReceivedpgk,
            mTotalPkg, mReceivedpgk;
    private int mLastTotalPkg, mLastReceivedpgk;
    private int mRecvFreq, mRecvRate;
    private double mNewCredibility, mOldCredibility;

    /**
     * Collects the matching counter lines from the reader threads; cleared on each result click
     * and shown by task.
     */
    StringBuilder mGlobal_sb = new StringBuilder();

    /**
     * Serves both the set-up chain and the delayed result; created with the activity, so posted
     * runnables run on the UI thread and may touch views.
     */
    private Handler timeout_handler = new Handler();

    private Runnable task = new Runnable() {
        public void run() {
            Log.d(TAG, "run--20seconds exit,return fail");

            // Drops any other pending run of task, so two result clicks within 500 ms update the
            // readings once.
            timeout_handler.removeCallbacks(task);

            mGlobal_sb.append("\n");
            mTextView.setText(mGlobal_sb);

            // mNewTotalPkg is 0 before the first reading and again after a reading whose total did
            // not change; in that case the raw counters are used as they are, not as a difference.
            if (0 == mNewTotalPkg) {
                mNewTotalPkg = mTotalPkg;
                mNewReceivedpgk = mReceivedpgk;
                mLastTotalPkg = mTotalPkg;
                mLastReceivedpgk = mReceivedpgk;
                // For example, total 1000 and received 950 give 100.0 * 950 / 1000 = 95.0;
                // starting with 100.0 keeps the division in double rather than integer arithmetic.
                mNewCredibility =  100.0 * mNewReceivedpgk / mNewTotalPkg;
            } else {
                mOldTotalPkg = mNewTotalPkg;
                mOldReceivedpgk = mNewReceivedpgk;
                mOldCredibility = mNewCredibility;

                // Continuing the example, raw values 1600 and 1500 give a new reading of 600 and
                // 550, about 91.67 percent, while 1000, 950 and 95.0 move to the Old fields.
                mNewTotalPkg = mTotalPkg - mLastTotalPkg;
                mNewReceivedpgk = mReceivedpgk - mLastReceivedpgk;
                mNewCredibility =  100.0 * mNewReceivedpgk / mNewTotalPkg;
                mLastTotalPkg = mTotalPkg;
                mLastReceivedpgk = mReceivedpgk;
            }

            DecimalFormat formatter = new DecimalFormat();
            formatter.setGroupingSize(4);

            mOldTotpkg.setText("" + mOldTotalPkg);
            mOldRecpkg.setText("" + mOldReceivedpgk);
            mOldCre.setText("" + formatter.format(mOldCredibility));

            mNewTotpkg.setText("" + mNewTotalPkg);
            mNewRecpkg.setText("" + mNewReceivedpgk);
            mNewCre.setText("" + formatter.format(mNewCredibility));
        }
    };

    /**
     * Each run sends one command for the current step and reposts itself 500 ms later, so steps 0
     * to 5 go out in order about half a second apart.
     */
    private Runnable moduledtask = new Runnable() {
        public void run() {

            switch (step) {
            case 0:
                // Disabling the buttons here keeps exit, result and a second sequence from
                // starting until the last step enables them.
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
                // The channel checked on click.
                temp = "wlarm_android channel "
                        + mRecvFreq;
                Log.d("macle", "temp = " + temp);
                break;
            case 5:
                // The rate field is an index into mRateTable (0 to 11), not a rate, checked on
                // click. Doubles print with a fraction, so index 3 sends "rate 11.0" and index 2
                // sends "rate 5.5".
                temp = "wlarm_android rate "
                        + mRateTable[mRecvRate];
                Log.d("macle", "temp = " + temp);
                break;
            default:
                break;
            }

            // Step 6 passes through the switch's default without setting temp, so this check is
            // what ends the chain.
            if (step < 6) {
                mHint.setText(temp);
                // send_command blocks until the command exits, so each 500 ms wait starts after
                // the previous command finished.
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

    View.OnClickListener listener = new View.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };

    View.OnClickListener result_listener = new View.OnClickListener() {
        public void onClick(View v) {
            // Clearing first means the shown text holds only this reading's counter lines.
            mGlobal_sb.setLength(0);
            send_command("wlarm_android counters");
            mHint.setText("wlarm_android counters");
            // send_command has already waited for the process and its reader threads, so the
            // counters are parsed before the task runs.
            timeout_handler.postDelayed(task, 500);
        }
    };

    View.OnClickListener receiver_listener = new View.OnClickListener() {
        public void onClick(View v) {
            int freq = -1;

            // An empty field or text that is not an int leaves freq at -1, so the range check
            // below rejects it.
            if (mRFreq.getText().toString().length() > 0)
                freq = CustomWifiBase.parseField(mRFreq);
            // The empty check below is tested before this value is used, so whatever it returns
            // for an empty field is ignored.
            int rate = CustomWifiBase.parseField(mRate);

            // The rate must be non-empty and a valid index into mRateTable.
            if (mRate.getText().toString().length() == 0) {
                Toast.makeText(AW70CustomWifiRecv.this, R.string.Rate_empty,
                        Toast.LENGTH_LONG).show();
            } else if (rate < 0 || rate >= mRateTable.length) {
                Toast.makeText(AW70CustomWifiRecv.this, R.string.rateout,
                        Toast.LENGTH_LONG).show();
                // Only the field that failed is cleared; the other keeps its text.
                mRate.getText().clear();
            } else if ((freq > 13) || (freq < 1)) {
                Toast.makeText(AW70CustomWifiRecv.this, R.string.freqout,
                        Toast.LENGTH_LONG).show();
                mRFreq.getText().clear();
            } else {
                // Stored in fields because moduledtask reads them later, at steps 4 and 5.
                mRecvFreq = freq;
                mRecvRate = rate;
                step = 0;
                timeout_handler.postDelayed(moduledtask, 500);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.aw70customwifirecv);

        mTextView = (TextView) findViewById(R.id.main_textview);

        mHint = (TextView) findViewById(R.id.hint);

        mRFreq = (EditText) findViewById(R.id.freq2);
        mRate = (EditText) findViewById(R.id.rate);

        mNewCre = (TextView) findViewById(R.id.newcredibility);
        mOldCre = (TextView) findViewById(R.id.oldcredibility);
        mNewRecpkg = (TextView) findViewById(R.id.newrecvpkg);
        mOldRecpkg = (TextView) findViewById(R.id.oldrecvpkg);
        mNewTotpkg = (TextView) findViewById(R.id.newsendpkg);
        mOldTotpkg = (TextView) findViewById(R.id.oldsendpkg);

        local_exit_button = (Button) findViewById(R.id.exit_button);
        local_exit_button.setOnClickListener(listener);

        local_result_button = (Button) findViewById(R.id.result_button);
        local_result_button.setOnClickListener(result_listener);

        local_receiver_button = (Button) findViewById(R.id.receiver_button);
        local_receiver_button.setOnClickListener(receiver_listener);

        mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        mWifiManager.setWifiEnabled(false);

        mOldReceivedpgk = 0;
        mOldTotalPkg = 0;
        mNewReceivedpgk = 0;
        mNewTotalPkg = 0;
        mOldCredibility = 0;
        mNewCredibility = 0;
        mReceivedpgk = 0;
        mTotalPkg = 0;
    }

    @Override
    public void onStart() {
        super.onStart();

        Log.e(TAG, "++ ON START ++");

        send_command("setprop ctl.start openwifi");
        Log.d(TAG, "setprop ctl.start openwifi");
    }
    
    @Override
    public void onPause() {
        // Releases the lock taken in the matching onResume, which the lifecycle always runs before
        // onPause.
        mWakeLock.release();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Sent from onDestroy, so it runs after the exit button's finish as well as on any other
        // teardown.
        send_command("wlarm_android pkteng_stop rx");
        super.onDestroy();
    }
    
    @Override
    public void onResume() {
        super.onResume();

        mPM = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        mWakeLock = mPM.newWakeLock(
                PowerManager.FULL_WAKE_LOCK, "AW70CustomWifiRecv");
        mWakeLock.acquire();
    }

    /**
     * Runtime.exec splits the command on whitespace and starts the program without a shell. Stderr
     * and stdout are drained on two threads so the process cannot stall on a full pipe. Waiting
     * for the process and joining both threads blocks the calling UI thread but makes every field
     * the threads wrote visible afterwards; any exception is only printed.
     */
    private void send_command(String command) {
        Log.d(TAG, "send_command()");

        try {
            Process proc = Runtime.getRuntime().// 得到Runtime对象
                    exec(command); // 执行命令

            Log.d(TAG, "send command is:" + command);

            // any error message?
            StreamGobbler errorGobbler = new StreamGobbler(proc
                    .getErrorStream(), "Error");

            // any output?
            StreamGobbler outputGobbler = new StreamGobbler(proc
                    .getInputStream(), "Output");

            // kick them off
            errorGobbler.start();
            outputGobbler.start();

            // wait for the command to finish
            proc.waitFor();
            // Joining after waitFor is needed because the process can exit before its output has
            // all been read.
            errorGobbler.join();
            outputGobbler.join();
            proc.destroy();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The listed keys, Back among them, are consumed here and never reach default handling, so
        // the exit button is the way to leave; other keys go to the superclass.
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
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Reads one stream of a command's output line by line, logs each line at error or debug level
     * by type, and picks the two counters out of matching lines.
     */
    class StreamGobbler extends Thread {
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
                    } else {
                        Log.d(TAG, line);
                    }

                    // A line holding both words counts as rxbadplcp, since that is tested first.
                    if ((line.indexOf("rxbadplcp") != -1) || (line.indexOf("rxackucast") != -1)) {
                        if (line.indexOf("rxbadplcp") != -1) {
                            // Only a line that splits on single spaces into exactly 8 pieces is
                            // used, and its sixth piece is parsed. A parse failure throws out of
                            // the loop, so the rest of that stream goes unread.
                            String[] temp = line.split(" ");
                            Log.d("Macle", "Macle line = " + line + ", temp.length = " + temp.length);
                            if (8 == temp.length) {
                                mTotalPkg = Integer.parseInt(temp[5]);
                            }
                        } else {
                            String[] temp = line.split(" ");
                            Log.d("Macle", "Macle line = " + line + ", temp.length = " + temp.length);
                            if (8 == temp.length) {
                                mReceivedpgk = Integer.parseInt(temp[5]);
                            }
                        }
                        // Each matching line is kept for display, even one whose piece count did
                        // not fit.
                        mGlobal_sb.append(line + "\n");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

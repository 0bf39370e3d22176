/*
 * Runs an infrared hardware check: the IR button starts a background task that executes a shell
 * command and scans its standard output. runCommand yields 1 as soon as an output line contains
 * "successful", and -1 otherwise, including when the command cannot start or prints nothing.
 * onPostExecute turns that value into the pass or fail title. The OK button starts disabled and is
 * enabled after the first run completes, whatever the outcome, while the error button is never
 * disabled; the activity finishes with 1 for OK and -1 for error.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemProperties;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class IRtest extends Activity {

	private static String TAG = "hanxiaobo-ir";
	/**
	 * Passed to Runtime.exec as a single string, which splits it on whitespace into a program name
	 * and its arguments.
	 */
	private static String IRCommand = "consumerird";
	private final long mTimeout = 30 * 1000;
	private final long mStartTime = 300;
	private final long mCheckTime = 200;
	private final long mWriteTime = 100;
	private boolean testover = false;

	private TextView mTitle;
	private TextView mMsg;

	private Handler mHandler = new Handler();
	private Runnable mTimeoutTask = new Runnable() {
		@Override
		public void run() {
			testover = true;
			Log.d("hanxiaobo", "timeout!!");
			mTitle.setText(R.string.tp_autotest_fail_timeout);
		}
	};

	private Runnable mWriteTask = new Runnable() {
		@Override
		public void run() {
			Log.d("hanxiaobo", "start!!");
			SystemProperties.set("sys.debug.consumerir_test", "1");
			SystemProperties.set("sys.debug.consumerir_test", "0");
		}
	};

	private Runnable mStartTask = new Runnable() {
		@Override
		public void run() {
			for (int i = 0; ((i < 20) && (!testover)); i++) {
				Log.d("hanxiaobo", "mstartTask");
				testStart();
				delay(500);
			}
		}
	};

	private void testStart() {

		Log.d("hanxiaobo", "run!!!!!!!!!");
		try {
			BufferedReader reader = new BufferedReader(new FileReader(
					"/sdcard/consumerir"), 256);
			try {
				String tpversion = reader.readLine();

				if (tpversion != null) {
					if (tpversion.contains("pass")) {
						mTitle.setText(R.string.hw_test_finish);
						testover = true;
						btnok.setEnabled(true);
						mHandler.removeCallbacks(mTimeoutTask);

					} else if (tpversion.contains("failed")) {
						mMsg.setText(tpversion);
						mTitle.setText(R.string.hw_test_fail);
						testover = true;
						mHandler.removeCallbacks(mTimeoutTask);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	private void delay(int time) {
		try {
			Thread.sleep(time);
		} catch (Exception e) {
		}
	}

	/**
	 * Blocks until the process has been read and has exited, so it must run off the UI thread, as
	 * doInBackground does.
	 */
	private static int runCommand(String command) {
		int value = -1;
		String line = null;
		Process proc = null;
		try {
			Runtime runtime = Runtime.getRuntime();
			proc = runtime.exec(command);
			InputStream inputstream = proc.getInputStream();
			InputStreamReader inputstreamreader = new InputStreamReader(
					inputstream);
			BufferedReader bufferedreader = new BufferedReader(
					inputstreamreader);
			while ((line = bufferedreader.readLine()) != null) {
				Log.d(TAG, "--------" + line);
				// Each line without a match resets value to -1, and a match stops reading; for
				// example, the lines "init" then "tx successful" end with 1.
				if (line.contains("successful")) {
					value = 1;
					break;
				} else {
					value = -1;
				}
			}
			// The exit code is only logged; it does not change the returned value.
			int exitVal = proc.waitFor();
			if (exitVal == 0) {
				Log.d("hanxiaobo-softversion", "command success");
			} else {
				Log.d("hanxiaobo-softversion", "command failed");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on success and on exception alike, closing all three process streams and then
			// destroying the process.
			if (proc != null) {
				try {
					proc.getInputStream().close();
					proc.getErrorStream().close();
					proc.getOutputStream().close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				proc.destroy();
			}
		}
		return value;
	}

	Button btnok;
	Button irtest;
	View.OnClickListener listener3 = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			startAsyncTask2();

		}
	};

	public void startAsyncTask2() {
		// onPreExecute and onPostExecute run on the UI thread and doInBackground runs on a worker,
		// so the views are touched only in the first two.
		AsyncTask<Void, Void, Integer> updateTask = new AsyncTask<Void, Void, Integer>() {

			@Override
			protected void onPreExecute() {
				Log.d(TAG, "onPreExecute");
				mTitle.setText(R.string.hwstart);
				// Disabled while the command runs, so a second run cannot start until
				// onPostExecute re-enables it.
				irtest.setEnabled(false);
			}

			@Override
			protected Integer doInBackground(Void... parameters) {
				Log.d(TAG, "doInBackground");
				int value;
				value = runCommand(IRCommand);
				return value;
			}

			@Override
			protected void onPostExecute(Integer value) {
				Log.d(TAG, "onPostExecute value = " + value);
				// runCommand returns only 1 or -1, so exactly one of these branches sets the
				// title.
				if (value == 1) {
					mTitle.setText(R.string.hw_test_finish);
				} else if (value == -1) {
					mTitle.setText(R.string.hw_test_fail);
				}
				irtest.setEnabled(true);
				// OK is enabled whatever the outcome, leaving the pass or fail decision to the
				// tester.
				btnok.setEnabled(true);
			}
		};
		updateTask.execute();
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hwtest);
		btnok = (Button) findViewById(R.id.ok_button);
		Button btnfail = (Button) findViewById(R.id.error_button);
		btnok.setOnClickListener(listener);
		btnfail.setOnClickListener(listener2);
		mTitle = ((TextView) findViewById(R.id.tp_auto_title));
		mMsg = ((TextView) findViewById(R.id.tp_auto_msg));
		irtest = (Button) findViewById(R.id.irtest);
		irtest.setOnClickListener(listener3);
		// Stays disabled until the first IR run completes.
		btnok.setEnabled(false);
		mTitle.setText("");
	}

	private void destroy(int res) {
		Intent mIntent = new Intent();
		setResult(res, mIntent);
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

}

/*
 * Shows total RAM and flash storage for a tester to confirm. Two runnables posted 200 ms after
 * onCreate each read the first line of a /proc or sysfs file, take its last run of digits and map
 * the number to a rounded size label with doConvert. Both run through the main thread's Handler,
 * so they set the TextViews directly. Any exception in a runnable turns its line into the Fail
 * text. The OK and error buttons finish with result 1 or -1.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FlashInfo extends Activity {

	static final String TAG = "Midtest-FlashInfo";

	/**
	 * Created in a field initializer while the activity is built on the main thread, so the posted
	 * runnables run there too.
	 */
	private Handler handler = new Handler();
	private TextView Ram_size;
	private TextView Flash_size;

	/**
	 * Set false in onCreate; the HOME branch of dispatchKeyEvent finishes with result 2 only when
	 * this is true.
	 */
	private boolean mTestOver;

	private Runnable task = new Runnable()
	{
		public void run()
		{
			try
			{
				BufferedReader br = new BufferedReader(new FileReader("/proc/meminfo"));

				if (null != br)
				{
					String sline;
					try
					{
						sline = br.readLine();
					}
					finally
					{
						br.close();
					}
					// first line, e.g. "MemTotal:          82356 kB"
					if (null != sline)
					{
						// For "MemTotal: 82356 kB" getNumber gives "82356"; a line with no digits
						// gives null, and Long.parseLong(null) throws NumberFormatException, which
						// lands in the catch below.
						String RamSize = getNumber(sline);
						long ram = Long.parseLong(RamSize);

						// doConvert(82356) divides by 1024 to about 80.4, which is at most 128, so
						// the text reads 128 MB.
						Ram_size.setText("Total Ram size : " + doConvert(ram));
					}
				}
			}
			catch (Exception e)
			{
				Log.e(TAG, e.toString());
				Ram_size.setText(getString(R.string.Fail).toString());

			}
		}
	};

	private Runnable task_1 = new Runnable()
	{
		public void run()
		{
			try
			{
				String FlashSize = Build.INTERNAL;
				String fl_size = "";

				// The mtd node is chosen by whether the Build.INTERNAL string contains that
				// marker; every other value reads mtd8.
				if (FlashSize.indexOf("LCA0020") != -1)
					fl_size = "/sys/devices/virtual/mtd/mtd7/size";
				else
					fl_size = "/sys/devices/virtual/mtd/mtd8/size";
				BufferedReader br = new BufferedReader(new FileReader(fl_size));

				if (null != br)
				{
					String sline;
					try
					{
						sline = br.readLine();
					}
					finally
					{
						br.close();
					}

					if (null != sline)
					{
						String Size = getNumber(sline);
						long size = Long.parseLong(Size);
						// Divided by 1024 here and again inside doConvert: 536870912 becomes
						// 524288, then 512.0, shown as 512 MB.
						size = size / 1024;
						Flash_size.setText("Total Flash size : " + doConvert(size));
					}
				}
			}
			catch (Exception e)
			{
				Log.e(TAG, e.toString());
				Flash_size.setText(getString(R.string.Fail).toString());
			}
		}
	};

	private void destroy(int result) {     

		Log.d(TAG, "destroy result : " + result);
		Intent mIntent = new Intent();     
		setResult(result, mIntent);     
		finish();     
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.flashinfo);

		Ram_size = (TextView) findViewById(R.id.Ram_size);
		Flash_size = (TextView) findViewById(R.id.Flash_size);

		// Both share the same delay and run only after onCreate returns, so the TextViews looked
		// up above are set by then.
		handler.postDelayed(task, 200);
		handler.postDelayed(task_1, 200);

		Button okButton = (Button) findViewById(R.id.ok_button);
		Button errorButton = (Button) findViewById(R.id.error_button);
		okButton.setOnClickListener(listener);
		errorButton.setOnClickListener(listener2);

		mTestOver = false;
	}

	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.d(TAG, "destroy 1");
			destroy(1);
		}
	};

	View.OnClickListener listener2 = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.d(TAG, "destroy -1");
			destroy(-1);
		}
	};

	// returns the last run of digits in the string, or null if there is none
	private String getNumber(String src)
	{
		// Each find() overwrites result, so "12 kB of 34" yields "34"; a minus sign is never part
		// of the match.
		String result = null;

		String regEx = "\\d+";
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(src);

		while (m.find())
		{
			result = m.group();
		}
		return result;
	}

	// rounds a size in kB up to the next common memory size
	private String doConvert(long srcData)
	{
		// Bounds are inclusive: 131072 gives 128.0 and 128 MB, while 131073 gives 128.001 and 256
		// MB; zero and negative input also give 128 MB. Every input falls into one branch, so the
		// result is never null.
		double doubleValue = ((double) srcData) / 1024.0;
		String retString = null;

		if (doubleValue <= 128.0)
		{
			retString = "128 MB";
		}
		else if (doubleValue <= 256.0)
		{
			retString = "256 MB";
		}
		else if (doubleValue <= 512.0)
		{
			retString = "512 MB";
		}
		else if (doubleValue <= 1024.0)
		{
			retString = "1 GB";
		}
		else if (doubleValue <= 2048.0)
		{
			retString = "2 GB";
		}
		else if (doubleValue > 2048.0)
		{
			retString = "> 2 GB";
		}

		return retString;
	}


	@Override
	public boolean dispatchKeyEvent(KeyEvent event){

		boolean handled = true;
		switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_MENU:
				break;

			case KeyEvent.KEYCODE_HOME:
				// Only the key release counts, so one press finishes once rather than on both down
				// and up.
				if(event.getAction()==KeyEvent.ACTION_UP&&mTestOver==true){
					Log.d(TAG, "destroy 2");
					destroy(2);
				}
				break;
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
			case KeyEvent.KEYCODE_SEARCH:
				break;
			default:
				handled = super.dispatchKeyEvent(event);
				break;
		}
		return handled;

	}

}

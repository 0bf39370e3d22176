/*
 * Shows the first line of /proc/ctp_version as the current firmware info, writes an update command
 * to /proc/ctp_upgrade when Start is tapped, and then repeatedly shows the status line read back
 * from that file. The Start listener calls startTpUpgrade once, guarded by ctp_upgraded_started,
 * and schedules ctp_task on ctp_handler after one second; ctp_task calls SetUpgradeResult and
 * reposts itself. When the status reads Success, setTpVersion(1) re-reads the version into the
 * new-info view. Exit and onDestroy both remove the pending task, so polling stops with the
 * activity.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class Tpversion_upgrade extends Activity {

	static final String TAG = "Midtest-tpupdate";
	StringBuilder mGlobal_sb = new StringBuilder();
	private TextView tp_version, tp, cutoff115, cutoff16, area3133;
	private String mValuePlatformVersion;
	private TextView camera_info,camera;
	private TextView hardware_version, hardware;
	private TextView lcm_info,lcm;
	private boolean mTestOver;
	/**
	 * Stays 0 until Start is first tapped, then 1 for the rest of the activity's life; this keeps
	 * repeated taps from writing the command again or starting a second polling chain.
	 */
	private int ctp_upgraded_started = 0;

	View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v) {
			Log.d(TAG, "start ctp upgrade ctp_upgraded_started ="
					+ ctp_upgraded_started);
			if (ctp_upgraded_started == 0) {
				ctp_upgraded_started = 1;
				startTpUpgrade();
				// The first status read comes one second after the write; later reads follow
				// ctp_task's own reposting.
				ctp_handler.postDelayed(ctp_task, 1000);
			}
		}
	};

	View.OnClickListener listener2 = new View.OnClickListener() {
		public void onClick(View v) {
			Log.d(TAG, "destroy -1");
			destroy(-1);
		}
	};

	/**
	 * Calls finish without setResult, so res is only logged; ctp_task is removed first so that no
	 * queued poll runs on the finishing activity.
	 */
	private void destroy(int res) {
		Log.d(TAG, "destroy result : " + res);
		ctp_handler.removeCallbacks(ctp_task);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on while the upgrade runs and its status is polled.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.tpversion_upgrade);

		tp = (TextView) findViewById(R.id.tp);
		tp_version = (TextView) findViewById(R.id.tp_version);
		cutoff115 = (TextView) findViewById(R.id.cut_off_line115);
		area3133 = (TextView) findViewById(R.id.area3133);
		tp.setVisibility(View.VISIBLE);
		tp_version.setVisibility(View.VISIBLE);
		tp_version.setText("Current Tp FirmWare Info");
		// Fills tp with the current version line; 0 selects the tp view, 1 the camera view.
		setTpVersion(0);

		// The lcm and camera views are reused here: lcm shows the update status and camera shows
		// the new firmware info.
		lcm_info =(TextView) findViewById(R.id.lcm_info);
		lcm = (TextView) findViewById(R.id.lcm);
		lcm_info.setVisibility(View.VISIBLE);
		lcm.setVisibility(View.VISIBLE);
		lcm_info.setText("Tp FirmWare Update Status");

		camera_info = (TextView) findViewById(R.id.camera_info);
		camera = (TextView) findViewById(R.id.camera);
		camera_info.setVisibility(View.VISIBLE);
		camera.setVisibility(View.VISIBLE);
		camera_info.setText("New Tp FirmWare Info");

		Button local_ok_button = (Button) findViewById(R.id.ok_button);
		Button local_error_button = (Button) findViewById(R.id.error_button);
		local_ok_button.setText("Start");
		local_error_button.setText("Exit");

		local_ok_button.setOnClickListener(listener);
		local_error_button.setOnClickListener(listener2);

	}

	/**
	 * Reads only the first line of /proc/ctp_version; is_new equal to 1 writes it to camera, and
	 * any other value writes it to tp. If the file can't be read, the view keeps its earlier text
	 * and the error is only printed.
	 */
	private void setTpVersion(int is_new) {
		try {
			BufferedReader reader = new BufferedReader(new FileReader(
					"/proc/ctp_version"), 256);
			try {
				String tpversion = reader.readLine();
				Log.d(TAG, "sam - tp Version = " + tpversion);
				if(is_new==1){
				camera.setText(tpversion);
				}else{
				tp.setText(tpversion);
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the fixed command string and flushes. Failures are only printed, and the Start
	 * listener posts the polling task regardless.
	 */
	private void startTpUpgrade() {
		try {
			FileWriter fw = new FileWriter("/proc/ctp_upgrade");
			BufferedWriter writer = new BufferedWriter(fw, 64);
			try {
				writer.write("tp_update_10000000000");
				writer.flush();
				writer.close();
				fw.close();
			} finally {
				writer.close();
				fw.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the first line of /proc/ctp_upgrade in lcm on every poll. Only an exact,
	 * case-sensitive "Success" triggers the new-version read; "success" or "Success: done" does
	 * not. Polling continues afterwards, so the version is read again on each tick while the
	 * status stays Success.
	 */
	private void SetUpgradeResult() {
		try {
			BufferedReader reader = new BufferedReader(new FileReader(
					"/proc/ctp_upgrade"), 256);
			try {
				String tpversion = reader.readLine();
				Log.d(TAG, "SetUpgradeResult - tp Version = " + tpversion);
				lcm.setText(tpversion);
				if ("Success".equals(tpversion)) {
					setTpVersion(1);
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Created during construction on the main thread, so ctp_task runs on the UI thread and can
	 * update views directly.
	 */
	private Handler ctp_handler = new Handler();

	// polls the upgrade status every two seconds until the activity is closed
	private Runnable ctp_task = new Runnable() {
		public void run() {

			SetUpgradeResult();
			// Reposts only after the read returns, so reads never overlap.
			ctp_handler.postDelayed(ctp_task, 2000);
		}
	};

	@Override
	protected void onDestroy() {
		// Drops any pending tick so the handler keeps no task once the activity is gone.
		ctp_handler.removeCallbacks(ctp_task);
		super.onDestroy();
	}

	/**
	 * neither clicking, back key, camera key, settings key or searching key
	 * should have any response
	 * 
	 * @see android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// HOME is consumed here like the other listed keys, unlike the other test screens, so it
		// does not finish the activity; Exit is the way out.
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_CAMERA:
		case KeyEvent.KEYCODE_FOCUS:
		case KeyEvent.KEYCODE_HOME:
		case KeyEvent.KEYCODE_CALL:
		case KeyEvent.KEYCODE_ENDCALL:
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_SEARCH:
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_HEADSETHOOK:
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_POWER:
			return true;
		default:
			return super.dispatchKeyEvent(event);
		}
	}

}

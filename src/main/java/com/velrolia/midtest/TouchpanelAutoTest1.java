/*
 * Starts an external touch panel test activity, addressed by package and class name with fixed
 * integer extras, then waits for a broadcast whose action equals that package name. The
 * broadcast's "testResult" extra decides this activity's result: 0 ends it with 1, and any other
 * value ends it with -1. The receiver is registered in onResume using the filter built in
 * onCreate, so onCreate must run first.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

public class TouchpanelAutoTest1 extends Activity {

	private IntentFilter filter;

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		public void onReceive(Context context,
				Intent intent) {
			String action = intent.getAction();
			Log.d("tp_tester","action=" + action);
			
			if ("com.focaltech.ft_terminal_test".equals(action)) {
				Log.e("tp_tester","OEM_TP_TEST_RESULT");
				
				// A missing extra reads as -1 and so counts as a failure.
				int testResult = intent.getIntExtra("testResult", -1);
				
				Log.d("tp_tester","testResult=" + testResult);
				
				if (testResult == 0) {
					destroy(1);
				}else {
					destroy(-1);
				}
			}
		};
	};

	private void destroy(int res) {

		Intent mIntent = new Intent();

		setResult(res, mIntent);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			Intent intent = new Intent();
			intent.setComponent(new ComponentName(
					"com.focaltech.ft_terminal_test",
					"com.focaltech.ft_terminal_test.MainActivity"));
			intent.putExtra("command", 1);
			intent.putExtra("view", 1);
			intent.putExtra("autoFinish", 2);
			intent.putExtra("delay", 0);
			intent.putExtra("reTry", 0);
			// If launching throws, the error is only logged, and this activity stays open with no
			// result until a matching broadcast arrives.
			startActivity(intent);
			Log.d("tp_tester","startActivity");
		} catch (Exception e) {
			Log.e("tp_tester",e.toString());
		}

		filter = new IntentFilter();
		filter.addAction("com.focaltech.ft_terminal_test");

		Log.e("tp_tester","onCreate");
	}

	@Override
	public void onResume() {
		super.onResume();

		Log.d("tp_tester","onResume");

		registerReceiver(mBroadcastReceiver, filter);
	}

}

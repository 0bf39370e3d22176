/*
 * Handles broadcasts by action: it opens a test screen, requests a reboot, or changes permissions
 * on LED brightness files. For the secret-code action, the intent's data URI string is compared
 * with a fixed list, each match starts one activity in a new task, and codes that don't match do
 * nothing. The LED action sends chmod commands through setParam to ShellExe.
 */
package com.velrolia.midtest;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;

public class FactoryTestReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("android.provider.Telephony.SECRET_CODE")) {
			String command = intent.getData().toString();
					
			if (command.equals("android_secret_code://89")) {
				// FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an
				// activity; without it startActivity throws.
				intent = new Intent(Intent.ACTION_MAIN);
				intent.setClass(context,
						PCBATest.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			} else if (command.equals("android_secret_code://87")) {
				intent = new Intent(Intent.ACTION_MAIN);
				intent.setClass(context,
						Combile.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			} else if (command.equals("android_secret_code://86")) {
				Log.d("FactoryTestReceiver","86");
				intent = new Intent(Intent.ACTION_MAIN);
				intent.setClass(context,
						CombileInternal.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			} else if (command.equals("android_secret_code://88")||command.equals("android_secret_code://36688887")) {
				Log.d("FactoryTestReceiver","88");
				intent = new Intent(Intent.ACTION_MAIN);
				intent.setClass(context,
						CombileAgain.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			} else if (command.equals("android_secret_code://79837")) {
				intent = new Intent(Intent.ACTION_MAIN);
				intent.setClass(context,
						HardwareDebug.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			} else if (command.equals("android_secret_code://09")) {
				intent = new Intent(Intent.ACTION_MAIN);
				intent.setClass(context,
						Gps.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
			else if (command.equals("android_secret_code://65289")) {
				intent = new Intent(Intent.ACTION_MAIN);
				intent.setClass(context,
						ATV.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
			else if (command.equals("android_secret_code://878747233")) {
				intent = new Intent(Intent.ACTION_MAIN);
				intent.setClass(context,
						Tpversion_upgrade.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}else if (command.equals("android_secret_code://5374")) {
				 intent = new Intent(Intent.ACTION_MAIN);  
				 Log.d("FactoryTestReceiver","bjones 5374");
				 // Names an activity in another application by explicit package and class. If that
				 // package is absent, startActivity throws ActivityNotFoundException, which is not
				 // caught here.
				 intent.setComponent(new ComponentName("com.android.xolo.sales", "com.android.xolo.sales.TrackerPreferenceActivity"));         
		         intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);    
		         context.startActivity(intent); 				
			}
		}else if(intent.getAction().equals("android.intent.action.RUNINREBOOT")){
			Log.d("FactoryTestReceiver","android.intent.action.RUNINREBOOT");
			// Starts the system reboot activity with the confirm extra set to false, so no
			// confirmation is requested.
			Intent myIntent = new Intent(Intent.ACTION_REBOOT);
			myIntent.putExtra("android.intent.extra.KEY_CONFIRM", false);
			myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
			context.startActivity(myIntent);
		}else if(intent.getAction().equals("com.longcheer.intent.cit.test_led")){
		    Log.d("FactoryTestReceiver","com.longcheer.intent.cit.test_led");
		    // The value is -1 when the state extra is missing. That matches neither branch, so
		    // nothing changes.
		    int value = intent.getIntExtra("state", -1);
		    if(value == 1){
		        // State 1 gives all three LED brightness files mode 777. State 0 sets them back to
		        // 644.
		        setParam("777","/sys/class/leds/green/brightness");
	            setParam("777","/sys/class/leds/blue/brightness");
	            setParam("777","/sys/class/leds/red/brightness");
		    }else if(value == 0){
		        setParam("644", "/sys/class/leds/green/brightness");
	            setParam("644", "/sys/class/leds/blue/brightness");
	            setParam("644", "/sys/class/leds/red/brightness");
		    }
		}
	}
	
	/**
	 * Builds one shell command line, "chmod <mode> <path>", and runs it through sh -c, so mode and
	 * path become part of a single command string. A non-zero return from ShellExe.execCommand and
	 * any IOException are only logged, and the caller is not told of the failure.
	 */
	public void setParam(String mode,String param) {
	        try {
	             String[] cmd = { "sh", "-c" ,"chmod "+mode+" "+param };
				 Log.d("FactoryTestReceiver", "cmd[2]"+cmd[2]);
		            int ret = ShellExe.execCommand(cmd);
		            if (ret != 0)
		            	Log.d("FactoryTestReceiver", "Selftestget.setParam("+cmd[2]+") error :"+ret);
	        } catch (IOException e) {
	        	Log.d("FactoryTestReceiver", e.toString());
	        }
	    }
}

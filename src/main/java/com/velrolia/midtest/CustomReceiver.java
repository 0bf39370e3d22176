/*
 * Receives the SECRET_CODE broadcast and launches one of the app's test activities, chosen by the
 * code in the broadcast's data URI. Every launch sets FLAG_ACTIVITY_NEW_TASK, which starting an
 * activity from a receiver's non-activity context requires. Several codes open the same version
 * activity and pass the code in the "secretcode" extra. Code 1111 instead sets the static
 * Midtest.mFlag before launching, and codes without a branch are ignored.
 */
package com.velrolia.midtest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CustomReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any other action is ignored.
		if (intent.getAction().equals("android.provider.Telephony.SECRET_CODE")) {
			// Each secret code opens its own test screen
			String command = intent.getData().toString();
			if (command.equals("android_secret_code://2008")) {
				Intent i = new Intent(Intent.ACTION_MAIN);
				Class itemClass = LenovoCustomVersion.class;
				i.setClass(context, itemClass);

				i.putExtra("secretcode", "2008");
				// NO_HISTORY keeps this screen off the back stack once the user leaves it. Codes
				// 2008, 5993 and 06 set it, while 0000, 2222 and 7777 open the same activity
				// without it.
				i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);

			}
            else if (command.equals("android_secret_code://0000")) {
				Intent i = new Intent(Intent.ACTION_MAIN);
				Class itemClass = LenovoCustomVersion.class;
				i.setClass(context, itemClass);

				i.putExtra("secretcode", "0000");
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);

			} else if (command.equals("android_secret_code://2222")) {
				Intent i = new Intent(Intent.ACTION_MAIN);
				Class itemClass = LenovoCustomVersion.class;
				i.setClass(context, itemClass);

				i.putExtra("secretcode", "2222");
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			} else if (command.equals("android_secret_code://1111")) {
				Intent i = new Intent(Intent.ACTION_MAIN);
				Class itemClass = Midtest.class;
                // Midtest gets its mode through this static field, not an extra, so it must be set
                // before startActivity. It stays set for any later launch in the same process.
                Midtest.mFlag = "1111";
				i.setClass(context, itemClass);

				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
			else if(command.equals("android_secret_code://9999")){
				Intent i = new Intent(Intent.ACTION_MAIN);
				Class itemClass = BurnTest.class;
				i.setClass(context, itemClass);

				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
			else if(command.equals("android_secret_code://7000")){
				Intent i = new Intent(Intent.ACTION_MAIN);
				Class itemClass = MicRecLoopBack.class;
				i.setClass(context, itemClass);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
			else if (command.equals("android_secret_code://7777")) {
				Intent i = new Intent(Intent.ACTION_MAIN);
				Class itemClass = LenovoCustomVersion.class;
				i.setClass(context, itemClass);

				i.putExtra("secretcode", "7777");
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
			else if (command.equals("android_secret_code://1040")) {
				try {
					// The class is looked up by name at run time. If it cannot be loaded, the
					// ClassNotFoundException is only printed and nothing is launched.
					Class itemClass = Class.forName("com.velrolia.midtest.FieldRadioInfo");

					Intent i = new Intent(Intent.ACTION_MAIN);

					i.setClass(context, itemClass);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(i);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			} else if (command.equals("android_secret_code://6666")) {
				Intent i = new Intent(Intent.ACTION_MAIN);
				Class itemClass = FieldGps.class;
				i.setClass(context, itemClass);

				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			} else if (command.equals("android_secret_code://1234")) {
                Log.d("CustomReceiver", "--1234--");
				Intent i = new Intent(Intent.ACTION_MAIN);
				Class itemClass = PrefmodeSelect.class;
				i.setClass(context, itemClass);

				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
			else if (command.equals("android_secret_code://2011")) {
				Intent i = new Intent(Intent.ACTION_MAIN);
				Class itemClass = CustomExternalVersion.class;
				i.setClass(context, itemClass);

				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
            else if (command.equals("android_secret_code://5993")) {
                Intent i = new Intent(Intent.ACTION_MAIN);
                Class itemClass = LenovoCustomVersion.class;
                i.setClass(context, itemClass);

                i.putExtra("secretcode", "5993");
                i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
             else if (command.equals("android_secret_code://06")) {
                Intent i = new Intent(Intent.ACTION_MAIN);
                Class itemClass = LenovoCustomVersion.class;
                i.setClass(context, itemClass);

                i.putExtra("secretcode", "06");
                i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
		}
	}
}

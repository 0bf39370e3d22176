package com.velrolia.midtest;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.IPowerManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;
import android.view.WindowManager;

import java.io.File;

public class NGMReceiver extends BroadcastReceiver {

    /**
     * Compared as exact strings after the scheme prefix, so any extra or missing digit falls
     * through both checks.
     */
    private static final String NGM_RESET_PRODUCTION_ACTIVATION_DATA = "225584639999";
    private static final String NGM_RESET_UNLOCK_PROCEDURE_DATA = "2255846355555";

    /**
     * Set on each onReceive so the dialog builders and callbacks use the broadcast's context.
     */
    Context mContext = null;

    private static final String PATH_PERSIST = "/spdata/";
    private static final String XML_FILE_NAME = "ngmInfo.xml";

    public void onReceive(Context context, Intent intent) {
        // Takes the whole data URI as text; only an exact match with one of the two codes acts.
        String command = intent.getData().toString();
        mContext = context;
        Log.d("[YH]", "command=" + command);
        if(command.equals("android_secret_code://" + NGM_RESET_PRODUCTION_ACTIVATION_DATA)){
            doCompleteReset();
        }else if(command.equals("android_secret_code://" + NGM_RESET_UNLOCK_PROCEDURE_DATA)){
        }
    }
    
    /**
     * Deletion runs before the reboot so the file is already gone when the device restarts.
     */
    private void completeReset(){
    	deleteXmlFile();
        reboot();
    }

    /**
     * Reboots without touching the file.
     */
    private void lockReset(){
        reboot();
    }

    private void doCompleteReset(){
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.ngm_reboot_title);
        builder.setMessage(R.string.ngm_reboot_message);
        // A null listener means Cancel only dismisses the dialog.
        builder.setNegativeButton(R.string.ngm_reboot_cancel, null);
        builder.setPositiveButton(R.string.ngm_reboot_ok,new DialogInterface.OnClickListener(){
             public void onClick(DialogInterface dialog, int which) {
            	completeReset();
            }
        });
        AlertDialog dialog = builder.create();
        // A receiver has no activity window, so the dialog is given the system-alert window type
        // to be shown over whatever is on screen.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.show();
    }


    private void doLockReset(){
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.ngm_reboot_title);
        builder.setMessage(R.string.ngm_reboot_message);
        builder.setNegativeButton(R.string.ngm_reboot_cancel, null);
        builder.setPositiveButton(R.string.ngm_reboot_ok,new DialogInterface.OnClickListener(){
             public void onClick(DialogInterface dialog, int which) {
                lockReset();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.show();
    }
    
    private void reboot() {
        // The binder call runs off the receiver's thread. A RemoteException is swallowed, leaving
        // the device running with no message.
        Thread thr = new Thread("ShutdownActivity") {
            public void run() {
                IPowerManager pm = IPowerManager.Stub.asInterface(ServiceManager.getService(Context.POWER_SERVICE));
                try {
                    pm.reboot(false, null, false);
                } catch (RemoteException e) {
                }
            }
        };
        thr.start();
    }
    
    /**
     * A missing file is a no-op. If the immediate delete fails, deleteOnExit asks for deletion
     * when the JVM exits instead.
     */
    private void deleteXmlFile(){
        File f = new File(PATH_PERSIST, XML_FILE_NAME);

        if(f.exists())
        {
            if (!f.delete())
            {
                f.deleteOnExit();
            }
        }
    }

}

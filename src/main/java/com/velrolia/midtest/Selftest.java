/*
 * Static helpers that write a value to a sysfs node, or read one from it, by running a shell
 * command through ShellExe. setParam runs an echo redirected into the node and logs any non-zero
 * return code. getParam runs cat on the node and returns ShellExe's output, or an empty string
 * when the command fails or throws. setMidTest, setPCBATest and reset write 1, 2 and 0 to the
 * selftest node under the als_ps driver directory; setAudDev and resetAudDev only log.
 */
package com.velrolia.midtest;

import android.util.Log;

import java.io.IOException;

public class Selftest {

    private static final String TAG = "Selftest";
    
    private static final String devNodeDir  = "/sys/bus/platform/drivers/als_ps/";
    private static final String devNodeName = "selftest";
    private static final String devNodePath = "/sys/bus/platform/drivers/als_ps/selftest";
    
    private static final String MidTestFlag  = "1";
    private static final String PCBATestFlag = "2";
    private static final String ResetFlag    = "0";
    
    private static final String audDrvNodeDir  = "/sys/bus/platform/drivers/AudDrv_driver_device/";
    private static final String audDrvNodeName = "aud_selftest";
    private static final String audDrvNodePath = "/sys/bus/platform/drivers/AudDrv_driver_device/aud_selftest";
    
    private static final String AUDDRV_NONE_FLAG  = "0";
    private static final String AUDDRV_FM_FLAG    = "1";
    
    public static void setParam(String param, String nodePath) {
    	Log.d(TAG, "Selftest setParam(" + param + ")");
    	try {            
    		// The value and the path are pasted into one command line for sh -c, so any spaces or
    		// shell characters in param are interpreted by the shell.
    		String[] cmd = new String[]{"/system/bin/sh", "-c", "echo " + param + " > " + nodePath};    		
    		Log.d(TAG, "cmd[2]"+cmd[2]);
    		int ret = ShellExe.execCommand(cmd);
    		if (ret != 0) {
    			Log.d(TAG, "Selftestget.setParam(" + param + ") error :" + ret);
    		}    		
    	}catch(IOException e) {
    		Log.d(TAG, e.toString());
    	}
    }
    
    public static String getParam(String nodePath) {
    	Log.d(TAG, "Selftest getParam()");
    	String output = "";
    	try {            
			String[] cmd = new String[]{"/system/bin/sh", "-c", "cat " + nodePath};
			// A non-zero return code leaves output empty; ShellExe's captured output is read only
			// after a zero code.
			int ret = ShellExe.execCommand(cmd);    		    		
    		if (ret != 0) {
    			Log.d(TAG, "Selftestget.Param() error");
        		return output;
    		}
			output = ShellExe.getOutput();
			Log.d(TAG, "return " + output);            
    	}catch(IOException e) {
    		Log.d(TAG, e.toString());
    	}
    	return output;
    }
    
    public static void setMidTest() {
    	Log.d(TAG, "setMidTest");    	
    	setParam(MidTestFlag, devNodePath);
    }
    
    public static void setPCBATest() {
    	Log.d(TAG, "setPCBATest");
    	
    	setParam(PCBATestFlag, devNodePath);
    }
    
    public static void reset() {
    	Log.d(TAG, "reset");
    	setParam(ResetFlag, devNodePath);
    }
	
    public static void setAudDev() {
    	Log.d(TAG, "setAudDev");
    }
    
    public static void resetAudDev() {
    	Log.d(TAG, "resetAudDev");
    }
    
}

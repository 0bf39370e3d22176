/*
 * Base activity for Wi-Fi test screens. It turns framework Wi-Fi off in onCreate and acquires a
 * full wake lock on each resume. It sends test commands through six public dispatchers that all
 * switch on the constant 3. Under that selector, init_command and deinit_command set
 * odm.openwifi_L and odm.closewifi_L. start_command opens the shared writer mFw on
 * /sdcard/myftm_para.txt, each send_command appends one line, and end_command closes it and sets
 * vendor.sys.myftm to 1. Callers must call start_command before the first send_command and
 * end_command after the last.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class CustomWifiBase extends Activity
{       
    protected WifiManager mWifiManager = null;
    protected PowerManager mPM;
    protected PowerManager.WakeLock mWakeLock = null;
    protected TextView  mTextView = null;
    /**
     * Shared by the start variants (which open it), the send variants (which append) and the end
     * variants (which flush and close); it stays null until a start variant succeeds.
     */
    FileWriter mFw = null;
    /**
     * Last line of the result file read by task_v2, minus its first ten characters; it keeps its
     * earlier value when the file is missing.
     */
    String content;
    /**
     * Output gathered by StreamGobbler threads; cleared by the feedback variants and shown in
     * mTextView by task_v1 or task_v2.
     */
    protected StringBuilder mGlobal_sb = new StringBuilder();

    protected Handler timeout_handler = new Handler();
    /**
     * Posted 500 ms after feedback_command_v1 to show whatever the gobbler threads have appended
     * by then. Removing its own callbacks drops any other pending post of it.
     */
    protected Runnable task_v1 = new Runnable() {
        public void run() {
            Log.d("Midtest-CustomWifiBase", "run--20seconds exit,return fail");
            timeout_handler.removeCallbacks(task_v1);
            if (mTextView != null) {
                mTextView.setText(mGlobal_sb);
            }
         }
    };

    /**
     * Polls every 200 ms until vendor.sys.iwpriv reads 0, then shows mGlobal_sb. On each pass
     * where the result file exists, it toasts that file's last line.
     */
    protected Runnable task_v2 = new Runnable() {
        public void run() {
            Log.d("Midtest-CustomWifiBase", "task_v2.run");
            timeout_handler.removeCallbacks(task_v2);
            File f = new File("/sdcard/iwpriv_result.txt");
            if (f.exists()) {
                try {
                    InputStream instream = new FileInputStream(f);
                    InputStreamReader isr = new InputStreamReader(instream);
                    BufferedReader bfreader = new BufferedReader(isr);
                    String in = null;
                    // Each read overwrites content, so only the last line survives the loop.
                    while ((in = bfreader.readLine()) != null) {
                        content = in;
                    }
                    instream.close();
                    // Cuts a ten-character prefix, e.g. a last line of 15 characters leaves its
                    // final 5.
                    content = content.substring(10, content.length());
                }catch (FileNotFoundException e) {
                    Log.d("TestFile", "The File doesn't not exist.");
                }catch (IOException e) {
                    Log.d("TestFile", e.getMessage());
                }

                Toast.makeText(CustomWifiBase.this, content, Toast.LENGTH_LONG).show();
            }

            // With the empty default, an unset property counts as not 0, so polling continues, as
            // it does for any value other than 0.
            if (SystemProperties.get("vendor.sys.iwpriv", "").equals("0")) {
                if (mTextView != null) {
                    mTextView.setText(mGlobal_sb);
                }
            } else {
                // Reposts itself, so the loop ends only when the property reads 0 or the callbacks
                // are removed.
                timeout_handler.postDelayed(task_v2, 200);
            }
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("Midtest-CustomWifiBase", "custom_wifi_base onCreate");

        mWifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is switched off through the framework before any test command is issued.
        mWifiManager.setWifiEnabled(false);
    }
       
    @Override
    public void onResume() {
       super.onResume();
       mPM = (PowerManager) getSystemService(Context.POWER_SERVICE);
       // A new wake lock is created and acquired on every resume; a full wake lock keeps the
       // screen and keyboard bright.
       mWakeLock =
       mPM.newWakeLock(PowerManager.FULL_WAKE_LOCK, "CustomWifiSend");     
       mWakeLock.acquire();
    }
    
    private void send_command_v1(String cmd) {
        try {
            // exec(String) splits cmd on whitespace and starts the program directly, without a
            // shell, so shell syntax in cmd is not interpreted.
            Process pro = Runtime.getRuntime().exec(cmd);
            // Both streams are drained on their own threads so the child cannot stall on a full
            // pipe while waitFor blocks this thread until it exits.
            StreamGobbler errorGobbler = new StreamGobbler(pro.getErrorStream(), "Error");
            StreamGobbler outputGobbler = new StreamGobbler(pro.getInputStream(), "Output");
            errorGobbler.start();
            outputGobbler.start();
            pro.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        }
     }
    
    private void init_command_v1() {
        // Goes through the send_command dispatcher, so under the current selector this text is
        // appended to mFw rather than run as a process.
        send_command("setprop ctl.start openwifi");
    }    

    private void deinit_command_v1() {
        send_command("setprop ctl.start closewifi");
    }

    private void start_command_v1() {
    }    

    private void end_command_v1() {
    }

    private void feedback_command_v1() {
        mGlobal_sb.setLength(0);
        // The buffer is cleared first, so task_v1 shows only output the gobblers append within the
        // 500 ms.
        timeout_handler.postDelayed(task_v1, 500); // 500ms wait the threads.
    }

    private void init_command_v2() {
        Log.d("Midtest-CustomWifiBase", "insmod wlan.ko");
        SystemProperties.set("odm.openwifi_L", "1"); 
    }
    
    private void init_command_v3() {
        Log.d("Midtest-CustomWifiBase", "insmod wlan.ko");
        SystemProperties.set("odm.openwifi_L", "1");
    }

    private void deinit_command_v2() {
        // The parameter file is removed before the close request property is set.
        File file = new File("/sdcard/iwpriv_para.txt");
        if (file.exists()) {
            file.delete();
        }
        Log.d("Midtest-CustomWifiBase", "rmmod wlan");
        SystemProperties.set("odm.closewifi_L", "1");
    }

    private void deinit_command_v3() {
        File file = new File("/sdcard/myftm_para.txt");
        if (file.exists()) {
            file.delete();
        }
        Log.d("Midtest-CustomWifiBase", "rmmod wlan");
        SystemProperties.set("odm.closewifi_L", "1");
    }
    
    private void start_command_v2() {
        // An existing file is deleted and recreated empty, so the append-mode writer below starts
        // from an empty file. A missing file is created by FileWriter.
        File file = new File("/sdcard/iwpriv_para.txt");
        if (file.exists()) {
            file.delete();
            try{ 
                file.createNewFile();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } 	
        try {
            // If opening fails, mFw keeps its previous value.
            mFw = new FileWriter("/sdcard/iwpriv_para.txt", true /* append */);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // This first command goes through the dispatcher, so it reaches whichever set the selector
        // picks.
        send_command("wlan0 ftm 1");
    }
    
    private void start_command_v3() {
        // Same reset as start_command_v2 for the v3 parameter file, but no command is written
        // here.
        File file = new File("/sdcard/myftm_para.txt");
        if (file.exists()) {
            file.delete();
            try{ 
               file.createNewFile();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } 	
        try {
           mFw = new FileWriter("/sdcard/myftm_para.txt", true /* append */);
        } catch (IOException ex) {
           ex.printStackTrace();
        }
    }

    private void send_command_v2(String cmd) {
        try {            
            // One command per line, in call order.
            mFw.append(cmd + "\n");        	 
        } catch (IOException ex) {
            ex.printStackTrace();            	 
        }
    }
    
    /**
     * Writes one command per line. start_command must have opened mFw first; if it could not
     * (no /sdcard), the failure is printed like a write error.
     */
    private void send_command_v3(String cmd) {
        try {
            mFw.append(cmd + "\n");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void end_command_v2() {
        try {
            // The list is flushed and closed before the property is set, so the whole command file
            // is on disk when vendor.sys.iwpriv becomes 1.
            mFw.flush();
            mFw.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        //start iwprivftm service after writing commands
        Log.d("Midtest-CustomWifiBase", "start iwprivftm service");
        SystemProperties.set("vendor.sys.iwpriv", "1");  
    }
    
    private void end_command_v3() {
        try {
            // A null mFw throws here and is caught, and the property below is still set.
            mFw.flush();
            mFw.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            Log.d("Midtest-CustomWifiBase", "start myftm service");
            // A value of 1 marks the command file as complete. Any failure to set it is ignored.
            SystemProperties.set("vendor.sys.myftm", "1");
        } catch (Exception e) {

        }
    }

    private void feedback_command_v2() {
        // clear the collected command output
        mGlobal_sb.setLength(0);
        // Unlike task_v1, task_v2 keeps reposting itself until vendor.sys.iwpriv reads 0.
        timeout_handler.postDelayed(task_v2, 500); // 500ms wait the threads.

    }

    // command set 3 is the one in use
    public void init_command() {
        Log.d("Midtest-CustomWifiBase", "init_command()");
        // With a constant selector only case 3 runs; cases 1 and 2 are not reached while it stays
        // 3.
        switch (3) {
        case 1:
            init_command_v1();
            break;
        case 2:
            init_command_v2();
            break;
        case 3:
            init_command_v3();
            break;
        default:
            break;
        }
    }

    public void deinit_command() {
        Log.d("Midtest-CustomWifiBase", "deinit_command()");
        switch (3) {
        case 1:
            deinit_command_v1();
            break;
        case 2:
            deinit_command_v2();
            break;
        case 3:
            deinit_command_v3();
            break;
        default:
            break;
        }
    }

    public void start_command() {
        Log.d("Midtest-CustomWifiBase", "start_command()");
        switch (3) {
        case 1:
            start_command_v1();
            break;
        case 2:
            start_command_v2();
            break;
        case 3:
            start_command_v3();
            break;
        default:
            break;
        }
    }

    public void send_command(String cmd) {
        Log.d("Midtest-CustomWifiBase", "send_command() | s="+cmd);
        switch (3) {
        case 1:
            // Only set 1 prefixes the command with iwpriv and runs it as a process; sets 2 and 3
            // write the bare text to mFw.
            send_command_v1("iwpriv " + cmd);
            break;
        case 2:
            send_command_v2(cmd);
            break;
        case 3:
            send_command_v3(cmd);
            break;
        default:
            break;
        }
    }

    public void end_command() {
        Log.d("Midtest-CustomWifiBase", "end_command()");
        switch (3) {
        case 1:
            end_command_v1();
            break;
        case 2:
            end_command_v2();
            break;
        case 3:
            end_command_v3();
            break;
        default:
            break;
        }
    }

    public void feedback_command() {
        Log.d("Midtest-CustomWifiBase", "command_feedback()");
        // There is no case 3, so under the current selector this logs and returns without posting
        // any task.
        switch (3) {
        case 1:
            feedback_command_v1();
            break;
        case 2:
            feedback_command_v2();
            break;
        default:
            break;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
       // Each listed key is consumed on press and release, so it never reaches the activity's
       // default handling, such as Back finishing the screen. All other keys go to super.
       int code = event.getKeyCode();
       switch (code) {
           case KeyEvent.KEYCODE_VOLUME_UP:
           case KeyEvent.KEYCODE_VOLUME_DOWN:
           case KeyEvent.KEYCODE_POWER:
           case KeyEvent.KEYCODE_FOCUS:
           case KeyEvent.KEYCODE_CAMERA:
           case KeyEvent.KEYCODE_SEARCH:
           case KeyEvent.KEYCODE_ENTER:
           case KeyEvent.KEYCODE_HOME:
           case KeyEvent.KEYCODE_BACK:
           case KeyEvent.KEYCODE_MENU:
           case KeyEvent.KEYCODE_HEADSETHOOK:
           case KeyEvent.KEYCODE_DPAD_UP:
           case KeyEvent.KEYCODE_DPAD_DOWN:
           case KeyEvent.KEYCODE_DPAD_LEFT:
           case KeyEvent.KEYCODE_DPAD_RIGHT:
           case KeyEvent.KEYCODE_DPAD_CENTER:
           case KeyEvent.KEYCODE_ENDCALL:
           case KeyEvent.KEYCODE_CALL:
               return true;
       }
       return super.dispatchKeyEvent(event);
    }

    /**
     * Reads one process stream to its end on its own thread. Each line is logged and appended to
     * mGlobal_sb, followed by a blank line.
     */
    // Returns -1 for text that is not an int, so it fails the Wi-Fi screens' range checks.
    static int parseField(EditText field) {
        try {
            return Integer.parseInt(field.getText().toString());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * The type "Error" selects error-level logging; any other type logs at debug level.
     */
    protected class StreamGobbler extends Thread{
    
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
                while ( (line = br.readLine()) != null){
                    if (type.equals("Error")){
                        Log.e("Midtest-CustomWifiBase", line);
                    } else {
                        Log.d("Midtest-CustomWifiBase", line);
                    }
                    // The two gobblers of one process append at the same time, so locking the
                    // buffer keeps each appended line whole.
                    synchronized (mGlobal_sb) {
                        mGlobal_sb.append(line + "\n\n");
                    }
                    
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }
    
}

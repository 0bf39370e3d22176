/*
 * Shows and flips a persistent CTS test flag and keeps a strict-mode property set to its opposite.
 * Both buttons start disabled; onResume calls ReflashStatus, which reads the flag, writes the
 * matching strict value, enables only the button that switches the flag to the other state and
 * shows Open or Close. OK writes 1 and the error button writes 0, each followed by ReflashStatus,
 * so the screen and both properties stay in step after every click.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemProperties;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class CtsSwitch extends Activity {
    private final String TAG = "midtest-ctsswitch";
    Button cts_error_button;
    Button cts_ok_button;
    private TextView mInfo;
    private TextView mResult;

    /**
     * Closes the screen without setting an activity result.
     */
    private void destroy(int res) {
           finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.e(TAG,"onCreate");
        setContentView(R.layout.ctsswitch);
        mInfo = (TextView)findViewById(R.id.info);
        mResult = (TextView)findViewById(R.id.result);
        cts_ok_button = (Button)findViewById(R.id.ok_button);
        cts_error_button = (Button) findViewById(R.id.error_button);

        // OK switches the flag on; ReflashStatus enables it only while the flag reads 0.
        cts_ok_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            setCts("1");
            Log.e(TAG,"cts_ok_button:");
            ReflashStatus();
            }
        });
        cts_ok_button.setEnabled(false);

        cts_error_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            setCts("0");
            Log.e(TAG,"cts_error_button:");
            ReflashStatus();
            }
        });
        cts_error_button.setEnabled(false);
    }
    /**
     * Flag 1 sets strict to "false", enables the error button and shows Open; flag 0 sets strict
     * to "true", enables OK and shows Close. Any other value, such as 2, changes no property or
     * button and shows only an empty line. strictFlag is read only for logging; this method writes
     * the strict property but never acts on it.
     */
    private void ReflashStatus(){
        StringBuilder mCtsResult_sb = new StringBuilder();
        int ctsFlag = getCts() ;
        boolean strictFlag = getStrict();
        Log.e(TAG,"ctsFlag:"+ctsFlag);
        Log.e(TAG,"strictFlag:"+strictFlag);

        if( 1 == ctsFlag){
            setStrict("false");
            cts_error_button.setEnabled(true);
            cts_ok_button.setEnabled(false);
            mCtsResult_sb.append("Open");
        }else if(ctsFlag == 0){
            setStrict("true");
            cts_ok_button.setEnabled(true);
            cts_error_button.setEnabled(false);
            mCtsResult_sb.append("Close");
        }
        mCtsResult_sb.append("\n");
        mResult.setText(mCtsResult_sb);

    }
    // Writes the CTS test mode property
    private void setCts(String mode) {
        // The persist. prefix keeps the value across reboots.
        SystemProperties.set("persist.sys.yulong.ctstest", mode);
    }

    /**
     * Defaults to 0 when the property is unset, so a fresh device shows Close and enables OK.
     */
    private int getCts() {
        // 1 means open, 0 means closed
        return SystemProperties.getInt("persist.sys.yulong.ctstest" , 0);
    }

    /**
     * Written as the strings "true" or "false", which getStrict parses back, with false when
     * unset.
     */
    private void setStrict(String mode) {
        SystemProperties.set("persist.sys.strict_op_enable", mode);
    }

    private boolean getStrict() {
        return SystemProperties.getBoolean("persist.sys.strict_op_enable", false);
    }

    @Override 
    public void onResume() {
        Log.e(TAG,"onResume");
        super.onResume(); 
        // Refreshing on every resume picks up changes made while the screen was away and enables
        // the right button, since onCreate leaves both disabled.
        ReflashStatus();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "this is onDestroy");
        super.onDestroy();
    }

    /**
     * Listed keys, including BACK and ENTER, are swallowed by returning true; HOME closes the
     * screen on key-up; other keys get the default handling.
     */
    @Override 
    public boolean dispatchKeyEvent(KeyEvent event){
        int keyCode = event.getKeyCode();
        // Hardware keys are consumed; HOME closes the screen
        switch (keyCode) {
        case KeyEvent.KEYCODE_ENTER:/* enter */
            break;
        case KeyEvent.KEYCODE_CALL:    /* call key */
            break;
        case KeyEvent.KEYCODE_HOME:    /* home */
        {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                    destroy(2);
            }
            break;
        }
        case KeyEvent.KEYCODE_POWER:  /* power */
            break;
        case KeyEvent.KEYCODE_VOLUME_UP:   /*volume up*/
            break;
        case KeyEvent.KEYCODE_VOLUME_DOWN:  /* volume down*/
            break;
        case KeyEvent.KEYCODE_DPAD_UP:    /* up */
        case KeyEvent.KEYCODE_DPAD_DOWN:  /* down */
        case KeyEvent.KEYCODE_DPAD_LEFT:  /*  left */
        case KeyEvent.KEYCODE_DPAD_RIGHT:  /* right */   
        case KeyEvent.KEYCODE_DPAD_CENTER:    /* enter */
            break;
        case KeyEvent.KEYCODE_BACK:    /* back */
            break;
        case KeyEvent.KEYCODE_MENU:    /* menu */
            break;
        case KeyEvent.KEYCODE_CAMERA:  /*camera*/
            break;
        case KeyEvent.KEYCODE_FOCUS:   /* focus */
            break;
        case KeyEvent.KEYCODE_SEARCH:    /* search */
            break;
        case KeyEvent.KEYCODE_ENDCALL:   /* end key */
            break;
        case KeyEvent.KEYCODE_HEADSETHOOK:  /* headset */
            break;
         default:
            return super.dispatchKeyEvent(event);
    }
        
        return true;
    }
}

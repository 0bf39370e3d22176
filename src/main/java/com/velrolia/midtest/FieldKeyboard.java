/*
 * Runs a hardware key test: each recognised key event turns that key's image green and ORs a bit
 * for that key into mTestResult. A back event finishes the activity once every bit in TEST_OK is
 * set, and the exit button finishes it at any time. Every listed key is consumed, so back and menu
 * do not act as usual while the test runs, and only keys not listed reach the default handling.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.IWindowManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

public class FieldKeyboard extends Activity {
    private final String TAG = "Midtest-keyboard";
    private ImageView mPower;
    private ImageView mVolumeUp;
    private ImageView mVolumeDown;
    private ImageView mUp;
    private ImageView mDown;
    private ImageView mLeft;
    private ImageView mRight;
    private ImageView mCenter;
    private ImageView mHome;
    private ImageView mMenu;
    private ImageView mBack;
    private ImageView mSearch;
    private ImageView mKey;
    private ImageView mCamera;
    private ImageView mCall;
    private ImageView mEndCall;
    /**
     * Static, so the value belongs to the class rather than to one screen; onCreate resets it to 0
     * so each new test starts with no keys marked.
     */
    private static int mTestResult = 0;
    /**
     * Mask of the bits that a back event checks: power 0x800, home 0x400, menu 0x200, back 0x80,
     * volume down 0x40, volume up 0x20, center 0x10, left 0x8, right 0x4, up 0x2, down 0x1 and the
     * unknown-key bit 0x1000.
     */
    private final int TEST_OK = 0x1EFF;

    PowerManager.WakeLock mWakeLock = null;

    IWindowManager mWm;
    PowerManager mPM;

    /**
     * Click handler for the exit button; it finishes without looking at mTestResult.
     */
    View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            destroy_2();

        }
    };

    private void destroy_2() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.keyboard_full);

        mPower = (ImageView) findViewById(R.id.power);
        mVolumeUp = (ImageView) findViewById(R.id.volume_up);
        mVolumeDown = (ImageView) findViewById(R.id.volume_down);
        mUp = (ImageView) findViewById(R.id.up);
        mDown = (ImageView) findViewById(R.id.down);
        mLeft = (ImageView) findViewById(R.id.left);
        mRight = (ImageView) findViewById(R.id.right);
        mCenter = (ImageView) findViewById(R.id.center);
        mHome = (ImageView) findViewById(R.id.home);
        mMenu = (ImageView) findViewById(R.id.menu);
        mBack = (ImageView) findViewById(R.id.back);
        mSearch = (ImageView) findViewById(R.id.search);

        mKey = (ImageView) findViewById(R.id.key);
        mCamera = (ImageView) findViewById(R.id.camera);
        mCall = (ImageView) findViewById(R.id.call);
        mEndCall = (ImageView) findViewById(R.id.endcall);
        // 返回按钮
        Button exit_btn = (Button) findViewById(R.id.exit_button);
        exit_btn.setOnClickListener(listener);
        mTestResult = 0;
    }

    /**
     * Called for both the down and the up event of each key, so one press sets the same bit twice.
     * Because the bits are combined with OR, a key pressed many times still counts once.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.d("keycode: ", "--" + event.getKeyCode());
        switch (event.getKeyCode()) {

            // Bits build up with OR, for example pressing power and then home gives 0x800 | 0x400
            // = 0xC00.
            case KeyEvent.KEYCODE_POWER:
                mPower.setBackgroundColor(Color.GREEN);
                mTestResult |= 0x800;
                break;
            case KeyEvent.KEYCODE_HOME:
                mHome.setBackgroundColor(Color.GREEN);
                mTestResult |= 0x400;
                break;
            case KeyEvent.KEYCODE_MENU:
                mMenu.setBackgroundColor(Color.GREEN);
                mTestResult |= 0x200;
                break;
            case KeyEvent.KEYCODE_SEARCH:
                mSearch.setBackgroundColor(Color.GREEN);
                mTestResult |= 0x100;
                break;
            case KeyEvent.KEYCODE_BACK:
                // The test compares the bits inside TEST_OK and is checked before back sets its own
                // bit. With the twelve other keys pressed, back's down event adds 0x80 to make 0x1EFF
                // and its up event finishes. Bits from search, camera, call or end call lie outside
                // 0x1EFF and are ignored by the test.
                if ((mTestResult & TEST_OK) == TEST_OK) {
                    destroy_2();
                }
                mBack.setBackgroundColor(Color.GREEN);
                mTestResult |= 0x80;
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                mVolumeUp.setBackgroundColor(Color.GREEN);
                mTestResult |= 0x20;
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                mVolumeDown.setBackgroundColor(Color.GREEN);
                mTestResult |= 0x40;
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                mUp.setBackgroundColor(Color.GREEN);
                mTestResult |= 0x2;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                mDown.setBackgroundColor(Color.GREEN);
                mTestResult |= 0x1;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                mLeft.setBackgroundColor(Color.GREEN);
                mTestResult |= 0x8;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                mRight.setBackgroundColor(Color.GREEN);
                mTestResult |= 0x4;
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                mCenter.setBackgroundColor(Color.GREEN);
                mTestResult |= 0x10;
                break;
            // Keys that reach the activity without a keycode of their own arrive as
            // KEYCODE_UNKNOWN. Any such key lights mKey and sets 0x1000, which TEST_OK requires.
            case KeyEvent.KEYCODE_UNKNOWN:
                mKey.setBackgroundColor(Color.GREEN);
                mTestResult |= 0x1000;
                break;
            // Focus and enter are consumed with no bit and no colour, so they do not count toward
            // the test and do not reach the default handling.
            case KeyEvent.KEYCODE_FOCUS:
                break;
            case KeyEvent.KEYCODE_CALL:
                mCall.setBackgroundColor(Color.GREEN);
                mTestResult |= 0x4000;
                break;
            case KeyEvent.KEYCODE_ENDCALL:
                mEndCall.setBackgroundColor(Color.GREEN);
                mTestResult |= 0x8000;
                break;
            case KeyEvent.KEYCODE_CAMERA:
                mCamera.setBackgroundColor(Color.GREEN);
                mTestResult |= 0x2000;
                break;
            case KeyEvent.KEYCODE_ENTER:
                break;
            default:
                // Only unlisted keys reach the superclass; every case above breaks to the return
                // true below.
                return super.dispatchKeyEvent(event);
        }
        return true;
    }
}

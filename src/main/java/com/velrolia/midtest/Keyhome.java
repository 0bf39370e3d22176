/*
 * Runs a hardware key test. readFromXml reads the keyhometest XML resource to choose the keys to
 * test, shows their icons and builds the TEST_OK bit mask. dispatchKeyEvent then turns each
 * pressed key green and sets that key's bit in mTestResult. timeout_exit brings up the result
 * screen either 30 s after onCreate or 500 ms after the bits first equal TEST_OK. That screen
 * shows Pass or Fail and hands the caller 1 (pass button), -1 (fail button) or 2 (HOME) through
 * destroy. Once the result screen is up, home_key_enable makes HOME an exit key instead of a test
 * key.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Keyhome extends Activity {
    /**
     * Icons for the testable keys. Each is made visible only when readFromXml finds its key
     * enabled, and its background turns green when that key's event is accepted.
     */
    private ImageView mPower;
    private ImageView mVolumeUp;
    private ImageView mVolumeDown;
    private ImageView mUp;
    private ImageView mDown;
    private ImageView mLeft;
    private ImageView mRight;
    private ImageView mHome;
    private ImageView mMenu;
    private ImageView mBack;
    private ImageView mCenter;
    private ImageView mCall;
    private ImageView mEndcall;
    private ImageView mSearch;

   private ImageView mcamera;

    private final String TAG = "keyhome";


    /**
     * Bits of the keys seen so far, with the same bit per key as TEST_OK. It is static, so it
     * outlives a single instance, and onCreate clears it before each run.
     */
    private  static int mTestResult = 0x00000000;

    /**
     * Built with OR in readFromXml. It stays 0 when no key is enabled or the XML cannot be read;
     * the 30 s timeout then reports Pass, as long as no key was pressed.
     */
    private int TEST_OK = 0x00000000; // keyhometest.xml中列出KEY键的相加累计之和


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The layout must be set before the views are looked up, and the views must be found
        // before readFromXml, which changes their visibility.
        setContentView(R.layout.keyhome);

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
        mCall = (ImageView) findViewById(R.id.call);

        mcamera = (ImageView) findViewById(R.id.camera);
        mEndcall = (ImageView) findViewById(R.id.endcall);

        mTestResult =0x00000000;
        readFromXml();
        m_keyEventTime = 0;

        // Caps the test at 30 s. The result screen appears then even if keys are missing, and it
        // shows Fail unless the seen bits equal TEST_OK.
        timeout_handler.postDelayed(timeout_exit, 30000);

        // -1 matches no case in the undo switch, so a fast event before any accepted key undoes
        // nothing.
        m_keyTempView = -1;
    }

    @Override
    public void onStart(){
        super.onStart();
        // HOME counts as a test key until the result screen sets this flag. It is reset on a
        // start, unless the result screen is already showing.
        if (findViewById(R.id.ok_button) == null) {
            home_key_enable = false;
        }
    }

    @Override
    protected void onDestroy() {
        // Drops a pending timeout so the runnable cannot replace the layout of a finished
        // activity.
        timeout_handler.removeCallbacks(timeout_exit);
        super.onDestroy();
    }
    /**
     * Reports res to the calling activity with an empty Intent, then finishes. The values used are
     * 1 for pass, -1 for fail and 2 for HOME on the result screen.
     */
    private void destroy(int res) {

        Intent mIntent = new Intent();
        setResult(res, mIntent);

        finish();
    }

    /**
     * Walks the XML. For each testkeytype element whose second attribute is "yes", it ORs the bit
     * named by the first attribute into TEST_OK and shows that key's icon. Attributes are read by
     * position, not by name. Unknown key names are still counted in item_count but add no bit. A
     * parse failure stops the walk and keeps the bits found so far. The returned value is 0 in
     * every path; the results come through TEST_OK and icon visibility.
     */
    public int readFromXml() {

        int result = 0;
        Resources r = getResources();
        Log.d("Macle", "Build.LCT_HARDWARE_PLATFORM:"+Build.LCT_HARDWARE_PLATFORM);
		 XmlResourceParser xrp = r.getXml(R.xml.keyhometest);
		Log.d("Macle", "lancong keytest");
        int eventType;
        int item_count = 0;

        try {

            eventType = xrp.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                // 开始元素事件
                if (eventType == XmlPullParser.START_TAG) {
                    if (xrp.getName().equals("testkeytype") && ((xrp
                            .getAttributeValue(1)).equals("yes"))) {
                        if (xrp.getAttributeValue(0).equals("KEY_POWER")) {
                            // Example: enabling POWER and both volume keys gives 0x1 | 0x2 | 0x4 =
                            // 0x7.
                            this.TEST_OK = this.TEST_OK | 0x00000001;
                            mPower.setVisibility(View.VISIBLE);
                        } else if (xrp.getAttributeValue(0).equals("KEY_VOLUME_UP")) {
                            this.TEST_OK = this.TEST_OK | 0x00000002;
                            mVolumeUp.setVisibility(View.VISIBLE);
                            Log.d(TAG, "read from KEY_VOLUME_UP");
                        } else if (xrp.getAttributeValue(0).equals("KEY_VOLUME_DOWN")) {
                            this.TEST_OK = this.TEST_OK | 0x00000004;
                            mVolumeDown.setVisibility(View.VISIBLE);
                            Log.d(TAG, "read from KEY_VOLUME_DOWN");
                        } else if (xrp.getAttributeValue(0).equals("KEY_UP")) {
                            Log.d("Macle","lancong KEY_UP:");
                            this.TEST_OK = this.TEST_OK | 0x00000008;
                            mUp.setVisibility(View.VISIBLE);
                        } else if (xrp.getAttributeValue(0).equals("KEY_DOWN")) {
                            this.TEST_OK = this.TEST_OK | 0x00000010;
                            Log.d("Macle","lancong KEY_DOWN:");
                            mDown.setVisibility(View.VISIBLE);
                        } else if (xrp.getAttributeValue(0).equals("KEY_LEFT")) {
                            this.TEST_OK = this.TEST_OK | 0x00000020;
                            mLeft.setVisibility(View.VISIBLE);
                        } else if (xrp.getAttributeValue(0).equals("KEY_RIGHT")) {
                            this.TEST_OK = this.TEST_OK | 0x00000040;
                            mRight.setVisibility(View.VISIBLE);
                        } else if (xrp.getAttributeValue(0).equals("KEY_CENTROL")) {
                            this.TEST_OK = this.TEST_OK | 0x00000080;
                            mCenter.setVisibility(View.VISIBLE);
                        } else if (xrp.getAttributeValue(0).equals("KEY_HOME")) {
                            this.TEST_OK = this.TEST_OK | 0x00000100;
                            mHome.setVisibility(View.VISIBLE);
                        } else if (xrp.getAttributeValue(0).equals("KEY_BACK")) {
                            this.TEST_OK = this.TEST_OK | 0x00000200;
                            mBack.setVisibility(View.VISIBLE);
                        } else if (xrp.getAttributeValue(0).equals("KEY_SEARCH")) {
                            this.TEST_OK = this.TEST_OK | 0x00000400;
                            mSearch.setVisibility(View.VISIBLE);
                        } else if (xrp.getAttributeValue(0).equals("KEY_MENU")) {
                            // MENU, CALL, ENDCALL and CAMERA do not take bits in list order.
                            // dispatchKeyEvent must set the same value for each key, or the
                            // equality check can never pass.
                            this.TEST_OK = this.TEST_OK | 0x00001000;
                            mMenu.setVisibility(View.VISIBLE);
                        } else if (xrp.getAttributeValue(0).equals("KEY_CAMERA")) {
                            this.TEST_OK = this.TEST_OK | 0x00004000;
                            mcamera.setVisibility(View.VISIBLE);
                        } else if (xrp.getAttributeValue(0).equals("KEY_CALL")) {
                            this.TEST_OK = this.TEST_OK | 0x00000800;
                            mCall.setVisibility(View.VISIBLE);
                        } else if (xrp.getAttributeValue(0).equals("KEY_ENDCALL")) {
                            this.TEST_OK = this.TEST_OK | 0x00002000;
                            mEndcall.setVisibility(View.VISIBLE);
                        }

                        item_count++;
                    }
                }
                // 进入下一个元素并触发相应事件
                eventType = xrp.next();
            }
            Log.d(TAG, "read from xml item count = " + item_count);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            // any other failure silently ends parsing
        } finally {
            // Closing in finally releases the parser even after an exception or a swallowed
            // Throwable.
            xrp.close();
        }
        return result;
    }


    /**
     * Pass button on the result screen; timeout_exit enables it only when the bits matched
     * TEST_OK.
     */
    View.OnClickListener pass_listener =new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            destroy(1);
        }
    };

    /**
     * Fail button on the result screen; it stays enabled in both outcomes.
     */
    View.OnClickListener fail_listener =new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            destroy(-1);
        }
    };

    /**
     * False while keys are being tested. timeout_exit sets it, after which HOME ends the activity
     * instead of being counted.
     */
    private boolean home_key_enable = false;
    private Handler timeout_handler = new Handler();

    /**
     * Event time of the last key event that passed the 30 ms check; each new event is measured
     * against it.
     */
    private long m_keyEventTime = 0;

    /**
     * Delay in ms between the last required key and the result screen.
     */
    private final int TIME_EXIT = 500;

    /**
     * Bit of the last accepted key, so that a following too-fast event knows which key to undo.
     */
    private int m_keyTempView = -1;
    private Runnable timeout_exit = new Runnable(){


        public void run(){


            // Removes any other pending post of this runnable, such as the 30 s timeout or a
            // second 500 ms post, so those do not rebuild the result screen.
            timeout_handler.removeCallbacks(timeout_exit);

            // After this call findViewById sees the result layout. onStart relies on that, through
            // ok_button, to tell that the result screen is showing.
            setContentView(R.layout.passorfail);
            home_key_enable = true;
            TextView info = (TextView)findViewById(R.id.info);
            Button pass = (Button)findViewById(R.id.ok_button);
            Button fail = (Button)findViewById(R.id.error_button);
            pass.setOnClickListener(pass_listener);  //listener是自定义的监听器
            fail.setOnClickListener(fail_listener);

            // This needs an exact match. Example: TEST_OK 0x7 with bits 0x7 passes, but an extra
            // DPAD_UP press makes the bits 0xF, which fails.
            if(Keyhome.mTestResult == TEST_OK)
            {
                info.setText(getString(R.string.test_result).toString() + ":Pass\n" + getString(R.string.testagain).toString());
                pass.setEnabled(true);
            }
            else
            {

                info.setText(getString(R.string.test_result).toString() + ":Fail\n" + getString(R.string.testagain).toString());
                pass.setEnabled(false);
            }
                }

            };


    @Override
    public  boolean dispatchKeyEvent(KeyEvent event) {

        // Event times are milliseconds on the uptime clock. m_keyEventTime starts at 0, so the
        // first event passes the check.
        long eventtime = event.getEventTime();

        Log.d("keycode: ", "--"+event.getKeyCode());

        // An event within 30 ms of the previous one undoes the last key's result
        if(eventtime - m_keyEventTime < 30){
            Log.d("keycode: ", "eventtime is : "+ eventtime);
            Log.d("keycode: ", "m_keyEventTime is : "+ m_keyEventTime);
            Log.d("keycode: ", "m_keyTempView is : "+ m_keyTempView);

            // Only MENU, POWER, both volume keys, HOME, BACK, SEARCH and CALL have an undo case.
            // For the D-pad keys, CAMERA and ENDCALL the fast event is swallowed and their mark
            // stays. m_keyEventTime is not updated in this branch, so later events are still
            // measured from the last accepted one.
            switch(m_keyTempView){
                case 0x00001000:
                    mMenu.setBackgroundColor(0);
                    mTestResult &= ~0x00001000;
                    break;
                case 0x00000001:
                    mPower.setBackgroundColor(0);
                    mTestResult &= ~0x00000001;
                    break;
                case 0x00000004:
                    mVolumeDown.setBackgroundColor(0);
                    mTestResult &= ~0x00000004;
                    break;
                case 0x00000002:
                    mVolumeUp.setBackgroundColor(0);
                    mTestResult &= ~0x00000002;
                    break;
                case 0x00000100:
                    mHome.setBackgroundColor(0);
                    mTestResult &= ~0x00000100;
                    break;
                case 0x00000200:
                    mBack.setBackgroundColor(0);
                    mTestResult &= ~0x00000200;
                    break;
                case 0x00000400:
                    mSearch.setBackgroundColor(0);
                    mTestResult &= ~0x00000400;
                    break;
                case 0x00000800:
                    mCall.setBackgroundColor(0);
                    mTestResult &= ~0x00000800;
                    break;
            }

            return true;
        }

        m_keyEventTime = eventtime;

        // Each accepted event, press or release, marks its key: green background, its bit set, and
        // if the bits now equal TEST_OK the result screen is scheduled 500 ms later. Returning
        // true without calling super keeps the event from the default handling.
        switch (event.getKeyCode()) {

            case KeyEvent.KEYCODE_VOLUME_UP:
                mVolumeUp.setBackgroundColor(0xFF00FF00);
                mTestResult |= 0x00000002;

                if (mTestResult == TEST_OK)
                    timeout_handler.postDelayed(timeout_exit,TIME_EXIT);

                m_keyTempView = 0x00000002;
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                mVolumeDown.setBackgroundColor(0xFF00FF00);
                mTestResult |= 0x00000004;

                if (mTestResult == TEST_OK)
                    timeout_handler.postDelayed(timeout_exit,TIME_EXIT);

                m_keyTempView = 0x00000004;

                return true;

            case KeyEvent.KEYCODE_POWER:
                mPower.setBackgroundColor(0xFF00FF00);
                mTestResult |= 0x00000001;

                if (mTestResult == TEST_OK)
                    timeout_handler.postDelayed(timeout_exit,TIME_EXIT);

                m_keyTempView = 0x00000001;

                return true;

            case KeyEvent.KEYCODE_DPAD_UP:
                mUp.setBackgroundColor(0xFF00FF00);
                mTestResult |= 0x00000008;

                if (mTestResult == TEST_OK)
                    timeout_handler.postDelayed(timeout_exit,TIME_EXIT);

                m_keyTempView = 0x00000008;
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                mDown.setBackgroundColor(0xFF00FF00);
                mTestResult |= 0x00000010;

                if (mTestResult == TEST_OK)
                    timeout_handler.postDelayed(timeout_exit,TIME_EXIT);

                m_keyTempView = 0x00000010;

                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                mLeft.setBackgroundColor(0xFF00FF00);
                mTestResult |= 0x00000020;

                if (mTestResult == TEST_OK)
                    timeout_handler.postDelayed(timeout_exit,TIME_EXIT);

                m_keyTempView = 0x00000020;
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                mRight.setBackgroundColor(0xFF00FF00);
                mTestResult |= 0x00000040;

                if (mTestResult == TEST_OK)
                    timeout_handler.postDelayed(timeout_exit,TIME_EXIT);

                m_keyTempView = 0x00000040;
                return true;

            case KeyEvent.KEYCODE_DPAD_CENTER:
                mCenter.setBackgroundColor(0xFF00FF00);
                mTestResult |= 0x00000080;

                if (mTestResult == TEST_OK)
                    timeout_handler.postDelayed(timeout_exit,TIME_EXIT);

                m_keyTempView = 0x00000080;

                return true;
            case KeyEvent.KEYCODE_HOME:

                // Before the result screen HOME is a test key. After it, only the release ends the
                // activity with 2, and the press is ignored.
                if(!home_key_enable){
                    mHome.setBackgroundColor(0xFF00FF00);
                    mTestResult |= 0x00000100;

                    if (mTestResult == TEST_OK)
                        timeout_handler.postDelayed(timeout_exit,TIME_EXIT);

                }
                else
                {
                    if(event.getAction() == KeyEvent.ACTION_UP)
                        destroy(2);
                }

                m_keyTempView = 0x00000100;
                return true;
            case KeyEvent.KEYCODE_SEARCH:
                mSearch.setBackgroundColor(0xFF00FF00);
                mTestResult |= 0x00000400;

                if (mTestResult == TEST_OK)
                    timeout_handler.postDelayed(timeout_exit,TIME_EXIT);

                m_keyTempView = 0x00000400;

                return true;

            case KeyEvent.KEYCODE_BACK:
                mBack.setBackgroundColor(0xFF00FF00);
                mTestResult |= 0x00000200;

                if (mTestResult == TEST_OK)
                    timeout_handler.postDelayed(timeout_exit,TIME_EXIT);

                m_keyTempView = 0x00000200;

                return true;
            case KeyEvent.KEYCODE_MENU:
                mMenu.setBackgroundColor(0xFF00FF00);
                mTestResult |= 0x00001000;

                if (mTestResult == TEST_OK)
                    timeout_handler.postDelayed(timeout_exit,TIME_EXIT);

                m_keyTempView = 0x00001000;

                return true;

            case KeyEvent.KEYCODE_CAMERA:
                mcamera.setBackgroundColor(0xFF00FF00);
                mTestResult |= 0x00004000;

                if (mTestResult == TEST_OK)
                    timeout_handler.postDelayed(timeout_exit,TIME_EXIT);

                m_keyTempView = 0x00004000;

                return true;

            case KeyEvent.KEYCODE_CALL:
                mCall.setBackgroundColor(0xFF00FF00);
                mTestResult |= 0x00000800;

                if (mTestResult == TEST_OK)
                    timeout_handler.postDelayed(timeout_exit,TIME_EXIT);

                m_keyTempView = 0x00000800;

                return true;
            case KeyEvent.KEYCODE_ENDCALL:
                mEndcall.setBackgroundColor(0xFF00FF00);
                mTestResult |= 0x00002000;

                if (mTestResult == TEST_OK)
                    timeout_handler.postDelayed(timeout_exit,TIME_EXIT);

                m_keyTempView = 0x00002000;
                // ENDCALL is marked like the other keys but is still passed on to the default
                // dispatch.
                return super.dispatchKeyEvent(event);

            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_FOCUS:
        	// ENTER and FOCUS are swallowed without being tested.
        	return true;
            default:
                return super.dispatchKeyEvent(event);
        }
    }
}

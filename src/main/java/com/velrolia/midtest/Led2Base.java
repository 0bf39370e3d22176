/*
 * Base for LED test screens. A subclass supplies a color and the title and hint string resources.
 * onCreate shows these and prepares a notification whose light blinks in that color. The
 * notification is posted in onResume and cancelled in onPause, so the light runs only while the
 * screen is in front. The tester answers with two buttons, which finish with result 1 or -1; a
 * HOME release finishes with 2, and the other listed keys are swallowed.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

abstract public  class Led2Base extends Activity {
    private TextView mtv;
    private TextView mTextView;

    private Notification.Builder mBuilder;

    /**
     * Fixed notification id that startTest and stopTest share.
     */
    final int ID_LED = 20140302;

    private static int mCount = 0;

    /**
     * Hands res back to the caller with an empty Intent and finishes.
     */
    private void destroy(int res){
        Intent mIntent = new Intent();
        setResult(res, mIntent);
        finish();
    }

    View.OnClickListener listener =new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            destroy(1);
        }
    };

    View.OnClickListener listener2 =new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            destroy(-1);
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.led);

        mTextView = (TextView) findViewById(R.id.test);

        mtv =(TextView) findViewById(R.id.testinfo);

        mTextView.setText(getString(getTitleString()).toString());
        mTextView.setTextColor(getColor());

        mtv.setText(getString(getHintString()).toString());

        Button local_ok_button = (Button) findViewById(R.id.ok_button);
        Button local_error_button = (Button) findViewById(R.id.error_button);

        local_ok_button.setOnClickListener(listener);  //listener是自定义的监听器
        local_error_button.setOnClickListener(listener2);

        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The light is on 400 ms and off 500 ms in the subclass color. nm and mBuilder must be
        // ready here because onResume, which runs after onCreate, posts the notification.
        mBuilder = new Notification.Builder(this);
        mBuilder.setSmallIcon(R.drawable.center);
        mBuilder.setLights(getColor(), 400, 500);

    }

    void startTest(){
        // Reusing ID_LED means a repeated resume replaces the same notification, and stopTest can
        // cancel it.
        nm.notify(ID_LED, mBuilder.build());
    }

    void stopTest(){
        nm.cancel(ID_LED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        startTest();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopTest();
    }

    public abstract int getColor();

    public abstract int getHintString();

    public abstract int getTitleString();

    NotificationManager nm;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_POWER:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_FOCUS:
            return true;

            // There is no break. After a HOME release calls destroy(2), control falls into the
            // next cases and the event is still consumed. A HOME press just returns true.
            case KeyEvent.KEYCODE_HOME:{
                if(event.getAction() == KeyEvent.ACTION_UP)
                    destroy(2);
            }

            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_CALL:
            case KeyEvent.KEYCODE_ENDCALL:
            case KeyEvent.KEYCODE_SEARCH:
               return true;
            default:
                return super.dispatchKeyEvent(event);
        }
    }
}

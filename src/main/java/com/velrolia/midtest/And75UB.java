/*
 * Runs a fixed sequence of test screens. The item list is read from an XML resource into Config,
 * and each item's activity is started by class name with its index as the request code.
 * onActivityResult records pass or fail in the and75ub database, then repeats the item or moves to
 * the next. After the last item a TestResult screen is started with request code mTestCount. When
 * it returns, brightness, the window test flag and the wake lock set in onCreate are undone and
 * the process exits; onDestroy undoes them as well.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.SQLException;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;
import android.view.IWindowManager;
import android.view.KeyEvent;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class And75UB extends Activity {
    private static final String DBName = "and75ub";
    private final String TAG = "And75UB";
    /**
     * Number of items in Config after readFromXml. Request codes 0 to mTestCount-1 are items, and
     * mTestCount is the result screen.
     */
    private static int mTestCount = 0;
    PowerManager mPM;
    IWindowManager mWm;
    PowerManager.WakeLock mWakeLock = null;
    /**
     * Brightness before the run, or -1 if it couldn't be read, in which case it is not restored.
     */
    static int mBrightness;
    AudioManager am;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = null;
        Log.e(TAG, "onCreate");
        // Must run before get_count and get_item_classname, because it clears and refills Config.
        readFromXml();
        mTestCount = Config.get_count();

        // delete the old database file
        File file = getDatabasePath(DBName + ".db");
        // Deleting the file first means each run opens a fresh database before moveResultToPre is
        // called.
        if (file.exists()) {
            file.delete();
        }

        DBAdapter db = new DBAdapter(this, DBName);
        db.open();
        db.moveResultToPre();
        db.close();

        mWm = IWindowManager.Stub.asInterface(ServiceManager.getService(Context.WINDOW_SERVICE));

        try {
            // If this fails, the error is logged and the run continues.
            mWm.setTestFlag(true);
            Log.d(TAG, "set test flag");
        } catch (SecurityException e) {
            Log.e(TAG, "unexpected security exception");
        } catch (RemoteException e) {
            Log.e(TAG, "unexpected remote exception");
        }

        mPM = (PowerManager) getSystemService(Context.POWER_SERVICE);
        try {
            mBrightness = android.provider.Settings.System.getInt(getContentResolver(), 
                                                                  android.provider.Settings.System.SCREEN_BRIGHTNESS);
            Log.e(TAG, "brightness : " + mBrightness);
        } catch (Exception e) {
            mBrightness = -1;
            Log.e(TAG, e.toString());
        }
        // Brightness is forced to 100 and a full wake lock is held for the whole run; both are
        // undone when the result screen returns or in onDestroy.
        mPM.setBacklightBrightness(100);
        mPM.setButtonLight(false);
        mWakeLock = mPM.newWakeLock(PowerManager.FULL_WAKE_LOCK, TAG);
        mWakeLock.acquire();

        try {
            // Item 0 starts with request code 0, which onActivityResult uses as the item index. If
            // the class isn't found, only a stack trace is printed and no item starts.
            Class itemclass = Class.forName("com.velrolia.midtest."
                    + Config.get_item_classname(0));
            in = new Intent(this, itemclass);
            startActivityForResult(in, 0);
        } catch (ClassNotFoundException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Queries the rows getResultTitle returns for "0" and for "2", counting each, and closes each
     * cursor in its finally block.
     */
    private void SaveResult() {
        Cursor cur = null;
        Integer titlepass = 0;
        Integer titlefailed = 0;
        DBAdapter db = new DBAdapter(this, DBName);
        db.open();

        try {
            cur = db.getResultTitle("0");
            titlepass = cur.getCount();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            // close the cursor
            cur.close();
        }

        try {
            cur = db.getResultTitle("2");
            titlefailed = cur.getCount();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            // close the cursor
            cur.close();
        }
        db.close();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Intent in = null;
        try {
            mPM.setButtonLight(false);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        // Last item: record its result, then start it again on code 2, or move on to the result
        // screen on any other code.
        if (requestCode == mTestCount - 1) {
            DBAdapter db = new DBAdapter(this, DBName);
            db.open();
            // 1 marks the item passed and -1 marks it failed; 2 and any other code leave the
            // stored title unchanged.
            if (resultCode == 1) {
                db.updateTitle(Config.get_item_classname(requestCode), true);
            } else if (resultCode == -1) {
                db.updateTitle(Config.get_item_classname(requestCode), false);
            }
            db.close();

            if (resultCode == 2) {// test again
                try {
                    Class itemclass = Class.forName(
                            "com.velrolia.midtest."
                                    + Config.get_item_classname(requestCode));
                    in = new Intent(this, itemclass);
                    startActivityForResult(in, requestCode);
                } catch (ClassNotFoundException e1) {
                    e1.printStackTrace();
                }
            } else { // to result
                SaveResult();
                Intent result_in = new Intent(this, TestResult.class);
                // Request code mTestCount routes the result screen's return to the final branch
                // below.
                startActivityForResult(result_in, mTestCount);
            }
        } else if (requestCode < mTestCount - 1) {
            DBAdapter db = new DBAdapter(this, DBName);
            db.open();
            if (resultCode == 1) {
                db.updateTitle(Config.get_item_classname(requestCode), true);
            } else if (resultCode == -1) {
                db.updateTitle(Config.get_item_classname(requestCode), false);
            }
            db.close();

            try {
                if (resultCode == 2) {// test again
                    Log.d(TAG, "here test again than classname is:"
                            + Config.get_item_classname(requestCode)
                            + "   requestcode = " + requestCode);
                    Class itemclass = Class.forName(
                                    "com.velrolia.midtest."
                                            + Config.get_item_classname(requestCode));
                    in = new Intent(this, itemclass);
                    startActivityForResult(in, requestCode);
                } else {// next item
                    Log.d(TAG, "here test next");
                    Class itemclass = Class.forName(
                            "com.velrolia.midtest."
                                    + Config.get_item_classname(requestCode + 1));
                    in = new Intent(this, itemclass);
                    startActivityForResult(in, requestCode + 1);
                }
            } catch (ClassNotFoundException e1) {
                e1.printStackTrace();
            }
        } else if (requestCode == mTestCount) {
            am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            am.setSpeakerphoneOn(false);
            mWakeLock.release();
            mWakeLock = null;
            try {
                if (mBrightness != -1) {
                    mPM.setBacklightBrightness(mBrightness);
                }
                mWm.setTestFlag(false);
            } catch (SecurityException e) {
                Log.e(TAG, "unexpected security exception");
            } catch (RemoteException e) {
                Log.e(TAG, "unexpected remote exception");
            }
            try {
                mPM.setButtonLight(false);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
            super.onDestroy();
            // Ends the whole process, so no further items or screens run.
            System.exit(0);
        }
    }

    /**
     * Clears Config and stores each testitem element's first two attributes, by position, under an
     * index that counts up from 0 in document order. The count is read back through
     * Config.get_count, since the method always returns 0.
     */
    public int readFromXml() {

        int count = 0;
        XmlResourceParser xrp = this.getResources().getXml(R.xml.uband75);
        Config.Clear_testitem();
        try {
            // Walks the pull parser event by event; only start tags named testitem have any
            // effect.
            while (xrp.getEventType() != XmlResourceParser.END_DOCUMENT) {
                if (xrp.getEventType() == XmlResourceParser.START_TAG) {
                    if (xrp.getName().equals("testitem")) {
                        Config.Set_item(count, xrp.getAttributeValue(0), xrp.getAttributeValue(1));
                        count++;
                    }
                } else if (xrp.getEventType() == XmlResourceParser.END_TAG) {
                } else if (xrp.getEventType() == XmlResourceParser.TEXT) {
                }
                xrp.next();
            }
            Log.d(TAG, "read from xml item count = " + count);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closes the parser whether parsing ended normally or with an exception.
            xrp.close();
        }
        return 0;
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "this is Destory");
        mWakeLock.release();
        mWakeLock = null;
        try {
            mWm.setTestFlag(false);
        } catch (SecurityException e) {
            Log.e(TAG, "unexpected security exception");
        } catch (RemoteException e) {
            Log.e(TAG, "unexpected remote exception");
        }
        try {
            if (mBrightness != -1) {
                mPM.setBacklightBrightness(mBrightness);
            }
            mPM.setButtonLight(false);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        super.onDestroy();
    }

    /**
     * Consumes Home, Menu, Back and the other listed hardware keys, so this screen can't be left
     * with them while the run is on; any other key is dispatched normally.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean flag = false;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_CALL:
            case KeyEvent.KEYCODE_ENDCALL:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_POWER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_SEARCH:
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_FOCUS:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                flag = true;
                break;
            default:
                flag = super.dispatchKeyEvent(event);
                break;
        }
        return flag;
    }
}

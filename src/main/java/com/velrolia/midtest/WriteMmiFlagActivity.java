/*
 * Records a pass or fail test result as bytes in a file read from and written to through the
 * NvRAMAgent binder service, then closes without any real UI. onCreate stores the MSG and MMI
 * intent extras. onResume then reads the whole file, sets two bytes picked by the MMI code to 'P'
 * or 'F', writes the buffer back and finishes.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ServiceManager;
import android.widget.TextView;

public class WriteMmiFlagActivity extends Activity {
    private final static String LOG_TAG = "WriteMmiFlag";
    private Context mContext;

    /**
     * File id passed to both readFile and writeFile.
     */
    private int MMI_FLAG_FILE = 60;

    private boolean mIsPass = false;
    private String mMmi = "89";

    private byte[] mBuff = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView tv = new TextView(this);
        setContentView(tv);
        mContext = this;

        // Get Msg extra
        Intent localintent = getIntent();
        // MSG must be present, or equals throws on null. Any value other than "pass" is recorded
        // as a failure.
        String strGetTestResult = localintent.getStringExtra("MSG");
        if (strGetTestResult.equals("pass")) {
            mIsPass = true;
        } else {
            mIsPass = false;
        }
        // MMI must be present, or trim throws on null, and it replaces the "89" default.
        mMmi = localintent.getStringExtra("MMI").trim();
    }

    @Override
    protected void onResume() {
        super.onResume();

        readFlag();

        // Skips the write when the service lookup or the read failed, since readFlag then leaves
        // mBuff null.
        if (null != mBuff) {
            writeFlag();
        }

        // Finishing in onResume makes the read and write run once per launch.
        finish();
    }

    /**
     * Errors from the lookup or the read are only printed, which leaves mBuff null.
     */
    private void readFlag() {
        mBuff = null;
        NvRAMAgent mAgent = null;
        try {
            IBinder binder = ServiceManager.getService("NvRAMAgent");
            mAgent = NvRAMAgent.Stub.asInterface(binder);

            try {
                mBuff = mAgent.readFile(MMI_FLAG_FILE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    private void writeFlag() {
        int writeSize = 0;
        // Each code marks two positions. For example, "88" with a pass writes 'P' at 162 and 958.
        // The buffer must hold at least 960 bytes. Unknown codes change nothing, but the buffer is
        // still written back.
        if (mMmi.equals("87")) {
            if (!mIsPass) {
                mBuff[161] = 'F';
                mBuff[957] = 'F';
            } else {
                mBuff[161] = 'P';
                mBuff[957] = 'P';
            }
        } else if (mMmi.equals("88")) {
            if (!mIsPass) {
                mBuff[162] = 'F';
                mBuff[958] = 'F';
            } else {
                mBuff[162] = 'P';
                mBuff[958] = 'P';
            }
        } else if (mMmi.equals("89")) {
            if (!mIsPass) {
                mBuff[163] = 'F';
                mBuff[959] = 'F';
            } else {
                mBuff[163] = 'P';
                mBuff[959] = 'P';
            }
        } else if (mMmi.equals("86")) {
            if (!mIsPass) {
                mBuff[168] = 'F';
                mBuff[956] = 'F';
            } else {
                mBuff[168] = 'P';
                mBuff[956] = 'P';
            }
        }
        NvRAMAgent mAgent = null;
        try {
            IBinder binder = ServiceManager.getService("NvRAMAgent");
            mAgent = NvRAMAgent.Stub.asInterface(binder);
            int tryCnt = 0;
            // Makes up to three attempts. A positive size ends the loop, and an exception ends it
            // at once with no retry.
            while (tryCnt < 3) {
                try {
                    writeSize = mAgent.writeFile(MMI_FLAG_FILE, mBuff);
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
                if (writeSize > 0) {
                    break;
                }
                tryCnt++;
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }
}

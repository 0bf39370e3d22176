/*
 * Lets the user choose CDMA only, EVDO only, or CDMA plus EVDO as the default phone's preferred
 * network type. On resume it queries the current type asynchronously and checks the matching radio
 * button. Each selection first runs a readwritenv shell command with 0 or 1, then requests the
 * matching mode; a failed request triggers a new query so the buttons follow the modem. onPause
 * runs the command with 1 again and reapplies the last requested mode. Phones that are not CDMA
 * finish at once.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.os.AsyncResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.android.internal.telephony.Phone;
import com.android.internal.telephony.PhoneFactory;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class PrefmodeSelect extends Activity {

    private RadioGroup mPref;
    private RadioButton mCDMA;
    private RadioButton mEVDO;
    private RadioButton mCDMA_EVDO;
    private Phone mPhone;
    private MyHandler mHandler;
    private static final String LOG_TAG = "PrefmodeSelect";
    /**
     * The mode most recently requested through setMode. onPause sends it again; it starts as
     * NT_MODE_CDMA.
     */
    private int mCurrentMode = Phone.NT_MODE_CDMA;
    private static final int NV_HYBRID_PREF_I = 562;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.prefselect);
        Log.d(LOG_TAG, "PrefmodeSelect onCreate");

        Button button_exit;
        button_exit = (Button) findViewById(R.id.exit_button);
        button_exit.setOnClickListener(listener);

        mPref = (RadioGroup) findViewById(R.id.prefersel);
        mCDMA = (RadioButton) findViewById(R.id.cdmaonly);
        mEVDO = (RadioButton) findViewById(R.id.evdoonly);
        mCDMA_EVDO = (RadioButton) findViewById(R.id.cdmaevdo);
        mPref.setOnCheckedChangeListener(mChangePreferSelect);

        mPhone = PhoneFactory.getDefaultPhone();
        mHandler = new MyHandler();

        int phoneType = mPhone.getPhoneType();
        Log.d(LOG_TAG, "PrefmodeSelect phoneType=" + phoneType + " Phone.PHONE_TYPE_CDMA=2");
        // Only CDMA phones keep the screen open.
        if (phoneType != Phone.PHONE_TYPE_CDMA) {
            finish();
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Asynchronous query; the reply reaches MyHandler as MESSAGE_GET_PREFERRED_NETWORK_TYPE.
        mPhone.getPreferredNetworkType(mHandler.obtainMessage(MyHandler.MESSAGE_GET_PREFERRED_NETWORK_TYPE));
    }
    /**
     * mPref.check from the query reply also fires this listener. A reply that changes the
     * selection therefore runs the command and the mode request again for that mode.
     */
    private RadioGroup.OnCheckedChangeListener mChangePreferSelect = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (checkedId == mCDMA.getId()) {
                // The two single-technology modes write 0; the combined mode writes 1.
                send_command("readwritenv 562 0");
                setMode(Phone.NT_MODE_CDMA_NO_EVDO);
            }
            else if(checkedId == mEVDO.getId()){
                send_command("readwritenv 562 0");
                setMode(Phone.NT_MODE_EVDO_NO_CDMA);
            }
            else if(checkedId == mCDMA_EVDO.getId()){
                send_command("readwritenv 562 1");
                setMode(Phone.NT_MODE_CDMA);
            }
        }
    };
    void setMode(int mode){
        Log.d(LOG_TAG,"Tovan setMode, mode = " + mode);
        mCurrentMode = mode;
        // The outcome arrives as MESSAGE_SET_PREFERRED_NETWORK_TYPE.
        mPhone.setPreferredNetworkType(mode, mHandler.obtainMessage(MyHandler.MESSAGE_SET_PREFERRED_NETWORK_TYPE));
    }

    /**
     * Maps a mode to its radio button id, or -1 for any other mode. The only caller passes just
     * the three handled modes.
     */
    private int transformNetworkModeToId(int networkMode) {
        int id = -1;
        switch (networkMode) {
            case Phone.NT_MODE_CDMA:
                id = mCDMA_EVDO.getId();
                break;
            case Phone.NT_MODE_CDMA_NO_EVDO:
                id = mCDMA.getId();
                break;
            case Phone.NT_MODE_EVDO_NO_CDMA:
                id = mEVDO.getId();
                break;
        }
        return id;
    }

    View.OnClickListener listener = new View.OnClickListener() {
        public void onClick( View v ) {
            finish();
        }
    };
    private class MyHandler extends Handler {
        private static final int MESSAGE_GET_PREFERRED_NETWORK_TYPE = 0;
        private static final int MESSAGE_SET_PREFERRED_NETWORK_TYPE = 1;

        @Override
        public void handleMessage( Message msg ) {
            switch ( msg.what ) {
                case MESSAGE_GET_PREFERRED_NETWORK_TYPE:
                    handleGetPreferredNetworkTypeResponse( msg );
                    break;
                case MESSAGE_SET_PREFERRED_NETWORK_TYPE:
                    handleSetPreferredNetworkTypeResponse( msg );
                    break;
            }
        }
        private void handleGetPreferredNetworkTypeResponse( Message msg ){
            AsyncResult asyncResult = (AsyncResult) msg.obj;

            if(asyncResult.exception == null){
                // The result is an int array with the mode in element 0.
                int type = ((int[]) asyncResult.result)[0];
                Log.d(LOG_TAG,"Tovan handleGetPreferredNetworkTypeResponse modemNetworkMode=" + type); 
                // Any other mode leaves the radio group as it is.
                if(type == Phone.NT_MODE_CDMA || type == Phone.NT_MODE_CDMA_NO_EVDO || type == Phone.NT_MODE_EVDO_NO_CDMA){
                    type = transformNetworkModeToId(type);
                    mPref.check(type);
                }
            }
        }
        private void handleSetPreferredNetworkTypeResponse(Message msg) {
            AsyncResult asyncResult = (AsyncResult) msg.obj;

            if (asyncResult.exception == null) {
                Log.d(LOG_TAG, "Tovan handleSetPreferredNetworkTypeResponse == null");
            } else {
                Log.d(LOG_TAG, "Tovan handleSetPreferredNetworkTypeResponse, getPreferredNetworkType");
                // On failure, the handler asks for the real mode so the selection can move back to
                // match it.
                mPhone.getPreferredNetworkType(obtainMessage(MESSAGE_GET_PREFERRED_NETWORK_TYPE));
            }
        }
    }

    @Override
    protected void onPause(){
        // Runs the command with 1 and reapplies mCurrentMode with no reply message, so no response
        // is handled for this request.
        send_command("readwritenv 562 1");
        mPhone.setPreferredNetworkType(mCurrentMode, null);
        super.onPause();
    }

    /**
     * Runs the command synchronously on the calling thread and waits for it to exit. Any exception
     * is printed, and the process is destroyed in every case.
     */
    private void send_command(String command){
        Log.d(LOG_TAG,"send_command()");
        Runtime runtime = Runtime.getRuntime();
        Process proc = null;
        try {
            proc = runtime.exec(command);
            Log.d(LOG_TAG,"send command is:"+command);
            // Both output streams are drained on their own threads while waitFor blocks, so the
            // child process cannot stall on a full pipe.
            StreamGobbler errorGobbler = new StreamGobbler(proc.getErrorStream(), "Error");
            StreamGobbler outputGobbler = new StreamGobbler(proc.getInputStream(), "Output");
            errorGobbler.start();
            outputGobbler.start();
            proc.waitFor();
            errorGobbler.join();
            outputGobbler.join();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (proc != null) {
                proc.destroy();
            }
        }
    }

    /**
     * Reads the stream line by line until it ends, logging each line at error level when the type
     * is "Error" and at debug level otherwise.
     */
    class StreamGobbler extends Thread {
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

                while ((line = br.readLine()) != null) {
                    if (type.equals("Error"))
                        Log.e(LOG_TAG, line);
                    else
                        Log.d(LOG_TAG, line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

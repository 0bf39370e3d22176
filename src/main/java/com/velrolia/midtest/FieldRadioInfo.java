/*
 * Shows CDMA radio details on one screen: live signal and service values come from a
 * PhoneStateIntentReceiver, while stored NV settings are read with raw OEM requests. onCreate
 * binds the TextViews, fills in placeholders, asks the receiver for signal and service
 * notifications and sends one NV request per item through getNvItems. Each notification and each
 * NV reply arrives as a Message on mHandler, which hands it to updateSignalStrength,
 * updateServiceState or parseNv; all three write into the shared label fields. onResume refreshes
 * the live values and starts broadcast delivery, and onPause stops it. Back and several other keys
 * are swallowed, so the screen closes through the exit button.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.res.Resources;
import android.os.AsyncResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.internal.telephony.Phone;
import com.android.internal.telephony.PhoneFactory;
import com.android.internal.telephony.PhoneStateIntentReceiver;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FieldRadioInfo extends Activity{
	/**
	 * Log tag shared by every Log call in this class.
	 */
	private final String TAG = "phone";
	
	/**
	 * Snapshot of the service state taken once in onCreate; later updates read a fresh state from
	 * the receiver instead.
	 */
	private ServiceState mSs;
	private TelephonyManager mTelephonyManager;
	/**
	 * Default phone set in onCreate; it supplies EC/IO, the line number and the MIN, and carries
	 * every NV request.
	 */
	private Phone phone = null;
	private TextView mEC_IO;
	

	private TextView mSID;
	private TextView mNID;
	private TextView mMin_Rx_RSSI;
	private TextView mPhoneNumber;
	private TextView mHomeSID_NID;
	private TextView mLockSID_NID;
	private TextView mMCC;
	private TextView mMNC;
	private TextView mIMSI_S;
	private TextView mPRL;
	private TextView mPri_CHA;
	private TextView mPri_CHB;
	private TextView mSec_CHA;
	private TextView mSec_CHB;
	private TextView mForeign_NID;
	private TextView mHome_SID;
	private TextView mForeign_SID;
	private TextView mOverload_CLASS;
	
	/**
	 * Posts signal and service changes to mHandler under the two codes registered in onCreate, and
	 * caches the last values that the update methods read.
	 */
	private PhoneStateIntentReceiver mPhoneStateReceiver;
	
	/**
	 * Codes are compared in mHandler's switch, so they must stay distinct; parseNv picks its
	 * decoding by this code, never by the NV item id.
	 */
	private static final int EVENT_SIGNAL_STRENGTH_CHANGED = 200;
	private static final int EVENT_SERVICE_STATE_CHANGED = 300;

	private static final int EVENT_NV_HOME_SID_NID_I  =400;
	private static final int EVENT_NV_SID_NID_LOCK_I =500;
	private static final int EVENT_NV_MIN2_I = 600;
	private static final int EVENT_NV_MIN1_I = 700;
	private static final int EVENT_NV_PRL_ENABLED_I = 800;
	private static final int EVENT_NV_MOB_TERM_FOR_NID_I = 900;
	private static final int EVENT_NV_MOB_TERM_FOR_SID_I = 1000;
	private static final int EVENT_NV_MOB_TERM_HOME_I = 1100;
	private static final int EVENT_NV_ACCOLC_I = 1200;
	private static final int EVENT_NV_PCDMACH_I = 1300;
	private static final int EVENT_NV_SCDMACH_I = 1400;
	private static final int EVENT_NV_CDMA_MIN_RX_RSSI_I = 1500;

	/**
	 * Item ids go into the request payload in getNvItems; each is tied to its decoding only
	 * through the event code passed with it in onCreate.
	 */
	private static final int NV_HOME_SID_NID_I  = 259;
	private static final int NV_SID_NID_LOCK_I = 255;
	private static final int NV_MIN2_I     = 0x21;
	private static final int NV_MIN1_I  = 0x20;
	private static final int NV_PRL_ENABLED_I = 0x100;
	private static final int NV_MOB_TERM_FOR_NID_I = 36;
	private static final int NV_MOB_TERM_FOR_SID_I = 35;
	private static final int NV_MOB_TERM_HOME_I = 34;
	private static final int NV_ACCOLC_I = 37;
	private static final int NV_PCDMACH_I = 20;
	private static final int NV_SCDMACH_I = 21;
	private static final int NV_CDMA_MIN_RX_RSSI_I = 879;
	
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.fieldradioinfo_cdma);
		phone = PhoneFactory.getDefaultPhone();
		
		mEC_IO = (TextView) findViewById(R.id.ecio);
	    mSID = (TextView) findViewById(R.id.sid);
	    mNID = (TextView) findViewById(R.id.nid);
	    mMin_Rx_RSSI = (TextView) findViewById(R.id.minRx);
	    mPhoneNumber = (TextView) findViewById(R.id.phoneNo);
	    mHomeSID_NID = (TextView) findViewById(R.id.homeSidNid);
	    mLockSID_NID = (TextView) findViewById(R.id.lockSidNid);
	    mMCC = (TextView) findViewById(R.id.mcc);
	    mMNC = (TextView) findViewById(R.id.mnc);
	    mIMSI_S = (TextView) findViewById(R.id.imsi_s);
	    mPRL = (TextView) findViewById(R.id.prlEnabled);
	    mPri_CHA = (TextView) findViewById(R.id.PriChA);
	    mPri_CHB = (TextView) findViewById(R.id.PriChB);
	    mSec_CHA = (TextView) findViewById(R.id.SecChA);
	    mSec_CHB = (TextView) findViewById(R.id.SecChB);
	    mForeign_NID = (TextView) findViewById(R.id.ForeignNID);
	    mHome_SID = (TextView) findViewById(R.id.HomeSID);
	    mForeign_SID = (TextView) findViewById(R.id.ForeignSID);
	    mOverload_CLASS = (TextView) findViewById(R.id.overloadClass);
	    
	    // Placeholders stay visible until a value arrives; if an NV request fails, parseNv only
	    // logs, so the label keeps this text.
	    mSID.setText("[SID]:null");
	    mNID.setText("[NID]:null");
	    mMin_Rx_RSSI.setText("[Min Rx RSSI]:null");
	    mHomeSID_NID.setText("[Home SID/NID]: ");
	    mLockSID_NID.setText("[Lock SID/NID]: ");
	    mIMSI_S.setText("[IMSI_S]:null");
	    mPRL.setText("[PRL Enabled]: ");
	    mPri_CHA.setText("[Pri Ch A]: ");
	    mPri_CHB.setText("[Pri Ch B]: ");
	    mSec_CHA.setText("[Sec Ch A]: ");
	    mSec_CHB.setText("[Sec Ch B]: ");
	    mForeign_NID.setText("[Foreign NID Reg]: ");
	    mOverload_CLASS.setText("[Overload Class]: ");
	    mHome_SID.setText("[Home SID Reg]: ");
	    mForeign_SID.setText("[Foreign SID Reg]: ");
	    
	    Button exit_btn = (Button) findViewById(R.id.exit_button);
	    exit_btn.setOnClickListener(listener);
	    
	    // Messages are posted with these codes once registerIntent runs in onResume; onPause stops
	    // them.
	    mPhoneStateReceiver = new PhoneStateIntentReceiver(this,mHandler);
	    mPhoneStateReceiver.notifySignalStrength(EVENT_SIGNAL_STRENGTH_CHANGED);
	    mPhoneStateReceiver.notifyServiceState(EVENT_SERVICE_STATE_CHANGED);
	    
	    mSs = mPhoneStateReceiver.getServiceState();	    
	    // Integer division truncates toward zero, e.g. a reading of -95 shows as -9.
	    mEC_IO.setText("[EC/IO]:"+phone.getSignalStrength().getCdmaEcio()/10);
	    mPhoneNumber.setText("[Phone number]:"+phone.getLine1Number());
	    mIMSI_S.setText("[IMSI_S]:"+phone.getCdmaMin());
	    
	    String temp;
	    
	    // The first three characters become MCC and the rest MNC, e.g. "123456" gives MCC 123 and
	    // MNC 456; null or strings of four characters or fewer leave both labels unset.
	    temp = mSs.getOperatorNumeric();
	    Log.d(TAG, "service staste :" + temp);
	    if((temp != null) && (temp.length() > 4)){
	    	mMCC.setText("[MCC]:" + temp.substring(0, 3));
	    	mMNC.setText("[MNC]:"+temp.substring(3));
	    }
	    
	    mSID.setText("[SID]:"+mSs.getSystemId());
	    mNID.setText("[NID]:"+mSs.getNetworkId());
	    
	    //Read nv items
	    getNvItems(NV_MOB_TERM_FOR_SID_I,EVENT_NV_MOB_TERM_FOR_SID_I);
	    // Each getNvItems call sends its own asynchronous request and each reply is decoded on its
	    // own, so parseNv does not depend on the order of these calls.
	    getNvItems(NV_MOB_TERM_FOR_NID_I,EVENT_NV_MOB_TERM_FOR_NID_I);
	    getNvItems(NV_MOB_TERM_HOME_I,EVENT_NV_MOB_TERM_HOME_I);
	    getNvItems(NV_PRL_ENABLED_I,EVENT_NV_PRL_ENABLED_I);
	    getNvItems(NV_HOME_SID_NID_I,EVENT_NV_HOME_SID_NID_I);
	    getNvItems(NV_SID_NID_LOCK_I,EVENT_NV_SID_NID_LOCK_I);
	    getNvItems(NV_ACCOLC_I,EVENT_NV_ACCOLC_I);
	    getNvItems(NV_PCDMACH_I,EVENT_NV_PCDMACH_I);
	    getNvItems(NV_SCDMACH_I,EVENT_NV_SCDMACH_I);
	    getNvItems(NV_CDMA_MIN_RX_RSSI_I,EVENT_NV_CDMA_MIN_RX_RSSI_I);
	
	}
    
    /**
     * Exit handler; finish() is the in-app way out because dispatchKeyEvent consumes Back.
     */
    View.OnClickListener listener = new View.OnClickListener(){
    	public void onClick(View v){
    		finish();
    	}
    		
    };
	
	@Override
    protected void onResume() {
        super.onResume();
        
        // Refresh from the receiver's cached values first so the screen is current before
        // broadcasts start arriving.
        updateSignalStrength();
        updateServiceState();
        mPhoneStateReceiver.registerIntent();
        
    }
	@Override 
    public void onPause() { 
        super.onPause();
        // Stops broadcast delivery while hidden; onResume re-registers and refreshes.
        mPhoneStateReceiver.unregisterIntent();        
    }
	
	/**
	 * Same MCC, MNC, SID and NID logic as onCreate, but read from a fresh ServiceState on every
	 * call.
	 */
	private final void updateServiceState() {
		Log.d(TAG, "update service state");
        ServiceState serviceState = mPhoneStateReceiver.getServiceState();
        String temp;
        temp = serviceState.getOperatorNumeric();
        Log.d(TAG, "service staste :" + temp);
        if((temp != null) && (temp.length() > 4)){
    	    mMCC.setText("[MCC]:" + temp.substring(0, 3));
    	    mMNC.setText("[MNC]:"+temp.substring(3));
        }
        mSID.setText("[SID]:"+serviceState.getSystemId());
        mNID.setText("[NID]:"+serviceState.getNetworkId());        
    }

	/**
	 * The Min Rx RSSI label is also written by the NV reply in parseNv, so whichever write comes
	 * later is what is shown.
	 */
	private final void updateSignalStrength() {
		int state =
            mPhoneStateReceiver.getServiceState().getState();
        Resources r = getResources();

        if ((ServiceState.STATE_OUT_OF_SERVICE == state) ||
                (ServiceState.STATE_POWER_OFF == state)) {
        	mMin_Rx_RSSI.setText("[Min Rx RSSI]:0");
        }

        int signalDbm = mPhoneStateReceiver.getSignalStrengthDbm();

        // A -1 from the receiver is shown as 0, for both the dBm and the ASU value.
        if (-1 == signalDbm) signalDbm = 0;

        int signalAsu = mPhoneStateReceiver.getSignalStrengthLevelAsu();
        if (-1 == signalAsu) signalAsu = 0;

        mMin_Rx_RSSI.setText("[Min Rx RSSI]:" + String.valueOf(signalDbm) + " "
        		+ r.getString(R.string.radioInfo_display_dbm) + "   "
        		+ String.valueOf(signalAsu) + " "
        		+ r.getString(R.string.radioInfo_display_asu));
        Log.d(TAG, "update signal strength");
        // Same truncating division by 10 as in onCreate.
        int temp = phone.getSignalStrength().getCdmaEcio()/10;
        mEC_IO.setText("[EC/IO]:"+temp);
	}
	/**
	 * Builds a 20-byte raw request (8 header bytes plus three 4-byte ints: request id, payload
	 * length 4 and the NV item id) and sends it with a callback Message whose what is eventID, so
	 * mHandler routes the reply to parseNv.
	 */
	private final void getNvItems(int nvID, int eventID) {
		// OEM raw request: "QUALCOMM" header, request id, payload size, NV item id
		byte[] request = new byte[20];
		ByteBuffer buf = ByteBuffer.wrap(request);
		// Ints are written in native order, e.g. on a little-endian device nvID 259 (0x103) goes
		// out as bytes 03 01 00 00.
		buf.order(ByteOrder.nativeOrder());
		
		ByteBuffer reqBuffer = buf;
		reqBuffer.put("QUALCOMM".getBytes());
		reqBuffer.putInt(0x80001);
		reqBuffer.putInt(4);
        reqBuffer.putInt(nvID);
        
        // The reply comes back in this Message with an AsyncResult in obj, which parseNv unwraps.
        Message onCompleted = mHandler.obtainMessage(eventID);
		phone.invokeOemRilRequestRaw(request, onCompleted);
	}
	
	/**
	 * Single entry point for receiver notifications and NV replies; codes not listed are ignored.
	 */
	private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case EVENT_SIGNAL_STRENGTH_CHANGED:
                    updateSignalStrength();
                    break;

                case EVENT_SERVICE_STATE_CHANGED:
                    updateServiceState();
                    break;

                // All NV codes share parseNv, which switches on msg.what again to choose the
                // decoding.
                case EVENT_NV_HOME_SID_NID_I:
                case EVENT_NV_SID_NID_LOCK_I:
                case EVENT_NV_PRL_ENABLED_I:
                case EVENT_NV_MOB_TERM_FOR_NID_I:                
                case EVENT_NV_MOB_TERM_FOR_SID_I:
                case EVENT_NV_MOB_TERM_HOME_I:
                case EVENT_NV_ACCOLC_I:
                case EVENT_NV_PCDMACH_I:
                case EVENT_NV_SCDMACH_I:
                case EVENT_NV_CDMA_MIN_RX_RSSI_I:    
                	parseNv(msg);
            	break;

                default:
                	break;
            }
        }
    };
    /**
     * On an exception only an error is logged and the label keeps its placeholder; otherwise each
     * case checks a minimum reply length before indexing, and a shorter reply shows "null".
     */
    private final void parseNv(Message msg) {
    	int temp_a = 0;
    	int temp_b = 0;
        AsyncResult ar = (AsyncResult) msg.obj;
        
        if(ar.exception != null) {
          	Log.e(TAG, "ar.exception != null,id="+msg.what+",exception ="+ ar.exception);                
        } else {
            	byte[] response = (byte[])ar.result;
	    		// Logs every byte at error level, one line per byte, so long replies produce many
	    		// lines.
	    		Log.e(TAG, "id="+msg.what+",response len ="+response.length);
	    		for(int i=0; i<response.length; i++) {
		    		Log.e(TAG, "id="+msg.what+",response["+i+"]="+response[i]);
		    	}            	
            	switch (msg.what) {
                // Entry i (1 to 20) reads SID little-endian from bytes 4i-2 and 4i-1 and NID from
                // bytes 4i and 4i+1, so entry 20 needs byte 81 and the reply needs at least 82
                // bytes; e.g. bytes 2 to 5 = 34 12 01 00 give SID 4660 and NID 1.
                case EVENT_NV_HOME_SID_NID_I:
                	if(response.length >= 82) {
                		String str = "";
	                	for(int i=1; i<=20; i++) {
	                		int sid = (Byte2Int(response[i*4-1])*256+Byte2Int(response[i*4-2]));
	                		int nid = (Byte2Int(response[i*4+1])*256+Byte2Int(response[i*4]));
	                    	str = str + "\n\t\t\t" + sid + " / " + nid;
                		}
	                    mHomeSID_NID.setText("[Home SID/NID]:" + str);
                	} else {
                		mHomeSID_NID.setText("[Home SID/NID]:null");
                	}
                	break;
                case EVENT_NV_SID_NID_LOCK_I:
                	// Same layout with 10 entries; entry 10's NID ends at byte 41, hence the
                	// 42-byte minimum.
                	if(response.length >= 42) {
                		String str = "";
	                	for(int i=1; i<=10; i++) {
	                		int sid = (Byte2Int(response[i*4-1])*256+Byte2Int(response[i*4-2]));
	                		int nid = (Byte2Int(response[i*4+1])*256+Byte2Int(response[i*4]));
	                    	str = str + "\n\t\t\t" + sid + " / " +  nid;
                		}
	                    mLockSID_NID.setText("[Lock SID/NID]:" + str);
                	} else {
                		mLockSID_NID.setText("[Lock SID/NID]:null");
                	}
                	break;
                // Byte 1 is the flag; any nonzero value counts as enabled.
                case EVENT_NV_PRL_ENABLED_I:
                	if(response.length >= 2)
                		if (response[1] == 0) {
                			mPRL.setText("[PRL Enabled]:No");
                		} else {
                			mPRL.setText("[PRL Enabled]:Yes");
                		}
                	else {
                		mPRL.setText("[PRL Enabled]:null");
                	}
                    break;
                 // These three flags also read only byte 1, zero meaning False, but they need at
                 // least 3 bytes.
                 case EVENT_NV_MOB_TERM_FOR_NID_I:
                	if(response.length >= 3)
                		
	                	if (response[1] == 0) {
	                		mForeign_NID.setText("[Foreign NID Reg]:False");
	                	} else {
	                		mForeign_NID.setText("[Foreign NID Reg]:True");
	                	}
                	else {
                		mForeign_NID.setText("[Foreign NID Reg]:null");
                	}
                    break;
                case EVENT_NV_MOB_TERM_FOR_SID_I:
                	if(response.length >= 3)
	                	if (response[1] == 0) {
	                		mForeign_SID.setText("[Foreign SID Reg]:False");
	                	} else {
	                		mForeign_SID.setText("[Foreign SID Reg]:True");
	                	}  
                	else {
                		mForeign_SID.setText("[Foreign SID Reg]:null");
                	}
                    break;
                 case EVENT_NV_MOB_TERM_HOME_I:
                	if(response.length >=3)                		
	                	if (response[1] == 0) {
	                		mHome_SID.setText("[Home SID Reg]:False");
	                	} else {
	                		mHome_SID.setText("[Home SID Reg]:True");
	                	}
                	else {
                		mHome_SID.setText("[Home SID Reg]:null");
                	}
                    break;
                 // Byte 1 is shown unsigned, e.g. a byte of -1 displays as 255.
                 case EVENT_NV_ACCOLC_I:
                	 if(response.length >= 3) {
		                	 mOverload_CLASS.setText("[Overload Class]:" + Byte2Int(response[1]));
	                 } else {
	                	 mOverload_CLASS.setText("[Overload Class]:null");
	                 }                      	
                     break;
                 // Bytes 2 (low) and 3 (high) form an unsigned 16-bit value, e.g. 0x10 and 0x02
                 // give 2*256+16 = 528.
                 case EVENT_NV_CDMA_MIN_RX_RSSI_I:
                	 if(response.length >= 4) {
		                	 temp_a = Byte2Int(response[3])*256+Byte2Int(response[2]);
		                	 mMin_Rx_RSSI.setText("[Min Rx RSSI]:"+temp_a);
	                 } else {
		                	 mMin_Rx_RSSI.setText("[Min Rx RSSI]:null");
	                 }
                	 break;
                 // Two little-endian 16-bit values, A from bytes 2 and 3 and B from bytes 4 and 5,
                 // so six bytes are needed.
                 case EVENT_NV_PCDMACH_I:
                	 if(response.length >= 6) {
		                	 temp_a = Byte2Int(response[3])*256+Byte2Int(response[2]);
		                	 temp_b = Byte2Int(response[5])*256+Byte2Int(response[4]);
		                	 mPri_CHA.setText("[Pri Ch A]:"+temp_a);
		                	 mPri_CHB.setText("[Pri Ch B]:"+temp_b);
	                 } else {
		                	 mPri_CHA.setText("[Pri Ch A]:null");
		                	 mPri_CHB.setText("[Pri Ch B]:null");
	                 }
                	 break;
                 case EVENT_NV_SCDMACH_I:
                	 if(response.length >= 6){
		                	 temp_a = Byte2Int(response[3])*256+Byte2Int(response[2]);
		                	 temp_b = Byte2Int(response[5])*256+Byte2Int(response[4]);
		                     mSec_CHA.setText("[Sec Ch A]:"+temp_a);
		                     mSec_CHB.setText("[Sec Ch B]:"+temp_b);
	                 } else {
	                	 mSec_CHA.setText("[Sec Ch A]:null");
	                     mSec_CHB.setText("[Sec Ch B]:null");
	                 } 
                	  break;
            }            
        }
    }
    /**
     * Maps a signed byte to 0..255 so byte pairs combine without sign extension, e.g. -56 becomes
     * 200 and 127 stays 127.
     */
    private int Byte2Int(byte b) {
    	return (b<0)?(b+256):b;
    }
	/**
	 * Returns true for each listed key so it never reaches the activity, Back and Home included;
	 * all other keys take the default path.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_HOME:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_CALL:
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_POWER:
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_HEADSETHOOK:
		case KeyEvent.KEYCODE_SEARCH:
		case KeyEvent.KEYCODE_ENDCALL:
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_FOCUS:
		case KeyEvent.KEYCODE_CAMERA:
		case KeyEvent.KEYCODE_BACK:
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

}

/*
 * Shows whether each of two SIM slots is registered on a network. onCreate resolves a subscription
 * id per slot, picks a network type for each slot, and chooses title and label strings from the
 * pair of phone types. It then calls the two check methods to build a PASS or FAIL report.
 * getNetworkOperatorName2 also stores slot 1's operator name in mNetworkName2, which onCreate
 * prints afterwards, so that check has to run before the field is read. The OK button returns
 * result 1, the error button -1 and a released Home key 2, while a listed set of other hardware
 * keys is consumed.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemProperties;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class MultipleUimCard2 extends Activity {
    private final String TAG = "MultipleUimCard2";
    /**
     * Raw voice and data network type codes per slot, read once in onCreate.
     */
    int mDatatype1,mDatatype2,mVoicetype1,mVoicetype2;
    /**
     * The type code shown for each slot, taken from the data type or the voice type.
     */
    int mNetType1,mNetType2;
    /**
     * Subscription ids of slot 0 and slot 1, or INVALID_SUBSCRIPTION_ID when a slot has none.
     */
    int mSubId1,mSubId2;
    private String mTitle;
    private int mNetworkTypeNum;
    private String mError1;
    private String mError2;
    private String mName1;
    private String mName2;
    private String mType1;
    private String mType2;
    private boolean mResult = false;
    /**
     * Report text, built once in onCreate and shown in mMainView.
     */
    StringBuilder sb = new StringBuilder();
    private TelephonyManager mtm;
    private TelephonyManager mtm1;
    private TextView mMainView;
    /**
     * Slot 1's operator name, filled from the gsm.operator.alpha property by
     * getNetworkOperatorName2; it stays empty when that property has no second entry.
     */
    String mNetworkName2 = "";
    Button local_ok_button;
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.led);

        TextView TV = (TextView) findViewById(R.id.test);
        mMainView = (TextView) findViewById(R.id.testinfo);

        mtm1 = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        mtm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // getSubId returns the ids for a slot index and only the first is used. A null or empty
        // array maps to the invalid id, which the later TelephonyManager queries then receive.
        int[] subIds1 = SubscriptionManager.getSubId(0);
        int[] subIds2 = SubscriptionManager.getSubId(1);
        mSubId1 = (subIds1 != null && subIds1.length > 0) ? subIds1[0] : SubscriptionManager.INVALID_SUBSCRIPTION_ID;
        mSubId2 = (subIds2 != null && subIds2.length > 0) ? subIds2[0] : SubscriptionManager.INVALID_SUBSCRIPTION_ID;
        mVoicetype1 =  mtm.getVoiceNetworkType(mSubId1);
        mVoicetype2 =  mtm.getVoiceNetworkType(mSubId2);
        mDatatype1 =  mtm.getDataNetworkType(mSubId1);
        mDatatype2 =  mtm.getDataNetworkType(mSubId2);
        Log.d("[TYB]","mDatatype1="+mDatatype1+" "+mDatatype2);
        Log.d("[TYB]"," type1 = "+mVoicetype1 +" type2 = "+mVoicetype2+" mSubId1 = "+mSubId1+" mSubId2 = "+mSubId2);
        // The data type is used when it is nonzero, and otherwise the voice type; for example data
        // 0 and voice 3 give mNetType1 = 3.
        if (mDatatype1 != 0){
            mNetType1 = mDatatype1;
        }
        else{
            mNetType1 = mVoicetype1;
        }

        if (mDatatype2 != 0){
            mNetType2 = mDatatype2;
        }
        else{
            mNetType2 = mVoicetype2;
        }
        int phonetype1 = mtm.getCurrentPhoneType(mSubId1);
        int phonetype2 = mtm.getCurrentPhoneType(mSubId2);
        Log.d(TAG, "phonetype1 ="+phonetype1+" ,phonetype2="+phonetype2);
        // The pair of phone type codes selects the title and label strings. With codes 2 and 1,
        // the slot 0 error is the UIM text and the slot 1 error is the SIM text. Any other pair
        // leaves these fields null.
        if(phonetype1 == 2 && phonetype2 ==1){

            mTitle = getString(R.string.USim).toString();
            mError1 = getString(R.string.UIM_unregistered).toString();
            mError2 = getString(R.string.SIM_unregistered).toString();
            mName1 = getString(R.string.networkname_sim1).toString();
            mType1 = getString(R.string.networktype_sim1).toString();
            mName2 = getString(R.string.networkname_sim2).toString();
            mType2 = getString(R.string.networktype_sim2).toString();
            setTitle(mTitle);
        }else if(phonetype1 == 1 && phonetype2 ==1){

            mTitle = getString(R.string.Sim).toString();
            mError1 = getString(R.string.SIM1_unregistered).toString();
            mError2 = getString(R.string.SIM2_unregistered).toString();
            mName1 = getString(R.string.networkname_sim1).toString();
            mType1 = getString(R.string.networktype_sim1).toString();
            mName2 = getString(R.string.networkname_sim2).toString();
            mType2 = getString(R.string.networktype_sim2).toString();
            setTitle(mTitle);

        }else if(phonetype1 == 2 && phonetype2 ==2){

            // When both slots report code 2, the uim name and type labels are used, but with the
            // SIM1/SIM2 error strings.
            mTitle = getString(R.string.sim_status_test_uim).toString();
            mError1 = getString(R.string.SIM1_unregistered).toString();
            mError2 = getString(R.string.SIM2_unregistered).toString();
            mName1 = getString(R.string.networkname_uim1).toString();
            mType1 = getString(R.string.networktype_uim1).toString();
            mName2 = getString(R.string.networkname_uim2).toString();
            mType2 = getString(R.string.networktype_uim2).toString();
            setTitle(mTitle);

        }
        TV.setText(mTitle);
        TV.setTextColor(Color.RED);
        mNetworkTypeNum=mtm.getNetworkType(0);
        local_ok_button = (Button) findViewById(R.id.ok_button);
        Button local_error_button = (Button) findViewById(R.id.error_button);
        local_ok_button.setOnClickListener(listener);
        local_error_button.setOnClickListener(listener2);

       // Each condition calls the check methods again, so the lookups and their logging repeat.
       // Exactly one of the four branches matches. Any branch with at least one registered slot
       // reports PASS and enables OK; only when both checks fail is FAIL shown and OK disabled.
       if (getNetworkOperatorName1() && getNetworkOperatorName2()){

            sb.append("PASS\n");
            sb.append(mName1 + mtm.getNetworkOperatorName(mSubId1) + "\n");
            sb.append(mType1 + mtm.getNetworkTypeName(mNetType1) + "\n");
            // Slot 1's name comes from mNetworkName2, which was set as a side effect of
            // getNetworkOperatorName2 in the condition above, not from
            // getNetworkOperatorName(mSubId2).
            sb.append(mName2 + mNetworkName2+ "\n"); 
            sb.append(mType2 + mtm.getNetworkTypeName(mNetType2) + "\n");
            mMainView.setText(sb);
            local_ok_button.setEnabled(true);         
        }
        else if(getNetworkOperatorName1() && (!getNetworkOperatorName2())){
            sb.append("PASS\n");
            sb.append(mName1 + mtm.getNetworkOperatorName(mSubId1) + "\n");
            sb.append(mType1 + mtm.getNetworkTypeName(mNetType1) + "\n");
            sb.append(mError2+ "\n");
            mMainView.setText(sb);
            local_ok_button.setEnabled(true);
                
        }
        else if((!getNetworkOperatorName1()) && getNetworkOperatorName2()) {     
            sb.append("PASS\n");
            sb.append(mError1+"\n");
            sb.append(mName2 + mNetworkName2+ "\n");
            sb.append(mType2 + mtm.getNetworkTypeName(mNetType2) + "\n");
            mMainView.setText(sb + "yang");
            local_ok_button.setEnabled(true);
                
        }
        else if((!getNetworkOperatorName1()) && (!getNetworkOperatorName2())){
            sb.append("FAIL\n");
            sb.append(mError1 + "\n");
            sb.append(mError2 + "\n");
            mMainView.setText(sb);
            local_ok_button.setEnabled(false);

        }       
        // Sets the view to sb alone, replacing whatever text the matched branch set, including the
        // suffix added in the third branch.
        mMainView.setText(sb);
    }
    
    /**
     * Slot 0 counts as registered when getNetworkOperatorName for mSubId1 returns a non-empty
     * string other than the literal "null". The network type name is only logged and does not
     * affect the result.
     */
    public boolean getNetworkOperatorName1(){
        String Name0;   
        String Type0;
        Name0 = mtm.getNetworkOperatorName(mSubId1);
        Type0 = mtm.getNetworkTypeName(mNetType1);
        Log.d(TAG, "Name(0)="+Name0+" "+"Name(0).length="+ Name0.toString().length());
        Log.d(TAG, "Type(0)="+Type0+" "+"Type(0).length="+ Type0.toString().length());
        Log.d(TAG, "11(0)="+!(Name0==null));
        Log.d(TAG, "22(0)="+!(Type0==null));
        Log.d(TAG, "33(0)="+!Type0.equals("unknown"));
        Log.d(TAG, "44(0)="+!Type0.equals("UNKNOWN"));
        return (Name0 != null && Name0.toString().length() != 0 &&!Name0.equals("null"));

    }
    /**
     * Slot 1 counts as registered when the second comma-separated entry of gsm.operator.alpha is
     * non-empty and is not "null". For "OpA,OpB", mNetworkName2 becomes "OpB". For "OpA,", split
     * drops the trailing empty string, so the length is 1 and the field keeps its earlier value.
     */
    public boolean getNetworkOperatorName2(){
        String Type1;
        String testraw ="";
             
        Type1 = mtm.getNetworkTypeName(mNetType2);
        
        // the second SIM's operator name is the second entry of the comma separated list
        testraw = SystemProperties.get("gsm.operator.alpha");
        if (testraw!=null && testraw.contains(",")) {
             String[] resultKey = testraw.split(",");
             if (resultKey != null && resultKey.length > 1
                   && resultKey[1] != null) { 
                   mNetworkName2 = resultKey[1]; 
               }  
        }
        
        Log.d(TAG, "Name(1)="+mNetworkName2+" "+"Name(1).length="+ mNetworkName2.toString().length());
        Log.d(TAG, "Type(1)="+Type1+" "+"Type(1).length="+ Type1.toString().length());

        Log.d(TAG, "11(1)="+!(mNetworkName2==null));
        Log.d(TAG, "22(1)="+!(Type1==null));
        Log.d(TAG, "33(1)="+!Type1.equals("unknown"));
        Log.d(TAG, "44(1)="+!Type1.equals("UNKNOWN"));
        return (mNetworkName2 != null && mNetworkName2.toString().length() != 0 &&!mNetworkName2.equals("null"));
    }


      /**
       * Both buttons end the activity through destroy: OK with result 1 and the error button with
       * -1.
       */
      View.OnClickListener listener = new View.OnClickListener() {
        public void onClick (View v) {
				destroy(1);
            }
    };
      View.OnClickListener listener2 = new View.OnClickListener() {
        public void onClick (View v) {
				destroy(-1);
            }
    };
    /**
     * Sets the result code for the starting activity along with an empty intent, then finishes.
     */
    private void destroy(int res) {
		Intent mIntent = new Intent();
        setResult(res, mIntent);
        finish();
    }
    /**
     * Returning true consumes the key. Power and the listed call, volume, camera and navigation
     * keys do nothing here. Home finishes with result 2 only on key release; its press is also
     * consumed, so it finishes once. Keys not listed go to the default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int num = event.getKeyCode();
        switch (num) {
            case KeyEvent.KEYCODE_POWER:
                return true;  
			case KeyEvent.KEYCODE_HOME:
				if(event.getAction() == KeyEvent.ACTION_UP) {
					Log.d(TAG,"destroy 2");
					destroy(2);
				}
				return true;
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_CALL:
            case KeyEvent.KEYCODE_ENDCALL:
            case KeyEvent.KEYCODE_VOLUME_UP:    
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_CAMERA:
        	case KeyEvent.KEYCODE_MENU:
        	case KeyEvent.KEYCODE_DPAD_CENTER:
        	case KeyEvent.KEYCODE_ENTER:
        	case KeyEvent.KEYCODE_SEARCH:
        	case KeyEvent.KEYCODE_HEADSETHOOK:
        	case KeyEvent.KEYCODE_FOCUS:
        	case KeyEvent.KEYCODE_DPAD_UP:
        	case KeyEvent.KEYCODE_DPAD_DOWN:
        	case KeyEvent.KEYCODE_DPAD_LEFT:
        	case KeyEvent.KEYCODE_DPAD_RIGHT:
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}

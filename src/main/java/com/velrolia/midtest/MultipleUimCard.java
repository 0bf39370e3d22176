/*
 * Runs a factory test that reads operator names for SIM slots 0 and 1 through TelephonyManager's
 * Gemini calls, once in onCreate, and shows a PASS or FAIL report. A slot counts as registered
 * when its operator name is non-null, non-empty and not the literal text "null". Each PASS branch
 * enables the OK button and the FAIL branch disables it. The buttons and the HOME key all end the
 * activity through destroy, each with its own result code, and dispatchKeyEvent consumes a fixed
 * set of hardware keys so they cannot leave or disturb the screen.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class MultipleUimCard  extends Activity{
	Button okButton;
	private TextView mMainView;
	private final String TAG="MultipleUimCard";
	private boolean mResult=false;
	/**
	 * Collects the report text; it is filled by exactly one branch in onCreate and then shown in
	 * mMainView.
	 */
	StringBuilder sb = new StringBuilder();
	
	/**
	 * The OK button reports result code 1 to the caller.
	 */
	View.OnClickListener listener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            destroy(1);
		}
	};
	
	/**
	 * The error button reports result code -1 to the caller.
	 */
	View.OnClickListener listener2=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            destroy(-1);							
		}
	};
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  
        setContentView(R.layout.led);
        TextView TV = (TextView) findViewById(R.id.test);  
        mMainView = (TextView) findViewById(R.id.testinfo);
        TV.setText(getString(R.string.Uim).toString());
        TV.setTextColor(Color.RED);
        okButton = (Button)findViewById(R.id.ok_button);
        Button errorButton = (Button)findViewById(R.id.error_button);
        okButton.setOnClickListener(listener);
        errorButton.setOnClickListener(listener2);
        
       // Every check below asks the service again for each slot's name instead of caching it, so
       // each comparison sees the service's current value.
       TelephonyManager mtm= (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
       
       Log.d(TAG, "Name(0)="+mtm.getNetworkOperatorNameGemini(0)+" Name(0).length="+mtm.getNetworkOperatorNameGemini(0).toString().length());
       Log.d(TAG, "Name(1)="+mtm.getNetworkOperatorNameGemini(1)+" Name(1).length="+mtm.getNetworkOperatorNameGemini(1).toString().length());
       Log.d(TAG, "11(0)="+(mtm.getNetworkOperatorNameGemini(0)!=null));
       Log.d(TAG, "22(1)="+(mtm.getNetworkOperatorNameGemini(1)==null));
       Log.d(TAG, "33(0)="+!(mtm.getNetworkOperatorNameGemini(0).equals("null")));
       Log.d(TAG, "44(1)="+(mtm.getNetworkOperatorNameGemini(1).equals("null")));
       
       // Both slots registered: the report lists the name and network type for each slot. For
       // example, slot 0 named "A" and slot 1 named "" skips this branch and matches the next one.
       if((mtm.getNetworkOperatorNameGemini(0))!=null&&(mtm.getNetworkOperatorNameGemini(0).toString().length()!=0)&&!(mtm.getNetworkOperatorNameGemini(0).equals("null"))&&
    		   (mtm.getNetworkOperatorNameGemini(1)!=null)&&(mtm.getNetworkOperatorNameGemini(1).toString().length()!=0)&&(!(mtm.getNetworkOperatorNameGemini(1).equals("null")))){ 	   
    	   
	       sb.append("PASS\n");
	       sb.append(getString(R.string.networkname_sim1).toString()+mtm.getNetworkOperatorNameGemini(0)+"\n");
	       sb.append(getString(R.string.networktype_sim1).toString()+mtm.getNetworkTypeNameGemini(0)+"\n");
	       sb.append(getString(R.string.networkname_sim2).toString()+mtm.getNetworkOperatorNameGemini(1)+"\n");
	       sb.append(getString(R.string.networktype_sim2).toString()+mtm.getNetworkTypeNameGemini(1)+"\n");	        
	        mMainView.setText(sb);
	        okButton.setEnabled(true);}
       else if((mtm.getNetworkOperatorNameGemini(0))!=null&&(mtm.getNetworkOperatorNameGemini(0).toString().length()!=0)&&!(mtm.getNetworkOperatorNameGemini(0).equals("null"))&&          
        		
        		((mtm.getNetworkOperatorNameGemini(1)==null)||((mtm.getNetworkOperatorNameGemini(1)!=null)&&((mtm.getNetworkOperatorNameGemini(1).toString().length()==0)||((mtm.getNetworkOperatorNameGemini(1).equals("null")))))))
    	   {
    	   	   // Reached when slot 0 is registered and slot 1 is not. The result is still PASS,
    	   	   // with slot 1 reported as unregistered.
    	   	   sb.append("PASS\n");
    	       sb.append(getString(R.string.networkname_sim1).toString()+mtm.getNetworkOperatorNameGemini(0)+"\n");
    	       sb.append(getString(R.string.networktype_sim1).toString()+mtm.getNetworkTypeNameGemini(0)+"\n");
    	       sb.append(getString(R.string.UIM2_unregistered).toString()+"\n");
    	       mMainView.setText(sb);
    	        okButton.setEnabled(true);
    	   }
       
       
       else if((((mtm.getNetworkOperatorNameGemini(0)==null)||((mtm.getNetworkOperatorNameGemini(0).toString().length()==0)||((mtm.getNetworkOperatorNameGemini(0).equals("null"))))))&&           		
       		
       		((mtm.getNetworkOperatorNameGemini(1)!=null)&&((mtm.getNetworkOperatorNameGemini(1).toString().length()!=0)&&(!(mtm.getNetworkOperatorNameGemini(1).equals("null"))))))

   	   {
   	   	   // Mirror of the previous branch: only slot 1 is registered, which is still a PASS.
   	   	   sb.append("PASS\n");
   	       sb.append(getString(R.string.UIM1_unregistered).toString()+"\n");       
   	       sb.append(getString(R.string.networkname_sim2).toString()+mtm.getNetworkOperatorNameGemini(1)+"\n");
   	       sb.append(getString(R.string.networktype_sim2).toString()+mtm.getNetworkTypeNameGemini(1)+"\n");   	      
   	       mMainView.setText(sb);
   	        okButton.setEnabled(true);
   	   }
       else if(((mtm.getNetworkOperatorNameGemini(0)==null)||(((mtm.getNetworkOperatorNameGemini(0)!=null)&&((mtm.getNetworkOperatorNameGemini(0).toString().length()==0)||(mtm.getNetworkOperatorNameGemini(0).equals("null"))))))&& 
       		
       		((mtm.getNetworkOperatorNameGemini(1)==null))||(((mtm.getNetworkOperatorNameGemini(1)!=null)&&((mtm.getNetworkOperatorNameGemini(1).toString().length()==0)||(mtm.getNetworkOperatorNameGemini(1).equals("null"))))))  
	       {
       	   
   	       // FAIL report naming both slots as unregistered. Disabling OK leaves the error button
   	       // or HOME as the ways out.
   	       sb.append("FAIL\n");
   	       sb.append(getString(R.string.UIM1_unregistered).toString()+"\n");
   	       sb.append(getString(R.string.UIM2_unregistered).toString()+"\n");
   	       mMainView.setText(sb);
   	       okButton.setEnabled(false);
	   	  }     
        
}
	   
	/**
	 * Hands the code to the caller with an empty Intent and closes: 1 from OK, -1 from error, 2
	 * from HOME.
	 */
	private void destroy(int res) {
		Intent mIntent = new Intent();
		// 设置结果，并进行传送
		this.setResult(res, mIntent);
		this.finish();
	}
	
	
	 @Override
	    public boolean dispatchKeyEvent(KeyEvent event) {
	        switch (event.getKeyCode()) {
	            // HOME finishes with code 2 only on key release. With no break it falls through to
	            // return true, so both the press and the release are consumed.
	            case KeyEvent.KEYCODE_HOME:
	            	if (event.getAction() == KeyEvent.ACTION_UP) {
	            		Log.d(TAG, "destroy 2");
	            		destroy(2);	       
	            	}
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
	            case KeyEvent.KEYCODE_CAMERA:
	            case KeyEvent.KEYCODE_ENTER:
	            case KeyEvent.KEYCODE_HEADSETHOOK:
	            case KeyEvent.KEYCODE_FOCUS:
	            case KeyEvent.KEYCODE_MENU:
	            case KeyEvent.KEYCODE_SEARCH:
	                // Every listed key, BACK included, is swallowed here and never reaches the
	                // default handling.
	                return true;
	                
	        }
	        // Keys not listed keep their normal behaviour.
	        return super.dispatchKeyEvent(event);
	    } 

}

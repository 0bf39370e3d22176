/*
 * Summarises stored test outcomes from DBAdapter by querying rows with status "1" (counted as ok),
 * "2" (errors) and "0" (not tested). It lists the error rows and then the untested rows,
 * translating each name through string resources. When there are neither ok nor error rows, it
 * shows a no-data message and stops. When there are no error and no untested rows, it writes 0 to
 * two Global settings and shows an all-pass message in green. Only the exit button closes the
 * screen, because the listed keys, Home and Back among them, are swallowed.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TestResult extends Activity {
	private final int WC = LinearLayout.LayoutParams.WRAP_CONTENT;
	
	View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Integer ok_count = 0;
        Integer err_count = 0;
        Integer notest_count = 0;
        Cursor cur = null;
        setContentView(R.layout.testresult);
        TextView myTextView = (TextView)findViewById(R.id.tv);
        Button local_exit_button = (Button) findViewById(R.id.exit);
        local_exit_button.setOnClickListener(listener);
        myTextView.setTextColor(0xffff0000); 
        StringBuilder sb = new StringBuilder("");
        
        // Opened once and closed on both the early-return path and the normal path.
        DBAdapter db = new DBAdapter(this);
        db.open();
        
        try{
        	cur = db.getResultTitle("1");
        	// Only the number of "1" rows is used; their contents are never shown.
        	ok_count = cur.getCount();
        }catch (SQLException e) {
			e.printStackTrace();
		} finally{
			cur.close();
		}
        
        try {
            cur = db.getResultTitle("2");
            err_count = cur.getCount();
            // Returns before the "0" query, so untested rows are not reported when there are no ok
            // or error rows.
            if ((ok_count==0) && (err_count==0)){
            	sb.append(getString(R.string.notestdata));
            	myTextView.setText(sb.toString());
            	cur.close();
            	db.close();
        		return;
            }else{
            	if (cur != null && err_count>0) {
            		sb.append(getString(R.string.error)+"(");
    				sb.append(Integer.toString(err_count));
    				sb.append("):\n");
    				// Reading starts at the cursor's current position without a move to the first
    				// row. Each row adds "column0--converted column1".
    				while(cur.isAfterLast() == false){
    					sb.append(cur.getString(0));
    					sb.append("--");
    					sb.append(convert(cur.getString(1)));
    					sb.append("\n");
    	            	cur.moveToNext();
    	            }
    				sb.append("\n");
                }
            }
    	}catch (SQLException e) {
			e.printStackTrace();
		}finally{
			cur.close();
		}
		
		try {
			cur = db.getResultTitle("0");
			notest_count = cur.getCount();

			if (cur != null && notest_count > 0) {
				sb.append(getString(R.string.no_test)+"(");
				sb.append(Integer.toString(notest_count));
				sb.append("):\n");
				while (cur.isAfterLast() == false) {
					sb.append(cur.getString(0));
					sb.append("--");
					sb.append(convert(cur.getString(1)));
					sb.append("\n");
					cur.moveToNext();
				}
			}
			
			// Reaching this point with err_count 0 implies ok_count > 0, because of the early
			// return, so all-pass needs at least one ok row.
			if (notest_count + err_count==0){
				Log.v("", "janedoeTestreportresum6");
				// Both keys are reset to 0 in Settings.Global only on all-pass.
				Settings.Global.putInt(getContentResolver(), 
						"midtest_sim1_pass", 0);
				Settings.Global.putInt(getContentResolver(), 
						"midtest_sim2_pass", 0);
				sb.append(getString(R.string.all_pass));
				myTextView.setTextColor(0xff00ff00); 
			}	
			myTextView.setText(sb.toString());

		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			cur.close();			
		}
    	db.close();
    }
    
    @Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = true;
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_HOME:
		case KeyEvent.KEYCODE_POWER:
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_CAMERA:
		case KeyEvent.KEYCODE_FOCUS:
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_SEARCH:
		case KeyEvent.KEYCODE_ENDCALL:
		case KeyEvent.KEYCODE_CALL:
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_HEADSETHOOK:
			break;
		default:
			result = super.dispatchKeyEvent(event);
			break;
		}
		return result;
	}
    
    /**
     * Looks up a string resource whose name is i in this package. getIdentifier returns 0 when
     * there is no match, getString(0) then throws, and the catch returns i unchanged.
     */
    String convert(String i) {
		String temp;
		try {
			int strId = getResources().getIdentifier(i, "string",
					"com.velrolia.midtest");
			temp = getString(strId);
		} catch (Exception e) {
			temp = i;
		}
		return temp;

	}
}

/*
 * Shows three build lines: the date from Build.BUILDDATE prefixed "A_", the time from the
 * factory.arm9.build_time property prefixed "M_", and Build.EXTERNAL as the version. Regex helpers
 * reshape both date strings into year, month, day and time joined by underscores. Both buttons
 * just finish without setting a result, and the listed hardware keys are swallowed.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemProperties;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CustomExternalVersion extends Activity{
	private TextView external;
	private TextView arm9external;
	private TextView mVersionNumber;
	StringBuilder marm11_external=new StringBuilder();
	StringBuilder marm9_external=new StringBuilder();
	StringBuilder version_number=new StringBuilder();
	static final String TAG = "custom-systeminfo";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.customexternalversion);
		this.external = (TextView)this.findViewById(R.id.custom_external);
		this.arm9external = (TextView)this.findViewById(R.id.custom_arm9external);
		this.mVersionNumber = (TextView)this.findViewById(R.id.custom_version);
		marm11_external.append("A_");
		marm11_external.append(get_arm11_datetime(Build.BUILDDATE));
		marm9_external.append("M_");
		// An unset property yields "", which matches nothing, so the line shows just "M_".
		marm9_external.append(get_arm9_datetime(SystemProperties.get("factory.arm9.build_time", "")));
		
		version_number.append("Version: ");
		version_number.append(Build.EXTERNAL);
		external.setText(marm11_external);
		arm9external.setText(marm9_external);
		mVersionNumber.setText(version_number);
		Button okButton = (Button) findViewById(R.id.ok_button);
		Button errorButton = (Button) findViewById(R.id.error_button);	
		okButton.setOnClickListener(listener);
		errorButton.setOnClickListener(listener2);
	}

	/**
	 * Both buttons only close the screen; no result code is set.
	 */
	View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};	
	
	View.OnClickListener listener2 = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};
 
	/**
	 * Joins the four captured groups with underscores: four digits, two two-digit runs, and an
	 * hh:mm:ss time that must be followed by a space. The greedy .* parts make the two-digit
	 * groups the last pair that still fits before the time. No match gives an empty string;
	 * several matches are appended back to back.
	 */
	private String get_arm11_datetime(String formate_datetime)
	{
		Pattern pattern=Pattern.compile("(\\d{4}).*(\\d{2}).*(\\d{2}).*(\\d{2}:\\d{2}:\\d{2}) ");
		StringBuilder sb=new StringBuilder();
		Matcher m=pattern.matcher(formate_datetime);
		while(m.find()){
			int gc=m.groupCount();
			for(int i=1;i<=gc;i++)
			{
				sb.append(m.group(i));
				if(i<gc)
					sb.append("_");
			}
		}
		return sb.toString();
	}

	/**
	 * Maps a case-sensitive English three-letter month name to "01" through "12"; any other text
	 * returns null.
	 */
	private static String get_month_string(String temp){
		String month = null;
		
		if(temp.equals("Jan")){
			month = "01";
		}
		else if(temp.equals("Feb")){
			month = "02";
		}
		else if(temp.equals("Mar")){
			month = "03";
		}
		else if(temp.equals("Apr")){
			month = "04";
		}
		else if(temp.equals("May")){
			month = "05";
		}
		else if(temp.equals("Jun")){
			month = "06";
		}
		else if(temp.equals("Jul")){
			month = "07";
		}
		else if(temp.equals("Aug")){
			month = "08";
		}
		else if(temp.equals("Sep")){
			month = "09";
		}
		else if(temp.equals("Oct")){
			month = "10";
		}
		else if(temp.equals("Nov")){
			month = "11";
		}
		else if(temp.equals("Dec")){
			month = "12";
		}
		
		return month;
	}
	
	/**
	 * Expects a word, whitespace, a day number, one whitespace char, a four-digit year and later
	 * an hh:mm:ss time; the last match wins. The word goes through get_month_string and the day is
	 * zero-padded, so 7 becomes "07". No match returns an empty string.
	 */
	private static String get_arm9_datetime(String formate_datetime)
	{
		String mtemp_month = null;
		int mtemp_day = 0;
		String myear = null;
		String mtime = null;		
			
		Pattern pattern=Pattern.compile("(\\w+)\\s+(\\d+)\\s(\\d{4}).*(\\d{2}:\\d{2}:\\d{2})");
		StringBuilder sb=new StringBuilder();
		Matcher m=pattern.matcher(formate_datetime);
		while(m.find()){
			
			mtemp_month = m.group(1);
			mtemp_day= Integer.parseInt(m.group(2));			
			myear = m.group(3);		
			mtime = m.group(4);				
		}
		
		if (mtemp_month == null || myear == null || mtime == null){
			return sb.toString();
		}
		
		String mmonth = get_month_string(mtemp_month);		
		String mday = String.format("%02d",mtemp_day);
		
		sb.append(myear);
		sb.append("_");
		sb.append(mmonth);
		sb.append("_");
		sb.append(mday);
		sb.append("_");
		sb.append(mtime);		
		return sb.toString();
	}
	
	/**
	 * Consumes the listed keys, Home and Back among them, by returning true without acting, so
	 * only the buttons close the screen; other keys get the default handling.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = true;
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_HOME:
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_POWER:
		case KeyEvent.KEYCODE_CALL:
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_CAMERA:
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_ENDCALL:
		case KeyEvent.KEYCODE_FOCUS:
		case KeyEvent.KEYCODE_HEADSETHOOK:
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_SEARCH:
			break;
		default:
			ret = super.dispatchKeyEvent(event);
			break;			
		}
		return ret;
	}
}

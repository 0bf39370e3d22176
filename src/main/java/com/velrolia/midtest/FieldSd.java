/*
 * Reports whether external storage is mounted and, if so, its total and available size, all worked
 * out once in onCreate and appended line by line to a StringBuilder shown in one TextView.
 * filesize turns a byte count into a number and a unit, and the exit button returns result code 1
 * to the caller.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.text.DecimalFormat;

public class FieldSd extends Activity{
	private TextView mMainView;
	private boolean mResult = false;
	/**
	 * Accumulates the report; each append is followed by setText, so the view shows the text built
	 * so far.
	 */
	StringBuilder sb = new StringBuilder();	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.fieldmotor);
	    
	    
	    mMainView = (TextView) findViewById(R.id.main_textview);
	    Button local_exit_button = (Button)findViewById(R.id.exit_button);
	    local_exit_button.setOnClickListener(listener);
	    
	    //取得sd卡的路径和剩余空间大小,总空间大小
	    if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){//判断SD卡是否已挂载
	    	sb.append(getString(R.string.SD_SDCard_mounted).toString() + "\n");
	    	mMainView.setText(sb);
	    	File path = Environment.getExternalStorageDirectory();
	    
	    
	    	// Statistics are read for the file system that holds the external storage directory.
	    	StatFs statfs=new StatFs(path.getPath());
               //获取block的SIZE
               long blocSize = statfs.getBlockSize();
               //获取BLOCK数量
               long totalBlocks = statfs.getBlockCount();
               //可使用的Block的数量
               long availaBlock = statfs.getAvailableBlocks();
               

               mResult = true;
               // The counts are held in longs, so the products are computed in long arithmetic and
               // large cards do not overflow int.
               String[] total = filesize(totalBlocks*blocSize);
               String[] available = filesize(availaBlock*blocSize);
               
               sb.append(getString(R.string.SD_SDCard_total_size).toString() + ":\t"+ total[0] + total[1] +"\n");
               sb.append(getString(R.string.SD_SDCard_available_szie).toString() + ":\t" + available[0] + available[1] + "\n");
               mMainView.setText(sb);
	    
	    }
	    else{
	    	sb.append(getString(R.string.SD_SDCard_unmounted).toString() + "\n");
	    	mMainView.setText(sb);	    	
	    }
	    
	}
       /**
        * Divides by 1024 up to three times while the whole part stays at least 1024 and returns
        * {number, unit}; e.g. 5,000,000 bytes gives 4882 KB, then 4 MB, so {"4.768", "MB"}. Sizes
        * below 1024 give {"0", ""} because temp stays 0.
        */
       String[] filesize(long size){//单位转换 字节(B)-千字节(K)-兆字节(M)-吉字节(G)
    	   double temp = 0;
    	   
    	   String str = "";
    	   if(size >= 1024){
    		   str = "KB";
    		   temp = ((double)size/1024);
    		   long kilo = size/1024;
    		   if(kilo >= 1024){
    			   str = "MB";
    			   temp /= 1024;
    			   long mega = kilo/1024;
    			   if(mega >= 1024){
    				   str = "GB";
    				   temp /= 1024;
    				   long giga = mega/1024;
    			   }
    		   }
    	   }  
    	   // The default pattern keeps at most three fraction digits and groups the integer part
    	   // in threes.
    	   DecimalFormat formatter = new DecimalFormat();
    	   formatter.setGroupingSize(3);  
    	   String result[] = {formatter.format(temp),str};    	   
    	   return result;
       }//end filesize
       View.OnClickListener listener = new View.OnClickListener(){
      		public void onClick(View v){
      			Intent mIntent = new Intent();
      			// A caller that started this screen for a result receives code 1 with an empty
      			// intent.
      			FieldSd.this.setResult(1, mIntent);           
                FieldSd.this.finish(); 
                finish();
      		}
      			
      };
      /**
       * Listed keys are consumed so only the exit button leaves; other keys are handled normally.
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

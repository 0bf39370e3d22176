/*
 * Runs a Wi-Fi transmit test screen. The user picks a mode (11b, 11g, 11n or 11ac), a channel
 * banding, a channel, a rate, a power, a power-control mode and the transmit chains. The send
 * button turns these choices into one option string for send_command. The radio-group and checkbox
 * listeners share the mode flags ismMod11*, mCbItem and the field defaults, and sendNormal reads
 * those flags to build the -M, -r and -f values. Each accepted send runs between start_command and
 * end_command, and the resulting text is shown in mHint. onStart calls init_command, while onPause
 * sends a -t 0 command and then calls deinit_command.
 */
package com.velrolia.midtest;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class VRWifiSend extends CustomWifiBase
{
	private String[] mModule = {
		"11B_LONG_1_MBPS",
		"11B_LONG_2_MBPS",
		"11B_LONG_5_5_MBPS",
		"11B_LONG_11_MBPS",
		"11A_6_MBPS",
		"11A_9_MBPS",
		"11A_12_MBPS",
		"11A_18_MBPS",
		"11A_24_MBPS",
		"11A_36_MBPS",
		"11A_48_MBPS",
		"11A_54_MBPS",
		"MCS_65_MBPS"
	};

	private	TextView mHint;
	private CheckBox mEmptyCarrier, chain0, chain1;
	private LinearLayout  mChannelBandingTest;
	private LinearLayout  mAntennaLayout;
	private EditText mChannel;
	private EditText mRate;
	private Spinner mySpinner;
	private Spinner mySpinner2;
	private EditText mPower;
	private TextView ratetitle_01;
	private TextView ratelimit_01;
	private EditText rate_01;
	private ArrayAdapter adapter;
	private ArrayAdapter adapter2;
	private TextView mChannelLimit;
	private TextView mPowerLimit;
	private TextView mRateInfo;
	private TextView mRateNum;
	private TextView mModulateinfo;
	private RadioGroup mMod;
	private RadioButton mMod11b;
	private RadioButton mMod11ag;
	private RadioButton mMod11n;
	private RadioButton mMod11a;
	private RadioButton mMod11ac;
	private RadioGroup mChannelBanding;
	private RadioButton mItem20M;
	private RadioButton mItem40M;
	private RadioButton mItem80M;
	/**
	 * Channel-banding code set by mChannelBandingRadio: 0 for 20M, 1 for 40M and 4 for 80M. The
	 * send path passes it to set_cb, and sendNormal uses it to choose the -M value.
	 */
	private int     		mCbItem         = 0;
	private int 	MAX_RATE         =  12;
	/**
	 * Only the 11ac branch of mModRadio sets this to 2; the other mode branches set it to 1.
	 */
	private int mPwr_cntl_mode = 1 ;
	private LinearLayout mRatelayout;
	private LinearLayout mLeft;
	private List<String> list = new ArrayList<String>();
		private List<String> list1 = new ArrayList<String>();
	private List<String> list11ac20m = new ArrayList<String>();
	private List<String> list11ac40m = new ArrayList<String>();
	private List<String> list11ac80m = new ArrayList<String>();
	private boolean ismMod11b;
	private boolean ismMod11ag = false;
	private boolean ismMod11n;
	private boolean ismMod11ac;
	private boolean ismMod11a;
	/**
	 * Selects which channel-limit text is shown in the 11n and 40M-rate cases: the 2.4 GHz ranges
	 * alone, or the 2.4 GHz ranges together with the 5 GHz ranges.
	 */
	private boolean mWcnssChip3610 = true;
	/**
	 * Index-aligned with the mcs spinner. Spinner position p maps to mylist[p], which is the
	 * number 15 + p. For example, mcs7 gives "22". With splist11ac only positions 0 to 9 exist, so
	 * only "15" to "24" can be reached.
	 */
	String[] mylist = {"15","16","17","18","19","20","21", "22", "23", "24", "25", "26", "27", "28", "29", "30"};

   String[] mylist11n40M = {"wlan0 set_txrate MCS_CB_13_5_MBPS", "wlan0 set_txrate MCS_CB_27_MBPS", "wlan0 set_txrate MCS_CB_40_5_MBPS", "wlan0 set_txrate MCS_CB_54_MBPS", "wlan0 set_txrate MCS_CB_81_MBPS", "wlan0 set_txrate MCS_CB_108_MBPS", "wlan0 set_txrate MCS_CB_121_5_MBPS", "wlan0 set_txrate MCS_CB_135_MBPS"};
   String[] mylist11ac20M = {"wlan0 set_txrate MCS_VHT20_NGI_6_5_MBPS", "wlan0 set_txrate MCS_VHT20_NGI_13_MBPS", "wlan0 set_txrate MCS_VHT20_NGI_19_5_MBPS",
    "wlan0 set_txrate MCS_VHT20_NGI_26_MBPS", "wlan0 set_txrate MCS_VHT20_NGI_39_MBPS", "wlan0 set_txrate MCS_VHT20_NGI_52_MBPS",
	"wlan0 set_txrate MCS_VHT20_NGI_58_5_MBPS", "wlan0 set_txrate MCS_VHT20_NGI_65_MBPS", "wlan0 set_txrate MCS_VHT20_NGI_78_MBPS",
        "wlan0 set_txrate MCS_VHT20_NGI_86_5_MBPS"};
   String[] mylist11ac40M = {"wlan0 set_txrate MCS_VHT40_NGI_CB_13_5_MBPS", "wlan0 set_txrate MCS_VHT40_NGI_CB_27_MBPS", "wlan0 set_txrate MCS_VHT40_NGI_CB_40_5_MBPS",
	"wlan0 set_txrate MCS_VHT40_NGI_CB_54_MBPS", "wlan0 set_txrate MCS_VHT40_NGI_CB_81_MBPS", "wlan0 set_txrate MCS_VHT40_NGI_CB_108_MBPS", "wlan0 set_txrate MCS_VHT40_NGI_CB_121_5_MBPS",
	"wlan0 set_txrate MCS_VHT40_NGI_CB_135_MBPS", "wlan0 set_txrate MCS_VHT40_NGI_CB_162_MBPS", "wlan0 set_txrate MCS_VHT40_NGI_CB_180_MBPS"};
	String[] mylist11ac80M = {"wlan0 set_txrate MCS_VHT80_NGI_CB_29_3_MBPS", "wlan0 set_txrate MCS_VHT80_NGI_CB_58_5_MBPS", "wlan0 set_txrate MCS_VHT80_NGI_CB_87_8_MBPS",
	"wlan0 set_txrate MCS_VHT80_NGI_CB_117_MBPS", "wlan0 set_txrate MCS_VHT80_NGI_CB_175_5_MBPS", "wlan0 set_txrate MCS_VHT80_NGI_CB_234_MBPS",
	"wlan0 set_txrate MCS_VHT80_NGI_CB_263_3_MBPS", "wlan0 set_txrate MCS_VHT80_NGI_CB_292_5_MBPS", "wlan0 set_txrate MCS_VHT80_NGI_CB_351_MBPS",
	"wlan0 set_txrate MCS_VHT80_NGI_CB_390_MBPS"};
     String[] splist = {"mcs0", "mcs1","mcs2","mcs3","mcs4", "mcs5","mcs6","mcs7", "mcs8", "mcs9", "mcs10", "mcs11","mcs12","mcs13","mcs14", "mcs15"};
    String[] splist11ac = {"mcs0", "mcs1","mcs2","mcs3","mcs4", "mcs5","mcs6","mcs7", "mcs8", "mcs9"};
    String[] splistPowerControl = {"PowerControl SCPC", "PowerControl CLPC"};

	  /**
	   * Toggles the empty-carrier mode. When checked, the rate and modulation widgets are hidden
	   * because the carrier path in send_listener never reads them.
	   */
	  public  CompoundButton.OnCheckedChangeListener checkchangelistener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
				if(isChecked) {
			    mRatelayout.setVisibility(View.INVISIBLE);
			    mLeft.setVisibility(View.INVISIBLE);
                            mRateInfo.setVisibility(View.INVISIBLE);
                            mRateNum.setVisibility(View.INVISIBLE);
                            mModulateinfo.setVisibility(View.INVISIBLE);
                } else {
					// The EditText rate row only applies to 11b and 11g. 11n and 11ac pick their
					// rate from mySpinner instead, so the row stays hidden for those modes.
					if(ismMod11b || ismMod11ag) {
						mRatelayout.setVisibility(View.VISIBLE);
					}
					mRateNum.setVisibility(View.VISIBLE);
				    mRateInfo.setVisibility(View.VISIBLE);
                    mLeft.setVisibility(View.VISIBLE);
                    mModulateinfo.setVisibility(View.VISIBLE);
				}
		}
	};
	  boolean m11Nstate = false;
	  private RadioGroup.OnCheckedChangeListener mModRadio =
		new RadioGroup.OnCheckedChangeListener() {
			 // Before any branch runs, it resets the state the modes share. Setting rate_01 to "0"
			 // fires its TextWatcher, which resets the channel limit and writes "1" into mChannel.
			 // The branches below then overwrite the channel and limit for their own mode.
			 public void onCheckedChanged(RadioGroup group, int checkId) {
				 ismMod11n = false ;
                                 mRatelayout.setVisibility(View.VISIBLE);
                                 mySpinner.setVisibility(View.GONE);
				 ratetitle_01.setVisibility(View.GONE);
                 rate_01.setVisibility(View.GONE);
                 ratelimit_01.setVisibility(View.GONE);
				 rate_01.setText("0");
				 m11Nstate = false;
				mChannelBandingTest.setVisibility(View.INVISIBLE);
				mChannelLimit.setVisibility(View.INVISIBLE);
	 		 if (checkId == mMod11b.getId()) {
					 // Each mode branch returns the power-control spinner to position 0
					 // ("PowerControl SCPC").
					 mySpinner2.setSelection(0);
					 mPower.setText("15");
					 mPwr_cntl_mode = 1;
					 mRate.setText("3");
					 mChannel.setText("1");
					 mChannelLimit.setText(R.string.freqlimit);
					 mCbItem = 0;
					 ismMod11b = true;
					 ismMod11ag = false;
					 ismMod11n = false;
					 ismMod11a = false;
					 ismMod11ac = false;
			    }else if (checkId == mMod11ag.getId()) {
					 mySpinner2.setSelection(0);
					 mPower.setText("13");
					 mPwr_cntl_mode = 1;
					 mRate.setText("3");
					 mChannel.setText("1");
					 mChannelLimit.setText(R.string.freqlimit);
					 ismMod11b = false;
					 mCbItem = 0;
					 ismMod11ag = true;
					 ismMod11n = false;
					 ismMod11ac = false;
				}else if (checkId == mMod11n.getId()) {
					 mySpinner2.setSelection(0);
					 mPower.setText("12");
					 mPwr_cntl_mode = 1;
					 mRate.setText("22");
					 mChannel.setText("1");
					 mChannelLimit.setText(R.string.freqlimit);
					 mChannelBandingTest.setVisibility(View.VISIBLE);
					 mItem80M.setVisibility(View.INVISIBLE);
					 // Checking 20M can fire mChannelBandingRadio, which rewrites mChannel and
					 // sets mCbItem to 0.
					 mItem20M.setChecked(true);
					 ismMod11b = false;
					 ismMod11ag = false;
					 ismMod11n = true;
					 ismMod11ac = false;
					 mRatelayout.setVisibility(View.GONE);
					 mySpinner.setVisibility(View.VISIBLE);
                     // setAdapterItem installs a new adapter, which discards the previous
                     // selection. That is why the selection is set again afterwards. Position 7 is
                     // "mcs7", which sendNormal sends as mylist[7] = "22", matching the "22"
                     // written into mRate.
                     addList();
                     setAdapterItem(splist);
					 mySpinner.setSelection(7);
					 //deal with the special channel range
					 m11Nstate = true;
					 if(mWcnssChip3610) {
						mChannelLimit.setText("[1-13]");
					 } else {
						mChannelLimit.setText("[1-13][36-165]");
					 }
				}else if (checkId == mMod11ac.getId()) {
					 mySpinner2.setSelection(0);
					 mPower.setText("13");
					 //For new power control.
					 mPwr_cntl_mode = 2;
					 mRate.setText("22");
					 // A blank limit text is used because the 11ac channels are 5 GHz numbers
					 // starting at 36.
					 mChannelLimit.setText(" ");
					 mChannelBandingTest.setVisibility(View.VISIBLE);
					 mItem80M.setVisibility(View.VISIBLE);
					 mItem20M.setChecked(true);
					 // Written after the 20M button is checked, so the channel ends at 36 whatever
					 // the banding listener wrote when ismMod11ac still held its old value.
					 mChannel.setText("36");
					 mRatelayout.setVisibility(View.GONE);
					 mySpinner.setVisibility(View.VISIBLE);
                     addList();
                     setAdapterItem(splist11ac);
					 mySpinner.setSelection(7);
					 ismMod11b = false;
					 ismMod11ag = false;
					 ismMod11n = false;
			   	 	 ismMod11ac = true;
		  		}
		   	}
	 };


    /**
     * Records the banding in mCbItem and resets the channel to the lowest one for the current
     * mode. 11ac starts at 36, other modes start at 1, and 80M always uses 36.
     */
    private RadioGroup.OnCheckedChangeListener mChannelBandingRadio =new RadioGroup.OnCheckedChangeListener() {
			 public void onCheckedChanged(RadioGroup group, int checkId) {
                 if (checkId == mItem20M.getId()) {
					if(ismMod11ac) {
						mChannel.setText("36");
					}else {
						mChannel.setText("1");
					}
					mCbItem = 0;
				}else if (checkId == mItem40M.getId()) {
					 mCbItem = 1;
					if(ismMod11ac) {
						mChannel.setText("36");
					}else {
						mChannel.setText("1");
					}
				}else if (checkId == mItem80M.getId()) {
					 mCbItem = 4;
					mChannel.setText("36");
				}
		    }
	};
/**
 * Binds the views and listeners and fills the power-control spinner. It also writes the 11b
 * defaults: channel 1, rate 3, power 15. The mcs spinner stays invisible until 11n or 11ac is
 * chosen.
 */
public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.customwifisend);
		mTextView = (TextView)findViewById(R.id.main_textview);
		mChannelLimit = (TextView)findViewById(R.id.channellimit);
		mHint = (TextView)findViewById(R.id.hint);
		mChannel = (EditText)findViewById(R.id.channel);
		mySpinner =(Spinner)findViewById(R.id.spinner);
		mySpinner2 =(Spinner)findViewById(R.id.spinner2);
		mRate = (EditText)findViewById(R.id.rate);
		mySpinner.setVisibility(View.INVISIBLE);
        mPower = (EditText)findViewById(R.id.power);
		mPowerLimit = (TextView)findViewById(R.id.powerlimit);
		mRateInfo = (TextView)findViewById(R.id.rateinfo);
		mRateNum = (TextView)findViewById(R.id.ratenum);
		mRatelayout = (LinearLayout) findViewById(R.id.ratelayout);
		mLeft = (LinearLayout) findViewById(R.id.left);
		mModulateinfo = (TextView)findViewById(R.id.modulateinfo);
		ratetitle_01 = (TextView)findViewById(R.id.ratetitle_01);
		rate_01 = (EditText)findViewById(R.id.rate_01);
		rate_01.setText("0");
		ratelimit_01 = (TextView)findViewById(R.id.ratelimit_01);
		// Keeps the channel field consistent with rate_01. "1" switches to the narrower channel
		// range and its first channel: 3, or 38 when mWcnssChip3610 is false. "0" restores the
		// full range and channel 1. Any other text leaves both fields unchanged.
		rate_01.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start,
                        int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start,
                        int before, int count) {
                }
                @Override
                public void afterTextChanged(Editable editable) {
					if(editable.toString().equals("1")) {
						if(mWcnssChip3610) {
						   mChannelLimit.setText("[3-11]");
						   mChannel.setText("3");
						}else {
						   mChannelLimit.setText("[38-163]");
						   mChannel.setText("38");
						}
					} else if(editable.toString().equals("0")) {
						if(mWcnssChip3610) {
							mChannelLimit.setText("[1-13]");
						}else {
							mChannelLimit.setText("[1-13][36-165]");
						}
						mChannel.setText("1");
					}

                }
         });
		mMod = (RadioGroup) findViewById(R.id.modulate);
		mMod11b = (RadioButton) findViewById(R.id.mod11b);
		mMod11ag = (RadioButton)findViewById(R.id.mod11g);
		mMod11n = (RadioButton)findViewById(R.id.mod11n);
		mMod11a = (RadioButton)findViewById(R.id.mod11a);
		// The 11a button is hidden, so mModRadio has no branch for it.
		mMod11a.setVisibility(View.GONE);
		mMod11ac = (RadioButton) findViewById(R.id.mod11ac);
		mMod.setOnCheckedChangeListener(mModRadio);
		mChannelBandingTest = (LinearLayout)findViewById(R.id.channelbandingtest);
		mAntennaLayout = (LinearLayout)findViewById(R.id.wifiantennatest);
		mChannelBanding = (RadioGroup) findViewById(R.id.channelbandingitem);
		mItem20M = (RadioButton) findViewById(R.id.item20M);
		mItem40M = (RadioButton)findViewById(R.id.item40M);
		mItem80M = (RadioButton)findViewById(R.id.item80M);
		mAntennaLayout.setVisibility(View.VISIBLE);
		mChannelBanding.setOnCheckedChangeListener(mChannelBandingRadio);
		mEmptyCarrier = (CheckBox)findViewById(R.id.empty_carrier_button);
		chain0 = (CheckBox)findViewById(R.id.itemChain0);
		chain1 = (CheckBox)findViewById(R.id.itemChain1);
		mEmptyCarrier.setChecked(false);
		mEmptyCarrier.setOnCheckedChangeListener(checkchangelistener);

		mChannel.setText("1");
		mRate.setText("3");
		mPower.setText("15");
		Button local_exit_button = (Button) findViewById(R.id.exit_button);
		local_exit_button.setOnClickListener(listener);
		Button local_send_button = (Button) findViewById(R.id.send_button);
		local_send_button.setOnClickListener(send_listener);
                mChannelLimit.setVisibility(View.INVISIBLE);
                setAdapterItem2(splistPowerControl);
}
    /**
     * Replaces the mcs spinner's adapter with the given items each time it is called, so the
     * spinner's positions always index into those items.
     */
    private void setAdapterItem(String[] items){
     adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, items);
     adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
     mySpinner.setAdapter(adapter);
     };

    /**
     * Fills the power-control spinner. Its selected position is sent as the -c value: 0 for SCPC,
     * 1 for CLPC.
     */
    private void setAdapterItem2(String[] items){
      adapter2 = new ArrayAdapter(this, android.R.layout.simple_spinner_item, items);
      adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      mySpinner2.setAdapter(adapter2);
    };

     /**
      * Appends the 16 entries of mylist to list in order. Nothing clears list, so each call from
      * mModRadio adds another 16 entries.
      */
     private void addList(){
      list.add(mylist[0]);
      list.add(mylist[1]);
      list.add(mylist[2]);
      list.add(mylist[3]);
      list.add(mylist[4]);
      list.add(mylist[5]);
      list.add(mylist[6]);
      list.add(mylist[7]);
      list.add(mylist[8]);
      list.add(mylist[9]);
      list.add(mylist[10]);
      list.add(mylist[11]);
      list.add(mylist[12]);
      list.add(mylist[13]);
      list.add(mylist[14]);
      list.add(mylist[15]);

     };

@Override
public void onStart() {
	super.onStart();
	// With no other mode selected, this matches the 11b defaults written in onCreate (channel 1, rate 3, power 15).
	ismMod11b = !ismMod11ag && !ismMod11n && !ismMod11ac;
	Log.e("Midtest-CustomWifiSend","++ ON START ++");
	init_command();
	Log.d("Midtest-CustomWifiSend","setprop ctl.start openwifi");
}

@Override
public void onPause() {
	// The wake lock is released before the closing commands run. The " -t 0" uses the same -t
	// option that sendNormal ends with (-t 3), and deinit_command runs last, after end_command.
	mWakeLock.release();
	super.onPause();
	start_command();
	send_command(" -t 0");
	end_command();
	deinit_command();
	Log.d("Midtest-CustomWifiSend","setprop ctl.start closewifi");
}

/**
 * The value is only logged. The task runs lsmod in onPreExecute, which runs on the UI thread
 * before doInBackground. doInBackground only logs and returns null, so onPostExecute logs a null
 * value.
 */
public void startAsyncTask(String value) {
	String temp  = value;
	Log.d("Midtest-CustomWifiSend", "-temp---" + temp);
	AsyncTask<Void,Void,Void> updateTask = new AsyncTask<Void, Void, Void>() {
    String tep = "insmod /system/lib/modules/wlan.ko con_mode=5";
    @Override
    protected void onPreExecute() {
	   Log.d("Midtest-CustomWifiSend","onPreExecute");

	   send_command_vr("lsmod");
	}

    @Override
   protected Void doInBackground(Void... parameters) {
    Log.d("Midtest-CustomWifiSend","doInBackground");
	return null;
    }

    @Override
   protected void onPostExecute(Void value) {
    Log.d("Midtest-CustomWifiSend","onPostExecute value = " + value);

    }
};

    updateTask.execute();

}

     /**
      * Runtime.exec splits s on whitespace, so it cannot carry quoted arguments. Each line of the
      * process's standard output is logged, and the method then waits for the process to exit.
      * Only exit code 0 is logged as success.
      */
     public void send_command_vr(String s){
        Process process = null;
        try {
           Runtime rt = Runtime.getRuntime();
           process = rt.exec(s);
           InputStream stderr = process.getInputStream();
		   InputStreamReader isr = new InputStreamReader(stderr);
           BufferedReader br = new BufferedReader(isr);
		   String line;
		   while((line = br.readLine()) != null) {
		       Log.d("Tamsen-VRwifisend", "--------" + line);
           }
           int exitVal = process.waitFor();
           if(exitVal==0){
			   Log.d("Tamsen-VRwifisend","command success");
           }else{
               Log.d("Tamsen-VRwifisend","command failed");
		   }
		} catch (Exception e) {
		   e.printStackTrace();
		} finally {
		   if (process != null) {
		       try {
		           process.getOutputStream().close();
		           process.getInputStream().close();
		           process.getErrorStream().close();
		       } catch (IOException e) {
		           e.printStackTrace();
		       }
		       process.destroy();
		   }
		}
    }

	  /**
	   * Builds and sends the option string for a normal transmit, and returns it for display. With
	   * the 11b defaults, chain0 only and SCPC, the result is "-M 4 -r 3 -f 2412 -c 0 -p 15.0
	   * --dpdflag -a 1 -t 3".
	   */
	  private String sendNormal(int channel, int rate, Float power) {
            String temp1;
            String temp;
			int chain;
            // If neither chain box is checked, chain0 is checked on screen and mask 1 is used, so
            // at least one chain is always sent.
            if(chain0.isChecked() && chain1.isChecked()) {
				chain = 3;
			} else if(chain1.isChecked()) {
				chain = 2;
			} else {
				if(!chain0.isChecked()) {
				   chain0.setChecked(true);
				}
				chain = 1;
			}
            // The -M value is chosen as follows. 11n gives 1 for 20M and 2 otherwise. 11ac gives 5
            // for 20M, 6 for 40M and 8 for 80M (mCbItem 4). 11g gives 0. When no other flag is
            // set, 11b gives 4.
            if (ismMod11n) {
				if(mCbItem == 0) {
					temp = "-M 1 ";
				} else {
					temp = "-M 2 ";
				}
            } else if(ismMod11ac) {
				if(mCbItem == 0) {
					temp = "-M 5 ";
				} else if(mCbItem == 1) {
					temp = "-M 6 ";
				} else {
					temp = "-M 8 ";
				}
			}else {
			    if(ismMod11ag) {
					temp = "-M 0 ";
				} else {
					temp = "-M 4 ";
				}
            }

            if(ismMod11ag || ismMod11b) {
				temp  += "-r " + rate + " ";
			} else {
				// The number sent comes from the mcs spinner position, not from mRate. For
				// example, position 7 sends "22".
				temp  += "-r " + mylist[mySpinner.getSelectedItemPosition()] + " ";
			}


			// Channels are converted to centre frequencies in MHz at 5 MHz spacing. 11ac channel
			// 40 gives (40 - 36) * 5 + 5180 = 5200. In 11g or 11n, channel 6 gives (6 - 1) * 5 +
			// 2412 = 2437. 11b always uses the 2.4 GHz formula.
			if(ismMod11ac ) {
			    //Transmit at 802.11ac
				int channel1 = (channel - 36) * 5 + 5180;
				temp1  = temp + "-f " + channel1 + " ";
			} else if(ismMod11ag || ismMod11n) {
				if (channel < 36) {
				   //(2G)
				   int channel1 = (channel - 1) * 5 + 2412;
				   temp1  = temp + "-f " + channel1 + " ";
				}else {
				   //(5G)
				   int channel1 = (channel - 36) * 5 + 5180;
				   temp1  = temp + "-f " + channel1 + " ";
				}
			}else {
				int channel1 = (channel - 1) * 5 + 2412;
				temp1  = temp + "-f " + channel1 + " ";
			}


            temp1  += "-c " + mySpinner2.getSelectedItemPosition() + " ";
            // power is boxed, so it is appended in Float's text form, for example "12.5" or
            // "15.0".
            temp1  += "-p " + power + " ";
                //Modify DPD value.
                    temp1 += "--dpdflag " ;

			// chain mask: 1 = chain0, 2 = chain1, 3 = both
			temp1  += "-a " + chain + " ";
			temp1  += "-t 3";
			send_command(temp1);
			return temp1;
	  }

View.OnClickListener listener = new  View.OnClickListener() {
    public void onClick(View v)
    {
		finish();
    }
};
View.OnClickListener send_listener = new  View.OnClickListener() {
    public void onClick(View v)
    {
        // The defaults of -1 for rate and channel, and 0 for power, make an empty field fail its
        // range check below. In that case a toast is shown and the method returns before
        // start_command.
        int rate = -1;
		Log.d("Jorin" , "Jorin , now send command");
		float power = 0;
        String temp;
	    int channel01 = mCbItem;
		int channel;
		if(mChannel.getText().toString().length() > 0)
		    channel = parseField(mChannel);
		else
		    channel = -1;
		if(mRate.getText().toString().length() > 0) {
		    rate = parseField(mRate);
		}
		if(mPower.getText().toString().length() > 0) {
                    // keep one decimal place
                    int f = (int)(Float.parseFloat(mPower.getText().toString()) * 10);
                    power = f / 10F;
		}
		Log.d("Jorin" , "Jorin , then judge");

		// The checks run in order: power, then channel, then rate. Only the first failing field is
		// cleared.
		if(power < 1 || power > 20) {
			mPower.getText().clear();
			Toast.makeText(VRWifiSend.this, R.string.powerout, Toast.LENGTH_LONG).show();
			return;
		}

		if(!(channel>=1 && channel <=165) ) {
			mChannel.getText().clear();
			Toast.makeText(VRWifiSend.this, R.string.channelout, Toast.LENGTH_LONG).show();
			return;
		}
		// For 11n and 11ac, the typed rate must be between 15 and 30; the mode listener writes
		// "22" there. For 11b and 11g, only the values 1 to 8, 10 and 12 to 14 are accepted, so 9
		// or 11 is rejected.
		if(!ismMod11ag && !ismMod11b) {
		    if(rate < 15 || rate > 30) {
				Toast.makeText(VRWifiSend.this, R.string.rateout, Toast.LENGTH_LONG).show();
				mRate.getText().clear();
				return;
			}
		} else if(!(rate >= 1 && rate <= 8 || rate == 10 || rate >= 12 && rate <= 14)) {
			Toast.makeText(VRWifiSend.this, R.string.rateout, Toast.LENGTH_LONG).show();
			mRate.getText().clear();
			return;
		}

		start_command();
		// The empty-carrier path bypasses sendNormal. Each argument string is passed to
		// send_command without the "iwpriv" prefix, while temp collects the same steps with the
		// prefix, one per line, for display. Channel 13 first sends tx_cw_gen 0 and skips the
		// chain and gain steps.
		if(mEmptyCarrier.isChecked()) {
			if(channel == 13) {
				temp = "iwpriv wlan0 tx_cw_rf_gen 0";
				send_command("wlan0 tx_cw_gen 0");
				temp  +="\niwpriv wlan0 set_cb " + channel01;
				send_command("wlan0 set_cb " + channel01);
				temp  += "\niwpriv wlan0 set_channel " + channel;
				send_command("wlan0 set_channel " + channel);
				temp  +="\niwpriv wlan0 tx_cw_rf_gen 1";
				send_command("wlan0 tx_cw_rf_gen 1");
			} else {
				temp = "iwpriv wlan0 set_cb " + channel01;
				send_command("wlan0 set_cb " + channel01);
				temp  += "\niwpriv wlan0 set_channel " + channel;
				send_command("wlan0 set_channel " + channel);
				temp  +="\niwpriv wlan0 ena_chain 2";
				send_command("wlan0 ena_chain 2");
				temp  +="\niwpriv wlan0 set_tx_wf_gain 0 1";
				send_command("wlan0 set_tx_wf_gain 0 1");
				temp  +="\niwpriv wlan0 tx_cw_rf_gen 1";
				send_command("wlan0 tx_cw_rf_gen 1");
			}
		}else {
			temp = sendNormal(channel,rate,power);
		}


		// Whatever path was taken, temp holds the text of what was sent. It is logged, shown in
		// mHint with a "myftm -J " prefix, and end_command closes the sequence.
		startAsyncTask(temp);
		Log.d("jorin", "temp =myftm " + temp);
		mHint.setText("myftm -J " + temp);
		end_command();
    }
};

}

/*
 * Records which of five hardware tests have been requested: checkTestBGW maps a test item name to
 * one boolean flag, and the GetTest getters read those flags back.
 */
package com.velrolia.midtest;

public class BGWCheck
{
	public static final int SDCARD=0;
	public static final int GPS=1;
	public static final int WIFI=2;
	public static final int BT=3;
	public static final int SIM=4;
	
	/**
	 * All flags start false, and no method sets any of them back to false.
	 */
	private boolean bTestBT=false;
	private boolean bTestWIFI=false;
	private boolean bTestGPS=false;
	private boolean bTestSDCARD=false;
	private boolean bTestSIM=false;

	/*construct function*/
	public BGWCheck()
	{}

	public boolean GetTestBT()
	{
		return bTestBT;
	}

	public boolean GetTestWIFI()
	{
		return bTestWIFI;
	}


	public boolean GetTestGPS()
	{
		return bTestGPS;
	}


	public boolean GetTestSDCARD()
	{
		return bTestSDCARD;
	}

	
	public boolean GetTestSIM()
	{
		return bTestSIM;
	}

	/*check Test BT,WIFI,GPS,SD Card,SIM bool status*/
	public void checkTestBGW(String test_item)
	{
		// An unknown name changes nothing, a null name throws NullPointerException, and either the
		// SIM or the UIM name sets the SIM flag.
		if(test_item.equals("bluetooth")){
			bTestBT=true;
		}else if (test_item.equals("wifi_test")){
			bTestWIFI=true;
		}else if (test_item.equals("gps_test")){
			bTestGPS=true;
		}else if (test_item.equals("SDCard")){
			bTestSDCARD=true;
		}else if (test_item.equals("SimCard_test") || test_item.equals("UimCard_test")){
			bTestSIM=true;
		}
	}
}

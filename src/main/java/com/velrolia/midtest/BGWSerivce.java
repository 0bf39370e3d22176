/*
 * Bound service that runs whichever hardware checks the bind intent selects and collects each pass
 * as a bit in mTestResult, which same-process clients read through getTestResult after getting the
 * instance from MyBinder. onBind starts each selected check: Bluetooth discovery through
 * mReceiver, GPS through location updates and a GpsStatus listener, Wi-Fi scanning through
 * mReceiverWifi, and storage measurement through a MeasurementHandler on its own HandlerThread.
 * The bits are 8 for Bluetooth, 4 for Wi-Fi, 2 for GPS and 1 for SD card. onDestroy checks the
 * same flags, so it tears down only the checks that onBind started.
 */
package com.velrolia.midtest;

import android.app.ActivityManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.Settings;
import android.util.Log;

import com.android.internal.app.IMediaContainerService;

import java.lang.ref.WeakReference;
import java.util.List;

public class BGWSerivce extends Service {

	private static final String TAG = "Tovan_BGWService";
	private static final String BT_TAG = "Tovan_BGWService_BT";
	private static final String GPS_TAG = "Tovan_BGWService_GPS";
	private static final String WIFI_TAG = "Tovan_BGWService_WIFI";

    private static final String DEFAULT_CONTAINER_PACKAGE = "com.android.defcontainer";
	
	public static final ComponentName DEFAULT_CONTAINER_COMPONENT = new ComponentName(
		      DEFAULT_CONTAINER_PACKAGE,
		      "com.android.defcontainer.DefaultContainerService");

	private BluetoothAdapter mBluetoothAdapter = null;
	private LocationManager mGPSManager = null;
	private WifiManager mWifiManager = null;

	/**
	 * Refreshed from mGPSManager on every GPS status event before the event is handled.
	 */
	GpsStatus mGpsStatus;

	/**
	 * Bitmask of passed checks, reset to 0 in onCreate and otherwise only ORed into. For example,
	 * Bluetooth and Wi-Fi passing gives 8 | 4 = 12, and all four checks passing gives 15.
	 */
	private int mTestResult;
	/**
	 * Counts ACTION_FOUND broadcasts since onCreate, so the same device found twice counts twice.
	 */
	private int mBTCount = 0;
	/**
	 * Copied from the bind intent's extras; onDestroy uses them again to decide which listeners
	 * and receivers to remove.
	 */
	private boolean mtestBT = false;
	private boolean mtestWIFI = false;
	private boolean mtestGPS = false;
	private boolean mtestSDCARD = false;

	
	/**
	 * The same binder instance is returned from onBind on every call.
	 */
	private MyBinder MyBinder = new MyBinder();
	
	/**
	 * Registered only when the Bluetooth check is requested and an adapter exists; handles adapter
	 * state changes, found devices and the end of discovery.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)){
				// STATE_ON starts discovery. STATE_OFF turns the adapter back on, so switching
				// Bluetooth off mid-test leads to a new STATE_ON and a fresh discovery.
				if(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON){
					Log.d(BT_TAG, "Tovan_BGWService_BTBT STATE_ON");
					doDiscovery();
				}else if(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_OFF){
					Log.d(BT_TAG, "Tovan_BGWService_BTBT STATE_OFF then ENABLE");
					mBluetoothAdapter.enable();
				}
			}else if(BluetoothDevice.ACTION_FOUND.equals(action)){
				Log.d(BT_TAG, "Tovan_BGWService_BTBT ACTION_FOUND");

				// Any found device counts toward the pass; its name and signal are only logged.
				mBTCount ++;
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				Log.d(BT_TAG, "Tovan_BGWService_BT" + device.getName() + "\t" + device.getAddress());
				if(mBTCount > 0){
					mTestResult |= 8;
				}
			}else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)){
				Log.d(TAG, "Tovan Scan finished count = " + mBTCount);
				// Discovery that ends with no device found is restarted, so it repeats until at
				// least one device turns up. After that, no further discovery is started here.
				if(mBTCount > 0){
					mTestResult |= 8;
				}else{
					doDiscovery();
				}
			}
		}
	};
	
	
	GpsStatus.Listener mReceiverGPS = new GpsStatus.Listener() {
		@Override
		public void onGpsStatusChanged(int event) {
			Log.d(GPS_TAG, "Tovan_BGWService_GPSonGpsStatusChanged");
			mGpsStatus = mGPSManager.getGpsStatus(null);
			switch (event) {
		     case GpsStatus.GPS_EVENT_FIRST_FIX: 
		    	 Log.d(GPS_TAG, "Tovan_BGWService_GPS GPS_EVENT_FIRST_FIX");

			break;
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS: 
				Log.d(GPS_TAG, "Tovan_BGWService_GPSGPS_EVENT_SATELLITE_STATUS");
				mGpsStatus.getMaxSatellites();
				Iterable<GpsSatellite> allSatellites = mGpsStatus.getSatellites();
				for (GpsSatellite gpssatelliter : allSatellites) {
					Log.d(GPS_TAG, "Tovan_BGWService_GPS num = " + new Integer(gpssatelliter.getPrn()).toString()
							+ ", snr = " + new Float(gpssatelliter.getSnr()).toString());
					// One satellite at or above SNR 32 is enough for the GPS bit. For example, a
					// satellite at 31.5 does not set it and one at 32.0 does.
					if (gpssatelliter.getSnr() >= 32) {
						mTestResult |= 2;
					}
				}
				break;
			case GpsStatus.GPS_EVENT_STARTED: 
				Log.d(GPS_TAG, "Tovan_BGWService_GPS GPS_EVENT_STARTED");

				break;
			case GpsStatus.GPS_EVENT_STOPPED:
				Log.d(GPS_TAG, "Tovan_BGWService_GPS GPS_EVENT_STOPPED");

				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Fixes are only logged; the GPS pass comes from satellite SNR in mReceiverGPS. Requesting GPS
	 * updates keeps the GPS provider active so that status events keep arriving.
	 */
	LocationListener locationListener = new LocationListener() {		
		@Override
		public void onLocationChanged(Location argLocation) {
			Log.d(GPS_TAG, "Tovan_BGWService_GPS onLocationChanged");
			if (argLocation != null) {
				Log.i(GPS_TAG, "Tovan_BGWService_GPS Location changed : Lat: " + argLocation.getLatitude() + " Lng: " + argLocation.getLongitude());
			}
		}		
		@Override
		public void onProviderDisabled(String argProvider) {
			// Since isLocationEnabled is true for any mode other than 1, a user switching location
			// off (mode 0) gets sensors-only mode written back.
			if (isLocationEnabled())
				setLocationEnabled(true);		
		}		
		@Override
		public void onProviderEnabled(String argProvider) {
			Log.i(GPS_TAG, "Tovan_BGWService_GPS ENABLED");
		}
		@Override
		public void onStatusChanged(String argProvider, int argStatus,
				Bundle argExtras) {
			Log.i(GPS_TAG, "Tovan_BGWService_GPS ONSTATUSCHANGED");		
		}
	};
	
	private final BroadcastReceiver mReceiverWifi = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
				Log.d(WIFI_TAG, "Tovan_BGWService_WIFITovan WIFI_STATE_CHANGED_ACTION");
				int wifiState = intent.getIntExtra(
						WifiManager.EXTRA_WIFI_STATE,
						WifiManager.WIFI_STATE_UNKNOWN);
				switch (wifiState) {
				case WifiManager.WIFI_STATE_DISABLING:
					Log.d(WIFI_TAG, "[QR] 3");
					break;
				// A disabled radio is switched back on; once it reports enabled, a scan starts and
				// its results arrive as SCAN_RESULTS_AVAILABLE_ACTION.
				case WifiManager.WIFI_STATE_DISABLED:
					mWifiManager.setWifiEnabled(true);
					Log.d(WIFI_TAG, "[QR] 4");
					break;
				case WifiManager.WIFI_STATE_ENABLED:
					mWifiManager.startScan();
					Log.d(WIFI_TAG, "[QR] 2");
					break;
				case WifiManager.WIFI_STATE_ENABLING:
					Log.d(WIFI_TAG, "[QR] 1");
					break;
				}
			} else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION
					.equals(action)) {
				Log.d(WIFI_TAG, "Tovan_BGWService_WIFITovan SUPPLICANT_STATE_CHANGED_ACTION");
			} else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
				Log.d(WIFI_TAG, "Tovan_BGWService_WIFITovan NETWORK_STATE_CHANGED_ACTION");
			} else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
				// getScanResults may return null, so that case is skipped. Any access point at -80
				// dBm or stronger passes: -75 sets bit 4 and -85 does not. No new scan is started
				// from here.
				List<ScanResult> mWifiList = mWifiManager.getScanResults();
				if(null != mWifiList) {
					for (ScanResult result : mWifiList) {
						Log.d(WIFI_TAG, "Tovan_BGWService_WIFIRSSI = " + result.level);
						if (result.level >= -80) {
							Log.d(WIFI_TAG, "[QR] 5");
							mTestResult |= 4;
						}
					}
				}	
				
			} 
		}
		
	};
	
	@Override
	public IBinder onBind(Intent arg0) {
		Log.d(TAG, "Tovan_BGWServiceonBind");
		mtestBT = arg0.getBooleanExtra("BT", false);
		mtestWIFI = arg0.getBooleanExtra("WIFI", false);
		mtestGPS = arg0.getBooleanExtra("GPS", false);
		mtestSDCARD = arg0.getBooleanExtra("SDCARD", false);

		 // Null when the device has no Bluetooth adapter, in which case the Bluetooth check is
		 // skipped entirely.
		 mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		 mGPSManager= (LocationManager) getSystemService(LOCATION_SERVICE);
		Log.d(TAG, " onBind  mtestBT:"+ mtestBT +"mtestWIFI:"+ mtestWIFI +"mtestGPS:"+ mtestGPS +"mtestSDCARD:"+mtestSDCARD );
		if (mtestGPS) {
	        // Asks for updates at most every 1000 ms with no minimum distance.
	        mGPSManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
	    		      1000,
	    		      0,
	    		      locationListener);
	        mGPSManager.addGpsStatusListener(mReceiverGPS);

	        if (!(mGPSManager).isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			}
			
	        // Writes sensors-only mode unless the location mode is already 1.
	        if(isLocationEnabled()) {
	            setLocationEnabled(true); 
	        }
		}
		if (mtestBT && mBluetoothAdapter != null) {
			Log.d(BT_TAG, "Tovan_BGWService_BTOncreate bluetooth adapter is not null, then register listen");
			// Three separate registrations of the same receiver; the single unregisterReceiver
			// call in onDestroy removes all of them.
			IntentFilter mFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			registerReceiver(mReceiver, mFilter);
			mFilter = new IntentFilter(
					BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			registerReceiver(mReceiver, mFilter);
			mFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
			registerReceiver(mReceiver, mFilter);
			
			// When the adapter is off, discovery is not started here; the STATE_ON broadcast that
			// follows enable() triggers it through mReceiver.
			if (!mBluetoothAdapter.isEnabled()) {
				mBluetoothAdapter.enable();
			} else {
				doDiscovery();
			}
		}

		if (mtestWIFI) {

			// Fetched only here, so mReceiverWifi relies on being registered only in this branch.
			mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			IntentFilter mFilter = new IntentFilter();
			mFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			mFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
			mFilter.addAction(WifiManager.NETWORK_IDS_CHANGED_ACTION);
			mFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
			mFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			mFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
			registerReceiver(mReceiverWifi, mFilter);
		}
		if (mtestSDCARD) {
			// The order matters: storageMeasurementInit creates mHandler, which the next two calls
			// dereference. invalidate then clears mMeasured before measure queues MSG_MEASURE, and
			// the handler thread processes both messages in that order.
			storageMeasurementInit(getApplicationContext());
			invalidate();
			measure();
		}




		return MyBinder;
	}
	
	@Override
	public void onRebind(Intent mIntent) {
		Log.d(TAG, "Tovan_BGWServiceonRebind");
		super.onRebind(mIntent);
	}
	
	@Override
	public boolean onUnbind(Intent mIntent) {
		Log.d(TAG, "Tovan_BGWServiceonUnbind");
		return super.onUnbind(mIntent);
	}

	public class MyBinder extends Binder
	{ 
		/**
		 * Package-private, so only classes in this package that receive the binder in-process can
		 * reach the service instance.
		 */
		BGWSerivce getService(){
			return BGWSerivce.this;
		} 
	}
	
	/**
	 * Returns the bits set so far; checks finish asynchronously, so callers poll this value.
	 */
	public int getTestResult(){
		return mTestResult;
	}
	
	@Override
	public void onCreate() {
		Log.d(TAG, "Tovan_BGWServiceonCreate");

		super.onCreate();
		// Zeroed per service instance, so results never carry over from an earlier run of the
		// service.
		mTestResult = 0;
		mBTCount = 0;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.d(TAG, "Tovan_BGWServiceonStart");
		super.onStart(intent, startId);
	}
	
	@Override
	public void onDestroy() {
		Log.d(TAG, "Tovan_BGWServiceonDestroy");
		if(mtestBT && mBluetoothAdapter != null){
			if (mReceiver != null) {
				unregisterReceiver(mReceiver);
				// Nulled after unregistering so that a later teardown cannot unregister it a
				// second time.
				mReceiver = null;
			}
			if (mBluetoothAdapter != null) {
				if (mBluetoothAdapter.isDiscovering()) {
					mBluetoothAdapter.cancelDiscovery();
				}
			}
		}
		if (mtestGPS) {
		
			// Switches the location mode off before removing the GPS listeners.
			setLocationEnabled(false); 
			
			mGPSManager.removeGpsStatusListener(mReceiverGPS);
			mGPSManager.removeUpdates(locationListener);
			
		}
		if (mtestWIFI) {
			unregisterReceiver(mReceiverWifi);
			super.onDestroy();
		}
		if(mtestSDCARD){
			cleanUp();
		}

		
	}
	
	/**
	 * Cancels any discovery in progress before starting a new one. This needs a non-null
	 * mBluetoothAdapter, which holds because every caller is reached only through the null-checked
	 * branch in onBind.
	 */
	private void doDiscovery() {
		Log.d(BT_TAG, "Tovan_BGWService_BTdoDiscovery()");

		if (mBluetoothAdapter.isDiscovering()) {
			mBluetoothAdapter.cancelDiscovery();
		}
		mBluetoothAdapter.startDiscovery();
	}
	
	///////////////////////////////////////////////////////
    //start--SD卡可用性检查
	private Handler mHandler = null;
	/**
	 * Created on the thread that constructs the service, so runnableUi runs there rather than on
	 * the measurement thread.
	 */
	private Handler mUiHandler = new Handler();
    private long mTotalSize1 = 0;
    private long mAvailSize1 = 0;
    private long mTotalSize2 = 0;
    private long mAvailSize2 = 0;
    private boolean mResult1 = false;
    private boolean mResult2 = false;

    
    /**
     * Passes only when both volumes report a positive total size. If either size is still 0, for
     * example because its stats call failed, bit 1 stays clear.
     */
    Runnable runnableUi = new Runnable(){  
        @Override  
        public void run() { 
                
                if(mTotalSize1 > 0 && mTotalSize2 > 0){//如果存在大小,就说明Sd是可挂载的
                	Log.d(TAG, "[QR] SDCard test pass!");
                	mTestResult |= 1;
                }
             }  
         };  
	
	private void storageMeasurementInit(Context context) {
		HandlerThread thread = new HandlerThread("MemoryMeasurement");
		thread.start();
	    // The handler runs on the new thread's looper, so blocking calls to the container service
	    // stay off the service's main thread.
	    mHandler = new MeasurementHandler(context, thread.getLooper());
	}

	public void measure() {
		// We only queue up the messages if nobody else did
		if (!mHandler.hasMessages(MeasurementHandler.MSG_MEASURE)) {
			mHandler.sendEmptyMessage(MeasurementHandler.MSG_MEASURE);
		}
	}

	public void cleanUp() {
		// Throw out any pending measurement and disconnect from
		// DefaultContainerService.
		mHandler.removeMessages(MeasurementHandler.MSG_MEASURE);
		mHandler.sendEmptyMessage(MeasurementHandler.MSG_DISCONNECT);
		// quitSafely still delivers the MSG_DISCONNECT queued just before it, so the unbind
		// happens before the thread stops.
		mHandler.getLooper().quitSafely();
	}
	
	public void invalidate() {
		// Tells the handler to rerun the measurement
		mHandler.sendEmptyMessage(MeasurementHandler.MSG_INVALIDATE);
	}

	/**
	 * Drives the storage measurement as messages on one thread: MEASURE binds or reuses the
	 * container service, CONNECTED measures, COMPLETED reports, and DISCONNECT unbinds.
	 */
	private class MeasurementHandler extends Handler {
		public static final int MSG_MEASURE = 1;
		public static final int MSG_CONNECTED = 2;
		public static final int MSG_DISCONNECT = 3;
		public static final int MSG_COMPLETED = 4;
		public static final int MSG_INVALIDATE = 5;

		private final WeakReference<Context> mContext;
		private IMediaContainerService mDefaultContainer;
		/**
		 * Guards the bind and unbind decisions shared by MSG_MEASURE and MSG_DISCONNECT.
		 */
		private Object mLock = new Object();
		private volatile boolean mBound = false;
		private volatile boolean mBindRequested = false;
		/**
		 * Set by MSG_COMPLETED and cleared by MSG_INVALIDATE; while it is true, MSG_MEASURE does
		 * nothing beyond logging.
		 */
		private volatile boolean mMeasured = false;

		public MeasurementHandler(Context context, Looper looper) {
			super(looper);
			// Never keep a hard reference to the context, this can burn you
			// badly! The owner of the handler can go away.
			mContext = new WeakReference<Context>(context);
		}

		@Override
		public void handleMessage(Message message) {
			Context context = null;
			switch (message.what) {
			case MSG_INVALIDATE:
				Log.d(TAG, "[QR] handleMessage() MSG_INVALIDATE");
				mMeasured = false;
				break;
			case MSG_MEASURE:
				if(mMeasured) {
					Log.d(TAG, "[QR] handleMessage() MSG_MEASURE");
				}
				else {
				
					 if (mContext != null) {
					  context = mContext.get();
					 }
					 if (context != null) {
					  // Connect to the service and request the data we need
					  synchronized (mLock) {
					   // When already bound, the cached binder is reused and any pending
					   // disconnect is cancelled, so the connection is not torn down under the new
					   // measurement.
					   if (mBound) {
					   removeMessages(MSG_DISCONNECT); 
					   sendMessage(obtainMessage(MSG_CONNECTED, mDefaultContainer)); 
					   } else { 
						   Intent service = new Intent() 
					   .setComponent(DEFAULT_CONTAINER_COMPONENT);
					   // Measurement does not happen here; it starts when onServiceConnected posts
					   // MSG_CONNECTED with the binder.
					   mBindRequested = context.bindService(service, mDefContainerConn, Context.BIND_AUTO_CREATE); 
					 }
					  }
					 }
				}
				break;
			case MSG_CONNECTED: {
				Log.d(TAG, "[QR] handleMessage() MSG_CONNECTED");
				IMediaContainerService imcs = (IMediaContainerService) message.obj;
				measureApproximateStorage(imcs);
				break;
			}
			case MSG_DISCONNECT: {
				synchronized (mLock) {
					Log.d(TAG, "[QR] handleMessage() MSG_DISCONNECT");
					if (mBound || mBindRequested) {
						if (mContext != null) {
							context = mContext.get();
						}
						// If the context has been collected, this returns early and both flags
						// keep their values.
						if (context == null) {
							return;
						}
						mBound = false;
						mBindRequested = false;
						context.unbindService(mDefContainerConn);
					}
				}
				break;
			}
			case MSG_COMPLETED:{
				Log.d(TAG, "[QR] handleMessage() MSG_COMPLETED");
				mMeasured = true;
				mUiHandler.post(runnableUi);  
				break;
			}
			}
		}

	
	/**
	 * Connection callbacks hand their work to this handler's thread through messages instead of
	 * measuring in the callback itself.
	 */
	private final ServiceConnection mDefContainerConn = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(TAG, "[QR] ServiceConnection::onServiceConnected()");
			IMediaContainerService imcs = 
					IMediaContainerService.Stub.asInterface(service);
							mDefaultContainer = imcs;
			mBound = true;
			sendMessage(obtainMessage(MSG_CONNECTED, imcs));
		}

		public void onServiceDisconnected(ComponentName name) {
			mBound = false;
			// Drops any queued measurement that would use the binder that just went away.
			removeMessages(MSG_CONNECTED);
		}
	};
	

	private void onInternalMeasurementComplete() {
		// Let others know we actually finished
		sendEmptyMessage(MSG_COMPLETED);
	}
	private void measureApproximateStorage(IMediaContainerService imcs) {
		Log.d(TAG, "[QR] measureApproximateStorage()");
        try {
            // Each path has its own try, so a failure on one volume still lets the other be
            // measured. A failed call leaves that volume's fields at their previous values, which
            // start at 0.
            long[] stats = imcs.getFileSystemStats("/storage/sdcard0");
            mTotalSize1 = stats[0];
            mAvailSize1 = stats[1];
            Log.d(TAG, "[QR] mTotalSize1 = " + mTotalSize1);
            Log.d(TAG, "[QR] mAvailSize1 = " + mAvailSize1);
        } catch (RemoteException e) {
            Log.w(TAG, "Problem in container service SD1", e);
        }
        try {
            long[] stats = imcs.getFileSystemStats("/storage/sdcard1");
            mTotalSize2 = stats[0];
            mAvailSize2 = stats[1];
            Log.d(TAG, "[QR] mTotalSize2 = " + mTotalSize2);
            Log.d(TAG, "[QR] mAvailSize2 = " + mAvailSize2);
        } catch (RemoteException e) {
            Log.w(TAG, "Problem in container service SD2", e);
        }
		// MSG_COMPLETED is sent even when both calls failed; runnableUi then decides from the
		// sizes.
		onInternalMeasurementComplete();
	}
	
}
	
	//end--SD
	private boolean setLocationEnabled(boolean enabled) { 
		 // Writes only for the current foreground user. It returns false without writing when that
		 // user has the location-sharing restriction; otherwise it returns the result of
		 // putIntForUser.
		 final int currentUserId = ActivityManager.getCurrentUser();
		 final boolean restricted = isUserLocationRestricted(currentUserId);
		 if (!restricted) { 
			 Log.d(TAG, "lumo setLocationEnabled enabled="+enabled);
			// true selects sensors-only mode (mode 1), and false selects off (mode 0).
			int mode = enabled ? Settings.Secure.LOCATION_MODE_SENSORS_ONLY 
			: Settings.Secure.LOCATION_MODE_OFF; 
			
			// Set the setting for the current foreground user.
			return Settings.Secure.putIntForUser(getContentResolver(), 
			Settings.Secure.LOCATION_MODE, 
			mode, 
			currentUserId);
			} 
		 return false; 
	} 
			
	public boolean isLocationEnabled() { 
		// Reads the mode with LOCATION_MODE_OFF as the default when the setting is absent.
		int mode = Settings.Secure.getIntForUser(getContentResolver(), 
		Settings.Secure.LOCATION_MODE, 
		Settings.Secure.LOCATION_MODE_OFF, 
		ActivityManager.getCurrentUser()); 
		
		Log.d(TAG, "lumo isLocationEnabled mode="+mode);
		// True while the mode differs from the sensors-only mode set by setLocationEnabled(true)
		return mode != 1;
		 
	} 
	
	private boolean isUserLocationRestricted(int userId) { 
		final UserManager um = (UserManager) getSystemService(Context.USER_SERVICE); 
		return um.hasUserRestriction(UserManager.DISALLOW_SHARE_LOCATION, new UserHandle(userId)); 
	} 
}

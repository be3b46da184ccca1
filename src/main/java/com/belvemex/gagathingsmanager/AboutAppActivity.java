/*
 * Shows a transparent, titleless About dialog with the app's version name and the firmware version
 * of the stored device. onCreate registers mReceiver before checkThingsConnection runs, so the
 * response to any read request it broadcasts can be caught, and onDestroy unregisters it.
 * checkThingsConnection reads the device address from GThingsDB and checks that Bluetooth is on
 * and the device's GATT connection state. It then either shows a firmware version already stored
 * in GThingsSharedPerference or broadcasts a read request. When ACTION_RESPONSE_READ_FW_VERSION
 * arrives, getFirmwareVersion rereads that same preference rather than any extra on the intent.
 */
package com.belvemex.gagathingsmanager;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import java.util.ArrayList;

public class AboutAppActivity extends Activity {
	
	final String TAG = "GThings";
	final String SUB_TAG = "[AboutAppActivity] ";
	/**
	 * "0.0" stands for an unknown version: getFirmwareVersion shows it for an empty preference,
	 * and checkThingsConnection treats it like a missing value.
	 */
	private String mCurrentFirmwareVersion = "0.0";	
	
	/**
	 * Only the response action is registered here; the request action is sent out with the device
	 * address for whichever receiver performs the read.
	 */
	final String ACTION_REQUEST_READ_FW_VERSION = 
			"com.belvemex.gagathingsmanager.ACTION_REQUEST_READ_FW_VERSION";
	final String ACTION_RESPONSE_READ_FW_VERSION = 
			"com.belvemex.gagathingsmanager.ACTION_RESPONSE_READ_FW_VERSION";	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_about_app);
		// Touches outside the dialog-style window do not close it.
		setFinishOnTouchOutside(false);
		
		//background transparent
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_RESPONSE_READ_FW_VERSION);		
		registerReceiver(mReceiver, intentFilter);	
		
		//gets current application version
		getAppVersion();
		
		//check if we have things connected?
		checkThingsConnection();
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	/**
	 * Intent extras are ignored; only the action is checked, and the version itself is read back
	 * from preferences.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();			
			if (action != null && action.equals(ACTION_RESPONSE_READ_FW_VERSION)) {
				getFirmwareVersion();
			}
		}
	};	
	
	/**
	 * get application version
	 */
	private void getAppVersion(){
		
		// This text is shown if the package lookup throws, so the version field is never left
		// blank.
		String strVersion = "0.0";
		
		try {
			PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			strVersion = pInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();			
		}
		
		TextView textView = (TextView) findViewById(R.id.smart_ring_app_version_textview);
		textView.setText(strVersion);
	}
	
	private void getFirmwareVersion(){
		mCurrentFirmwareVersion = GThingsSharedPerference
				.getStringFromSharedPreference(
						this, 
						GThingsSharedPerference.PREF_CONNECTED_SMART_THINGS_FW_VER);
		
		// A missing key comes back as "", so a device whose version was never stored shows "0.0".
		if (mCurrentFirmwareVersion.isEmpty())
			mCurrentFirmwareVersion = "0.0";
		
		TextView textView = (TextView) findViewById(R.id.smart_ring_firmware_version_textview);
		textView.setText(mCurrentFirmwareVersion);
	}
	
    private void checkThingsConnection() {
    	
    	String Address = "";
    	
        //DB check if any devices existed in the data base
        ArrayList<String> GAGAThingsAddressList = new ArrayList<String>();
        new GThingsDB(AboutAppActivity.this)
                .getAllGAGAThings(GAGAThingsAddressList, null);
        // With several rows the last address returned wins; with zero rows Address stays empty and
        // the disconnected branch below runs.
        for (String address : GAGAThingsAddressList) {
            Address = address; //only one device shall exist in the data base.
        }
        
        // An empty address and a disabled adapter both end here: the title changes to
        // disconnected, and the version text view keeps its layout text.
        if (Address.isEmpty() || 
        		!((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE))
        		.getAdapter().isEnabled()) {
        	             	
        	//set the GAGA Smart Ring is not connected
        	TextView titleTextView = (TextView) findViewById(R.id.smart_ring_firmware_version_title);
        	titleTextView.setText(R.string.about_app_things_disconnected);
        	
        	//stop the procedure
        	return;
        }
                
        //check if any GAGA things connected?
        BluetoothDevice bluetoothDevice = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE))
				.getAdapter().getRemoteDevice(Address);
		// The state is queried for the GATT_SERVER profile, and any state other than
		// STATE_CONNECTED, such as connecting, counts as disconnected.
		if (((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE))
				.getConnectionState(bluetoothDevice, BluetoothGatt.GATT_SERVER) == BluetoothGatt.STATE_CONNECTED) {
			
			mCurrentFirmwareVersion = GThingsSharedPerference
					.getStringFromSharedPreference(
							this, 
							GThingsSharedPerference.PREF_CONNECTED_SMART_THINGS_FW_VER);
			
			// "0.0" is handled like a missing value, so the placeholder is never shown as a real
			// version; instead a read is requested and the reading text stays until the response
			// arrives.
			if (mCurrentFirmwareVersion.isEmpty() || mCurrentFirmwareVersion.equals("0.0")) {
				
				//read the firmware version
		    	TextView textView = (TextView) findViewById(R.id.smart_ring_firmware_version_textview);
		    	textView.setText(R.string.about_app_read_fw);
		    		    	
		    	Intent intent = new Intent(ACTION_REQUEST_READ_FW_VERSION);
				// FLAG_RECEIVER_REGISTERED_ONLY limits delivery to receivers registered at
				// runtime, so no manifest-declared receiver is started; EXTRA_ADDRESS names the
				// device to read.
				intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
				intent.putExtra("EXTRA_ADDRESS", Address);
				sendBroadcast(intent);
				
			} else {
				TextView textView = (TextView) findViewById(R.id.smart_ring_firmware_version_textview);
				textView.setText(mCurrentFirmwareVersion);
			}
					
		} else {
	    	//set the GAGA Smart Ring is not connected
	    	TextView titleTextView = (TextView) findViewById(R.id.smart_ring_firmware_version_title);
	    	titleTextView.setText(R.string.about_app_things_disconnected);
		}		
	}
}

/*
 * Starts BluetoothLeServiceForThings when the device finishes booting and stops it on shutdown,
 * logging the stop; any other action does nothing.
 */
package com.belvemex.gagathingsmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MainReceiver extends BroadcastReceiver {
	final String TAG = "GThings";
	final String SUB_TAG = "[MainReceiver] ";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			Intent startSerivceIntnet = new Intent(context, BluetoothLeServiceForThings.class);
			// The address extra is present but empty, so at boot the service is given no
			// particular device address.
			startSerivceIntnet.putExtra("EXTRA_ADDRESS", "");
			context.startService(startSerivceIntnet);
		} else if (intent.getAction().equals(Intent.ACTION_SHUTDOWN)) {
			Log.i(TAG, SUB_TAG + "stop services by ACTION_SHUTDOWN");
			Intent stopAccSerivceIntnet = new Intent(context, BluetoothLeServiceForThings.class);
			context.stopService(stopAccSerivceIntnet);
		}
	}
}

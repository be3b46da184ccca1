/*
 * Keeps Bluetooth LE GATT links to a set of small devices open in the background, tracks their
 * battery level and firmware revision, and raises alerts on the phone. onStartCommand opens links
 * for one address from the intent or for every stored address. Every link shares mGattCallback,
 * which reconnects after drops, subscribes to battery notifications after service discovery and
 * reports through broadcasts. mMainBroadcastReceiver handles app requests (read battery, read
 * firmware, disconnect, cancel alert) and adapter power changes. A drop from a connected state
 * starts a delayed chain on mMainHandler: a notification with vibration, then a looping sound,
 * which a reconnect or the notification's OK button cancels.
 */
package com.belvemex.gagathingsmanager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

public class BluetoothLeServiceForThings extends Service {
	final String TAG = "GThings";
	final String SUB_TAG = "[BluetoothLeServiceForThings] ";

	/**
	 * Connection broadcasts carry EXTRA_ADDRESS, EXTRA_STATE and EXTRA_STATUS; the state is a
	 * BluetoothProfile constant or GAGA_THINGS_SERVICE_DISCOVERED.
	 */
	private final String ACTION_GAGA_THINGS_CONNECTION_STATE_CHANGE
			= "com.belvemex.gagathingsmanager.ACTION_GAGA_THINGS_CONNECTION_STATE_CHANGE";
	private final String ACTION_GAGA_THINGS_BATTERY_STATE_CHANGE
			= "com.belvemex.gagathingsmanager.ACTION_GAGA_THINGS_BATTERY_STATE_CHANGE";
	private final String ACTION_DISCONNECT_GAGA_THINGS
			= "com.belvemex.gagathingsmanager.ACTION_DISCONNECT_GAGA_THINGS";
	private final String ACTION_REQUEST_GAGA_THINGS_BATTERY_STATE
			= "com.belvemex.gagathingsmanager.ACTION_REQUEST_GAGA_THINGS_BATTERY_STATE";
	private final String ACTION_CANCEL_THINGS_DISCONNECT_NOTIFY
			= "com.belvemex.gagathingsmanager.ACTION_CANCEL_THINGS_DISCONNECT_NOTIFY";
	final String ACTION_REQUEST_READ_FW_VERSION
			= "com.belvemex.gagathingsmanager.ACTION_REQUEST_READ_FW_VERSION";
	final String ACTION_RESPONSE_READ_FW_VERSION
			= "com.belvemex.gagathingsmanager.ACTION_RESPONSE_READ_FW_VERSION";

	/**
	 * Custom state sent in the connection broadcast after service discovery; it lies outside the
	 * BluetoothProfile STATE_ values 0 to 3, so receivers can tell it apart.
	 */
	private final int GAGA_THINGS_SERVICE_DISCOVERED = 1234;
	/**
	 * Standard 16-bit Bluetooth SIG ids expanded into the Bluetooth base UUID: battery service,
	 * battery level, client characteristic configuration descriptor, device information service
	 * and firmware revision string.
	 */
	final UUID BATTERY_SERVICE_UUID = UUID
			.fromString("0000180f-0000-1000-8000-00805f9b34fb");
	final UUID BATTERY_LEVEL_CHARACTERISTIC_UUID = UUID
			.fromString("00002a19-0000-1000-8000-00805f9b34fb");
	final UUID CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");
	final UUID DEVICE_INFORMATION_SERVICE_UUID = UUID
			.fromString("0000180A-0000-1000-8000-00805f9b34fb");
	final UUID FIRMWARE_REVISION_CHARACTERISTIC_UUID = UUID
			.fromString("00002a26-0000-1000-8000-00805f9b34fb");


	/**
	 * Battery notifications are read as one byte from 0 to 255; 0 to 100 is a level, and
	 * GAGA_THINGS_DOUBLE_KEY, outside that range, is handled as a button event in
	 * onCharacteristicChanged.
	 */
	private final int GAGA_THINGS_DOUBLE_KEY = 130;
	private final int GAGA_THINGS_LONG_KEY = 140;

	private final int GAGA_THINGS_DISCONNECT_VIBRATE_NOTIFY = 1;
	private final int GAGA_THINGS_DISCONNECT_SOUND_NOTIFY = 2;
	/**
	 * Alert timing in milliseconds: the vibration step fires 3000 ms after a drop, and the sound
	 * step fires 2000 ms after that.
	 */
	private final int GAGA_THINGS_DISCONNECTED_NOTI_TIMEOUT = 3000;
	private final int GAGA_THINGS_DISCONNECT_VIBRATE_NOTIFY_TIME = 2000;
	private final String NOTIFICATION_CHANNEL_ID = "GAGA_THINGS_DISCONNECTED";

	/**
	 * Keyed by device address. A null value marks an address loaded while the adapter was off. A
	 * missing key means the device was removed through disconnectGAGAThings, and the disconnect
	 * callback uses that to choose between reconnecting and tearing down.
	 */
	private HashMap<String, BluetoothGatt> mBluetoothGattHashMap = new HashMap<String, BluetoothGatt>();
	private HashMap<String ,BluetoothGattCharacteristic> mBatteryLevelCharacteristicHashMap
			= new HashMap<String, BluetoothGattCharacteristic>();
	private HashMap<String ,BluetoothGattCharacteristic> mFirmwareRevisionCharacteristicHashMap
			= new HashMap<String, BluetoothGattCharacteristic>();
	/**
	 * True only for addresses whose last connect succeeded, so a disconnect alert follows a real
	 * connection and not a failed attempt.
	 */
	private HashMap<String, Boolean> mThingsConnected = new HashMap<String, Boolean>();
	/**
	 * Set once in onCreate from the manufacturer. It is the autoConnect argument of every
	 * connectGatt call, and it also decides whether bonds are created after discovery and removed
	 * on teardown.
	 */
	private static boolean mAutoConnect;
	/**
	 * Set at the start of onDestroy so that callbacks arriving while links are closed are ignored.
	 */
	private boolean mDestroy = false;
	/**
	 * Music-stream volume saved before an alert forces maximum volume; both players restore from
	 * it, so whichever alert starts last sets the value.
	 */
	private int mPrevVolume;
	/**
	 * mMediaPlayer plays the find-phone sound once; mMediaPlayerForDisconnected loops the
	 * disconnect alert until it is stopped.
	 */
	private MediaPlayer mMediaPlayer = new MediaPlayer();
	public MediaPlayer mMediaPlayerForDisconnected = new MediaPlayer();


	public BluetoothLeServiceForThings() {
	}

	@Override
	public void onCreate() {
		Log.i(TAG, SUB_TAG + "onCreate");

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_REQUEST_GAGA_THINGS_BATTERY_STATE);
		intentFilter.addAction(ACTION_DISCONNECT_GAGA_THINGS);
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		intentFilter.addAction(ACTION_REQUEST_READ_FW_VERSION);
		intentFilter.addAction(ACTION_CANCEL_THINGS_DISCONNECT_NOTIFY);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// On Android 13 and later the receiver is registered as not exported, so only
			// broadcasts from this app reach it.
			registerReceiver(mMainBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mMainBroadcastReceiver, intentFilter);
		}

		// When the find-phone sound ends on its own, the volume raised to maximum in announcePhone
		// is restored here.
		mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
			public void onCompletion(final MediaPlayer mp) {
				mMediaPlayer.stop();
				AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mPrevVolume, 0); // give back the previous volume
			}
		});

		// Only the one matching manufacturer string turns on the framework's auto-connect; every
		// other device gets direct connects plus the manual reconnect and bonding paths elsewhere.
		if(Build.MANUFACTURER != null && !Build.MANUFACTURER.isEmpty() && Build.MANUFACTURER.equals("samsung")) {
			Log.i(TAG, SUB_TAG + "onCreate - manufacturer is samsung, auto reconnect mode is true");
			mAutoConnect = true;
		} else {
			Log.i(TAG, SUB_TAG + "onCreate - manufacturer is lg or etc.., auto reconnect mode is false");
			mAutoConnect = false;
		}
	}

	/**
	 * Returns START_STICKY, so after the system restarts the service the intent is null and the
	 * else branch reloads every stored address. With an address, a new link is opened when the map
	 * has none. If a link exists but its device reads as disconnected, connect() is called on it
	 * again.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, SUB_TAG + "onStartCommand");

		// Starts empty so that a null intent or a missing extra falls through to the load-all
		// branch.
		String requestAddress = "";
		if(intent != null)
			requestAddress = intent.getStringExtra("EXTRA_ADDRESS");

		if(requestAddress != null && !requestAddress.isEmpty()) {
			BluetoothDevice bluetoothDevice = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getRemoteDevice(requestAddress);
			if(bluetoothDevice != null) {
				// A null placeholder from a powered-off start is treated like a missing key, so a
				// new link is opened.
				if(mBluetoothGattHashMap.get(requestAddress) == null) {
					// Tells the UI a connect is under way before the asynchronous connectGatt
					// result arrives.
					broadcastGAGAThingsConnectionState(requestAddress, BluetoothProfile.STATE_CONNECTING, BluetoothGatt.GATT_SUCCESS);
					Log.i(TAG, SUB_TAG + "onStartCommand - connectGatt by requestAddress");
					mBluetoothGattHashMap.put(requestAddress, bluetoothDevice.connectGatt(BluetoothLeServiceForThings.this, mAutoConnect, mGattCallback));
				} else { // to reconnect after disconnected in case of not auto-connect mode..
					int connectionState = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getConnectionState(bluetoothDevice, BluetoothProfile.GATT_SERVER);
					if(connectionState == BluetoothProfile.STATE_DISCONNECTED) {
						Log.i(TAG, SUB_TAG + "onStartCommand - connectGatt by reconnect as disconnected state");
						mBluetoothGattHashMap.get(requestAddress).connect();
					}
				}
			}
		} else {
			ArrayList<String> GAGAThingsAddressList = new ArrayList<String>();
			GThingsDB ThingsDB = new GThingsDB(BluetoothLeServiceForThings.this);
			ThingsDB.getAllGAGAThings(GAGAThingsAddressList, null);

			if(!GAGAThingsAddressList.isEmpty()) {
				for(String address: GAGAThingsAddressList) {
					// With the adapter off, null is stored instead of a link so the address stays
					// known; the STATE_ON branch of mMainBroadcastReceiver later connects every
					// key in the map.
					if(((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().isEnabled()) {
						BluetoothDevice bluetoothDevice = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getRemoteDevice(address);
						Log.i(TAG, SUB_TAG + "onStartCommand - connectGatt by requestAddress is null or power on");
						mBluetoothGattHashMap.put(address, bluetoothDevice.connectGatt(BluetoothLeServiceForThings.this, mAutoConnect, mGattCallback));
					} else {
						Log.i(TAG, SUB_TAG + "onStartCommand - can't connectGatt cause bluetooth adapter is disabled");
						mBluetoothGattHashMap.put(address, null);
					}
				}

			} else {
				// No stored devices means nothing to keep alive.
				stopSelf();
			}
		}

		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, SUB_TAG + "onDestroy");

		// Set before the links are touched, so the disconnect callbacks triggered below do
		// nothing.
		mDestroy = true;

		Iterator<String> iter = mBluetoothGattHashMap.keySet().iterator();
		while(iter.hasNext()) {
			String key = iter.next();
			BluetoothGatt bluetoothGatt = mBluetoothGattHashMap.get(key);

			if(bluetoothGatt != null) {
				// Disconnect comes before close; once closed, the object can't be reused and is
				// dropped with the map cleared below.
				bluetoothGatt.disconnect();
				bluetoothGatt.close();
			}
		}

		mMainHandler.removeCallbacksAndMessages(null); // no alert runs on the released players
		unregisterReceiver(mMainBroadcastReceiver);
		mBluetoothGattHashMap.clear();
		mBatteryLevelCharacteristicHashMap.clear();
		mFirmwareRevisionCharacteristicHashMap.clear();
		mThingsConnected.clear();
		mMediaPlayer.release();
		mMediaPlayerForDisconnected.release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	/**
	 * One callback instance serves every link; each method identifies the device by
	 * gatt.getDevice().getAddress() and updates the shared maps under that key.
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			Log.i(TAG, SUB_TAG + "onConnectionStateChange (" + gatt.getDevice().getAddress() + ") " + ConvertProfileState(newState) + ", status: " + ConvertGattStatus(status));

			if(!mDestroy) {
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					// Connected but with a failure status: the object is closed and replaced by a
					// fresh connectGatt under the same key, so the map never keeps a closed
					// object.
					if (status != BluetoothGatt.GATT_SUCCESS) {
						gatt.close();

						BluetoothDevice bluetoothDevice = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getRemoteDevice(gatt.getDevice().getAddress());
						if (bluetoothDevice != null) {
							mBluetoothGattHashMap.remove(gatt.getDevice().getAddress());
							BluetoothGatt mBluetoothGatt = bluetoothDevice.connectGatt(BluetoothLeServiceForThings.this, mAutoConnect, mGattCallback);
							mBluetoothGattHashMap.put(gatt.getDevice().getAddress(), mBluetoothGatt);
						} else {
							Log.i(TAG, SUB_TAG + "bluetoothDevice is null");
						}
					} else
					{
						// Marks the device as really connected, which arms the disconnect alert
						// for its next drop.
						mThingsConnected.remove(gatt.getDevice().getAddress());
						mThingsConnected.put(gatt.getDevice().getAddress(), true);
						mMainHandler.removeCallbacksAndMessages(null); // cancel pending disconnect notifications
						// Also stops any vibration and looping sound left from an earlier drop and
						// restores the saved volume.
						Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
						vibe.cancel();

						if (mMediaPlayerForDisconnected != null && mMediaPlayerForDisconnected.isPlaying() == true) {
							AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
							mMediaPlayerForDisconnected.stop();
							audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mPrevVolume, 0); // give back the previous volume
						}

						// Discovery continues in onServicesDiscovered. If discovery can't even
						// start, the link is dropped, and this method then runs again with
						// STATE_DISCONNECTED and its reconnect logic.
						if (!gatt.discoverServices()) {
							gatt.disconnect();
						}
					}
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					if (mBluetoothGattHashMap.get(gatt.getDevice().getAddress()) != null) // if GAGA things is not removed...
					{
						// The alert fires only when the drop follows a successful connect;
						// clearing the flag means repeated disconnect reports for the same drop
						// raise it once.
						if (mThingsConnected.get(gatt.getDevice().getAddress()) != null && mThingsConnected.get(gatt.getDevice().getAddress()) == true) {
							sendThingsDisconnectedMessage();
							mThingsConnected.remove(gatt.getDevice().getAddress());
						}

						// With auto-connect, a clean disconnect is left to the framework retrying
						// on the same object, while a failure status closes it and starts a new
						// connectGatt. Without auto-connect, every drop closes the object and
						// opens a new one, so a retry stays pending while the device remains in
						// the map.
						if (mAutoConnect) {
							if (status != BluetoothGatt.GATT_SUCCESS) {
								// reconnect the ble device forcibly..
								gatt.close();

								BluetoothDevice bluetoothDevice = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getRemoteDevice(gatt.getDevice().getAddress());
								if (bluetoothDevice != null) {
									Log.i(TAG, SUB_TAG + "reconnect the ble device using connection function..");
									mBluetoothGattHashMap.remove(gatt.getDevice().getAddress());
									mBluetoothGattHashMap.put(gatt.getDevice().getAddress(), bluetoothDevice.connectGatt(BluetoothLeServiceForThings.this, mAutoConnect, mGattCallback));
								}
							} else {
								Log.i(TAG, SUB_TAG + "reconnect the ble device using frameworks's reconnect function..");
							}
						} else {
							gatt.close();
							BluetoothDevice bluetoothDevice = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getRemoteDevice(gatt.getDevice().getAddress());
							if (bluetoothDevice != null) {
								mBluetoothGattHashMap.remove(gatt.getDevice().getAddress());
								Log.i(TAG, SUB_TAG + "mGattCallback - connectGatt by disconnected state");
								mBluetoothGattHashMap.put(gatt.getDevice().getAddress(), bluetoothDevice.connectGatt(BluetoothLeServiceForThings.this, mAutoConnect, mGattCallback));
							}
						}
						// Sent on every reconnect path with the raw status, for the UI.
						broadcastGAGAThingsConnectionState(gatt.getDevice().getAddress(), newState, status);
					} else {
						// A missing key means disconnectGAGAThings removed the device: the link is
						// closed, its bond is removed when bonding is in use, and the service
						// stops once no device remains.
						gatt.close();
						unpairGatt(gatt);

						if (mBluetoothGattHashMap.isEmpty()) {
							stopSelf();
						}
					}
				}
			}
		}

		// Turns on battery notifications locally, writes ENABLE_NOTIFICATION_VALUE to the client
		// configuration descriptor, and stores the battery and firmware characteristics by address
		// for later read requests. getService returns null for an absent service, so a device
		// without the battery service throws inside the try; the exception is printed and the
		// remaining steps are skipped. The finally block sends GAGA_THINGS_SERVICE_DISCOVERED with
		// the raw status on every path, failures included.
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			Log.i(TAG, SUB_TAG + "onServicesDiscovered  (" + gatt.getDevice().getAddress() + ") status: " + ConvertGattStatus(status));

			try {
				if (status == BluetoothGatt.GATT_SUCCESS) {
					BluetoothGattCharacteristic characteristic = gatt.getService(BATTERY_SERVICE_UUID).getCharacteristic(BATTERY_LEVEL_CHARACTERISTIC_UUID);
					BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
					gatt.setCharacteristicNotification(characteristic, true);
					descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					gatt.writeDescriptor(descriptor);
					mBatteryLevelCharacteristicHashMap.put(gatt.getDevice().getAddress(), characteristic);

					if(gatt.getService(DEVICE_INFORMATION_SERVICE_UUID) != null && gatt.getService(DEVICE_INFORMATION_SERVICE_UUID).getCharacteristic(FIRMWARE_REVISION_CHARACTERISTIC_UUID) != null)
						mFirmwareRevisionCharacteristicHashMap.put(gatt.getDevice().getAddress(), gatt.getService(DEVICE_INFORMATION_SERVICE_UUID).getCharacteristic(FIRMWARE_REVISION_CHARACTERISTIC_UUID));
					else
						Log.i(TAG, SUB_TAG+ "FIRMWARE_REVISION_CHARACTERISTIC_UUID is not found");

					// Without auto-connect, the hidden createBond method is called by reflection;
					// unpairGatt undoes it when the device is removed.
					if (!mAutoConnect) {
						try {
							Method method = gatt.getDevice().getClass().getMethod("createBond", (Class[]) null);
							Log.i(TAG, SUB_TAG + "make bond : " + method.invoke(gatt.getDevice(), (Object[]) null));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else {
					// Failed discovery drops the link so that the disconnect path retries.
					gatt.disconnect();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				broadcastGAGAThingsConnectionState(gatt.getDevice().getAddress(), GAGA_THINGS_SERVICE_DISCOVERED, status);
			}
		}

		// Answers read requests sent from mMainBroadcastReceiver.
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
										 BluetoothGattCharacteristic characteristic, int status) {
			Log.i(TAG, SUB_TAG + "onCharacteristicRead  (" + gatt.getDevice().getAddress() + ") status: " + ConvertGattStatus(status));
			if (status != BluetoothGatt.GATT_SUCCESS)
				return; // a failed read carries no value

			if (characteristic.getUuid().equals(BATTERY_LEVEL_CHARACTERISTIC_UUID)) {
				// The byte is masked to 0 to 255: a byte of 0x64 gives 100 and is broadcast, while
				// any value above 100 is ignored on this read path.
				int batteryValue = (characteristic.getValue()[0] & 0xFF);
				Log.i(TAG, SUB_TAG + gatt.getDevice().getAddress() + "/" + batteryValue);

				if(batteryValue >= 0 && batteryValue <= 100)
					broadcastGAGAThingsBatteryState(gatt.getDevice().getAddress(), batteryValue);
			} else if(characteristic.getUuid().equals(FIRMWARE_REVISION_CHARACTERISTIC_UUID)) {
				// The first three bytes are taken as characters, so the bytes '1', '.', '2' give
				// "1.2". The response broadcast carries no extras, so receivers read the value
				// from the preference.
				String firmwareVer = Character.toString((char)characteristic.getValue()[0]) + Character.toString((char)characteristic.getValue()[1]) + Character.toString((char)characteristic.getValue()[2]);
				GThingsSharedPerference.putSharedPreference(BluetoothLeServiceForThings.this, GThingsSharedPerference.PREF_CONNECTED_SMART_THINGS_FW_VER, firmwareVer);
				sendBroadcast(new Intent(ACTION_RESPONSE_READ_FW_VERSION));
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
										  BluetoothGattCharacteristic characteristic, int status) {
			Log.i(TAG, SUB_TAG + "onCharacteristicWrite  (" + gatt.getDevice().getAddress() + ") status: " + ConvertGattStatus(status));
		}

		// Receives the battery notifications enabled in onServicesDiscovered.
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
											BluetoothGattCharacteristic characteristic) {
			Log.i(TAG, SUB_TAG + "onCharacteristicChanged (" + characteristic.getUuid().toString() + ")" + ", value : " + characteristicValueToString(characteristic.getValue()));
			if (characteristic.getUuid().equals(BATTERY_LEVEL_CHARACTERISTIC_UUID)) {
				// A byte of 0x82 is -126 as a Java byte; masked with 0xFF it becomes 130, equals
				// GAGA_THINGS_DOUBLE_KEY, and runs announcePhone instead of a battery update.
				int batteryValue = (characteristic.getValue()[0] & 0xFF);
				Log.i(TAG, SUB_TAG + gatt.getDevice().getAddress() + "/" + batteryValue);

				if(batteryValue >= 0 && batteryValue <= 100) {
					broadcastGAGAThingsBatteryState(gatt.getDevice().getAddress(), batteryValue);
				} else if(batteryValue == GAGA_THINGS_DOUBLE_KEY) {
					announcePhone();
				}
			}

		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt,
									 BluetoothGattDescriptor descriptor, int status) {
			Log.i(TAG, SUB_TAG + "onDescriptorRead  (" + gatt.getDevice().getAddress() + ") status: " + ConvertGattStatus(status));
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
									  BluetoothGattDescriptor descriptor, int status) {
			Log.i(TAG, SUB_TAG + "onDescriptorWrite  (" + gatt.getDevice().getAddress() + ") status: " + ConvertGattStatus(status));
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			Log.i(TAG, SUB_TAG + "onReadRemoteRssi  (" + gatt.getDevice().getAddress() + ") status: " + ConvertGattStatus(status) + ", rssi : " + rssi);
		}

		// Hex text of the bytes for logging, with two upper-case digits per byte: {0x1F, 0x64}
		// gives "1F64", and a null or empty array gives an empty builder.
		private StringBuilder characteristicValueToString(byte[] values) {
			StringBuilder stringbuilder;
			if (values != null && values.length > 0) {
				stringbuilder = new StringBuilder(values.length);
				for (byte byteChar : values) {
					stringbuilder.append(String.format("%02X", byteChar));
				}
			} else {
				stringbuilder = new StringBuilder(0);
			}
			return stringbuilder;
		}
	};

	/**
	 * FLAG_RECEIVER_REGISTERED_ONLY limits delivery to receivers registered at run time, so
	 * manifest-declared receivers don't get it.
	 */
	private void broadcastGAGAThingsConnectionState(String address, int state, int status) {
		final Intent intent = new Intent(ACTION_GAGA_THINGS_CONNECTION_STATE_CHANGE);
		intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
		intent.putExtra("EXTRA_ADDRESS", address);
		intent.putExtra("EXTRA_STATE", state);
		intent.putExtra("EXTRA_STATUS", status);
		sendBroadcast(intent);
	}

	/**
	 * Besides the broadcast, each valid level is written to the database, so both reads and
	 * notifications update the stored value.
	 */
	private void broadcastGAGAThingsBatteryState(String address, int batteryValue) {
		final Intent intent = new Intent(ACTION_GAGA_THINGS_BATTERY_STATE_CHANGE);
		intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
		intent.putExtra("EXTRA_ADDRESS", address);
		intent.putExtra("EXTRA_BATTERY_LEVEL", batteryValue);
		sendBroadcast(intent);

		GThingsDB ThingsDB = new GThingsDB(BluetoothLeServiceForThings.this);
		ThingsDB.updateGAGAThingsBatteryLevel(address, batteryValue);
	}

	/**
	 * Handles app requests, each carrying EXTRA_ADDRESS except the cancel action, plus adapter
	 * power changes.
	 */
	private BroadcastReceiver mMainBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();

			if (action != null) {

				if (action.equals(ACTION_REQUEST_GAGA_THINGS_BATTERY_STATE)) {
					String address;
					address = intent.getStringExtra("EXTRA_ADDRESS");

					// A read needs both a link and a characteristic saved after discovery;
					// otherwise nothing is sent and no battery broadcast follows.
					BluetoothGatt bluetoothGatt = mBluetoothGattHashMap.get(address);
					BluetoothGattCharacteristic bluetoothGattCharacteristic = mBatteryLevelCharacteristicHashMap.get(address);
					if(bluetoothGatt != null && bluetoothGattCharacteristic != null)
						bluetoothGatt.readCharacteristic(bluetoothGattCharacteristic);
				} else if (action.equals(ACTION_DISCONNECT_GAGA_THINGS)) {
					String address;
					address = intent.getStringExtra("EXTRA_ADDRESS");
					disconnectGAGAThings(address);
				} else if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
					int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

					// On power-on, every known address, including null placeholders, gets a fresh
					// link. The work is posted to the main looper, so the runnables run after this
					// loop ends and their map changes can't disturb the key iterator.
					if(state == BluetoothAdapter.STATE_ON) {
						Iterator<String> iter = mBluetoothGattHashMap.keySet().iterator();
						while(iter.hasNext()) {
							String key = iter.next();

							BluetoothDevice bluetoothDevice = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getRemoteDevice(key);
							if (bluetoothDevice != null) {
								new Handler(context.getMainLooper()).post(new Runnable() { // do connectGatt in main thread..
									@Override
									public void run() {
										// Any earlier link for the key is closed before it is
										// replaced, so it isn't left open.
										BluetoothGatt oldGatt = mBluetoothGattHashMap.remove(key);
										if (oldGatt != null)
											oldGatt.close();
										Log.i(TAG, SUB_TAG + "mMainBroadcastReceiver - connectGatt by bluetooth on");
										mBluetoothGattHashMap.put(key, bluetoothDevice.connectGatt(BluetoothLeServiceForThings.this, mAutoConnect, mGattCallback));
									}
								});
							}
						}
					}
				} else if(action.equals(ACTION_REQUEST_READ_FW_VERSION)) {
					String address;
					address = intent.getStringExtra("EXTRA_ADDRESS");

					BluetoothGatt bluetoothGatt = mBluetoothGattHashMap.get(address);
					BluetoothGattCharacteristic bluetoothGattCharacteristic = mFirmwareRevisionCharacteristicHashMap.get(address);
					// Without a link or a firmware characteristic, "0.0" is stored and the
					// response is still sent, so a waiting screen always gets an answer.
					if(bluetoothGatt != null && bluetoothGattCharacteristic != null) {
						bluetoothGatt.readCharacteristic(bluetoothGattCharacteristic);
					} else {
						GThingsSharedPerference.putSharedPreference(BluetoothLeServiceForThings.this, GThingsSharedPerference.PREF_CONNECTED_SMART_THINGS_FW_VER, "0.0");
						sendBroadcast(new Intent(ACTION_RESPONSE_READ_FW_VERSION));
					}
				} else if (action.equals(ACTION_CANCEL_THINGS_DISCONNECT_NOTIFY)) {
					// Drops queued alert steps, stops vibration and the looping sound, restores
					// the volume, and removes the notification posted by startNotification under
					// the same id 12345.
					mMainHandler.removeCallbacksAndMessages(null);
					Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					vibe.cancel();

					try {
						if (mMediaPlayerForDisconnected != null && mMediaPlayerForDisconnected.isPlaying() == true) {
							mMediaPlayerForDisconnected.stop();
							((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, mPrevVolume, 0); // give back the previous volume
						}
					} catch (Exception e) {
					}

					NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					notificationManager.cancel(12345);
				}
				}
			}
		};

	/**
	 * Log helper turning BluetoothProfile states into names; any other value gives a fixed
	 * fallback text.
	 */
	private String ConvertProfileState(int state) {
		if(state == BluetoothProfile.STATE_CONNECTED)
			return "STATE_CONNECTED";
		else if(state == BluetoothProfile.STATE_CONNECTING)
			return "STATE_CONNECTING";
		else if(state == BluetoothProfile.STATE_DISCONNECTED)
			return "STATE_DISCONNECTED";
		else if(state == BluetoothProfile.STATE_DISCONNECTING)
			return "STATE_DISCONNECTING";
		else
			return "unspecified state";
	}

	/**
	 * Log helper turning BluetoothGatt status codes into names; any other value is returned with
	 * its number appended.
	 */
	private String ConvertGattStatus(int status) {
		if(status == BluetoothGatt.GATT_FAILURE)
			return "GATT_FAILURE";
		else if(status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION)
			return "GATT_INSUFFICIENT_AUTHENTICATION";
		else if(status == BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION)
			return "GATT_INSUFFICIENT_ENCRYPTION";
		else if(status == BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH)
			return "GATT_INVALID_ATTRIBUTE_LENGTH";
		else if(status == BluetoothGatt.GATT_INVALID_OFFSET)
			return "GATT_INVALID_OFFSET";
		else if(status == BluetoothGatt.GATT_READ_NOT_PERMITTED)
			return "GATT_READ_NOT_PERMITTED";
		else if(status == BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED)
			return "GATT_REQUEST_NOT_SUPPORTED";
		else if(status == BluetoothGatt.GATT_SUCCESS)
			return "GATT_SUCCESS";
		else if(status == BluetoothGatt.GATT_WRITE_NOT_PERMITTED)
			return "GATT_WRITE_NOT_PERMITTED";
		else if(status == 133) // 133 has no named constant in BluetoothGatt
			return "GATT_ERROR";
		else
			return "unspecified status : " + status;
	}

	/**
	 * The address leaves the link map first, so the STATE_DISCONNECTED callback that follows takes
	 * the teardown branch instead of reconnecting. A connected device is only asked to disconnect,
	 * and that callback then closes, unbonds and may stop the service. A device in any other state
	 * is closed and unbonded right here. An unknown address is only logged.
	 */
	private void disconnectGAGAThings(String address) {
		BluetoothGatt bluetoothGatt = mBluetoothGattHashMap.get(address);
		mBluetoothGattHashMap.remove(address);
		if(bluetoothGatt != null) {
			int connectionState = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getConnectionState(bluetoothGatt.getDevice(), BluetoothProfile.GATT_SERVER);

			if(connectionState == BluetoothProfile.STATE_CONNECTED) {
				broadcastGAGAThingsConnectionState(address, BluetoothProfile.STATE_DISCONNECTING, BluetoothGatt.GATT_SUCCESS);
				bluetoothGatt.disconnect();
			} else {
				broadcastGAGAThingsConnectionState(address, BluetoothProfile.STATE_DISCONNECTED, BluetoothGatt.GATT_SUCCESS);
				bluetoothGatt.disconnect();
				bluetoothGatt.close();

				unpairGatt(bluetoothGatt);
			}
		} else {
			Log.i(TAG, SUB_TAG + "bluetoothGatt is null at disconnectGAGAThings");
		}

		mBatteryLevelCharacteristicHashMap.remove(address);
		mThingsConnected.remove(address);
	}

	/**
	 * Reflection call of the hidden removeBond method, done only when bonds are created
	 * (mAutoConnect false); failures are logged and ignored.
	 */
	private void unpairGatt(BluetoothGatt bluetoothGatt) {
		if(!mAutoConnect && bluetoothGatt != null) {
			try {
				Log.i(TAG, SUB_TAG + "try to remove bond..");
				Method method = bluetoothGatt.getDevice().getClass().getMethod("removeBond", (Class[]) null);
				method.invoke(bluetoothGatt.getDevice(), (Object[]) null);
			} catch (Exception e) {
				Log.i(TAG, SUB_TAG + "failed to remove bond..");
				Log.i(TAG, SUB_TAG + e.toString());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs on the double-key event. The camera probe releases the camera at once. When the camera
	 * is busy and the take-picture preference is on, a shutter-press broadcast is sent. Otherwise,
	 * with the find-phone preference on and no call active, each event toggles the sound: the next
	 * press stops it and restores the volume.
	 */
	private void announcePhone() {
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		boolean isPhoneInTakePictureMode = false;
		Camera mCamera = null;

		// the camera can't be opened while another app is taking pictures
		try {
			mCamera = Camera.open();
			isPhoneInTakePictureMode = (mCamera == null);
		} catch (Exception e) {
			isPhoneInTakePictureMode = true;
		} finally {
			if (mCamera != null)
				mCamera.release();
		}

		if (isPhoneInTakePictureMode) {
			if (GThingsSharedPerference.getBooleanFromSharedPreference(this, GThingsSharedPerference.PREF_TAKE_PICTURE)) {
				sendBroadcast(new Intent("org.smardi.cliqr.shutter_press"));
			}
		} else {
			if (GThingsSharedPerference.getBooleanFromSharedPreference(this, GThingsSharedPerference.PREF_FIND_PHONE)) {
				TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				if (tManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
					if (!isPhoneInTakePictureMode) {
						if (mMediaPlayer.isPlaying() == true) {
							mMediaPlayer.stop();
							audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mPrevVolume, 0); // give back the previous volume
						} else {
							// The volume is saved before it is raised to maximum, so the stop path
							// and the completion listener can restore it; an empty sound
							// preference falls back to the system ringtone URI.
							mPrevVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
							audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

							String pickedUriString = GThingsSharedPerference.getStringFromSharedPreference(this, GThingsSharedPerference.PREF_FIND_PHONE_SOUND_URI);

							Uri pickedUri;
							if(!pickedUriString.isEmpty())
								pickedUri = Uri.parse(pickedUriString);
							else
								pickedUri = Uri.parse("content://settings/system/ringtone");

							try {
								// reset returns the player to idle so setDataSource is accepted
								// whether the player is new or has played before; prepare is
								// synchronous.
								mMediaPlayer.reset();
								mMediaPlayer.setDataSource(getApplicationContext(), pickedUri);
								mMediaPlayer.prepare();
								mMediaPlayer.start();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Built without a looper argument, so it uses the looper of the thread creating the service.
	 * Its messages form the alert chain, and removeCallbacksAndMessages(null) elsewhere cancels
	 * any queued step.
	 */
	private Handler mMainHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if(msg.what == GAGA_THINGS_DISCONNECT_VIBRATE_NOTIFY) {
				notifyThingsDisconnectedToVibrate();
			} else if(msg.what == GAGA_THINGS_DISCONNECT_SOUND_NOTIFY) {
				notifyThingsDisconnectedToSound();
			}
		}
	};

	/**
	 * The 3000 ms delay lets a quick reconnect cancel the alert, since a successful connect clears
	 * this handler's queue; nothing is queued when the preference is off or a call is active.
	 */
	private void sendThingsDisconnectedMessage() {
		if(GThingsSharedPerference.getBooleanFromSharedPreference(this, GThingsSharedPerference.PREF_GAGA_THINGS_DISCONNECTED_NOTIFY))
		{
			TelephonyManager tManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			if (tManager.getCallState() == TelephonyManager.CALL_STATE_IDLE)
			{
				Message msg = mMainHandler.obtainMessage();
				msg.what = GAGA_THINGS_DISCONNECT_VIBRATE_NOTIFY;
				mMainHandler.sendMessageDelayed(msg, GAGA_THINGS_DISCONNECTED_NOTI_TIMEOUT);
			}
		}
	}

	/**
	 * Posts the notification and starts vibration, then queues the sound step.
	 */
	private void notifyThingsDisconnectedToVibrate()
	{
		startNotification();

		// wait 100ms, vibrate 300ms, five times, no repeat
		long[] pattern = {100, 300, 100, 300, 100, 300, 100, 300, 100, 300};
		// The pattern lasts 5 × (100 + 300) = 2000 ms, the same as the delay before the sound
		// step.
		Vibrator vibe = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		vibe.vibrate( pattern , -1 );

		Message msg = mMainHandler.obtainMessage();
		msg.what = GAGA_THINGS_DISCONNECT_SOUND_NOTIFY;
		mMainHandler.sendMessageDelayed(msg, GAGA_THINGS_DISCONNECT_VIBRATE_NOTIFY_TIME);
	}

	private void notifyThingsDisconnectedToSound()
	{
		AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		// Skipped when already looping, so a second drop doesn't overwrite mPrevVolume with the
		// maximum volume set by the first.
		if (mMediaPlayerForDisconnected.isPlaying() == false) {
			mPrevVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0 );

			String pickedUriString = GThingsSharedPerference.getStringFromSharedPreference(this, GThingsSharedPerference.PREF_GAGA_THINGS_DISCONNECTED_NOTIFY_SOUND_URI);

			Uri pickedUri;
			if(!pickedUriString.isEmpty())
				pickedUri = Uri.parse(pickedUriString);
			else
				pickedUri = Uri.parse("content://settings/system/ringtone");

			try {
				mMediaPlayerForDisconnected.reset();
				mMediaPlayerForDisconnected.setDataSource(getApplicationContext(), pickedUri);
				// Looping keeps the sound going until a reconnect or the cancel action stops it.
				mMediaPlayerForDisconnected.setLooping(true);
				mMediaPlayerForDisconnected.prepare();
				mMediaPlayerForDisconnected.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Tapping the notification opens MainActivity; the time-based request code gives each post its
	 * own PendingIntent. The OK action goes to switchButtonListener. From API 26 the builder takes
	 * a channel id and the channel is created before notify. FLAG_NO_CLEAR keeps the notification
	 * through clear-all, so the cancel branch removes it by id 12345.
	 */
	private void startNotification() {
		PendingIntent pendingNotificationIntent = PendingIntent.getActivity( this, (int)System.currentTimeMillis(),
				new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE );

		Intent okButtonIntent = new Intent(this, switchButtonListener.class);
		PendingIntent pendingSwitchIntent = PendingIntent.getBroadcast(this, 0, okButtonIntent, PendingIntent.FLAG_IMMUTABLE);

		Notification noti = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, NOTIFICATION_CHANNEL_ID) : new Notification.Builder(this))
				.setContentTitle(this.getString(R.string.notification_title))
				.setContentText(this.getString(R.string.notification_gaga_things_disconnected))
				.setSmallIcon(R.mipmap.ic_launcher)
				.setContentIntent(pendingNotificationIntent)
				.addAction(R.drawable.check, getString(R.string.ok_button_text), pendingSwitchIntent)
				.build();

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.notification_gaga_things_disconnected), NotificationManager.IMPORTANCE_LOW));
		noti.flags |= Notification.FLAG_NO_CLEAR;
		notificationManager.notify(12345, noti);
	}

	/**
	 * Static nested receiver, so the system can create it on its own when the OK action fires. It
	 * can't read the instance constant, so its action string is written out and must match
	 * ACTION_CANCEL_THINGS_DISCONNECT_NOTIFY.
	 */
	public static class switchButtonListener extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) { // OK button of the disconnect notification
			context.sendBroadcast(new Intent("com.belvemex.gagathingsmanager.ACTION_CANCEL_THINGS_DISCONNECT_NOTIFY"));
		}
	}
}

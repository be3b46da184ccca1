/*
 * Sets up a Bluetooth tag through Robolectric shadows. The constructor sets the adapter state and
 * names a remote device. gatt() takes the newest GATT handle the app opened and offers battery and
 * device-information services on it. connect() also marks the device connected before connecting.
 * notifyLevel pushes a battery value through the app's GATT callback. gatt() and connect() need
 * the app to have opened a GATT connection first.
 */
package com.belvemex.gagathingsmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.UUID;

/** The Bluetooth tag as Robolectric's shadows play it: a named device with the battery and firmware services. */
class Tag {
	static final String ADDRESS = "00:11:22:33:44:55";
	/**
	 * Standard Bluetooth UUIDs: battery service, battery level, client characteristic
	 * configuration descriptor, device information service and firmware revision string.
	 */
	static final UUID BATTERY = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
	static final UUID LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
	static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	static final UUID INFO = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
	static final UUID FIRMWARE = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");

	final Application app = RuntimeEnvironment.getApplication();
	final BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
	final BluetoothAdapter adapter = manager.getAdapter();
	final BluetoothDevice device;
	final BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(LEVEL,
			BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
			BluetoothGattCharacteristic.PERMISSION_READ);
	final BluetoothGattCharacteristic firmware = new BluetoothGattCharacteristic(FIRMWARE,
			BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);

	Tag(String address, String name, boolean bluetoothOn) {
		shadowOf(adapter).setEnabled(bluetoothOn);
		device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		// Gives the level characteristic the descriptor a client writes to turn on notifications.
		level.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
	}

	Tag() {
		this(ADDRESS, "GAGA Tag", true);
	}

	/** The newest GATT handle that the app opened to this tag, with the tag's services on offer. */
	BluetoothGatt gatt() {
		List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
		// Fails if the app has opened no GATT handle to this device; with several, only the last
		// is used.
		BluetoothGatt gatt = gatts.get(gatts.size() - 1);
		BluetoothGattService battery = new BluetoothGattService(BATTERY, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		battery.addCharacteristic(level);
		BluetoothGattService info = new BluetoothGattService(INFO, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		info.addCharacteristic(firmware);
		shadowOf(gatt).addDiscoverableService(battery);
		shadowOf(gatt).addDiscoverableService(info);
		return gatt;
	}

	/** The tag links up: the stack reports the state and the app's GATT callback hears it. */
	BluetoothGatt connect() {
		// Services are on offer before the connect call, so they are there whenever the app
		// discovers them afterward.
		BluetoothGatt gatt = gatt();
		shadowOf(manager).addDevice(BluetoothProfile.GATT_SERVER, BluetoothProfile.STATE_CONNECTED, device);
		gatt.connect();
		return gatt;
	}

	/** The tag notifies a value on the battery characteristic. */
	void notifyLevel(BluetoothGatt gatt, int value) {
		// Only the low 8 bits are kept: 100 stays 100, while 300 becomes 44.
		level.setValue(new byte[] {(byte) value});
		// The callback gets the same level object the battery service holds, so the app reads the
		// new value from it.
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, level);
	}
}

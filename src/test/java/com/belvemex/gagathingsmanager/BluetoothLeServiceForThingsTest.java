/*
 * Robolectric tests of the Bluetooth service. Each test starts it with an address in EXTRA_ADDRESS
 * through a ServiceController and brings the tag up with tag.connect(). It then drives the GATT
 * callback by hand with connection changes and level notifications. Results are read back from the
 * shadows: broadcast intents gathered after the main looper idles, the count of BluetoothGatt
 * handles opened on the device, media players recorded at creation, stream volume, the vibrator,
 * and the notification with id 12345. The disconnect-alert tests move the main looper clock
 * forward in set steps to check when each part of the alert starts.
 */
package com.belvemex.gagathingsmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLeServiceForThingsTest {
	private final List<MediaPlayer> players = new ArrayList<>();
	private Tag tag;
	private AudioManager audio;

	@Before
	public void setUp() {
		// Every data source gets a 60000 ms duration and a preparation delay of 0, so a shadow
		// player can be given any source the service uses.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Records each player in creation order, so players.get(0) is the first player the service
		// creates after setUp.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		tag = new Tag();
		audio = (AudioManager) tag.app.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * An empty address is how the tests start the service for all stored tags. startCommand(0, 1)
	 * passes flags 0 and start id 1.
	 */
	private ServiceController<BluetoothLeServiceForThings> start(String address) {
		Intent intent = new Intent(tag.app, BluetoothLeServiceForThings.class).putExtra("EXTRA_ADDRESS", address);
		return Robolectric.buildService(BluetoothLeServiceForThings.class, intent).create().startCommand(0, 1);
	}

	private List<Intent> broadcasts(String action) {
		// Runs the queued main-looper work first, so broadcasts sent from posted tasks are already
		// in the recorded list.
		shadowOf(Looper.getMainLooper()).idle();
		List<Intent> found = new ArrayList<>();
		// Keeps the matching intents in send order. The result is empty when none match.
		for (Intent intent : shadowOf(tag.app).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) found.add(intent);
		}
		return found;
	}

	@Test
	public void keepsTheTagConnectedAndEnablesBatteryNotifications() {
		start(Tag.ADDRESS);
		BluetoothGatt gatt = tag.connect();

		// After connecting, the level characteristic's CCCD descriptor holds the
		// enable-notification value.
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, tag.level.getDescriptor(Tag.CCCD).getValue());
		List<Intent> states = broadcasts("com.belvemex.gagathingsmanager.ACTION_GAGA_THINGS_CONNECTION_STATE_CHANGE");
		// The first state broadcast carries STATE_CONNECTING, and the last one carries the value
		// 1234.
		assertEquals(BluetoothProfile.STATE_CONNECTING, states.get(0).getIntExtra("EXTRA_STATE", -1));
		assertEquals(1234, states.get(states.size() - 1).getIntExtra("EXTRA_STATE", -1));

		// A drop closes the handle and opens a new connection to the same tag.
		shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
		// The dropped handle is closed, and a second handle is opened for the same device.
		assertTrue(shadowOf(gatt).isClosed());
		assertEquals(2, shadowOf(tag.device).getBluetoothGatts().size());
	}

	@Test
	public void autoConnectPhonesLeaveCleanDropsToTheFrameworkAndRetryFailures() {
		// With this manufacturer set, a drop with GATT_SUCCESS opens no new handle. A drop with
		// status 133 closes the handle and opens another one.
		ShadowBuild.setManufacturer("samsung");
		start(Tag.ADDRESS);
		BluetoothGatt gatt = tag.connect();
		shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
		// Still one handle, so the clean drop was not followed by a connect call from the service.
		assertEquals(1, shadowOf(tag.device).getBluetoothGatts().size());

		shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
		assertTrue(shadowOf(gatt).isClosed());
		assertEquals(2, shadowOf(tag.device).getBluetoothGatts().size());

		// A connection that comes up with a failure status is also closed and tried again.
		gatt = tag.gatt();
		shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_CONNECTED);
		assertTrue(shadowOf(gatt).isClosed());
		// A connected state with status 133 also closes the handle, which brings the count to
		// three.
		assertEquals(3, shadowOf(tag.device).getBluetoothGatts().size());
	}

	@Test
	public void startedForAllTagsConnectsTheStoredOnesOrStops() {
		// An empty address with nothing stored makes the service call stopSelf.
		ServiceController<BluetoothLeServiceForThings> empty = start("");
		assertTrue(shadowOf(empty.get()).isStoppedBySelf());

		new GThingsDB(tag.app).insertGAGAThings(Tag.ADDRESS, "GAGA Tag");
		shadowOf(tag.adapter).setEnabled(false);
		ServiceController<BluetoothLeServiceForThings> waiting = start("");
		// With a stored tag and the adapter disabled, a start for all tags opens no handle.
		assertTrue(shadowOf(tag.device).getBluetoothGatts().isEmpty());

		// The manage screen asks for the waiting tag before Bluetooth comes on.
		waiting.withIntent(new Intent(tag.app, BluetoothLeServiceForThings.class).putExtra("EXTRA_ADDRESS", Tag.ADDRESS)).startCommand(0, 2);
		// A start command with the tag's address and start id 2 opens a handle even though the
		// adapter is still off.
		assertEquals(1, shadowOf(tag.device).getBluetoothGatts().size());

		// Bluetooth coming on connects the tag again.
		shadowOf(tag.adapter).setEnabled(true);
		// The service reacts to ACTION_STATE_CHANGED with STATE_ON by connecting again. The idle
		// below lets the receiver run, which gives the second handle.
		tag.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, shadowOf(tag.device).getBluetoothGatts().size());
	}

	@Test
	public void batteryReportsAreBroadcastAndStored() {
		new GThingsDB(tag.app).insertGAGAThings(Tag.ADDRESS, "GAGA Tag");
		start(Tag.ADDRESS);
		BluetoothGatt gatt = tag.connect();

		// Notifies 87, then 101. Only 87 shows up as a broadcast.
		tag.notifyLevel(gatt, 87);
		tag.notifyLevel(gatt, 101);
		tag.level.setValue(new byte[] {42});
		// The battery request leads to a read that returns the 42 set on the characteristic. So
		// two broadcasts arrive, 87 and then 42, and 42 is stored.
		tag.app.sendBroadcast(new Intent("com.belvemex.gagathingsmanager.ACTION_REQUEST_GAGA_THINGS_BATTERY_STATE").putExtra("EXTRA_ADDRESS", Tag.ADDRESS));

		List<Intent> levels = broadcasts("com.belvemex.gagathingsmanager.ACTION_GAGA_THINGS_BATTERY_STATE_CHANGE");
		assertEquals(2, levels.size());
		assertEquals(87, levels.get(0).getIntExtra("EXTRA_BATTERY_LEVEL", -1));
		assertEquals(42, levels.get(1).getIntExtra("EXTRA_BATTERY_LEVEL", -1));
		HashMap<String, GThingsManageActivity.GAGAThingsItem> stored = new HashMap<>();
		new GThingsDB(tag.app).getAllGAGAThings(null, stored);
		// The list argument is null here and only the map is read. The stored level comes back
		// with a percent sign, so 42 becomes "42%".
		assertEquals("42%", stored.get(Tag.ADDRESS).mGAGAThingsBatteryLevel);
	}

	@Test
	public void doublePressRingsThePhoneAndASecondPressStopsIt() {
		GThingsSharedPerference.putSharedPreference(tag.app, GThingsSharedPerference.PREF_FIND_PHONE, true);
		// Music volume starts at 3, so the test can check that it is raised to the maximum and
		// then put back.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		start(Tag.ADDRESS);
		BluetoothGatt gatt = tag.connect();

		// A notified value of 130 starts the first created player and sets music volume to the
		// stream maximum.
		tag.notifyLevel(gatt, 130);
		assertTrue(players.get(0).isPlaying());
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// A second 130 stops that player and puts the volume back to 3.
		tag.notifyLevel(gatt, 130);
		assertFalse(players.get(0).isPlaying());
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void doublePressDuringACallDoesNotRing() {
		GThingsSharedPerference.putSharedPreference(tag.app, GThingsSharedPerference.PREF_FIND_PHONE, true);
		// With the call state OFFHOOK, the same 130 leaves the player stopped.
		shadowOf((TelephonyManager) tag.app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		start(Tag.ADDRESS);
		tag.notifyLevel(tag.connect(), 130);
		assertFalse(players.get(0).isPlaying());
	}

	/** A camera that another app holds: opening it fails as it does on a phone. */
	@Implements(Camera.class)
	public static class ShadowBusyCamera {
		@Implementation
		protected static Camera open() {
			throw new RuntimeException("Fail to connect to camera service");
		}
	}

	@Test
	@Config(shadows = ShadowBusyCamera.class)
	public void doublePressWhileTheCameraIsBusyPressesTheShutter() {
		// With both picture taking and phone finding on and the camera busy, 130 sends one
		// shutter-press broadcast and does not ring.
		GThingsSharedPerference.putSharedPreference(tag.app, GThingsSharedPerference.PREF_TAKE_PICTURE, true);
		GThingsSharedPerference.putSharedPreference(tag.app, GThingsSharedPerference.PREF_FIND_PHONE, true);
		start(Tag.ADDRESS);
		tag.notifyLevel(tag.connect(), 130);

		assertEquals(1, broadcasts("org.smardi.cliqr.shutter_press").size());
		assertFalse(players.get(0).isPlaying());
	}

	/** With the disconnect alert on, the tag connects and then drops. */
	private ServiceController<BluetoothLeServiceForThings> dropWithAlertOn() {
		// Turns the alert on, starts and connects the tag, then drops it with status 8. The alert
		// timing in the callers counts from this drop.
		GThingsSharedPerference.putSharedPreference(tag.app, GThingsSharedPerference.PREF_GAGA_THINGS_DISCONNECTED_NOTIFY, true);
		ServiceController<BluetoothLeServiceForThings> service = start(Tag.ADDRESS);
		BluetoothGatt gatt = tag.connect();
		shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
		return service;
	}

	@Test
	public void droppedTagAlertsAfterThreeThenTwoSecondsUntilOk() throws Exception {
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		NotificationManager notifications = (NotificationManager) tag.app.getSystemService(Context.NOTIFICATION_SERVICE);
		Vibrator vibrator = (Vibrator) tag.app.getSystemService(Context.VIBRATOR_SERVICE);

		ServiceController<BluetoothLeServiceForThings> service = dropWithAlertOn();
		// At 2900 ms after the drop there is no notification yet. The next 100 ms reach 3000 ms,
		// and the notification and vibration appear there, but the sound does not.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertNull(shadowOf(notifications).getNotification(12345));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Notification alert = shadowOf(notifications).getNotification(12345);
		assertNotNull(alert);
		assertTrue(shadowOf(vibrator).isVibrating());
		assertFalse(service.get().mMediaPlayerForDisconnected.isPlaying());

		// Two more seconds, 5000 ms after the drop, start the disconnect player looping.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(service.get().mMediaPlayerForDisconnected.isPlaying());
		assertTrue(service.get().mMediaPlayerForDisconnected.isLooping());

		// The notification's OK button.
		alert.actions[0].actionIntent.send();
		// Lets the action's pending intent be handled. Then the notification is gone, the player
		// is stopped, the vibration is cancelled and the volume is back at 3.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(notifications).getNotification(12345));
		assertFalse(service.get().mMediaPlayerForDisconnected.isPlaying());
		assertTrue(shadowOf(vibrator).isCancelled());
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void stoppingTheServiceDropsThePendingAlert() {
		ServiceController<BluetoothLeServiceForThings> service = dropWithAlertOn();

		// The phone shuts down inside the alert window and the service is stopped.
		new MainReceiver().onReceive(tag.app, new Intent(Intent.ACTION_SHUTDOWN));
		// The shutdown broadcast and destroy both happen within the first 3000 ms, so no
		// notification appears even 10 seconds later.
		service.destroy();

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		NotificationManager notifications = (NotificationManager) tag.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(notifications).getNotification(12345));
	}

	@Test
	public void noAlertWhenTheSettingIsOffOrDuringACall() {
		NotificationManager notifications = (NotificationManager) tag.app.getSystemService(Context.NOTIFICATION_SERVICE);
		start(Tag.ADDRESS);
		BluetoothGatt gatt = tag.connect();
		// The alert preference has not been set yet, so a drop shows no notification within 10
		// seconds.
		shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertNull(shadowOf(notifications).getNotification(12345));

		GThingsSharedPerference.putSharedPreference(tag.app, GThingsSharedPerference.PREF_GAGA_THINGS_DISCONNECTED_NOTIFY, true);
		// With the alert on but a ringing call state, a drop still shows no notification.
		shadowOf((TelephonyManager) tag.app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
		gatt = tag.connect();
		shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertNull(shadowOf(notifications).getNotification(12345));
	}

	@Test
	public void reconnectingBeforeThreeSecondsCancelsTheAlert() {
		dropWithAlertOn();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		// Reconnecting 1 second after the drop, inside the 3000 ms window, means no notification
		// appears afterwards.
		tag.connect();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		NotificationManager notifications = (NotificationManager) tag.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(notifications).getNotification(12345));
	}

	@Test
	public void unregisteringDisconnectsAndStopsTheService() {
		ServiceController<BluetoothLeServiceForThings> service = start(Tag.ADDRESS);
		BluetoothGatt gatt = tag.connect();

		Intent disconnect = new Intent("com.belvemex.gagathingsmanager.ACTION_DISCONNECT_GAGA_THINGS").putExtra("EXTRA_ADDRESS", Tag.ADDRESS);
		tag.app.sendBroadcast(disconnect);
		// Lets the receiver handle the disconnect broadcast before the handle and service are
		// checked.
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(shadowOf(gatt).isConnected());
		assertTrue(shadowOf(gatt).isClosed());
		// The handle is disconnected and closed, and the service stops itself.
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}
}

/*
 * Robolectric tests of the tag management screen: the stored-tag list, the scan panel opened by
 * the + button, registering a tapped scan result, renaming and unregistering through the
 * long-press menu, and the row status text driven by connection broadcasts. Helpers find views by
 * their shown text, lay lists out so their rows exist, move the main looper clock, feed the
 * adapter's single LE scan callback, and read stored tags back from GThingsDB. The static helpers
 * laidOut and button are also used by the other test classes.
 */
package com.belvemex.gagathingsmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class GThingsManageActivityTest {
	private final Tag tag = new Tag();
	private GThingsManageActivity activity;

	private void open() {
		activity = Robolectric.buildActivity(GThingsManageActivity.class).setup().get();
	}

	/** The list with its rows laid out, as the screen shows them. */
	static ListView laidOut(Activity activity, int id) {
		ListView list = (ListView) activity.findViewById(id);
		// A ListView creates child rows only during layout. Measuring with 0, which is
		// UNSPECIFIED, and laying out at 480 by 800 lets getChildAt return the rows on screen.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		return list;
	}

	private ListView list(int id) {
		return laidOut(activity, id);
	}

	private String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The shown view with this text, as the user finds it. */
	static View button(Activity activity, String text) {
		ArrayList<View> found = new ArrayList<>();
		// Matching ignores case and accepts any text that contains the given string. get(0) takes
		// the first match in traversal order and throws IndexOutOfBoundsException when nothing
		// matches.
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return found.get(0);
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static void click(AlertDialog dialog) {
		// Taps the positive button, then runs the posted work so the dialog's effects are in place
		// before the next check.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void scanFinds(BluetoothDevice device) {
		// Sends one result with RSSI -50 and an empty scan record. This requires exactly one LE
		// scan callback to be registered on the adapter.
		shadowOf(tag.adapter).getSingleLeScanCallback().onLeScan(device, -50, new byte[0]);
	}

	/** The + button, a scan result for the tag and a tap on it; returns the service start it sent. */
	private Intent register() {
		button(activity, "+").performClick();
		// Waits 500 ms after the + tap before the scan callback is used, and again after the tap
		// on the row.
		idle(500);
		scanFinds(tag.device);
		list(R.id.scan_smart_acc_listview).performItemClick(null, 0, 0);
		idle(500);
		// Returns null if the tap started no service. Reading the started service also removes it
		// from the queue, so a later call sees only newer starts.
		return shadowOf(tag.app).getNextStartedService();
	}

	private void longPressMenu(int item) {
		ListView list = list(R.id.reg_smart_acc_listview);
		// Calls the long-click listener directly on the first row, then picks the item by id from
		// the newest PopupMenu.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
	}

	private HashMap<String, GThingsManageActivity.GAGAThingsItem> stored() {
		HashMap<String, GThingsManageActivity.GAGAThingsItem> items = new HashMap<>();
		// Fills the map keyed by address. The list argument is discarded.
		new GThingsDB(tag.app).getAllGAGAThings(new ArrayList<>(), items);
		return items;
	}

	@Test
	public void listsTheStoredTagsOrTheEmptyText() {
		open();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.no_reg_smart_acc_desc_textview).getVisibility());
		// With nothing stored, the empty text is shown and the list has no rows.
		assertEquals(0, list(R.id.reg_smart_acc_listview).getCount());

		GThingsDB db = new GThingsDB(tag.app);
		db.insertGAGAThings(Tag.ADDRESS, "GAGA Tag");
		db.updateGAGAThingsAlias(Tag.ADDRESS, "Keys");
		open();
		View row = list(R.id.reg_smart_acc_listview).getChildAt(0);
		assertEquals(View.GONE, activity.findViewById(R.id.no_reg_smart_acc_desc_textview).getVisibility());
		// A stored alias is shown in place of the name "GAGA Tag". A tag that is not connected
		// shows the reconnecting text.
		assertEquals("Keys", text(row, R.id.device_name));
		assertEquals(Tag.ADDRESS, text(row, R.id.device_address));
		assertEquals(activity.getString(R.string.acc_manage_reconnecting_text), text(row, R.id.device_connection_status));

		// A connected tag shows the battery level that the service stored.
		db.updateGAGAThingsBatteryLevel(Tag.ADDRESS, 42);
		// Listing the device as connected on the GATT_SERVER profile makes the screen show the
		// stored level 42 as "42%", with the info layout visible.
		shadowOf(tag.manager).addDevice(BluetoothProfile.GATT_SERVER, BluetoothProfile.STATE_CONNECTED, tag.device);
		open();
		row = list(R.id.reg_smart_acc_listview).getChildAt(0);
		assertEquals("42%", text(row, R.id.gaga_things_battery_level_textview));
		assertEquals(View.VISIBLE, row.findViewById(R.id.gaga_things_info_linearlayout).getVisibility());
	}

	@Test
	public void bluetoothOffAsksToTurnItOnThenScans() {
		shadowOf(tag.adapter).setEnabled(false);
		open();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// With Bluetooth off, opening the screen shows a dialog asking to turn it on.
		assertEquals(activity.getString(R.string.acc_manage_top_bt_on), shadowOf(dialog).getMessage().toString());
		click(dialog);

		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
		shadowOf(tag.adapter).setEnabled(true);
		// The adapter is enabled before the RESULT_OK result arrives, and the screen then
		// registers a scan callback.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
		assertNotNull(shadowOf(tag.adapter).getSingleLeScanCallback());
	}

	@Test
	public void scanListsEachTagOnceAndStopsAfterTenSeconds() {
		open();
		button(activity, "+").performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.scan_smart_acc_linearlayout).getVisibility());
		idle(500);
		TextView scanButton = (TextView) activity.findViewById(R.id.scan_smart_acc_scan_button);
		// 500 ms after the + tap, the scan button reads as the stop text.
		assertEquals(activity.getString(R.string.acc_manage_scan_button_stop_text), scanButton.getText().toString());

		BluetoothDevice other = new Tag("00:11:22:33:44:66", "SmartACC 2", true).device;
		scanFinds(tag.device);
		scanFinds(tag.device);
		scanFinds(other);
		scanFinds(new Tag("00:11:22:33:44:77", "Headphones", true).device);
		scanFinds(new Tag("00:11:22:33:44:88", null, true).device);
		ListView scanned = list(R.id.scan_smart_acc_listview);
		// Five reports give two rows. The tag found twice is listed once, and the devices named
		// "Headphones" and null are not listed. Rows keep the order found, so "SmartACC 2" is row
		// 1.
		assertEquals(2, scanned.getCount());
		assertEquals("SmartACC 2", text(scanned.getChildAt(1), R.id.device_name));

		// At 9900 ms the scan still runs. The next 100 ms reach 10000 ms, where the button text
		// goes back and no scan callback is left.
		idle(9900);
		assertEquals(activity.getString(R.string.acc_manage_scan_button_stop_text), scanButton.getText().toString());
		idle(100);
		assertEquals(activity.getString(R.string.acc_manage_scan_button_text), scanButton.getText().toString());
		assertTrue(shadowOf(tag.adapter).getLeScanCallbacks().isEmpty());

		// The scan button starts it again, with a fresh list; the back key and Close end the scan.
		scanButton.performClick();
		// Restarting the scan clears the earlier rows.
		assertEquals(0, scanned.getCount());
		activity.onBackPressed();
		// The back key while scanning closes the panel and shows the list again, without finishing
		// the activity.
		assertFalse(activity.isFinishing());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.reg_smart_acc_linearlayout).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.scan_smart_acc_linearlayout).getVisibility());
		assertTrue(shadowOf(tag.adapter).getLeScanCallbacks().isEmpty());
		button(activity, "+").performClick();
		idle(500);
		// The Close button also hides the panel and removes the scan callback.
		button(activity, activity.getString(R.string.close_button_text)).performClick();
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.scan_smart_acc_linearlayout).getVisibility());
		assertTrue(shadowOf(tag.adapter).getLeScanCallbacks().isEmpty());

		// The title's back button leaves the screen even while the scan is open.
		button(activity, "+").performClick();
		button(activity, activity.getString(R.string.back_button_text)).performClick();
		// The title's back button finishes the activity even while the scan panel is open.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void tappingAScannedTagRegistersItOnlyOnce() {
		open();
		Intent start = register();
		// The started service is BluetoothLeServiceForThings, with the tag's address in
		// EXTRA_ADDRESS.
		assertEquals(BluetoothLeServiceForThings.class.getName(), start.getComponent().getClassName());
		assertEquals(Tag.ADDRESS, start.getStringExtra("EXTRA_ADDRESS"));
		assertEquals("GAGA Tag", text(list(R.id.reg_smart_acc_listview).getChildAt(0), R.id.device_name));
		// The name from the scan result is stored in the database and shown in the first list row.
		assertEquals("GAGA Tag", stored().get(Tag.ADDRESS).mName);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.reg_smart_acc_linearlayout).getVisibility());

		// A registered tag is not listed by a scan; a second tag is refused.
		button(activity, "+").performClick();
		idle(500);
		scanFinds(tag.device);
		// A second device with the same name is listed, while the registered address is not, which
		// leaves one row.
		scanFinds(new Tag("00:11:22:33:44:66", "GAGA Tag", true).device);
		ListView scanned = list(R.id.scan_smart_acc_listview);
		assertEquals(1, scanned.getCount());
		// Tapping it with one tag stored shows the limit dialog. No service is started and nothing
		// is stored.
		scanned.performItemClick(null, 0, 0);
		assertEquals(activity.getString(R.string.acc_manage_max_reg_smart_acc_over_desc_text),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(tag.app).getNextStartedService());
		assertEquals(1, stored().size());
	}

	@Test
	public void aClashingNameGetsATwo() {
		open();
		GThingsManageActivity.ConnGAGAThingsListAdapter registered =
				(GThingsManageActivity.ConnGAGAThingsListAdapter) list(R.id.reg_smart_acc_listview).getAdapter();
		// Adds rows through the adapter directly. The second "GAGA" is stored as "GAGA2", while
		// "SmartACC" is unique and keeps its name.
		registered.addConnGAGAThings(Tag.ADDRESS, new GThingsManageActivity.GAGAThingsItem("GAGA"));
		registered.addConnGAGAThings("00:11:22:33:44:66", new GThingsManageActivity.GAGAThingsItem("GAGA"));
		registered.addConnGAGAThings("00:11:22:33:44:77", new GThingsManageActivity.GAGAThingsItem("SmartACC"));
		assertEquals("GAGA2", stored().get("00:11:22:33:44:66").mName);
		assertEquals("SmartACC", stored().get("00:11:22:33:44:77").mName);
	}

	@Test
	public void renameStoresTheAliasAndIgnoresEmptyInput() {
		open();
		register();
		longPressMenu(R.id.ren_smart_acc_menu);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText input = (EditText) shadowOf(dialog).getView();
		// The rename dialog starts with the shown name, here "GAGA Tag".
		assertEquals("GAGA Tag", input.getText().toString());
		input.setText("Keys");
		click(dialog);
		assertEquals("Keys", text(list(R.id.reg_smart_acc_listview).getChildAt(0), R.id.device_name));
		assertEquals("Keys", stored().get(Tag.ADDRESS).mAlias);

		longPressMenu(R.id.ren_smart_acc_menu);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		input = (EditText) shadowOf(dialog).getView();
		// After the rename, the dialog starts with the alias "Keys".
		assertEquals("Keys", input.getText().toString());
		input.setText("");
		click(dialog);
		// Confirming empty input keeps the stored alias "Keys".
		assertEquals("Keys", stored().get(Tag.ADDRESS).mAlias);
	}

	@Test
	public void unregisterDisconnectsTheTagAndForgetsIt() {
		open();
		// The service is built from the intent register() returned, so it gets the tag's address.
		BluetoothLeServiceForThings service = Robolectric.buildService(BluetoothLeServiceForThings.class, register()).create().startCommand(0, 1).get();
		BluetoothGatt gatt = tag.connect();

		longPressMenu(R.id.unreg_smart_acc_menu);
		// After 500 ms the handle is closed, the service has stopped itself, the row and stored
		// tag are gone, and the empty text is visible.
		idle(500);
		assertTrue(shadowOf(gatt).isClosed());
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertEquals(0, list(R.id.reg_smart_acc_listview).getCount());
		assertTrue(stored().isEmpty());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.no_reg_smart_acc_desc_textview).getVisibility());
	}

	@Test
	public void showsTheLiveStatusAndTheBatteryAfterDiscovery() {
		open();
		Robolectric.buildService(BluetoothLeServiceForThings.class, register()).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		View row = list(R.id.reg_smart_acc_listview).getChildAt(0);
		// Before the tag connects, the row shows the connecting text.
		assertEquals(activity.getString(R.string.acc_manage_connecting_text), text(row, R.id.device_connection_status));

		// The level is set before connecting, so the read after discovery returns 64.
		tag.level.setValue(new byte[] {64});
		tag.connect();
		shadowOf(Looper.getMainLooper()).idle();
		row = list(R.id.reg_smart_acc_listview).getChildAt(0);
		assertEquals(activity.getString(R.string.acc_manage_service_discovered_text), text(row, R.id.device_connection_status));
		// Right after discovery the row shows the discovered text, and the info layout is still
		// hidden.
		assertEquals(View.GONE, row.findViewById(R.id.gaga_things_info_linearlayout).getVisibility());

		// 500 ms later the row shows "64%", the info layout is visible and the status text is
		// gone.
		idle(500);
		row = list(R.id.reg_smart_acc_listview).getChildAt(0);
		assertEquals("64%", text(row, R.id.gaga_things_battery_level_textview));
		assertEquals(View.VISIBLE, row.findViewById(R.id.gaga_things_info_linearlayout).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.device_connection_status).getVisibility());
	}

	@Test
	public void eachConnectionStateHasItsText() {
		new GThingsDB(tag.app).insertGAGAThings(Tag.ADDRESS, "GAGA Tag");
		open();
		// Each case holds a state, a status and the expected text. A CONNECTING state with
		// GATT_FAILURE status shows the reconnecting text, the same as DISCONNECTED.
		int[][] cases = {{BluetoothProfile.STATE_CONNECTED, 0, R.string.acc_manage_service_discovering_text},
				{BluetoothProfile.STATE_DISCONNECTING, 0, R.string.acc_manage_disconnecting_text},
				{BluetoothProfile.STATE_DISCONNECTED, 0, R.string.acc_manage_reconnecting_text},
				{BluetoothProfile.STATE_CONNECTING, BluetoothGatt.GATT_FAILURE, R.string.acc_manage_reconnecting_text}};
		for (int[] c : cases) {
			tag.app.sendBroadcast(new Intent("com.belvemex.gagathingsmanager.ACTION_GAGA_THINGS_CONNECTION_STATE_CHANGE")
					.putExtra("EXTRA_ADDRESS", Tag.ADDRESS).putExtra("EXTRA_STATE", c[0]).putExtra("EXTRA_STATUS", c[1]));
			// Lets the receiver handle each broadcast before the first row is read.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(activity.getString(c[2]), text(list(R.id.reg_smart_acc_listview).getChildAt(0), R.id.device_connection_status));
		}
	}
}

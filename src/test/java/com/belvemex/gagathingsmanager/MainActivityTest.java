/*
 * Robolectric tests of the main menu, opened through the manifest's launcher intent. They cover
 * the icons and titles of the five rows, the on/off icon on row 0 that follows the tag connection,
 * and the three toggles stored as preferences and shown again after a relaunch. They also check
 * which screen each row opens and the EXTRA_TYPE it sends.
 */
package com.belvemex.gagathingsmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Tag tag = new Tag();

	/** Starts the activity that the manifest names as the launcher, as the home screen does. */
	private ActivityController<? extends Activity> launch() throws Exception {
		// getLaunchIntentForPackage resolves the launcher activity of this package. If there is
		// none, it returns null and getComponent throws.
		Intent launcher = tag.app.getPackageManager().getLaunchIntentForPackage(tag.app.getPackageName());
		// asSubclass throws ClassCastException if the launcher class is not an Activity.
		Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, launcher).setup();
	}

	private static View row(Activity activity, int position) {
		ListView list = (ListView) activity.findViewById(R.id.menuListView);
		// Builds the row from the adapter with no convertView, so rows can be checked without
		// layout.
		return list.getAdapter().getView(position, null, list);
	}

	private static int image(View row, int id) {
		// getCreatedFromResId gives the resource id the shadow drawable was loaded from, which is
		// compared with R.drawable ids.
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void launcherShowsTheFiveRowsAndTheTagConnection() throws Exception {
		ActivityController<? extends Activity> controller = launch();
		Activity activity = controller.get();
		assertTrue(activity instanceof MainActivity);
		ListView list = (ListView) activity.findViewById(R.id.menuListView);
		assertEquals(5, list.getAdapter().getCount());
		int[] icons = {R.drawable.main_con_icon01_, R.drawable.main_con_icon02_, R.drawable.main_con_icon03_, R.drawable.main_con_icon04_, R.drawable.main_con_icon05_};
		int[] titles = {R.string.main_menu1_main, R.string.main_menu2_main, R.string.main_menu3_main, R.string.main_menu4_main, R.string.main_menu5_main};
		for (int i = 0; i < 5; i++) {
			View row = row(activity, i);
			assertEquals(icons[i], image(row, R.id.menu_item_image));
			assertEquals(activity.getString(titles[i]), ((TextView) row.findViewById(R.id.menu_item_main_text)).getText().toString());
			assertFalse(((TextView) row.findViewById(R.id.menu_item_sub_text)).getText().toString().isEmpty());
		}
		// The on/off icon is checked on the laid-out row 0. With nothing stored, it shows the off
		// image.
		assertEquals(R.drawable.main_con_icon05_off, image(GThingsManageActivityTest.laidOut(activity, R.id.menuListView).getChildAt(0), R.id.menu_item_on_off));

		// A stored tag connects: the service's broadcast redraws row 0 as on.
		new GThingsDB(tag.app).insertGAGAThings(Tag.ADDRESS, "GAGA Tag");
		shadowOf(tag.manager).addDevice(BluetoothProfile.GATT_SERVER, BluetoothProfile.STATE_CONNECTED, tag.device);
		// The broadcast carries no extras. Row 0 is redrawn with the on image because the stored
		// tag is listed as connected on the GATT_SERVER profile.
		tag.app.sendBroadcast(new Intent("com.belvemex.gagathingsmanager.ACTION_GAGA_THINGS_CONNECTION_STATE_CHANGE"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.main_con_icon05_on, image(GThingsManageActivityTest.laidOut(activity, R.id.menuListView).getChildAt(0), R.id.menu_item_on_off));
	}

	@Test
	public void switchesAreStoredAndShownOnTheNextStart() throws Exception {
		ActivityController<? extends Activity> controller = launch();
		ListView list = GThingsManageActivityTest.laidOut(controller.get(), R.id.menuListView);
		// Rows 1 to 3 map to these keys in order, through keys[i - 1].
		String[] keys = {"PREF_GAGA_THINGS_DISCONNECTED_NOTIFY", "PREF_FIND_PHONE", "PREF_TAKE_PICTURE"};
		for (int i = 1; i <= 3; i++) {
			((ToggleButton) list.getChildAt(i).findViewById(R.id.menu_item_toggle_button)).performClick();
			assertTrue(GThingsSharedPerference.getBooleanFromSharedPreference(tag.app, keys[i - 1]));
		}
		((ToggleButton) list.getChildAt(2).findViewById(R.id.menu_item_toggle_button)).performClick();
		// The second click on row 2 turned PREF_FIND_PHONE off again. The first instance is
		// destroyed before the relaunch, so the new one shows only what was stored.
		controller.pause().stop().destroy();

		Activity again = launch().get();
		assertTrue(((ToggleButton) row(again, 1).findViewById(R.id.menu_item_toggle_button)).isChecked());
		assertFalse(((ToggleButton) row(again, 2).findViewById(R.id.menu_item_toggle_button)).isChecked());
		assertTrue(((ToggleButton) row(again, 3).findViewById(R.id.menu_item_toggle_button)).isChecked());
		// Row 0 has no visible toggle.
		assertEquals(View.INVISIBLE, row(again, 0).findViewById(R.id.menu_item_toggle_button).getVisibility());
	}

	@Test
	public void rowsOpenTheirScreens() throws Exception {
		Activity activity = launch().get();
		ListView list = (ListView) activity.findViewById(R.id.menuListView);
		// Rows 1 and 2 both open CallPhoneManageActivity, told apart by the EXTRA_TYPE values
		// "BEEPS" and "RINGTONE". The other rows send no EXTRA_TYPE.
		Object[][] expected = {{0, GThingsManageActivity.class, null}, {1, CallPhoneManageActivity.class, "BEEPS"},
				{2, CallPhoneManageActivity.class, "RINGTONE"}, {4, AboutAppActivity.class, null}};
		for (Object[] e : expected) {
			list.performItemClick(null, (Integer) e[0], (Integer) e[0]);
			Intent next = shadowOf(activity).getNextStartedActivity();
			assertEquals(((Class<?>) e[1]).getName(), next.getComponent().getClassName());
			assertEquals(e[2], next.getStringExtra("EXTRA_TYPE"));
		}
		list.performItemClick(null, 3, 3);
		// Tapping row 3 starts no activity.
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}
}

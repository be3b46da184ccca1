/*
 * Robolectric test of the sound picker screen, opened from main-menu rows 1 and 2. For each row it
 * taps the target row and checks the ringtone picker request. It then returns a chosen URI and
 * checks that the screen stores the URI under its own preference and offers it as the existing
 * choice on the next pick.
 */
package com.belvemex.gagathingsmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CallPhoneManageActivityTest {

	/** Opens the picker screen from the main menu row, as the user does. */
	private CallPhoneManageActivity open(int row) {
		// Uses the intent MainActivity starts for the row unchanged, so the screen gets the same
		// extras the menu sets.
		MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) menu.findViewById(R.id.menuListView);
		list.performItemClick(null, row, row);
		Intent intent = shadowOf(menu).getNextStartedActivity();
		return Robolectric.buildActivity(CallPhoneManageActivity.class, intent).setup().get();
	}

	private ShadowActivity.IntentForResult pick(CallPhoneManageActivity activity) {
		activity.findViewById(R.id.call_phone_sel_target_layout).performClick();
		// Returns null when the tap started nothing for a result, and request.intent then throws.
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, request.intent.getAction());
		return request;
	}

	@Test
	public void pickersStoreTheChosenSoundUnderTheirOwnSetting() {
		String[] keys = {GThingsSharedPerference.PREF_GAGA_THINGS_DISCONNECTED_NOTIFY_SOUND_URI, GThingsSharedPerference.PREF_FIND_PHONE_SOUND_URI};
		// Row 1 maps to the disconnect sound key and row 2 to the find-phone sound key, through
		// keys[row - 1].
		for (int row = 1; row <= 2; row++) {
			CallPhoneManageActivity activity = open(row);
			Uri chosen = Uri.parse("content://media/internal/audio/media/" + row);
			ShadowActivity.IntentForResult request = pick(activity);
			// Before anything is stored, the picker is offered the system ringtone setting URI as
			// the existing choice.
			assertEquals(Uri.parse("content://settings/system/ringtone"), request.intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));

			shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, chosen));
			assertEquals(chosen.toString(), GThingsSharedPerference.getStringFromSharedPreference(activity, keys[row - 1]));
			// A second pick offers the URI just stored, which shows the stored value is read back.
			assertEquals(chosen, pick(activity).intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));

			// Uses the button helper from GThingsManageActivityTest to find the back button by its
			// text.
			GThingsManageActivityTest.button(activity, activity.getString(R.string.back_button_text)).performClick();
			assertTrue(activity.isFinishing());
		}
		// Each screen wrote only its own setting.
		assertEquals("content://media/internal/audio/media/1", GThingsSharedPerference.getStringFromSharedPreference(RuntimeEnvironment.getApplication(), keys[0]));
	}
}

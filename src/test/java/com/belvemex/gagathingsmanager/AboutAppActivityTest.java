/*
 * Robolectric tests of the about screen. The first stores a tag, starts the Bluetooth service and
 * connects the tag, then checks that the screen shows the app version and the firmware text read
 * from the tag. A screen opened later still shows that first value after the tag's value has
 * changed. The second test checks that the firmware title shows the disconnected text with no
 * stored tag, and also with a stored tag while Bluetooth is off.
 */
package com.belvemex.gagathingsmanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutAppActivityTest {
	private final Tag tag = new Tag();

	/**
	 * Casts the view with this id to TextView and returns its text as a String; any other view
	 * type throws ClassCastException.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheVersionAndReadsTheFirmwareOfTheConnectedTag() {
		new GThingsDB(tag.app).insertGAGAThings(Tag.ADDRESS, "GAGA Tag");
		Robolectric.buildService(BluetoothLeServiceForThings.class).create().startCommand(0, 1);
		tag.firmware.setValue("1.7".getBytes());
		tag.connect();

		Activity about = Robolectric.buildActivity(AboutAppActivity.class).setup().get();
		assertEquals("1.0", text(about, R.id.smart_ring_app_version_textview));
		// Runs the queued main-looper work before the firmware text is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1.7", text(about, R.id.smart_ring_firmware_version_textview));

		// The next time the stored version is shown without asking the tag.
		tag.firmware.setValue("2.0".getBytes());
		about = Robolectric.buildActivity(AboutAppActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1.7", text(about, R.id.smart_ring_firmware_version_textview));
	}

	@Test
	public void showsDisconnectedWithoutATagOrWithBluetoothOff() {
		Activity about = Robolectric.buildActivity(AboutAppActivity.class).setup().get();
		assertEquals(about.getString(R.string.about_app_things_disconnected), text(about, R.id.smart_ring_firmware_version_title));

		new GThingsDB(tag.app).insertGAGAThings(Tag.ADDRESS, "GAGA Tag");
		shadowOf(tag.adapter).setEnabled(false);
		about = Robolectric.buildActivity(AboutAppActivity.class).setup().get();
		assertEquals(about.getString(R.string.about_app_things_disconnected), text(about, R.id.smart_ring_firmware_version_title));
	}
}

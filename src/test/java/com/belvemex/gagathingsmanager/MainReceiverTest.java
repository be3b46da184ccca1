/*
 * Checks under Robolectric that a boot broadcast starts BluetoothLeServiceForThings with an empty
 * address extra, and that a later shutdown broadcast stops that same service.
 */
package com.belvemex.gagathingsmanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainReceiverTest {

	@Test
	public void bootStartsTheServiceForAllTagsAndShutdownStopsIt() {
		Tag tag = new Tag();
		tag.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Broadcasts are delivered on the main looper, so it must be idled before the started
		// service can be read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(tag.app).getNextStartedService();
		assertEquals(BluetoothLeServiceForThings.class.getName(), started.getComponent().getClassName());
		assertEquals("", started.getStringExtra("EXTRA_ADDRESS"));

		tag.app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(BluetoothLeServiceForThings.class.getName(), shadowOf(tag.app).getNextStoppedService().getComponent().getClassName());
	}
}

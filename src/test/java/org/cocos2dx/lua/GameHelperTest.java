/*
 * Checks under Robolectric that GameHelper's static queries follow the device that Host.start sets
 * up. The UUID stays the same between calls but changes when the telephony device id changes. The
 * device info bundle carries exactly six entries, built from the OS, the SIM operator name and the
 * display size. The download directory lies under the app's data directory.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameHelperTest {

	@Test
	public void answersFromTheDeviceThatAppActivityRunsOn() throws Exception {
		// GameHelper's answers below are compared with the SIM, telephony and display values that
		// Host.start gives the device here.
		AppActivity activity = Host.start();

		String uuid = GameHelper.getUUID();
		assertEquals(uuid, GameHelper.getUUID());
		TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		// Only the device id changes, so the inequality on the next line requires the UUID to be
		// derived from it on each call, not kept from the first call.
		shadowOf(telephony).setDeviceId("867530900000002");
		assertNotEquals(uuid, GameHelper.getUUID());

		Bundle info = GameHelper.getDeviceInfo();
		// The count pins the bundle's keys, so an added or dropped key fails here even when the
		// keys checked below still match.
		assertEquals(6, info.size());
		assertEquals("android", info.getString("os_type"));
		// This must equal the SIM operator name that Host.device gave the telephony shadow.
		assertEquals("China Unicom", info.getString("provider"));
		int width = activity.getResources().getDisplayMetrics().widthPixels;
		int height = activity.getResources().getDisplayMetrics().heightPixels;
		// Width comes first, joined to height by '*', so a 320 by 470 pixel display gives
		// "320*470".
		assertEquals(width + "*" + height, info.getString("resolution"));

		// Together the two checks require a path that starts with the data directory and ends in
		// "/files/", trailing slash included.
		assertTrue(GameHelper.getDownloadDir().endsWith("/files/"));
		assertTrue(GameHelper.getDownloadDir().startsWith(activity.getApplicationInfo().dataDir));
	}
}

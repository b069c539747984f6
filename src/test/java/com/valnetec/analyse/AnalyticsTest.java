/*
 * Runs the analytics library through the game host and AnalyticsServer, checking which events
 * reach the server, what stays in the h and l file queues, how fetched settings switch uploads and
 * custom events off, and how the device id is worked out and kept. Each test begins from fresh,
 * which clears the library's static state by reflection, and most checks poll with await because
 * events travel on the library's own handler thread. Robolectric shadows supply permissions,
 * telephony data, meta-data and the clock that retry delays run on.
 */
package com.valnetec.analyse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.valnetec.CCAnalyse;
import com.valnetec.analyse.game.CCAccount;
import com.valnetec.analyse.game.CCMission;
import com.valnetec.analyse.game.CCPayment;
import com.valnetec.analyse.game.CCPurchase;
import com.valnetec.analyse.game.CCVirtualCurrency;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.DataFormatException;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.Host;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import standin.AnalyticsServer;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

	/** The library keeps its state in statics for the whole process; each test starts it afresh. */
	@Before
	public void fresh() throws Exception {
		// Stops the old analytics thread's looper before its handler field is cleared, so no
		// earlier work runs on into this test.
		HandlerHolder.getHandler().getLooper().quit();
		// Each entry names a class under com.valnetec and one of its static fields.
		for (String name : new String[] {"analyse.Analytics.initialized", "analyse.AppContext.instance", "analyse.CachedSettings.instance",
				"analyse.EventManager.instance", "analyse.HandlerHolder.handler", "analyse.UniqueIdManager.uniqueId", "http.RequestManager.instance"}) {
			// Splits at the last dot: "analyse.Analytics.initialized" gives class
			// com.valnetec.analyse.Analytics and field initialized.
			int dot = name.lastIndexOf('.');
			Field field = Class.forName("com.valnetec." + name.substring(0, dot)).getDeclaredField(name.substring(dot + 1));
			field.setAccessible(true);
			// Boolean flags go back to false and every other field to null.
			field.set(null, field.getType() == boolean.class ? (Object) false : null);
		}
		Analytics.setAccount(null);
		Uploader.highFiles.clear();
		Uploader.lowFiles.clear();
		AnalyticsServer.EVENTS.clear();
		AnalyticsServer.failUploads = false;
		// Replaces any settings a test changed, so later fetches return the server's usual ones.
		AnalyticsServer.settings = AnalyticsServer.readSettings();
	}

	@Test
	public void appActivityStartsItAndCustomTimedAndDurationEventsReachTheServer() throws Exception {
		AppActivity activity = Host.start();
		assertTrue(CCAnalyse.isInit());
		CCAnalyse.onEvent("open_shop", Collections.<String, Object>singletonMap("tab", "gold coins"), true);
		CCAnalyse.onEventBegin("level", false);
		// Sleeps just over a second between begin and end, so the level event's d is at least 1.
		Thread.sleep(1100);
		CCAnalyse.onEventEnd("level");
		// Ending an event that was never begun must send nothing, as checked further down.
		CCAnalyse.onEventEnd("never_begun");
		CCAnalyse.onEventDuration("load", 1500, false);
		activity.finish();
		Host.settle();

		JSONObject app = await("cc_init").getJSONObject("app");
		assertEquals("100001 default", app.getString("7") + " " + app.getString("9"));
		assertEquals("GSM", DeviceInfo.getInfo().getString("53"));
		// The space in the parameter value arrives as a plus sign.
		assertEquals("{\"tab\":\"gold+coins\"}", await("open_shop").getString("p"));
		assertTrue(await("level").getLong("d") >= 1);
		assertEquals("1500", await("load").getString("d"));
		// Finishing the activity ends the session, which must send cc_active with a d of at least
		// 1.
		assertTrue(await("cc_active").getLong("d") >= 1);
		assertNull(event("never_begun"));

		fresh();
		// Without coco_aid in the meta-data, init must leave the library uninitialised.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData.remove("coco_aid");
		CCAnalyse.init(activity);
		assertFalse(CCAnalyse.isInit());
	}

	@Test
	public void deviceInfoThatFailedOnceIsCollectedWhole_withAGsmPhonesCell() throws Exception {
		Host.start();
		// Clears the cached device info so the next call collects it anew.
		Field cached = DeviceInfo.class.getDeclaredField("cachedInfo");
		cached.setAccessible(true);
		cached.set(null, null);
		Application app = RuntimeEnvironment.getApplication();
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// With the phone-state permission denied, getInfo must throw SecurityException; the
		// finally block grants it again whatever happens.
		shadowOf(telephony).setReadPhoneStatePermission(false);
		try {
			DeviceInfo.getInfo();
			fail();
		} catch (SecurityException expected) {
		} finally {
			shadowOf(telephony).setReadPhoneStatePermission(true);
		}
		shadowOf(app).grantPermissions("android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION");
		GsmCellLocation cell = new GsmCellLocation();
		// LAC 4201 and CID 17 must come back under keys 61 and 60, so this second call collects
		// the cell as well as the rest.
		cell.setLacAndCid(4201, 17);
		shadowOf(telephony).setCellLocation(cell);
		JSONObject info = DeviceInfo.getInfo();
		assertEquals("867530900000001 17 4201", info.getString("21") + " " + info.getString("60") + " " + info.getString("61"));
	}

	@Test
	public void gameEventsCarryTheAccountFromLoginToLogout() throws Exception {
		Host.start();
		CCAccount account = CCAccount.createAccount("hero 1");
		account.setAccountType(CCAccount.ACCOUNT_TYPE_REGISTED);
		account.setGameServer("s1");
		account.setLevel(7);
		// Events logged between accountLogin and accountLogout must carry the account under "u".
		CCAccount.accountLogin(account);
		CCMission.onMissionBegin("m1");
		CCMission.onMissionFailed("m2", "boss");
		CCPayment.onChargeRequest("o1", "gems", 6.0, "alipay", 60, "shop");
		CCPayment.onChargeFailed("o2", "cancel");
		CCPurchase.onPurchase("sword", 1, 60);
		CCAccount.accountLogout();
		CCVirtualCurrency.onReward(10, "daily", "login");

		// The account name arrives with its space as a plus sign, and key 30, never set here, is
		// an empty string.
		assertEquals("{\"28\":\"hero+1\",\"29\":\"REGISTERED\",\"30\":\"\",\"31\":\"7\",\"34\":\"s1\"}", await("cc_login").getString("u"));
		assertEquals("m1", params("cc_mission").getString("missionId"));
		assertEquals("boss", params("cc_missionFailed").getString("cause"));
		assertEquals(6.0, params("cc_payRequest").getDouble("cAmount"), 0);
		assertEquals("cancel", params("cc_payFailed").getString("reason"));
		assertEquals(60.0, params("cc_purchase").getDouble("priceInVC"), 0);
		assertEquals("daily", params("cc_reward").getString("reason"));
		assertTrue(await("cc_purchase").has("u") && await("cc_logout").has("u"));
		// The reward comes after logout, so it has no account.
		assertFalse(await("cc_reward").has("u"));
	}

	@Test
	public void storedWhileOfflineAndUploadedLaterKeptWhileUploadsFail() throws Exception {
		// Set before start so the first settings fetch returns a size of 1, which the wait below
		// sees.
		AnalyticsServer.settings.getJSONObject("analyse").put("size", "1");
		Host.start();
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return UploadConfig.getSize() == 1;
			}
		});
		Host.network(false);
		CCAnalyse.onEvent("offline", true);
		// With no network the upload fails, the event stays in the h queue and a later try is
		// scheduled.
		awaitRetry();
		assertTrue(stored("h").contains("offline"));

		Host.network(true);
		AnalyticsServer.failUploads = true;
		// Moves the clock 61 seconds, past the retry interval of 60 that the channel test waits
		// for, so the scheduled retry runs and fails again.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
		awaitRetry();
		assertTrue(stored("h").contains("offline"));
		assertNull(event("offline"));

		AnalyticsServer.failUploads = false;
		ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
		// Once uploads work the next retry sends the event, and its file in the h queue is
		// removed.
		await("offline");
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return stored("h").isEmpty();
			}
		});
	}

	@Test
	public void lowPriorityFilesOlderThanTheDiscardAgeAreDroppedAtStart() throws Exception {
		AppActivity activity = Host.start();
		final File low = new File(EventStorage.getCacheRoot(), "l");
		long now = System.currentTimeMillis();
		// File names are creation times in milliseconds: one 8 days old, one 6 days old, and one
		// that is not a number; 86400000 ms is one day.
		for (String name : new String[] {now - 8 * 86400000L + "", now - 6 * 86400000L + "", "junk"}) {
			FileWriter.saveToFile(low + "/" + name, Codec.compress("[{\"e\":\"file_" + name + "\"}]"));
		}
		fresh();
		CCAnalyse.init(activity);

		// Only the file 6 days old is uploaded, while the l folder must end up empty.
		await("file_" + (now - 6 * 86400000L));
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return low.list().length == 0;
			}
		});
		// Leaves out cc_init, if it was sent, so exactly one file event must have reached the
		// server.
		assertEquals(1, AnalyticsServer.EVENTS.size() - (event("cc_init") == null ? 0 : 1));
	}

	@Test
	public void settingsAreFetchedCachedAndSwitchUploadsAndCustomEventsOff() throws Exception {
		// Both switches are served before start, so the first fetch turns uploads and custom
		// events off.
		AnalyticsServer.settings.getJSONObject("analyse").put("disable", "true").put("disableapp", "true");
		AppActivity activity = Host.start();
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return UploadConfig.isDisabled();
			}
		});
		CCAnalyse.onEvent("custom", true);
		CCMission.onMissionBegin("m1");
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return stored("h").contains("cc_mission");
			}
		});
		// With custom events switched off, the custom event is not even stored, while the game
		// event is stored but not uploaded.
		assertFalse(stored("h").contains("custom"));
		assertNull(event("cc_mission"));

		fresh();
		CCAnalyse.init(activity);
		// The switch is read back from the cached settings right at init, then cleared once the
		// fetch returns the settings fresh restored.
		assertTrue(UploadConfig.isDisabled());
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !UploadConfig.isDisabled();
			}
		});
	}

	@Test
	public void sandboxGivenAsTextKeepsItsOwnCache() throws Exception {
		AppActivity activity = Host.start();
		// A value given through a string resource comes as text, not as a boolean.
		metaData().putString("coco_sandbox", new String("true"));
		fresh();
		CCAnalyse.init(activity);
		// Text "true" must count as true, putting the cache under a Sandbox folder.
		assertTrue(EventStorage.getCacheRoot().contains("/Sandbox/"));
	}

	@Test
	public void settingsAreFetchedForAChannelNamedInChinese() throws Exception {
		metaData().putString("coco_cid", "官方渠道");
		Host.start();
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// A retry interval of 60 shows that settings came back from the server for this
				// channel.
				return UploadConfig.getRetryInterval() == 60;
			}
		});
	}

	@Test
	public void cutCompressedDataIsAnError() throws Exception {
		// Builds a real compressed block, then hands the decoder only its first half.
		final byte[] data = Codec.compress("[{\"e\":\"level\"}]");
		// Decoded on a thread of its own, so that a decoder that never ends fails the case.
		FutureTask<String> decompress = new FutureTask<String>(new Callable<String>() {
			@Override
			public String call() throws Exception {
				return Codec.decompress(Arrays.copyOf(data, data.length / 2));
			}
		});
		Thread thread = new Thread(decompress);
		thread.setDaemon(true);
		thread.start();
		try {
			// Waits at most 10 seconds; a decoder stuck in a loop gives TimeoutException and fails
			// the test, and the daemon thread cannot keep the run alive.
			decompress.get(10, TimeUnit.SECONDS);
			fail();
		} catch (ExecutionException expected) {
			assertTrue(expected.getCause() instanceof DataFormatException);
		}
	}

	@Test
	public void dataThatIsNotCompressedIsAnError() throws Exception {
		try {
			// Plain UTF-8 text that was never compressed must be refused with DataFormatException.
			Codec.decompress("[{\"e\":\"level\"}]".getBytes("UTF-8"));
			fail();
		} catch (DataFormatException expected) {
		}
	}

	@Test
	public void eventsAfterACutEventFileAreStillStored() throws Exception {
		Host.start();
		Host.network(false);
		CCAnalyse.onEvent("first", true);
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return stored("h").contains("first");
			}
		});
		final File file = new File(EventStorage.getCacheRoot(), "h").listFiles()[0];
		byte[] data = EventStorage.readFile(file);
		// Cuts the stored file to half its bytes, so it no longer decodes.
		FileWriter.writeBytes(file, Arrays.copyOf(data, data.length / 2));
		CCAnalyse.onEvent("second", true);
		// Storing the next event must remove the cut file rather than fail on it.
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !file.exists();
			}
		});
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return stored("h").contains("second");
			}
		});
	}

	@Test
	public void theIdRecordIsKeptInTheAppsOwnFolders() throws Exception {
		Host.device();
		// An IMEI whose hash is negative; the android id reads as null here.
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
				.setDeviceId("89860100000000000001");
		// The shared folders are there, as on a device.
		File shared = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		shared.mkdirs();
		String id = new UniqueIdManager().getUniqueId(RuntimeEnvironment.getApplication());
		// The UUID's upper 64 bits equal the IMEI hash read as an unsigned 32-bit number; masking
		// with 0xffffffffL turns the negative hash into its positive 32-bit value.
		assertEquals("89860100000000000001".hashCode() & 0xffffffffL, UUID.fromString(id).getMostSignificantBits());
		// No id file may be written to the shared DCIM folder; it goes to the app's own DCIM
		// folder from idFile.
		assertFalse(new File(shared, "clog").exists());
		assertTrue(new String(EventStorage.readFile(idFile()), "UTF-8").contains(id));
	}

	@Test
	public void aRecordOfAnotherDeviceIsNotTakenForThisOnesId() throws Exception {
		// The Wi-Fi MAC reads as the placeholder 02:00:00:00:00:00, as on recent devices.
		Application app = idRecords("{\"imei\":\"867530900000001\",\"mac\":\"020000000000\",\"uniqid\":\"this\",\"time\":2}",
				"{\"imei\":\"990000000000002\",\"mac\":\"0a1b2c3d4e5f\",\"uniqid\":\"other\",\"time\":1}");
		// The file's record has another IMEI and MAC, so the id must come from the preferences
		// record.
		assertEquals("this", new UniqueIdManager().getUniqueId(app));
	}

	@Test
	public void aCutIdFileKeepsTheStoredId() throws Exception {
		Application app = idRecords("{\"imei\":\"867530900000001\",\"uniqid\":\"this\",\"time\":2}", "{\"imei\":\"8675309");
		// The file's record is cut off mid-string; the id from preferences must win and be written
		// back to the file.
		assertEquals("this", new UniqueIdManager().getUniqueId(app));
		assertTrue(new String(EventStorage.readFile(idFile()), "UTF-8").contains("this"));
	}

	/** Sets the device up with the id record in preferences and the one in the id file. */
	private static Application idRecords(String prefs, String file) throws Exception {
		Host.device();
		Application app = RuntimeEnvironment.getApplication();
		// The preferences record goes under key cocouid in coco_pref, committed before the id is
		// read.
		app.getSharedPreferences("coco_pref", 0).edit().putString("cocouid", prefs).commit();
		FileWriter.saveToFile(idFile().getPath(), file.getBytes("UTF-8"));
		return app;
	}

	private static File idFile() {
		return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DCIM), "clog");
	}

	/**
	 * Gives the meta-data bundle Robolectric keeps for the app, so entries changed here are what
	 * the next init reads.
	 */
	private static Bundle metaData() {
		Application app = RuntimeEnvironment.getApplication();
		return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
	}

	/** Waits until the analytics thread has an upload scheduled for later (a retry). */
	private static void awaitRetry() throws Exception {
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// True when the looper's next task is set later than the current uptime, which
				// here means a delayed upload is waiting.
				return shadowOf(HandlerHolder.getHandler().getLooper()).getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis();
			}
		});
	}

	/** The events stored in the files of the h or l queue, decoded. */
	private static String stored(String queue) throws Exception {
		StringBuilder events = new StringBuilder();
		// A queue folder that is not there gives null, which the loop treats as no files and so an
		// empty string.
		File[] files = new File(EventStorage.getCacheRoot(), queue).listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			events.append(Codec.decompress(EventStorage.readFile(files[i])));
		}
		return events.toString();
	}

	private static JSONObject params(String name) throws Exception {
		// The event's p field is itself a JSON string and is parsed into an object.
		return new JSONObject(await(name).getString("p"));
	}

	private static JSONObject await(final String name) throws Exception {
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return event(name) != null;
			}
		});
		return event(name);
	}

	private static JSONObject event(String name) {
		// Holds the list's lock while scanning it, the same lock any code that locks EVENTS while
		// adding uses.
		synchronized (AnalyticsServer.EVENTS) {
			for (JSONObject event : AnalyticsServer.EVENTS) {
				if (name.equals(event.optString("e"))) {
					return event;
				}
			}
		}
		return null;
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		// Polls every 50 ms up to 200 times, about 10 seconds, then asserts the condition once
		// more, so a wait that runs out fails the test.
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.call());
	}
}

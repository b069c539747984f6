/*
 * Drives the operate library through AppActivity under Robolectric. Host starts the game activity,
 * settles the main looper, waits on conditions and finds views by text or id, while
 * OperateServer's static switches shape what the server returns and its lists record what the
 * library posted. The @Before method resets the switches that tests change, so each test starts
 * from version 2 published as an optional upgrade, the upgrade check on start, a reachable config
 * and working downloads. Tests that change other statics (heartbeat, interval) restore them in
 * finally. The tests cover recharge, optional and forced upgrades with md5 checks, check-result
 * codes, download retries, state collection, dialog and worker-thread lifetimes, channel reading
 * and the state watcher.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.view.View;
import android.widget.ImageView;

import cn.m4399.operate.config.ConfigStore;
import cn.m4399.operate.control.collect.GameStateWatcher;
import cn.m4399.operate.control.update.UpgradeController;
import cn.m4399.operate.digest.FileHasher;
import cn.m4399.operate.model.CheckApkResult;
import cn.m4399.operate.model.GameUpgradeInfo;
import cn.m4399.operate.ui.widget.DownloadDialog;
import cn.m4399.operate.ui.widget.ErrorDialog;
import cn.m4399.recharge.RechargeOrder;
import cn.m4399.recharge.control.notify.OrderController;
import cn.m4399.recharge.model.order.Order;
import cn.m4399.recharge.ui.activity.RechargeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.Host;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.OperateServer;

/** The operate jobs as the plug-in drives them: AppActivity loads the plug-in, which inits SingleOperateCenter. */
@RunWith(RobolectricTestRunner.class)
public class SingleOperateCenterTest {

	/**
	 * The switches are static and outlive a test, so without this reset a compelled upgrade or
	 * failing downloads from one test would carry into the next.
	 */
	@Before
	public void publish() {
		OperateServer.latest = 2;
		OperateServer.compel = false;
		OperateServer.autoUpgrade = true;
		OperateServer.configDown = false;
		OperateServer.failDownloads = 0;
	}

	@Test
	public void rechargeOpensRechargeActivity_failedConfigFetchFailsTheRecharge() throws Exception {
		// With the upgrade check off, Host.start shows no upgrade dialog over the game, and
		// recharge reaches RechargeActivity directly.
		OperateServer.autoUpgrade = false;
		AppActivity activity = Host.start();
		SingleOperateCenter.getInstance().recharge(activity, "12", "Gold", "GO-1");
		Host.settle();
		assertTrue(Host.top() instanceof RechargeActivity);
		Order order = Order.getInstance();
		assertEquals("12|Gold|GO-1", order.getMoney() + "|" + order.getSubject() + "|" + order.getExtra());

		// Destroying and then re-initialising while configDown is set makes init's config fetch
		// fail, so the later recharge ends through the listener instead of opening a page.
		SingleOperateCenter.getInstance().destroy();
		OperateServer.configDown = true;
		final StringBuilder result = new StringBuilder();
		SingleOperateCenter.getInstance().init(activity, new SingleOperateCenter.SingleRechargeListener() {
			@Override
			public void onRechargeFinished(boolean success, String msg) {
				result.append(success).append(' ').append(msg);
			}

			@Override
			public boolean notifyDeliverGoods(boolean success, RechargeOrder order) {
				return false;
			}
		});
		Host.settle();
		SingleOperateCenter.getInstance().recharge(activity, "6", "Gold", "GO-2");
		Host.settle();
		// The listener wrote success, a space, then the message; false and the config-failure
		// message are the only output expected.
		assertEquals("false 充值失败，获取游戏配置失败", result.toString());
	}

	@Test
	public void optionalUpgradeDownloadsAndInstallsTheFullApk_md5MismatchRefusesTheApply() throws Exception {
		AppActivity activity = Host.start();
		// latest = 2 makes the server offer version 1.2; the texts come in view order, and the
		// 下次再说 button is there only because compel is false.
		assertEquals("[发现新版本 1.2, 修复已知问题，优化游戏体验, 大小：, 0.20M, 更新时间：2025-01-01, 下次再说, 立即更新]", Host.texts().toString());
		Host.find("立即更新").performClick();
		// Await.install blocks until an ACTION_VIEW apk intent is started; its data path is the
		// downloaded file.
		File apk = new File(Await.install().getData().getPath());
		assertEquals(OperateServer.md5(OperateServer.apk(2)), FileHasher.computeMd5(apk));

		// Appending one byte changes the file's md5, so installUpdate starts no activity and
		// deletes the file instead of installing it.
		new FileOutputStream(apk, true).write(1);
		UpgradeController.getInstance(activity).installUpdate();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertFalse(apk.exists());
	}

	@Test
	public void forcedUpgradeOfAKnownApkDownloadsAPatchAndInstallsThePatchedApk() throws Exception {
		OperateServer.compel = true;
		// The installed app's sourceDir is pointed at version 1's bytes so the library finds an
		// old apk to patch from.
		File old = new File(RuntimeEnvironment.getApplication().getCacheDir(), "installed.apk");
		FileOutputStream out = new FileOutputStream(old);
		out.write(OperateServer.apk(1));
		out.close();
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.sourceDir = old.getPath();

		Host.start();
		// Under compel the dialog offers no 下次再说, only the update.
		assertFalse(Host.texts().contains("下次再说"));
		assertTrue(Host.texts().contains("0.20M"));
		// Back must not dismiss a forced upgrade: the update button is still found afterwards.
		Host.back();
		Host.find("立即更新").performClick();
		Intent install = Await.install();
		// The last download ends in -1-2.patch, a patch from 1 to 2, and the installed file's md5
		// equals version 2's full apk, so the patch was applied to the old apk.
		assertTrue(OperateServer.DOWNLOADS.get(OperateServer.DOWNLOADS.size() - 1).endsWith("-1-2.patch"));
		assertEquals(OperateServer.md5(OperateServer.apk(2)), FileHasher.computeMd5(new File(install.getData().getPath())));
	}

	@Test
	public void checkCodes_noUpdateShowsNothing_errorsShowTheErrorDialog() throws Exception {
		// With latest equal to the installed version there is nothing to offer, so no dialog text
		// appears.
		OperateServer.latest = 1;
		AppActivity activity = Host.start();
		assertEquals(Collections.emptyList(), Host.texts());

		File dir = activity.getCacheDir();
		// Code 101 gives result 0 whether or not the directory exists, 87 gives 2, 86 gives 16
		// carrying the server's messages, and an unknown code such as 500 gives 17 with the
		// default message.
		assertEquals(0, new CheckApkResult(dir.getPath(), new JSONObject("{code:'101'}")).getResultCode());
		assertEquals(0, new CheckApkResult(dir.getPath() + "/none", new JSONObject("{code:'101'}")).getResultCode());
		assertEquals(2, new CheckApkResult(dir.getPath(), new JSONObject("{code:'87'}")).getResultCode());
		CheckApkResult error = new CheckApkResult(dir.getPath(), new JSONObject("{code:'86',message:'查询失败',result:{message:'versioncode'}}"));
		assertEquals("CheckApkResult: [ 16, 查询失败, versioncode, null]", error.toString());
		assertEquals("CheckApkResult: [ 17, 检查更新失败，服务器返回错误, null]", new CheckApkResult(dir.getPath(), new JSONObject("{code:'500'}")).toString());

		// An ErrorDialog built from code 17 lays out a title, the code and message on two lines,
		// and a close button, and its logo must have a drawable.
		new ErrorDialog(activity, 17, "网络错误").show();
		Host.settle();
		assertEquals("[检查更新出错, 错误码：17\n错误信息：网络错误, 关闭]", Host.texts().toString());
		assertNotNull(((ImageView) Host.find("iv_dialog_title_logo")).getDrawable());
	}

	@Test
	public void failedDownloadOffersRetryUntilTheLimit() throws Exception {
		// failDownloads = 100 makes every download in this test fail, so each attempt brings back
		// the retry button.
		OperateServer.failDownloads = 100;
		Host.start();
		Host.click("立即更新");
		// The twentieth retry must be the one that hits the limit: an earlier one would leave no
		// button for the next click, and a later one would leave the button shown after the loop.
		for (int i = 0; i < 20; i++) {
			Host.find("重试").performClick();
			Host.until(() -> Host.find("重试") != null || ShadowToast.getTextOfLatestToast().startsWith("重试次数"));
		}
		assertNull(Host.find("重试"));
		assertEquals("重试次数过多，请稍后再试", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void collectionPostsLaunchActiveResignAndHeartbeatsUntilDestroy() throws Exception {
		OperateServer.autoUpgrade = false;
		// Heartbeat and interval set to 1 let several posts happen within seconds; the finally
		// block puts back 20 and 5.
		OperateServer.heartbeat = 1;
		OperateServer.interval = 1;
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
				RuntimeEnvironment.getApplication().getPackageName(), 1, null);
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		// The app's process is reported as foreground, so the collector first sees the game
		// active.
		shadowOf(manager).setProcesses(Collections.singletonList(process));
		try {
			AppActivity activity = Host.start();
			assertTrue(OperateServer.COLLECTED.contains("APP_DID_FINISH_LAUNCHING"));
			// Flipping importance to background and back makes the collector post
			// APP_WILL_RESIGN_ACTIVE and then APP_DID_BECOME_ACTIVE, and the heartbeats then carry
			// the active state.
			process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
			Host.until(() -> last(OperateServer.COLLECTED).equals("APP_WILL_RESIGN_ACTIVE"));
			process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
			Host.until(() -> last(OperateServer.COLLECTED).equals("APP_DID_BECOME_ACTIVE"));
			Host.until(() -> last(OperateServer.HEARTBEATS).equals("APP_DID_BECOME_ACTIVE"));

			activity.finish();
			Host.settle();
			// A heartbeat already on its way when the collector stopped still arrives; counted after it.
			Thread.sleep(1000);
			// The count is taken once a heartbeat already in flight has landed; with a one-unit
			// period, several more would arrive in the next 2.5 s if the collector still ran.
			int beats = OperateServer.HEARTBEATS.size();
			Thread.sleep(2500);
			assertEquals(beats, OperateServer.HEARTBEATS.size());
		} finally {
			OperateServer.heartbeat = 20;
			OperateServer.interval = 5;
		}
	}

	@Test
	public void downloadDialogGoesWithBackOnlyForAnOptionalUpgrade() throws Exception {
		OperateServer.autoUpgrade = false;
		AppActivity activity = Host.start();
		// compel takes 0 then 1, so the same steps run for an optional and a forced upgrade.
		for (int compel = 0; compel < 2; compel++) {
			DownloadDialog dialog = new DownloadDialog(activity);
			dialog.setUpdateInfo(new GameUpgradeInfo(activity.getCacheDir().getPath(),
					new JSONObject("{version:'1.2',size:'0.20',size_byte:204800,is_compel:" + compel + "}")));
			dialog.show();
			// The TimerThread sets taken before and after startProgress differ only by the
			// dialog's own progress timer.
			Set<Thread> timers = Host.threads("java.util.TimerThread");
			dialog.startProgress();
			Set<Thread> started = Host.threads("java.util.TimerThread");
			started.removeAll(timers);
			Host.settle();
			Host.back();
			// Back dismisses the dialog only when compel is 0.
			assertEquals(compel == 1, dialog.isShowing());
			// Closed with back, the dialog's progress timer ends with it.
			if (compel == 0)
				Host.until(() -> Collections.disjoint(started, Host.threads("java.util.TimerThread")));
		}
	}

	@Test
	public void consoleOrderVerificationThreadsEndWithDestroy() throws Exception {
		OperateServer.autoUpgrade = false;
		// Threads whose names match this prefix and appear during start are taken as the
		// order-verification workers; exactly two must start, and all must end once the activity
		// finishes.
		String workers = OrderController.class.getName() + "$";
		Set<Thread> before = Host.threads(workers);
		AppActivity activity = Host.start();
		Set<Thread> started = Host.threads(workers);
		started.removeAll(before);
		assertEquals(2, started.size());
		activity.finish();
		Host.settle();
		Host.until(() -> Collections.disjoint(started, Host.threads(workers)));
	}

	@Test
	public void multiChannelApkGivesTheChannel_aStoredOneStays() throws Exception {
		OperateServer.autoUpgrade = false;
		Context app = RuntimeEnvironment.getApplication();
		File apk = new File(app.getCacheDir(), "channel.apk");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
		// The channel is read from the folder name under assets, so an apk holding
		// assets/m4399_c42/ gives c42 once the meta-data flag enables channels.
		zip.putNextEntry(new ZipEntry("assets/m4399_c42/"));
		zip.close();
		ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
		info.sourceDir = apk.getPath();
		info.metaData.putBoolean("FTNN_FLAG_ENABLE_CHANNEL", true);
		AppActivity activity = Host.start();
		assertEquals("c42", ConfigStore.getInstance().getGameInfo().getChannel());

		// The apk is rewritten without the channel folder, yet re-init still reports c42: a
		// channel already stored wins over the apk's contents.
		zip = new ZipOutputStream(new FileOutputStream(apk));
		zip.putNextEntry(new ZipEntry("assets/"));
		zip.close();
		ConfigStore.getInstance().init(activity);
		assertEquals("c42", ConfigStore.getInstance().getGameInfo().getChannel());
	}

	@Test
	public void screenOffWhileTheWatcherRunsIsReportedByItsNextRun() throws Exception {
		OperateServer.autoUpgrade = false;
		Host.start();
		SingleOperateCenter.getInstance().destroy();
		// A one-element array lets the anonymous ContextWrapper reach the watcher that is built
		// with it.
		final GameStateWatcher[] watcher = new GameStateWatcher[1];
		// The screen goes off while the watcher reads the app's state.
		watcher[0] = new GameStateWatcher(new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public String getPackageName() {
				// run asks for the package name while reading the app's state, so setting
				// SCREEN_OFF here changes the state in the middle of a run.
				watcher[0].setState("SCREEN_OFF");
				return super.getPackageName();
			}
		});
		watcher[0].setState("APP_WILL_RESIGN_ACTIVE");
		// Two runs, each with the state changed mid-read; the last collected state must still be
		// APP_WILL_RESIGN_ACTIVE.
		watcher[0].run();
		watcher[0].run();
		assertEquals("APP_WILL_RESIGN_ACTIVE", last(OperateServer.COLLECTED));
	}

	/**
	 * Locks the list while reading its size and last element, so an append between the two can't
	 * break the read; it returns an empty string for an empty list, so until conditions compare
	 * without null.
	 */
	private static String last(java.util.List<String> list) {
		synchronized (list) {
			return list.isEmpty() ? "" : list.get(list.size() - 1);
		}
	}
}

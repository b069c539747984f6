/*
 * Drives IabUpgrader under Robolectric through three states of the pay module: absent, outdated
 * with one failed download, and current. It records each result code the listener gets. It then
 * checks the progress text of UpgradeDialog for a large download and for one with no size. Host
 * and OperateServer supply the app, the installed packages, the dialog texts and the download
 * behavior that the test steers.
 */
package cn.m4399.iab.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.m4399.operate.Await;
import cn.m4399.operate.SingleOperateCenter;
import cn.m4399.operate.digest.FileHasher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.OperateServer;

/** The secure-pay module's install/upgrade against the stand-in's download. */
@RunWith(RobolectricTestRunner.class)
public class IabUpgraderTest {
	private static final String URL = OperateServer.HOST + "/download/" + OperateServer.IAB_APK;

	@Test
	public void missingInstalls_oldUpgradesWithRetry_upToDateAnswersAtOnce() throws Exception {
		// Auto-upgrade is off while the host starts and the operate center is destroyed, and is
		// turned on only for the upgrader runs below.
		OperateServer.autoUpgrade = false;
		AppActivity activity = Host.start();
		SingleOperateCenter.getInstance().destroy();
		OperateServer.autoUpgrade = true;
		List<Integer> codes = new ArrayList<Integer>();
		IabListener.IabUpdateListener listener = result -> codes.add(result.getCode());

		// With the module absent, the install prompt appears; after a click on 立即安装, the installed
		// APK must hash like the served file and the listener gets 0.
		new IabUpgrader(activity, 3, URL).start(listener);
		Host.settle();
		assertEquals("[安装安全支付组件, 微信支付需要安全支付组件，是否立即安装？, 取消, 立即安装]", Host.texts().toString());
		Host.find("立即安装").performClick();
		File apk = new File(Await.install().getData().getPath());
		assertEquals(OperateServer.md5(OperateServer.file(OperateServer.IAB_APK)), FileHasher.computeMd5(apk));
		assertEquals("[0]", codes.toString());

		Host.install("cn.m4399.securepayment", 1);
		// Version 1 is below the required 3, so an upgrade prompt appears. The one failing
		// download gives the error dialog and code 11, then the retry succeeds with 0.
		OperateServer.failDownloads = 1;
		new IabUpgrader(activity, 3, URL).start(listener);
		Host.settle();
		assertTrue(Host.texts().contains("升级安全支付组件"));
		Host.click("立即升级");
		assertEquals("[出错了, 安全支付组件安装失败：网络错误，下载失败, 关闭, 重新下载]", Host.texts().toString());
		Host.find("重新下载").performClick();
		Await.install();
		assertEquals("[0, 11, 0]", codes.toString());

		// Version 3 meets the required 3, so the listener gets 0 at once, with no dialog and no
		// settle.
		Host.install("cn.m4399.securepayment", 3);
		new IabUpgrader(activity, 3, URL).start(listener);
		assertEquals("[0, 11, 0, 0]", codes.toString());

		// The share of a download over 21 MB, and of one whose size the server doesn't give.
		UpgradeDialog dialog = new UpgradeDialog(activity, null);
		dialog.show();
		dialog.showDownloading();
		// 30000000 / 40000000 = 0.75, shown as 75%.
		dialog.updateProgress(30000000, 40000000);
		Host.settle();
		assertEquals("[已下载 75%, 取消]", Host.texts().toString());
		// A total of -1 gives 已下载 0% even though 1024 bytes have arrived.
		dialog.updateProgress(1024, -1);
		Host.settle();
		assertEquals("[已下载 0%, 取消]", Host.texts().toString());
	}
}

/*
 * Walks the recharge pages the way a game reaches them: SingleOperateCenter.recharge on the
 * AppActivity that Host starts, then Host's clicks, typing and back, checked through view texts,
 * toasts, dialogs and fragments. Setup turns off the upgrade check, records IAPWrapper pay results
 * and clears the stored pay state, so an earlier test's last-used channel preselects nothing.
 * Teardown destroys the center and turns the upgrade check back on. PayServer's ORDERS and
 * lastOrder show what each page sent, and markPaid lets a polling page or a refresh find its order
 * paid.
 */
package cn.m4399.recharge.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import cn.m4399.operate.SingleOperateCenter;
import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.model.order.Order;
import cn.m4399.recharge.provider.ChannelRepository;
import cn.m4399.recharge.provider.PayStateHelper;
import cn.m4399.recharge.ui.activity.RechargeActivity;
import cn.m4399.recharge.ui.fragment.concrete.MultiCardMissFragment;
import cn.m4399.recharge.ui.fragment.concrete.MultiCardUnsupFragment;
import cn.m4399.recharge.ui.fragment.concrete.NormalSupFragment;
import cn.m4399.recharge.ui.fragment.concrete.NormalUnsupFragment;
import cn.m4399.recharge.ui.fragment.concrete.SingleCardHitFragment;
import cn.m4399.recharge.ui.fragment.concrete.SingleCardMissFragment;
import cn.m4399.recharge.ui.fragment.concrete.SmsHitFragment;
import cn.m4399.recharge.ui.fragment.concrete.SmsMissFragment;
import cn.m4399.recharge.ui.fragment.concrete.WySupFragment;
import cn.m4399.recharge.ui.fragment.concrete.WyUnsupFragment;
import cn.m4399.recharge.ui.fragment.factory.TypeFragmentFactory;

import com.alipay.sdk.app.PayTask;
import com.game.framework.IAPWrapper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.Host;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import standin.OperateServer;
import standin.PayServer;

/** The recharge pages as the game reaches them: the plug-in's SingleOperateCenter.recharge opens RechargeActivity. */
@RunWith(RobolectricTestRunner.class)
public class RechargePagesTest {
	/**
	 * Each entry is the result code and message that the game's pay-result listener received.
	 */
	private final List<String> results = new ArrayList<String>();
	private AppActivity game;

	@Before
	public void start() throws Exception {
		OperateServer.autoUpgrade = false;
		IAPWrapper.setPayResultListener((code, msg) -> results.add(code + " " + msg));
		game = Host.start();
		// Without this, the last channel used in one test would decide which card or page comes
		// first in the next.
		PayStateHelper.clearOrderState();
	}

	@After
	public void stop() {
		// Destroying the center after each test makes the next test's start init it anew.
		SingleOperateCenter.getInstance().destroy();
		OperateServer.autoUpgrade = true;
	}

	private void pay(String amount) {
		SingleOperateCenter.getInstance().recharge(game, amount, "100金币", null);
		Host.settle();
		// Hidden after every recharge so later clicks land on the page.
		hideEntry();
	}

	/** The order-history entry is a popup window of its own at a corner of the main page; hidden so clicks reach the page. */
	private static void hideEntry() {
		View top = Host.topWindow();
		// The window is hidden only when the topmost one is not the activity's own decor view.
		if (top != Host.top().getWindow().getDecorView()) {
			top.setVisibility(View.GONE);
		}
	}

	private static String text(String id) {
		return ((TextView) Host.find(id)).getText().toString();
	}

	private static void wait(int seconds) {
		// idleFor moves the main looper's clock on, running delayed tasks such as countdown ticks,
		// and settle then runs what they posted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		Host.settle();
	}

	@Test
	public void mainPageShowsOrderAndChannels_eachChannelOpensItsPage_maintenanceNotice() throws Exception {
		pay("10");
		// Texts in view order: title, close, amount 10 and unit, the goods, the eight channels,
		// then the service number.
		assertEquals("[充值中心, 关闭, 10, 元, 商品：100金币, 支付宝, 微信支付, 财付通, 网银, 骏网一卡通, 手机充值卡, 一卡通, 短信充值, 4000000000]",
				Host.texts().toString());
		// Pairs of channel name and the title its page shows; the loop steps by 2.
		String[] pages = {"支付宝", "支付宝充值", "微信支付", "微信充值", "财付通", "财付通充值", "网银", "网银充值", "骏网一卡通", "骏网一卡通充值",
				"手机充值卡", "手机充值卡充值", "短信充值", "短信充值"};
		for (int i = 0; i < pages.length; i += 2) {
			Host.click(pages[i]);
			assertEquals(pages[i + 1], text("sdk_title"));
			Host.back();
			hideEntry();
		}
		// An end time far ahead puts paytype 222 under maintenance, so clicking 一卡通 shows the
		// notice instead of its page.
		ChannelRepository.getPayType(222).info.endTime = "2099-01-01 00:00:00";
		Host.click("一卡通");
		assertEquals("[充值渠道维护中, 一卡通充值系统维护中, 关闭]", Host.texts().toString());
	}

	@Test
	public void cardPages_cardChoice_serialAndPasswordRules_orderOpensTheWebDialog() throws Exception {
		pay("10");
		Host.click("手机充值卡");
		// The mobile card is selected first; choosing the unicom card changes the sum from 10 to
		// 20.
		assertTrue(Host.texts().containsAll(Arrays.asList("移动充值卡", "联通充值卡", "电信充值卡", "10元")));
		assertTrue(Host.find("移动充值卡").isSelected());
		Host.click("联通充值卡");
		assertEquals("20", text("sum"));
		Host.click("下一步");
		assertEquals("请输入联通充值卡的卡号和密码", text("card_inidicator"));
		// Empty fields, then a 5-character password, are refused with toasts; a 19-character
		// password lets the order go out with type 74, money 20 and the serial as kastr.
		Host.click("确认支付");
		assertEquals("卡号和密码不能为空", ShadowToast.getTextOfLatestToast());
		Host.type("serial", "123456789012345");
		Host.type("passwd", "12345");
		Host.click("确认支付");
		assertEquals("联通充值卡密码应为19位", ShadowToast.getTextOfLatestToast());
		Host.type("passwd", "1234567890123456789");
		Host.click("确认支付");
		Map<String, String> order = PayServer.ORDERS.get(PayServer.lastOrder());
		assertEquals("74|20|123456789012345", order.get("pay_type") + "|" + order.get("pay_money") + "|" + order.get("kastr"));
		assertNotNull(((FragmentActivity) Host.top()).getSupportFragmentManager().findFragmentByTag("PayWebDialog"));
	}

	@Test
	public void smsPages_callAndInstruction_confirmSendsTheSms_timerPollsTheOrder_resultPage() throws Exception {
		pay("10");
		Host.click("短信充值");
		Host.click("下一步");
		// The confirm page shows the fee, goods and service phone, with the unicom instruction
		// link.
		assertEquals("[上一步, 短信支付确认, 资费：10元, 商品：100金币, 客服电话：10010, 确认支付, 4000000000, 联通短信充值说明]", Host.texts().toString());
		Host.click("客服电话：10010");
		assertEquals("[拨打客服电话？, 10010, 暂不拨打, 立即拨打]", Host.texts().toString());
		Host.click("暂不拨打");
		Host.click("联通短信充值说明");
		assertEquals("联通短信充值须知", Host.texts().get(0));
		Host.click("关闭");
		Host.click("确认支付");
		String id = PayServer.lastOrder();
		ShadowSmsManager.TextSmsParams sms = Host.sms.get(0);
		// The SMS goes to 106680000 with CZ10# followed by the order id.
		assertEquals("106680000|CZ10#" + id, sms.getDestinationAddress() + "|" + sms.getText());
		// The countdown starts in the fifties, between 50 and 59 seconds.
		assertTrue(text("left_time_text").matches("正在确认支付结果，还剩5\\d秒"));
		PayServer.markPaid(id);
		// One second lets a poll find the order paid and show the success page.
		wait(1);
		assertTrue(Host.texts().containsAll(Arrays.asList("[image] 充值成功，商品将很快到账", "订单号：" + id)));
	}

	@Test
	public void alipayOrderAndAnswer_resultPage_helpLinkAndPhoneCall_closeWithoutRetryOffer() throws Exception {
		pay("10");
		Host.click("支付宝");
		// Queues the answer PayTask gives to the next payment; 9000 leads to the success page.
		PayTask.answerNext("9000");
		Host.click("确认支付");
		assertTrue(Host.texts().containsAll(Arrays.asList("支付宝充值", "[image] 充值成功，商品将很快到账", "订单号：" + PayServer.lastOrder())));
		Host.click("sdk_help_link");
		assertNotNull(((FragmentActivity) Host.top()).getSupportFragmentManager().findFragmentByTag("HelpWebDialog"));
		Host.back();
		Host.click("sdk_telephone");
		Host.find("立即拨打").performClick();
		Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Confirming the call starts ACTION_CALL to the hotline shown on the main page.
		assertEquals(Intent.ACTION_CALL + " tel:4000000000", call.getAction() + " " + call.getData());
		Host.settle();
		Host.click("关闭");
		// After a success, close leaves RechargeActivity without any offer to retry.
		assertFalse(Host.top() instanceof RechargeActivity);
	}

	@Test
	public void netBankAndTenpayOrdersOpenTheWebDialog_backAsksBeforeCancel_wechatNeedsTheModule() throws Exception {
		pay("10");
		Host.click("网银");
		Host.click("下一步");
		// The first bank is preselected; choosing 建设银行 sends pay_bank CCB.
		assertTrue(Host.find("工商银行").isSelected());
		Host.click("建设银行");
		Host.click("确认支付");
		assertEquals("CCB", PayServer.ORDERS.get(PayServer.lastOrder()).get("pay_bank"));
		// Back on the web dialog asks first, and giving up reports code 1 with the cancel message
		// to the game.
		Host.back();
		assertEquals("[提示, 确定放弃本次支付吗？, 放弃支付, 继续支付]", Host.texts().toString());
		Host.click("放弃支付");
		assertFalse(Host.top() instanceof RechargeActivity);
		assertEquals("1 用户取消充值", results.get(results.size() - 1));

		pay("10");
		Host.click("财付通");
		Host.click("确认支付");
		assertEquals("76", PayServer.ORDERS.get(PayServer.lastOrder()).get("pay_type"));
		assertNotNull(((FragmentActivity) Host.top()).getSupportFragmentManager().findFragmentByTag("PayWebDialog"));
		// Finishing the top activity and settling leaves a page whose close leads out of
		// RechargeActivity.
		Host.top().finish();
		Host.settle();
		Host.click("关闭");
		assertFalse(Host.top() instanceof RechargeActivity);

		pay("10");
		Host.click("微信支付");
		Host.click("确认支付");
		// WeChat refuses the payment with a toast asking to install the client first.
		assertEquals("请先安装微信客户端", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void historyPageListsAndRefreshesOrders_closeOffersAnotherChannelOnce() throws Exception {
		pay("5");
		Host.click("短信充值");
		Host.click("下一步");
		Host.click("确认支付");
		String id = PayServer.lastOrder();
		Host.click("关闭");
		// Closing right after the SMS order leaves RechargeActivity.
		assertFalse(Host.top() instanceof RechargeActivity);

		// The first order's countdown goes on polling it, so the close is tried before it is paid.
		SingleOperateCenter.getInstance().recharge(game, "10", "100金币", null);
		Host.settle();
		hideEntry();
		Host.click("关闭");
		// The unfinished order makes close offer another channel.
		assertEquals("[充值未完成, 本次充值还没有完成。\n换一种方式试试？, 关闭, 换种方式支付]", Host.texts().toString());
		Host.click("换种方式支付");
		// The channel offered is 支付宝.
		assertEquals("支付宝充值", text("sdk_title"));
		Host.back();
		Host.click("我的订单");
		// In the history, the text after the order id is its state.
		List<String> row = Host.texts().subList(Host.texts().indexOf(id), Host.texts().indexOf(id) + 2);
		assertEquals("[" + id + ", 处理中]", row.toString());
		PayServer.markPaid(id);
		// Refresh reports one order, enables its button again and shows the state as 成功.
		Host.click("刷新");
		assertEquals("已刷新1个订单", ShadowToast.getTextOfLatestToast());
		assertTrue(Host.find("ll_refresh_order").isEnabled());
		assertEquals("成功", Host.texts().get(Host.texts().indexOf(id) + 1));
		Host.back();
		// The second close goes straight out: the offer is made once.
		Host.click("关闭");
		assertFalse(Host.top() instanceof RechargeActivity);
	}

	@Test
	public void amountGridAndTypedAmountRules() throws Exception {
		pay("20");
		Host.click("支付宝");
		// At 20 the 10元 cell is disabled and 20元 is preselected.
		assertFalse(Host.find("10元").isEnabled());
		assertTrue(Host.find("20元").isSelected());
		Host.click("50元");
		assertEquals("50", text("sum"));
		EditText input = (EditText) Host.find("input_sum");
		// The last key of 9000 is refused at 900 with the 1-5000 range toast; a leading zero in 05
		// is refused, the field empties and the sum goes back to 20.
		input.getText().append("9000");
		assertEquals("充值金额须在1-5000元之间|900|900", ShadowToast.getTextOfLatestToast() + "|" + input.getText() + "|" + text("sum"));
		input.setText("");
		input.getText().append("05");
		assertEquals("请输入正确的金额||20", ShadowToast.getTextOfLatestToast() + "|" + input.getText() + "|" + text("sum"));
	}

	@Test
	public void pageFactoryByExcessAndAmount_lastUsedCardFirst() throws Exception {
		pay("10");
		Activity page = Host.top();
		// Without excess each paytype gets its Unsup or Hit page; at 7 the card types 72 and 73
		// get no page; with excess they get the Sup or Miss variants.
		RechargeSettings.getSettings().setSupportExcess(false);
		assertTrue(TypeFragmentFactory.create(77, page) instanceof NormalUnsupFragment);
		assertTrue(TypeFragmentFactory.create(72, page) instanceof SingleCardHitFragment);
		assertTrue(TypeFragmentFactory.create(80, page) instanceof SmsHitFragment);
		assertTrue(TypeFragmentFactory.create(710, page) instanceof WyUnsupFragment);
		assertTrue(TypeFragmentFactory.create(73, page) instanceof MultiCardUnsupFragment);
		Order.getInstance().setMoney("7");
		assertNull(TypeFragmentFactory.create(72, page));
		assertNull(TypeFragmentFactory.create(73, page));
		RechargeSettings.getSettings().setSupportExcess(true);
		assertTrue(TypeFragmentFactory.create(77, page) instanceof NormalSupFragment);
		assertTrue(TypeFragmentFactory.create(72, page) instanceof SingleCardMissFragment);
		assertTrue(TypeFragmentFactory.create(80, page) instanceof SmsMissFragment);
		assertTrue(TypeFragmentFactory.create(710, page) instanceof WySupFragment);
		assertTrue(TypeFragmentFactory.create(73, page) instanceof MultiCardMissFragment);

		// Paytype 75 stored as last used makes the card page preselect 电信充值卡.
		PayStateHelper.setType(75);
		PayStateHelper.incrementTimes();
		Host.click("手机充值卡");
		assertTrue(Host.find("电信充值卡").isSelected());
	}

	@Test
	public void amountGridScrolledToItsEnd_cellsShowTheirOwnAmount_andTakeATap() throws Exception {
		pay("30");
		// 32 amounts make the grid scroll; twenty half-height scrolls bring its end into view.
		ChannelRepository.getPayType(80).info.handMoney = "1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,40,50";
		Host.click("短信充值");
		GridView grid = (GridView) Host.find("rmd_gridview");
		for (int i = 0; i < 20; i++) {
			grid.scrollListBy(grid.getHeight() / 2);
		}
		Host.settle();
		TextView thirty = (TextView) Host.find("30元");
		// 30元 is enabled and selected and has the same text colour as 40元 after scrolling.
		assertEquals("true true " + ((TextView) Host.find("40元")).getCurrentTextColor(), thirty.isEnabled() + " " + thirty.isSelected() + " " + thirty.getCurrentTextColor());
		Host.click("50元");
		// Tapping 50元 sets the sum to 50 and clears 30元.
		assertEquals("50 false", text("sum") + " " + Host.find("30元").isSelected());
	}

	@Test
	public void typedAmountHighlightsItsGridItem_whateverTheChannelUnit() throws Exception {
		pay("20");
		// A channel unit other than 元 still highlights the typed amount's 元 cell.
		ChannelRepository.getPayType(77).info.unit = "游币";
		Host.click("支付宝");
		Host.type("input_sum", "100");
		assertTrue(Host.find("100元").isSelected());
	}

	@Test
	public void webDialogsDismissTheirProgressOnRedirect_close_andPayResult() throws Exception {
		pay("10");
		Host.click("支付宝");
		PayTask.answerNext("9000");
		Host.click("确认支付");
		Host.click("sdk_help_link");
		WebView web = (WebView) Host.find("pay_webview");
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.onPageStarted(web, "http://my.paysdk.example/help/article-pay", null);
		Dialog progress = ShadowDialog.getLatestDialog();
		// A redirect starts the next page before the first one finishes.
		client.onPageStarted(web, "http://my.paysdk.example/help/article-pay/", null);
		client.onPageFinished(web, "http://my.paysdk.example/help/article-pay/");
		// The second page's finish must dismiss the dialog that the first start showed.
		assertFalse(progress.isShowing());
		client.onPageStarted(web, "http://my.paysdk.example/help/article-pay", null);
		progress = ShadowDialog.getLatestDialog();
		// The page closes while the help page still loads.
		Host.top().finish();
		Host.settle();
		// Finishing the activity while the page loads must dismiss its progress dialog too.
		assertFalse(progress.isShowing());

		pay("10");
		// recharge reopened the last channel's page over the main page; back returns to the main
		// page.
		Host.back();
		hideEntry();
		Host.click("财付通");
		Host.click("确认支付");
		web = (WebView) Host.find("pay_webview");
		client = shadowOf(web).getWebViewClient();
		client.onPageStarted(web, "https://m.paysdk.example/pay", null);
		progress = ShadowDialog.getLatestDialog();
		client.onPageFinished(web, "https://m.paysdk.example/pay");
		// The notify URL with ac=display and the order id is the pay result, which closes the web
		// dialog's progress.
		client.onPageStarted(web, "https://m.paysdk.example/notify?ac=display&order=" + PayServer.lastOrder(), null);
		Host.settle();
		// Hidden is not enough: a hidden dialog's window stays on the screen's window list.
		assertFalse(progress.getWindow().getDecorView().isAttachedToWindow());
	}

	@Test
	public void pagesQueuedWhileStateIsSaved_onlyTheLastIsShown_onEachResume() throws Exception {
		pay("10");
		// A separate RechargeActivity is saved and stopped, so both pushes are queued rather than
		// shown.
		ActivityController<RechargeActivity> controller = Robolectric.buildActivity(RechargeActivity.class).setup();
		RechargeActivity page = controller.get();
		controller.pause().stop().saveInstanceState(new Bundle());
		page.pushFragment(TypeFragmentFactory.create(77, page), 77);
		page.pushFragment(TypeFragmentFactory.create(76, page), 76);
		controller.restart().resume();
		Host.settle();
		// A second stop and resume finds no page left to show.
		controller.pause().stop().saveInstanceState(new Bundle()).restart().resume();
		Host.settle();
		// Only 76, the last push, was shown.
		assertEquals(76, page.getMode());
	}

	@Test
	public void retryOfferedOnAResultPage_backFromTheOfferedPageGoesToTheMainPage() throws Exception {
		// The first payment with extra E1 is paid on the server before the page is closed.
		SingleOperateCenter.getInstance().recharge(game, "10", "100金币", "E1");
		Host.settle();
		hideEntry();
		Host.click("支付宝");
		PayTask.answerNext("9000");
		Host.click("确认支付");
		PayServer.markPaid(PayServer.lastOrder());
		Host.click("关闭");
		// The last used channel's page opens on top of the main page; the extra belongs to a paid order now, so the mark check ends this payment on a result page.
		SingleOperateCenter.getInstance().recharge(game, "10", "100金币", "E1");
		Host.settle();
		hideEntry();
		// Back from the result page brings the retry offer, and back from the offered page returns
		// to the main page with 充值中心.
		Host.click("确认支付");
		Host.back();
		Host.click("换种方式支付");
		Host.back();
		assertNotNull(Host.find("充值中心"));
	}
}

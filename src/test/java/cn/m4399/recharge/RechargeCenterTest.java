/*
 * Exercises the recharge library directly. Each pay call applies console settings, builds a
 * RechargeCenter whose listener records finished results and delivered orders as strings, passes a
 * parameter map, and settles the main looper. PayServer's static switches (down, configReply,
 * replyUid) shape the server's replies and are reset after each test, while its ORDERS, NOTICES
 * and lastOrder record what the library sent. Helpers choose payment items by name, list item
 * names and order ids, and take a card payment through the pay site to its status URL. The tests
 * cover config loading and fallback, catalogue filtering, order parameters and sign, SMS timers,
 * history refresh, and delivery only after payment.
 */
package cn.m4399.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.telephony.SmsManager;
import android.text.format.Time;
import android.util.SparseArray;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.Toast;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.cocos2dx.lua.Host;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import cn.m4399.common.ProgressDialog;
import cn.m4399.recharge.control.strategy.sign.SignUtils;
import cn.m4399.recharge.model.ChannelInfo;
import cn.m4399.recharge.model.PaymentItem;
import cn.m4399.recharge.model.callbacks.OnPayFinishedListener;
import cn.m4399.recharge.model.order.HistoryOrder;
import cn.m4399.recharge.model.order.Order;
import cn.m4399.recharge.model.order.OrderState;
import cn.m4399.recharge.provider.ChannelRepository;
import cn.m4399.recharge.provider.PayCONST;
import cn.m4399.recharge.provider.PayConfigLoader;
import cn.m4399.recharge.provider.PayIcoVector;
import cn.m4399.recharge.provider.order.OrderListener;
import cn.m4399.recharge.provider.order.OrderManager;
import cn.m4399.recharge.ui.activity.RechargeActivity;
import cn.m4399.recharge.utils.common.FtnnIOUtils;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.PropertyUtils;
import standin.PayServer;

/**
 * Recharge as the operate library drives it: console settings, a RechargeCenter with the game's
 * listener, pay(uid, subject, je, extra, jelock, device_info).
 */
@RunWith(RobolectricTestRunner.class)
public class RechargeCenterTest {
    /**
     * Each entry is the success flag and the result code, e.g. "false 3008".
     */
    private final List<String> finished = new ArrayList<String>();
    /**
     * Each entry is the success flag and the porder taken from the order's text.
     */
    private final List<String> delivered = new ArrayList<String>();
    private RechargeCenter center;

    /**
     * The switches are static, so a test that takes the server down or changes a reply would
     * otherwise affect the next test.
     */
    @After
    public void serverUp() {
        PayServer.down = false;
        PayServer.configReply = null;
        PayServer.replyUid = null;
    }

    private static void settings(int porderLifeTime) {
        // -1 is passed as primarySms; only the catalogue test passes a real channel id.
        settings(porderLifeTime, -1);
    }

    private static void settings(int porderLifeTime, int primarySms) {
        // create() applies the settings: game union 1001, key gk01, and currency 金币 at a ratio of
        // 100, as a console game.
        new RechargeSettings.Builder().setGameName("测试游戏").setGameUnion("1001").setGameKey("gk01")
                .setGameCurrency("金币", 100).setIsConsoleGame(true).setPrimarySms(primarySms).setPorderLifeTime(porderLifeTime).create();
    }

    /**
     * Every call applies settings with a life time of 0 and builds a new center on the top
     * activity, replacing the previous one, with excess payment off and jelock 1.
     */
    private void pay(String amount, String extra) {
        Activity activity = Host.top();
        settings(0);
        center = new RechargeCenter(activity, new OnPayFinishedListener() {
            @Override
            public void onPayFinished(boolean success, int code, String msg, RechargeOrder order) {
                finished.add(success + " " + code);
            }

            @Override
            public boolean notifyDeliverGoods(boolean success, RechargeOrder order) {
                // The regex keeps only the text between "porder=" and the next comma of the
                // order's toString.
                delivered.add(success + " " + order.toString().replaceAll(".*porder=([^,]*),.*", "$1"));
                return true;
            }
        });
        center.setSupportExcess(false);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", "10086001");
        params.put("subject", amount + " 金币");
        params.put("je", amount);
        params.put("extra", extra);
        params.put("jelock", "1");
        params.put("device_info", "{}");
        center.pay(activity, params);
        Host.settle();
    }

    /** Clicks a payment item of the main page's grid by name (the grid lays out only the rows that fit the page). */
    private static void choose(String name) {
        // Only rows the grid has laid out are its items, so the loop walks the adapter count and
        // clicks each position whose name matches.
        GridView grid = (GridView) Host.find("payment_gridview");
        for (int i = 0; i < grid.getCount(); i++) {
            if (((PaymentItem) grid.getItemAtPosition(i)).name.equals(name)) {
                grid.performItemClick(null, i, i);
            }
        }
        Host.settle();
    }

    private static List<String> names(SparseArray<PaymentItem> items) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < items.size(); i++) {
            names.add(items.valueAt(i).name);
        }
        return names;
    }

    private static List<String> orders(HistoryOrder[] records) {
        List<String> ids = new ArrayList<String>();
        for (HistoryOrder record : records) {
            ids.add(record.getPayOrder());
        }
        return ids;
    }

    /** A junka card payment up to the pay site's status page, where the web dialog reports it; the order id. */
    private String payByCard(String extra) throws Exception {
        pay("50", extra);
        choose("骏网一卡通");
        Host.type("serial", "1234567890123456");
        Host.type("passwd", "6543210987654321");
        Host.click("goto_pay");
        WebView web = (WebView) Host.find("pay_webview");
        // The \A delimiter makes next() return the whole page the web view last loaded as one
        // string.
        String page = new Scanner(new URL(shadowOf(web).getLastLoadedUrl()).openStream(), "UTF-8").useDelimiter("\\A").next();
        // The greedy match takes the page's last href; starting that URL on the client acts as the
        // navigation that makes the web dialog report the payment.
        shadowOf(web).getWebViewClient().onPageStarted(web, page.replaceAll("(?s).*href=\"([^\"]*)\".*", "$1"), null);
        Host.settle();
        return PayServer.lastOrder();
    }

    @Test
    public void payConfigLoadsFromTheServerAndFallsBackToTheStoredCopy() throws Exception {
        // A null config with the server down, then an empty reply, both end with 3008 and leave
        // the game on top, since there is no stored copy yet.
        Activity game = Host.start();
        PayConfigLoader.getInstance().setPayConfig(null);
        PayServer.down = true;
        pay("60", null);
        PayServer.down = false;
        PayServer.configReply = "";
        pay("60", null);
        assertEquals(Arrays.asList("false 3008", "false 3008"), finished);
        assertEquals(game, Host.top());

        // A normal reply opens RechargeActivity and stores the config text under
        // rec_sdk/pay_config, key pay_config_content.
        PayServer.configReply = null;
        pay("60", null);
        Activity first = Host.top();
        assertTrue(first instanceof RechargeActivity);
        assertEquals(PayServer.payConfig().toString(),
                new PropertyUtils(game, "rec_sdk", "pay_config").getProperty("pay_config_content", null));

        // A truncated JSON reply still opens a new page, and the stored copy stays equal to the
        // server's config, so the stored copy is used.
        PayServer.configReply = "{\"77\":";
        pay("60", null);
        Activity second = Host.top();
        assertTrue(second instanceof RechargeActivity && second != first);
        assertEquals(PayServer.payConfig().toString(),
                new PropertyUtils(game, "rec_sdk", "pay_config").getProperty("pay_config_content", null));

        // With the server down again the page still opens from the stored copy, and finished stays
        // at the two failures from the start.
        PayServer.down = true;
        pay("60", null);
        assertTrue(Host.top() instanceof RechargeActivity && Host.top() != second);
        assertEquals(2, finished.size());
    }

    @Test
    public void aLogFlagFileOfPlainTextIsNotTakenForALength() throws Exception {
        Host.device();
        Time today = new Time();
        today.setToNow();
        // The flag file is named from today's year, month (Time.month counts from 0) and day; its
        // content is text, not a number, and start must still succeed.
        File flag = FtnnIOUtils.getExternalFile(today.year + "-" + today.month + "-" + today.monthDay);
        Files.write(flag.toPath(), "日志级别：详细".getBytes("UTF-8"));
        try {
            assertTrue(Host.start() != null);
        } finally {
            flag.delete();
        }
    }

    @Test
    public void overlappingConfigLoadsEachCloseTheirProgressDialog() throws Exception {
        Activity game = Host.start();
        settings(0);
        // Two loads overlap; after settling, no ProgressDialog may remain showing, so each load
        // must close its own dialog.
        PayConfigLoader.getInstance().load(game, true, null);
        PayConfigLoader.getInstance().load(game, true, null);
        Host.settle();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
    }

    @Test
    public void catalogueAndMenuFollowTheAmountAndTheExcessSetting() throws Exception {
        Host.start();
        pay("60", null);
        // For 60 without excess the grid holds four items.
        assertEquals(4, ((GridView) Host.find("payment_gridview")).getCount());
        // Paytypes 79 and 84 are absent from the repository, 80 is present, and 72 is disabled at
        // this amount.
        assertNull(ChannelRepository.getPayType(79));
        assertNull(ChannelRepository.getPayType(84));
        assertNotNull(ChannelRepository.getPayType(80));
        ChannelInfo unicomCard = ChannelRepository.getPayType(74);
        assertEquals("联通充值卡 手机充值卡充值 10010", unicomCard.info.label + " " + unicomCard.info.channel + " " + unicomCard.info.hotline);
        assertFalse(ChannelRepository.getPayType(72).enabled);
        List<String> web = Arrays.asList("支付宝", "微信支付", "财付通", "网银");
        // filterIcos follows the amount: 60 gives the four web channels, 30 adds the cards and SMS
        // for eight, and 4000 leaves only 支付宝 and 网银.
        assertEquals(web, names(PayIcoVector.filterIcos("60")));
        assertEquals(Arrays.asList("支付宝", "微信支付", "财付通", "网银", "骏网一卡通", "手机充值卡", "一卡通", "短信充值"),
                names(PayIcoVector.filterIcos("30")));
        assertEquals(Arrays.asList("支付宝", "网银"), names(PayIcoVector.filterIcos("4000")));

        // With excess on, the cards join at 60 but SMS does not; updateEnabled("60") enables 72
        // and disables 80, and 600 gives the web four again.
        center.setSupportExcess(true);
        assertEquals(Arrays.asList("支付宝", "微信支付", "财付通", "网银", "骏网一卡通", "手机充值卡", "一卡通"),
                names(PayIcoVector.filterIcos("60")));
        ChannelRepository.updateEnabled("60");
        assertTrue(ChannelRepository.getPayType(72).enabled);
        assertFalse(ChannelRepository.getPayType(80).enabled);
        assertEquals(web, names(PayIcoVector.filterIcos("600")));

        // A primary SMS channel outside the operators' three takes the SMS labels that the paytype list gives id -1.
        JSONObject config = PayServer.payConfig();
        // Config entry 79 is copied under 85 so that 85 can be set as the primary SMS channel.
        config.put("85", config.get("79"));
        settings(0, 85);
        try {
            center.init(config);
            assertEquals("短信充值", ChannelRepository.getPayType(85).info.label);
        } finally {
            // init with a primary SMS channel changes the static SMS_EXTENTION, so it is put back
            // for later tests.
            PayCONST.SMS_EXTENTION = PayCONST.SMS_NONE;
        }
    }

    @Test
    public void orderRequestCarriesItsParamsAndSign() throws Exception {
        Host.start();
        pay("60", "G-60");
        choose("支付宝");
        Host.click("确认支付");

        String id = PayServer.lastOrder();
        Map<String, String> sent = PayServer.ORDERS.get(id);
        Order order = Order.getInstance();
        // The phone 13800000001 is not among the pay params, and the subject arrives as 60金币
        // without the space.
        assertEquals("77 1001 测试游戏 测试游戏 60 1 60金币 10086001 13800000001 G-60",
                sent.get("pay_type") + " " + sent.get("game_union") + " " + sent.get("game_name") + " " + sent.get("body") + " "
                        + sent.get("pay_money") + " " + sent.get("jelock") + " " + sent.get("subject") + " " + sent.get("uid") + " "
                        + sent.get("phone") + " " + sent.get("extra"));
        assertEquals(order.getMark(), sent.get("mark"));
        // The mark's device UUID keeps the device id's hash whatever the sign of the SIM serial's hash.
        String[] payer = SignUtils.nativeDecode(order.getMark()).split("\\|");
        assertEquals("867530900000001".hashCode(), (int) (UUID.fromString(payer[1]).getLeastSignificantBits() >>> 32));
        // sdk_sign must equal the order's sign over pay type 77.
        assertEquals(order.sign("77"), sent.get("sdk_sign"));
        // The Alipay client answers unpaid: a failed result, stored as failed.
        assertEquals("false 4000", finished.get(finished.size() - 1));
        // getRecords()[0] is taken as this order's record, stored as FAILED.
        HistoryOrder stored = OrderManager.getInstance().getRecords()[0];
        assertEquals(id + " " + OrderState.FAILED, stored.getPayOrder() + " " + stored.getState());
    }

    @Test
    public void consoleOrderWhoseReplyNamesAnotherUidFailsOnce() throws Exception {
        Host.start();
        // The reply names 10086002 while 10086001 was sent; exactly one toast must report the
        // mismatch.
        PayServer.replyUid = "10086002";
        pay("60", null);
        choose("支付宝");
        Host.click("确认支付");
        List<String> toasts = new ArrayList<String>();
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            // The toast's text is read from the shadow's field "text" by reflection.
            toasts.add(ReflectionHelpers.<String>getField(shadowOf(toast), "text"));
        }
        assertEquals(Arrays.asList("下单失败（用户身份信息异常）"), toasts);
    }

    @Test
    public void smsSendErrorIsReportedAndTheTimeoutTimerEndsWithItsTask() throws Exception {
        Host.start();
        // Baseline TimerThread count; both payments must bring it back to this number.
        int timers = Host.threads("java.util.TimerThread").size();
        // A NO_SERVICE send result fails the payment with code 6, and no timeout timer may be left
        // running.
        Host.smsResult = SmsManager.RESULT_ERROR_NO_SERVICE;
        pay("10", null);
        choose("短信充值");
        Host.click("下一步");
        Host.click("确认支付");
        assertEquals("false 6", finished.get(finished.size() - 1));
        assertEquals(timers, Host.threads("java.util.TimerThread").size());

        // A successful send starts the countdown, and its timer thread must end on its own once
        // its task is done.
        Host.smsResult = Activity.RESULT_OK;
        pay("10", null);
        choose("短信充值");
        Host.click("下一步");
        Host.click("确认支付");
        assertTrue(Host.find("left_time_text").isShown());
        Host.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Host.threads("java.util.TimerThread").size() == timers;
            }
        });
    }

    @Test
    public void orderHistoryKeepsLiveOrdersAndRefreshFindsPaidOnes() throws Exception {
        Host.start();
        // Level 2 while paying makes the signing log the order; level 4 is set back afterwards,
        // and the loop checks that no log carries the card password.
        FtnnLog.setLogLevel(2);
        String id = payByCard(null);
        FtnnLog.setLogLevel(4);
        // Signing the card order logs it without the card's password.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.tag + ": " + item.msg, item.msg.contains("6543210987654321"));
        }
        // The OLD order is dated 7200 s back, twice the life time of 3600: both orders stay
        // PROCESSING, but getRecords drops OLD.
        settings(3600);
        OrderManager store = OrderManager.getInstance();
        HistoryOrder old = new HistoryOrder("10086001", "", "测试游戏", "1001", "", "77", "m", "10", "s",
                String.valueOf(System.currentTimeMillis() - 7200 * 1000L), "OLD" + id, 3);
        store.save(old);
        assertTrue(orders(store.getRecordsByState(OrderState.PROCESSING)).containsAll(Arrays.asList(id, "OLD" + id)));
        List<String> kept = orders(store.getRecords());
        assertTrue(kept.contains(id) && !kept.contains("OLD" + id));

        final List<String> refreshed = new ArrayList<String>();
        OrderListener listener = new OrderListener() {
            @Override
            public void onRefreshStart() {
            }

            @Override
            public void onTransaction(HistoryOrder order) {
                refreshed.add(order.getPayOrder());
            }

            @Override
            public void onTransactionFinished(int total) {
                refreshed.add("total " + total);
            }
        };
        // The first refresh finds nothing paid ("total 0"); after markPaid the second reports the
        // id and then "total 1", and the record turns SUCCESS.
        store.refresh(listener);
        Host.settle();
        PayServer.markPaid(id);
        store.refresh(listener);
        Host.settle();
        assertEquals(Arrays.asList("total 0", id, "total 1"), refreshed);
        assertTrue(orders(store.getRecordsByState(OrderState.SUCCESS)).contains(id));
    }

    @Test
    public void consoleOrderIsDeliveredOnlyAfterItIsPaid() throws Exception {
        Host.start();
        String id = payByCard("G-50");
        // A card order whose page reports it before it is paid finishes with 5004, and 7 s later
        // it is still not delivered.
        assertEquals("false 5004", finished.get(finished.size() - 1));
        Thread.sleep(7000);
        Host.settle();
        assertFalse(delivered.contains("true " + id));

        // Once paid, polling delivers it, stores SUCCESS and posts a notice of mark|uid to the
        // server.
        PayServer.markPaid(id);
        final String paid = "true " + id;
        Host.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return delivered.contains(paid);
            }
        });
        assertEquals(id + " " + OrderState.SUCCESS, OrderManager.getInstance().getRecords()[0].getPayOrder() + " "
                + OrderManager.getInstance().getRecords()[0].getState());
        assertTrue(PayServer.NOTICES.contains(Order.getInstance().getMark() + "|10086001"));

        // The same game order cannot be paid twice: the extra-mark check refuses it before any order.
        pay("60", "G-50");
        choose("支付宝");
        Host.click("确认支付");
        // lastOrder is unchanged, so no new order was made for the second G-50 payment.
        assertEquals(id, PayServer.lastOrder());
        assertTrue(Host.texts().toString().contains("该订单已支付"));

        // An order that the server reports failed is stored as failed and not delivered.
        String failed = payByCard("G-51");
        // paid = 2 makes the server report the order failed.
        PayServer.ORDERS.get(failed).put("paid", "2");
        Host.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return orders(OrderManager.getInstance().getRecordsByState(OrderState.FAILED)).contains(failed);
            }
        });
        assertFalse(delivered.contains("true " + failed));
    }
}

/*
 * Models a pending payment: a user, a signer, and the mark, money, subject and extra strings that
 * go into a signed request. initFromMap fills one shared instance from caller parameters, choosing
 * a console or online user with a matching signer, and getInstance hands that instance out
 * afterwards. An order can then be signed with a key, turned into RechargeOrder values, or
 * recorded as a HistoryOrder in the processing state.
 */
package cn.m4399.recharge.model.order;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import cn.m4399.recharge.RechargeOrder;
import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.control.strategy.sign.ConsoleOrderSigner;
import cn.m4399.recharge.control.strategy.sign.OnlineOrderSigner;
import cn.m4399.recharge.control.strategy.sign.OrderSigner;
import cn.m4399.recharge.model.order.user.User;
import cn.m4399.recharge.provider.DeviceInfo;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.StringUtils;

import java.util.HashMap;
import java.util.UUID;

public class Order {

    private static Order instance;
    protected User user;
    protected OrderSigner signer;
    protected String mark, money, subject, extra;

    /**
     * Placeholders stand in until initFromMap runs; user, signer and extra stay null, so getToken,
     * setUid and createHistoryOrder throw NullPointerException on an order that was never filled.
     */
    protected Order() {
        mark = "";
        money = "(money)";
        subject = "(subject)";
    }

    protected Order(User user, OrderSigner signer, String mark, String money, String subject,
                    String extra) {
        this.user = user;
        this.signer = signer;

        this.extra = extra;
        this.mark = mark;
        this.money = money;
        this.subject = subject;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Returns a plain Order even on a CardOrder or NetBankOrder, so subclass fields are not
        // carried over.
        return copy();
    }

    public HistoryOrder createHistoryOrder(String ctype, String porder) {
        String gameName = RechargeSettings.getSettings().getGameName();
        String gameUnion = RechargeSettings.getSettings().getGameUnion();

        // The trailing 3 is OrderState.PROCESSING; uname and server are left empty here even for
        // online users.
        return new HistoryOrder(user.getUid(),/* uname */"",
                gameName,
                gameUnion,/* server */"",
                ctype,
                mark,
                money,
                subject,
                porder,
                /* state */3);
    }

    public HistoryOrder createHistoryOrderByType(int type, String porder) {
        // Passing PayCONST.JUNKA, 72, gives ctype "72", the same text as TYPE_JUNKA.
        return createHistoryOrder(String.valueOf(type), porder);
    }

    public static Order getInstance() {
        if (instance == null)
            instance = new Order();

        return instance;
    }

    /**
     * Writes into the shared instance, creating it if needed, and returns that instance rather
     * than this, whichever Order it is called on.
     */
    public Order initFromMap(HashMap<String, String> maps) {
        if (instance == null)
            instance = new Order();

        boolean isConsole = RechargeSettings.getSettings().isConsoleGame();
        String token = maps.get("token");
        String uname = maps.get("uname");
        String uid = maps.get("uid");
        String server = maps.get("server");

        // The online path needs all four of token, uname, uid and server, while a console game
        // needs only uid; every other combination throws, so a non-console map with uid but no
        // token throws.
        if (isConsole || token == null || uname == null || uid == null || server == null) {
            if (isConsole && uid != null) {
                instance.user = User.createConsoleUser(uid);
                instance.signer = new ConsoleOrderSigner();
                // The console mark is derived from the uid and a device UUID instead of being read
                // from the map.
                instance.mark = signer.getMark(uid, generateDeviceUuid());

            } else {
                throw new IllegalArgumentException(
                        "Sorry, you must provide 'uid' to create User at least.");
            }

        } else {
            instance.user = User.createOnlineUser(token, uname, uid, server);
            instance.signer = new OnlineOrderSigner();
            // There is a 'mark' for online.
            instance.mark = maps.get("mark");
        }

        // Money is read from the "je" key; missing keys leave money, subject or extra null.
        instance.money = maps.get("je");
        instance.subject = maps.get("subject");
        instance.extra = maps.get("extra");

        return instance;
    }

    public RechargeOrder toRechargeOrder() {
        // Type and pay order number are left null here; toRechargeOrderWithId supplies both.
        return new RechargeOrder(null, null, getMoney(), getSubject());
    }

    public RechargeOrder toRechargeOrderWithId(int type, String porder) {
        return new RechargeOrder(String.valueOf(type), porder, getMoney(), getSubject());
    }

    public String sign(String privateKey) {
        // Without a signer, as after the default constructor or in the subclass copies, the error
        // is logged and null is returned.
        if (signer == null) {
            FtnnLog.e("Order", "Order signer is null!");
            return null;
        }
        // Logs the order without the user's token or a card's number and password.
        FtnnLog.v("Order", "Sign order: " + privateKey + ", " + mark + ", " + money + ", " + subject);
        return signer.sign(privateKey, this);
    }

    public Order copy() {
        // Signer and mark come from the shared instance, the other fields from this order.
        return new Order(user, instance.signer, instance.mark, money, subject, extra);
    }

    public String getToken() {
        // A ConsoleUser inherits User.getToken, which throws UnsupportedOperationException; the
        // same holds for getUname and getServer.
        return user.getToken();
    }

    public String getUname() {
        return user.getUname();
    }

    public String getUid() {
        // Only this getter tolerates a missing user, returning an empty uid.
        return user != null ? user.getUid() : "";
    }

    public void setUid(String uid) {
        user.setUid(uid);
    }

    public String getServer() {
        return user.getServer();
    }

    public String getMark() {
        return mark;
    }

    public String getMoney() {
        return money;

    }

    public int getMoneyInt() {
        return StringUtils.str2Int(money, -1);
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getExtra() {
        return extra;
    }

    // Builds a device-bound UUID from the device id, the Android id and the SIM serial number.
    private String generateDeviceUuid() {
        final Context context = DeviceInfo.getAppContext();
        final TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony service the console mark is derived from an empty string.
        if (tm == null) return "";

        final String tmDevice, androidId, tmSerial;
        // String concatenation turns a null id into the text "null", so each part always has a
        // hash.
        tmDevice = "" + tm.getDeviceId();
        androidId =
                ""
                        + Settings.Secure.getString(
                        context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
        tmSerial = "" + tm.getSimSerialNumber();
        // The Android id hash forms the high 64 bits. The low 64 bits hold the device id hash
        // shifted up by 32, ORed with the serial hash taken unsigned.
        final UUID deviceUuid =
                new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32)
                        | (tmSerial.hashCode() & 0xffffffffL));

        return deviceUuid.toString();
    }

    @Override
    public String toString() {
        return "Order: [" + user + ", " + mark + ", " + money + ", " + subject + "]";
    }

}

/*
 * Keeps payment state in two places. Launch count, payment times and last type persist through a
 * PropertyUtils store that init creates, while ready, retried and restricted live only in static
 * fields for the life of the process. init must run before any property method, since props is
 * null until then; DeviceInfo.init calls it.
 */
package cn.m4399.recharge.provider;

import android.content.Context;

import cn.m4399.recharge.utils.common.PropertyUtils;
import cn.m4399.recharge.utils.common.StringUtils;
import cn.m4399.recharge.utils.common.SystemUtils;

public class PayStateHelper {

    private static PropertyUtils props;
    private static boolean ready = false;
    private static boolean retried = false;
    private static boolean restricted = false;

    public static void init(Context context) {
        props = new PropertyUtils(context, "rec_config", "history");
    }

    public static void setReady(boolean isReady) {
        ready = isReady;
    }

    public static boolean isReady() {
        return ready;
    }

    /**
     * True when no launch count is stored or the stored count is 1. Once incrementLaunch raises
     * the count to 2, this returns false.
     */
    public static boolean isFirstLaunch() {
        String isFirst = getProperty("launch", null);
        return isFirst == null || StringUtils.str2Int(isFirst, 0) == 1;
    }

    public static void incrementLaunch() {
        String numBeforeStr = getProperty("launch", "0");
        // A stored count that cannot be read counts as 0, so the next write stores 1.
        int numBefore = StringUtils.str2Int(numBeforeStr, 0);
        setProperty("launch", String.valueOf(numBefore + 1));
    }

    public static void incrementTimes() {
        // Example: a stored "4" becomes "5", and a missing value becomes "1".
        int times = getTimes();
        setProperty("times", String.valueOf(times + 1));
    }

    public static int getTimes() {
        String timesStr = getProperty("times", null);
        return timesStr != null ? StringUtils.str2Int(timesStr, 0) : 0;
    }

    public static void setType(int type) {
        setProperty("type", String.valueOf(type));
    }

    public static int getType() {
        String typeStr = getProperty("type", null);
        // A missing or unreadable type gives PayCONST.NONE.
        return typeStr != null ? StringUtils.str2Int(typeStr, PayCONST.NONE) : PayCONST.NONE;
    }

    /**
     * Non-zero once a channel has been paid with, so the last one can be offered first.
     */
    public static int getLastChannelFlag() {
        // Returns the times count itself, so any recorded payment makes the flag non-zero.
        return getTimes();
    }

    /**
     * The offer to pay another way is made once, until a payment succeeds.
     */
    public static boolean canRetry() {
        return !retried;
    }

    public static void markRetried() {
        retried = true;
    }

    public static void clearOrderState() {
        // Resets only retried, so the launch count, times and type are kept.
        retried = false;
    }

    /**
     * Re-reads whether SMS payment is restricted: no SIM of a known operator.
     */
    public static void refresh() {
        // restricted stays false until this runs, and this needs DeviceInfo's context to be set.
        restricted = SystemUtils.getSMSType(DeviceInfo.getAppContext()) == PayCONST.SMS_NONE;
    }

    public static boolean isRestricted() {
        return restricted;
    }

    private static String getProperty(String key, String defaultVal) {
        return props.getProperty(key, defaultVal);
    }

    private static void setProperty(String key, String value) {
        props.setProperty(key, value);
    }
}

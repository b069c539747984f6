/*
 * Groups payment channels from server JSON into display items keyed by each channel's sdk_rank,
 * and merges channels that share a rank into one PaymentItem. filterIcos sets each item's enabled
 * flag for an amount and rebuilds enabledIcos as a dense list, indexed from 0, of the enabled
 * items in rank order. Both maps are static, so the items one instance loads are the ones
 * filterIcos and DeviceInfo.getNextMode see.
 */
package cn.m4399.recharge.provider;

import android.util.SparseArray;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.model.PaymentItem;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;
import cn.m4399.recharge.utils.common.SystemUtils;

import java.util.Iterator;

import org.json.JSONObject;

public class PayIcoVector {

    /**
     * Keyed by sdk_rank. SparseArray keeps its keys sorted, so iterating goes from the lowest rank
     * up.
     */
    private static SparseArray<PaymentItem> payIcos;
    /**
     * Enabled items at positions 0 to n-1, replaced as a whole on each refresh.
     */
    private static SparseArray<PaymentItem> enabledIcos;

    public PayIcoVector() {
        payIcos = new SparseArray<PaymentItem>();
    }

    public boolean load(JSONObject jsonTypes) {
        if (payIcos == null) {
            payIcos = new SparseArray<PaymentItem>();
        }

        boolean loaded = true;
        try {
            Iterator<String> keys = jsonTypes.keys();

            while (keys.hasNext()) {
                String key = keys.next();

                // A non-numeric key throws and ends the whole load, leaving earlier items in place
                // and making loaded false.
                int id = Integer.parseInt(key);
                // 解析信息
                JSONObject jsonObject = jsonTypes.optJSONObject(key);
                // A missing sdk_rank reads as 0. A value that is not an object makes jsonObject
                // null, and the throw that follows ends the load.
                int rank = jsonObject.optInt("sdk_rank");
                // Skip channels that do not apply here
                if (PayCONST.SMS_SET.contains(id)
                        && id != SystemUtils.getSMSType(DeviceInfo.getAppContext())
                        || id == PayCONST.SMS_YIDONG_DEP
                        || RechargeSettings.getSettings().isConsoleGame() && id == PayCONST.YOUBI) {
                    continue;
                }

                // A channel whose rank is already taken joins the existing item with its allowed
                // money and a closing message. That message is the shutdown text when present,
                // else the title template filled with the channel's name.
                if (payIcos.get(rank, null) != null) {
                    String message = jsonObject.isNull("shutdown")
                            ? String.format(FtnnRes.RStringStr("m4399_rec_mt_title"),
                            jsonObject.optString("name"))
                            : jsonObject.optString("shutdown");
                    payIcos.get(rank).addChannel(id,
                            jsonObject.optString("sdk_allow_money"), message);
                } else {
                    payIcos.put(rank, new PaymentItem(id, jsonObject));
                }
            }
        } catch (Exception e) {
            loaded = false;
            FtnnLog.e("PayIcoVector", "Stuff PayIcoVector error: " + e.getMessage());
        }

        // Runs even after a failed parse, so enabledIcos reflects whatever was loaded.
        refreshEnabled();

        return loaded;
    }

    /**
     * Refresh the enabled payments.
     */
    private static void refreshEnabled() {
        // Example: enabled items at ranks 2, 5 and 9 become entries 0, 1 and 2.
        SparseArray<PaymentItem> enabledPays = new SparseArray<PaymentItem>();
        int index = 0;

        for (int i = 0; i < payIcos.size(); i++) {
            PaymentItem paymentItem = payIcos.valueAt(i);
            if (paymentItem == null || !paymentItem.enabled) {
                continue;
            }

            enabledPays.put(index, paymentItem);
            index += 1;
        }

        enabledIcos = enabledPays;
    }

    /**
     * Returns null only when no instance has created payIcos. Otherwise it returns the rebuilt
     * enabled list, which may be empty.
     */
    public static SparseArray<PaymentItem> filterIcos(String money) {
        if (payIcos == null) {
            return null;
        }

        boolean supportExcess = RechargeSettings.getSettings().isSupportExcess();

        for (int i = 0; i < payIcos.size(); i++) {
            PaymentItem paymentItem = payIcos.valueAt(i);

            if (paymentItem == null) {
                continue;
            }

            if (StringUtils.match(money, paymentItem.allowMoney)) {
                // Enable the option that is in supported prices range.
                paymentItem.setEnabled(true);
            } else if (supportExcess) {
                // Get into the range of prices that is supported, check that the
                // current input price edit is no more than the upper limit.
                // Enable the icon for paying, otherwise, disable it.
                paymentItem.setEnabled(isWithinLimit(money, paymentItem.allowMoney));
            } else {
                paymentItem.setEnabled(false);
            }
        }

        refreshEnabled();

        return enabledIcos;
    }

    /**
     * @param money      Current input of the price.
     * @param allowMoney The supported price limit string.
     * @return True if the price being paid is not above the highest supported price.
     */
    private static boolean isWithinLimit(String money, String allowMoney) {
        boolean withinLimit = false;

        if (null != allowMoney) {
            // Parts are read from last to first, and unreadable parts count as 0. Example: money
            // "80" with "1-50,100" gives a max of 100, so the result is true, while "200" gives
            // false. There is no lower bound, unlike isInRange, so "0" passes. money must be a
            // plain integer, or parseInt throws.
            String[] matchsAllowMoney = allowMoney.split(",|-");
            int allowMax = -1;
            for (int lenIndex = matchsAllowMoney.length; lenIndex > 0; lenIndex--) {
                int numCurrent = StringUtils.str2Int(
                        matchsAllowMoney[lenIndex - 1], 0);
                allowMax = (allowMax <= numCurrent) ? numCurrent : allowMax;
            }

            if (Integer.parseInt(money) <= allowMax) {
                withinLimit = true;
            }
        }

        return withinLimit;
    }
}

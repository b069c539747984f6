/*
 * Builds a static map of payment channels keyed by numeric type id. Server JSON creates the
 * entries first, then a bundled raw XML resource adds labels, units, page titles, install hints
 * and hotlines to them. Because the map is static, lookups and updateEnabled work for any caller
 * once a repository has loaded, and constructing a new instance replaces the map for everyone.
 * updateEnabled then switches each channel on or off for an entered amount, by its allowed-money
 * string or, when excess amounts are allowed, by its highest listed price.
 */
package cn.m4399.recharge.provider;

import android.util.SparseArray;
import android.util.Xml;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.model.ChannelInfo;
import cn.m4399.recharge.model.PayTypeInfo;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;
import cn.m4399.recharge.utils.common.SystemUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ChannelRepository {

    /**
     * Shared by all instances and the static methods, and keyed by the integer parsed from each
     * channel's JSON key.
     */
    private static SparseArray<ChannelInfo> payTypes;

    public ChannelRepository() {
        payTypes = new SparseArray<ChannelInfo>();
    }

    /**
     * Both steps run even when the JSON step fails, so the XML details are still applied, and the
     * result is true only if both succeed. The JSON must be read first, because the XML pass looks
     * up the channels that this step puts into the map.
     */
    public boolean loadFromJson(JSONObject jsonTypes) {
        if (payTypes == null) {
            payTypes = new SparseArray<ChannelInfo>();
        }

        boolean memoryTypesReady = parseJsonTypes(jsonTypes);

        // 本地 XML 通道配置
        boolean xmlTypesReady = loadFromXml();

        return memoryTypesReady && xmlTypesReady;
    }

    /**
     * Adds one ChannelInfo per JSON key, skipping null values and channels excluded on this
     * device. Any exception stops the loop and returns false, and entries added before it stay in
     * the map.
     */
    private boolean parseJsonTypes(JSONObject jsonTypes) {
        try {
            Iterator<String> keys = jsonTypes.keys();

            while (keys.hasNext()) {
                String key = keys.next();

                // May no such types json info.
                if (jsonTypes.isNull(key)) {
                    continue;
                }
                int intKey = StringUtils.str2Int(key, -1);

                // Skip channels that do not apply here
                if (PayCONST.SMS_SET.contains(intKey)
                        && intKey != SystemUtils.getSMSType(DeviceInfo
                        .getAppContext())
                        || intKey == PayCONST.SMS_YIDONG_DEP
                        || RechargeSettings.getSettings().isConsoleGame() && intKey == PayCONST.YOUBI) {
                    // Because && binds tighter than ||, a key is skipped when it is an SMS type
                    // other than the device's own SMS type, when it is SMS_YIDONG_DEP, or when it
                    // is YOUBI in a console game.
                    continue;
                }

                // 若无此属性，则置为空
                JSONObject jsonObject = jsonTypes.optJSONObject(key);

                // optJSONObject gives null when the value is not a JSON object, and that null is
                // passed on to PayTypeInfo.
                PayTypeInfo payType = new PayTypeInfo(jsonObject);
                ChannelInfo channelInfo = new ChannelInfo(key, payType);

                // A later key that parses to the same integer replaces the earlier entry.
                payTypes.put(intKey, channelInfo);
            }
        } catch (Exception e) {
            FtnnLog.e("PayTypeVector", "Load recharging online sdk error: " + e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Walks the XML start tag by start tag. Each paytype tag selects the channel that the
     * following detail tags write into, so a detail tag before any paytype throws, and the catch
     * below turns that into false.
     */
    private boolean loadFromXml() {
        InputStream ioStream = DeviceInfo.getAppContext().getResources().openRawResource(getXmlResId());
        XmlPullParser xmlParser = Xml.newPullParser();
        try {
            xmlParser.setInput(ioStream, "UTF-8");
        } catch (XmlPullParserException e) {
            FtnnLog.e("PayTypeVector", "Creat Xml pull paser error: " + e.getMessage());
            return false;
        } catch (Throwable e) {
            // Any other failure while setting the input also returns false, but without a log
            // entry.
            return false;
        }

        try {
            int event = xmlParser.getEventType();
            ChannelInfo channelInfo = null;
            while (event != XmlPullParser.END_DOCUMENT) {
                // getName is null for events that are not tags, and it is only used under
                // START_TAG.
                String tagName = xmlParser.getName();
                switch (event) {
                    case XmlPullParser.START_TAG:
                        if (tagName.equalsIgnoreCase("paytype")) {
                            String currentId = xmlParser.getAttributeValue("",
                                    "id");
                            // An id of -1 stands for the extension SMS channel, but only when an
                            // extension type is set; otherwise -1 is looked up like any other id.
                            if ("-1".equals(currentId)
                                    && PayCONST.SMS_EXTENTION != PayCONST.SMS_NONE) {
                                channelInfo = getPayType(PayCONST.SMS_EXTENTION);
                            } else {
                                channelInfo = getPayTypeById(currentId);
                            }

                            // A paytype with no JSON entry gets a new channel that the XML fills
                            // in, but that channel is never put into the map, so the lookups below
                            // cannot reach its details.
                            if (channelInfo == null) {
                                channelInfo = new ChannelInfo(currentId, new PayTypeInfo());
                            }
                        } else if (tagName.equalsIgnoreCase("shortname")) {
                            // Text values and attributes are resource names, resolved to display
                            // strings through FtnnRes.
                            channelInfo.info.label = FtnnRes.RStringStr(xmlParser.nextText());
                        } else if (tagName.equalsIgnoreCase("unit")) {
                            channelInfo.info.unit = FtnnRes
                                    .RStringStr(xmlParser.nextText());
                        } else if (tagName.equalsIgnoreCase("page")) {
                            String name = xmlParser.getAttributeValue("",
                                    "title");
                            channelInfo.info.channel = FtnnRes.RStringStr(name);
                        } else if (tagName.equalsIgnoreCase("instructiron")) {
                            String url = xmlParser.getAttributeValue("",
                                    "insLink");
                            String title = xmlParser.getAttributeValue("",
                                    "insTitle");
                            // insLink goes into installName and insTitle into installHint.
                            channelInfo.info.installName = FtnnRes.RStringStr(url);
                            channelInfo.info.installHint = FtnnRes.RStringStr(title);
                        } else if (tagName.equalsIgnoreCase("telephone")) {
                            channelInfo.info.hotline = FtnnRes.RStringStr(xmlParser.nextText());
                        }
                        break;
                    default:
                        break;
                }
                // After nextText the parser sits on the element's END_TAG, and next moves on to
                // the following event.
                event = xmlParser.next();
            }
        } catch (Exception e) {
            FtnnLog.e("PayTypeVector", "Load recharging local config error: " + e.getMessage());
            return false;
        } finally {
            try {
                // Closing the stream in finally covers both a normal end and a failed parse.
                ioStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    private int getXmlResId() {
        return FtnnRes.R("m4399_rec_paytype", "raw");
    }

    /**
     * A match with allowMoney enables a channel. Otherwise it is enabled only when excess amounts
     * are supported and isInRange accepts the amount. This reads the static map, so a repository
     * must have been created first.
     */
    public static void updateEnabled(String inputNumStr) {
        // Flag of supporting prices out of the ranges or not.
        boolean supportExcess = RechargeSettings.getSettings().isSupportExcess();

        for (int i = 0; i < payTypes.size(); i++) {
            ChannelInfo channelInfo = payTypes.valueAt(i);

            if (channelInfo == null) {
                continue;
            }

            if (StringUtils.match(inputNumStr, channelInfo.info.allowMoney)) {
                channelInfo.setEnabled(true);
            } else if (supportExcess) {
                // 输入金额不超过此通道上限时为true
                boolean isInRangeEqually = isInRange(inputNumStr, channelInfo.info.allowMoney);
                channelInfo.setEnabled(isInRangeEqually);
            } else {
                channelInfo.setEnabled(false);
            }
        }
    }

    /**
     * Takes the largest number in allowMoney, split on commas and hyphens, using str2Int's
     * fallback of 1 and a floor of 1. Example: amount 30 with allowMoney "10-50,100" gives parts
     * 10, 50 and 100, so the max is 100 and 30 passes. Amount 0 fails the lower bound.
     */
    private static boolean isInRange(String orderPriceAllowStr, String allowMoney) {
        // Enable it if its input value is in range of [1, max value of prices
        // limit].
        // Get the max price supported of this payment.
        int currentOrderPrice = StringUtils.str2Int(orderPriceAllowStr, 1);
        String[] allowStrArray = allowMoney.split(",|-");
        int maxPriceAllow = 1;
        for (int index = 0; index < allowStrArray.length; index++) {
            int priceItem = StringUtils.str2Int(allowStrArray[index], 1);
            maxPriceAllow = (priceItem > maxPriceAllow) ? priceItem
                    : maxPriceAllow;
        }

        // Check if current price trying to pay is valid.
        return (currentOrderPrice <= maxPriceAllow)
                && (currentOrderPrice >= 1);
    }

    /**
     * 通过道类型的id获取通道
     *
     * @param id：充值类型Id
     */
    public static ChannelInfo getPayType(int id) {
        // SparseArray.get returns null for an id that has no entry.
        return payTypes.get(id);
    }

    /**
     * 通过道类型的id获取通道
     *
     * @param id：充值类型Id
     */
    public static ChannelInfo getPayTypeById(String id) {
        // An id that cannot be read as a number takes the fallback -1 as its key.
        int key = StringUtils.str2Int(id, -1);
        return payTypes.get(key, null);
    }
}

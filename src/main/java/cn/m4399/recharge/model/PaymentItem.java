/*
 * Represents one entry in the payment method list, which can group several channel codes under one
 * name. The constructor builds the entry from a channel's icon JSON, and addChannel merges more
 * codes into it, appending their limits and shutdown texts. isMaintaining checks each grouped code
 * through ChannelRepository. The SMS flag and the initial enabled state depend on the PayCONST
 * sets and the device's SMS support.
 */
package cn.m4399.recharge.model;

import cn.m4399.recharge.provider.ChannelRepository;
import cn.m4399.recharge.provider.DeviceInfo;
import cn.m4399.recharge.provider.PayCONST;
import cn.m4399.recharge.utils.common.FtnnRes;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class PaymentItem {
    /** 支付方式名称 */
    public String name;
    /** 支付优先级 */
    public int rank;
    /** 该名称对应的渠道标识集合 */
    public Set<Integer> codes;
    /** 是否启用 */
    public boolean enabled;
    public String icoUrl;
    /** 图标文件名 */
    public String icoName;
    public String handMoney;
    public String allowMoney;
    /** 禁用描述 */
    public String shutdownText;
    /** 开始时间 */
    public String startTime;
    /** 结束时间 */
    public String endTime;
    /** 是否短信充值 */
    public boolean sms;

    public PaymentItem(int key, JSONObject payIcoObject) {
        name = payIcoObject.optString("sdk_name");
        rank = payIcoObject.optInt("sdk_rank");
        codes = new HashSet<>();
        codes.add(key);
        enabled = true;
        // 设备不支持短信支付时禁用短信渠道
        if (PayCONST.SMS_SET.contains(key)
                && DeviceInfo.getSmsType() == PayCONST.SMS_NONE) {
            // enabled was just set to true, so this negation always sets it to false.
            enabled = !enabled;
        }
        icoUrl = payIcoObject.optString("ico_url");
        // Keeps the text after the last slash; with no slash, lastIndexOf gives -1 and the whole
        // string is kept, and an empty URL gives an empty name.
        icoName = icoUrl.substring(icoUrl.lastIndexOf('/') + 1);
        handMoney = payIcoObject.optString("sdk_hand_money");
        allowMoney = payIcoObject.optString("sdk_allow_money");
        if (payIcoObject.isNull("shutdown")) {
            shutdownText = String.format(FtnnRes.RStringStr("m4399_rec_mt_title"),
                    payIcoObject.optString("name"));
        } else {
            shutdownText = payIcoObject.optString("shutdown");
        }
        // Unlike in PayTypeInfo, missing times become empty strings here rather than null.
        startTime = payIcoObject.optString("starttime");
        endTime = payIcoObject.optString("endtime");
        // True for codes in the SMS set and for the SMS extension code.
        sms = PayCONST.SMS_SET.contains(key) || PayCONST.SMS_EXTENTION == key;
    }

    /**
     * 所有包含的支付方式是否均为维护状态。
     *
     * @return 是否维护中。
     */
    public boolean isMaintaining() {
        // Codes without a known ChannelInfo are skipped. Any known channel not in maintenance
        // makes the whole item not in maintenance.
        boolean maintaining = true;
        for (Integer code : codes) {
            ChannelInfo channelInfo = ChannelRepository.getPayType(code);
            // Example: codes {1, 2} where only 1 is maintaining gives false; if no code has a
            // ChannelInfo, the result stays true.
            maintaining = null != channelInfo ? maintaining && channelInfo.isMaintaining() : maintaining;
        }
        return maintaining;
    }

    public void addChannel(int key, String allowMoney, String shutdown) {
        // Example: "10,20" plus "50" gives "10,20,50", and an empty starting value leads with a
        // comma. A duplicate key is stored once in the set, but its texts are still appended.
        this.allowMoney += "," + allowMoney;
        this.shutdownText += "\n" + shutdown;
        codes.add(key);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("PayIco: ");
        buffer.append("[").append(name).append(", ").append(rank).append(", ").append(codes.toString())
                .append(", ").append(enabled).append(", ").append(handMoney).append(", ").append(allowMoney)
                .append(", ").append(icoName).append(", ").append(icoUrl).append(", ").append(startTime)
                .append(", ").append(endTime).append(", ").append(shutdownText).append("]");
        return buffer.toString();
    }
}

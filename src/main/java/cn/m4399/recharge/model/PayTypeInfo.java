/*
 * Describes one payment method parsed from a server JSON object, with defaults for fields the JSON
 * may leave out. The no-arg constructor sets only the initialized fields: empty strings plus the
 * resource-backed unit and hotline. The JSON constructor fills the rest and falls back to the
 * built-in hotline and maintenance-title text when those keys are null or absent. It also derives
 * the three install strings from the SDK name.
 */
package cn.m4399.recharge.model;

import cn.m4399.recharge.utils.common.FtnnRes;

import org.json.JSONObject;

/**
 * 支付方式的描述。
 */
public class PayTypeInfo {

    /** 支付方式 ID */
    public String channel = "";
    public String label = "";
    /**
     * Resolved from resources each time an instance is created, so resource access must be ready
     * first.
     */
    public String unit = FtnnRes.RStringStr("m4399_rec_unit_yuan");
    public String installName = "";
    public String installHint = "";
    public String installTitle = "";
    public String hotline = FtnnRes.RStringStr("m4399_rec_hotline_4399");

    /** SDK 名称 */
    public String sdkName;
    /** SDK 优先级 */
    public int sdkRank;
    /** 支付类型 */
    public int payType;
    /** 该支付方式的 tip 描述 */
    public double tip;
    /** 手续费描述 */
    public String handMoney;
    /** 限额描述 */
    public String allowMoney;
    /** 支付方式描述 */
    public String intro;
    /** 帮助链接 */
    public String helpUrl;
    /** 完成时间 */
    public int finishTime;
    /** 交易未知的描述 */
    public String unknownError;
    /** 状态 */
    public int stat;
    /** 禁用描述 */
    public String shutdownText;
    /** 开始时间 */
    public String startTime;
    /** 结束时间 */
    public String endTime;

    public PayTypeInfo() {
    }

    public PayTypeInfo(JSONObject payTypeObject) {
        this();
        // optString returns an empty string for a missing key, so the string fields set this way
        // are never null; missing ints become 0, and the tip defaults to 0.
        sdkName = payTypeObject.optString("sdk_name");
        sdkRank = payTypeObject.optInt("sdk_rank");
        payType = payTypeObject.optInt("sdk_pay_type", 0);
        tip = payTypeObject.optDouble("tip", 0);
        handMoney = payTypeObject.optString("sdk_hand_money");
        allowMoney = payTypeObject.optString("sdk_allow_money");
        // isNull is true both for an absent key and for an explicit JSON null, so either keeps the
        // default hotline.
        hotline = !payTypeObject.isNull("sdk_telphone") ?
                payTypeObject.optString("sdk_telphone") : hotline;
        // Turns literal backslash-n sequences from the server into real line breaks.
        intro = payTypeObject.optString("intro").replace("\\n", "\n");
        helpUrl = payTypeObject.optString("helpurl");
        finishTime = payTypeObject.optInt("sdk_finish_time");
        unknownError = payTypeObject.optString("sdk_unknow_err");
        stat = payTypeObject.optInt("stat");
        // Without a shutdown text, the maintenance title resource is formatted with the method's
        // display name; an absent name inserts an empty string.
        shutdownText = !payTypeObject.isNull("shutdown")
                ? payTypeObject.optString("shutdown")
                : String.format(FtnnRes.RStringStr("m4399_rec_mt_title"), payTypeObject.optString("name"));
        // Start and end times stay null when absent, and ChannelInfo.isMaintaining treats a
        // missing start time as no maintenance window.
        if (!payTypeObject.isNull("starttime")) {
            startTime = payTypeObject.optString("starttime");
        }
        if (!payTypeObject.isNull("endtime")) {
            endTime = payTypeObject.optString("endtime");
        }

        // The SDK name plus the install suffix resource becomes the install name, and the hint and
        // title start out identical to it.
        installName = sdkName + FtnnRes.RStringStr("m4399_rec_ins_suffix");
        installHint = installName;
        installTitle = installName;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("PayType: ");
        buffer.append("[").append(channel).append(", ").append(label).append(", ").append(unit).append(", ")
                .append(installName).append(", ").append(installHint).append(", ").append(installTitle)
                .append(", ").append(hotline).append(", ").append(sdkName).append(", ").append(sdkRank)
                .append(", ").append(payType).append(", ").append(tip).append(", ").append(handMoney)
                .append(", ").append(allowMoney).append(", ").append(intro).append(", ").append(helpUrl)
                .append(", ").append(finishTime).append(", ").append(unknownError).append(", ").append(stat)
                .append(", ").append(shutdownText).append(", ").append(startTime).append(", ").append(endTime)
                .append(", ]");
        return buffer.toString();
    }
}

/*
 * Wraps one pay channel's PayTypeInfo with a numeric id and an enabled flag, and answers
 * maintenance and amount-limit questions from that info. The string key is kept as idText and also
 * parsed into id. Every check reads info directly. The no-arg constructor leaves info null, so it
 * must be set before any check is called.
 */
package cn.m4399.recharge.model;

import cn.m4399.recharge.utils.common.FtnnTimeUtils;
import cn.m4399.recharge.utils.common.StringUtils;

public class ChannelInfo {

    public int id;
    public String idText;
    public PayTypeInfo info;
    public boolean enabled;

    public ChannelInfo() {
        this.enabled = true;
    }

    public ChannelInfo(String key, PayTypeInfo payTypeInfo) {
        this.idText = key;
        // -1 is passed as the fallback for a key that does not parse as an integer.
        this.id = StringUtils.str2Int(this.idText, -1);
        this.enabled = true;
        this.info = payTypeInfo;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * 是否处于维护状态。
     *
     * @return 是否维护中。
     */
    public boolean isMaintaining() {

        // stat 1, or any value other than 0, means no maintenance. stat 0 means maintenance only
        // within the time window, and with no start time there is none.
        boolean maintaining = false;
        if (info.stat != 1) {
            if (info.stat == 0) {
                boolean hasStart = !StringUtils.isEmpty(info.startTime);
                boolean hasEnd = !StringUtils.isEmpty(info.endTime);
                // Example: stat 0 with only an end time stays not maintaining, because neither
                // branch runs.
                if (hasStart && hasEnd) {
                    // 在该时间区间之间
                    maintaining = FtnnTimeUtils.between(info.startTime, info.endTime);
                } else if (hasStart && !hasEnd) {
                    // 只有开始时间，到达开始时间之后
                    maintaining = FtnnTimeUtils.after(info.startTime);
                }
            }
        }
        return maintaining;
    }

    /**
     * 金额是否匹配该支付方式的允许金额。
     *
     * @param currentMoney 当前所选金额或用户填写的自定义金额。
     * @return 如果匹配，则返回 true。
     */
    public boolean matchesAllowMoney(String currentMoney) {
        return StringUtils.match(currentMoney, info.allowMoney);
    }

    /**
     * 检查金额不超标。
     *
     * @param money 当前选择的金额或用户自定义金额。
     * @return 符合要求请返回 true。
     */
    public boolean isAmountAllowed(String money) {
        boolean allowed = false;
        if (null != info.allowMoney) {
            // Splits on both commas and hyphens, so ranges and lists flatten into one list of
            // numbers; "1-100,500" gives 1, 100 and 500.
            String[] checkPoints = info.allowMoney.split(",|-");
            int checkMax = -1;
            for (int i = checkPoints.length; i > 0; --i) {
                // 获取最大限额
                int price = StringUtils.str2Int(checkPoints[i - 1], 0);
                checkMax = checkMax > price ? checkMax : price;
            }
            // 当前消费金额小于等于最大限额时，允许交易
            allowed = StringUtils.str2Int(money, 0) <= checkMax;
        }
        return allowed;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("PayType: ");
        buffer.append("[").append(id).append(", ").append(idText).append(", ")
                .append(enabled).append(", ").append(info).append("]");
        return buffer.toString();
    }
}

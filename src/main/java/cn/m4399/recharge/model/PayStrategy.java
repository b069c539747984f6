/*
 * Holds a labelled value such as a recharge account, resolving its name and format pattern from
 * string resources when it is built. formatValue puts the raw value into the pattern with
 * String.format, and hasValue reports whether the value is non-empty.
 */
package cn.m4399.recharge.model;

import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

/**
 * "充值" 策略抽象。
 */
public class PayStrategy {
    /** 策略名称 */
    private String name;
    /** 策略值，如充值账户 */
    private String value;
    /** 策略值格式化表达式 */
    private String valueFormat;

    /**
     * Arguments are the name resource, then the format resource, then the raw value; only the
     * first two are looked up, and the value is stored as given.
     */
    public PayStrategy(String name, String valueFormat, String value) {
        this.name = FtnnRes.RStringStr(name);
        this.value = value;
        this.valueFormat = FtnnRes.RStringStr(valueFormat);
    }

    public String formatValue() {
        return String.format(valueFormat, value);
    }

    public boolean hasValue() {
        return !StringUtils.isEmpty(value);
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("PayIdentity: ");
        sb.append("[").append(name).append(", ").append(value)
                .append(", ").append(valueFormat).append("]");
        return sb.toString();
    }
}

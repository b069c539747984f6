/*
 * Simple holder pairing a card-type code with its display label; both fields are public and
 * mutable.
 */
package cn.m4399.recharge.model;

/**
 * 卡类型选项。
 */
public final class CardOption {
    /** 卡类型代码 */
    public int code;
    /** 卡类型对应的名称 */
    public String label;

    public CardOption(int code, String label) {
        this.code = code;
        this.label = label;
    }
}

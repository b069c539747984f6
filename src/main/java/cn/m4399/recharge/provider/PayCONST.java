/*
 * Holds the constants the payment code compares against: channel type ids in both text and int
 * form, sets grouping those ids, the result codes 1, 2 and 3 shared with OrderState, and a few
 * status strings.
 */
package cn.m4399.recharge.provider;

import java.util.HashSet;

public final class PayCONST {

    public static final String CONSOLE_UID_FILE = ".ftnncuid";

    /**
     * Each TYPE_ string holds the decimal text of the int after it, so String.valueOf on an int id
     * gives the matching string, as "72" for JUNKA.
     */
    public static final String TYPE_YOUBI = "0";
    public static final int YOUBI = 0;

    public static final String TYPE_MAIN = "67";
    public static final int MAIN = 67;

    public static final String TYPE_NONE = "68";
    public static final int NONE = 68;

    public static final String TYPE_JUNKA = "72";
    public static final int JUNKA = 72;

    public static final String TYPE_YIDONGKA = "73";
    public static final int YIDONGKA = 73;

    public static final String TYPE_LIANTONGKA = "74";
    public static final int LIANTONGKA = 74;

    public static final String TYPE_DIANXINKA = "75";
    public static final int DIANXINKA = 75;

    public static final String TYPE_TENPAY = "76";
    public static final int TENPAY = 76;

    public static final String TYPE_ALI_NATIVE = "77";
    public static final int ALI_NATIVE = 77;

    public static final String TYPE_SMS_DIANXIN = "79";
    public static final int SMS_DIANXIN = 79;

    public static final String TYPE_SMS_LIANTONG = "80";
    public static final int SMS_LIANTONG = 80;

    public static final String TYPE_WEIXIN = "89";//微信支付
    public static final int WEIXIN = 89;

    public static final String TYPE_SMS_YIDONG_DEP = "82";
    public static final int SMS_YIDONG_DEP = 82;

    public static final String TYPE_SMS_YIDONG = "84";
    public static final int SMS_YIDONG = 84;

    public static final String TYPE_WANGYIN = "710";
    public static final int WANGYIN = 710;

    /**
     * SMS_EXTENTION starts at SMS_NONE, -1, and is not final, so it can be reassigned at run time.
     */
    public static final int SMS_NONE = -1;      //伪渠道
    public static int SMS_EXTENTION = SMS_NONE;
    /**
     * SMS_SET holds 79, 84 and 80 but not SMS_YIDONG_DEP, 82.
     */
    public static HashSet<Integer> SMS_SET = new HashSet<>();

    static {
        SMS_SET.add(SMS_DIANXIN);
        SMS_SET.add(SMS_YIDONG);
        SMS_SET.add(SMS_LIANTONG);
    }

    public static final String TYPE_YIKATONG = "222";
    public static final int YIKATONG = 222;

    public static int[] MCARD_ARRAY = {YIDONGKA, LIANTONGKA, DIANXINKA};
    public static HashSet<Integer> MCARD_SET = new HashSet<>();
    /**
     * CARD_SET holds the three MCARD ids plus JUNKA and YIKATONG, five ids in all; the sets and
     * the array are public and mutable.
     */
    public static HashSet<Integer> CARD_SET = new HashSet<>();

    static {
        // Static blocks run in text order, so each block must stay below the set it fills or that
        // set is still null.
        MCARD_SET.add(YIDONGKA);
        MCARD_SET.add(LIANTONGKA);
        MCARD_SET.add(DIANXINKA);

        CARD_SET.add(YIDONGKA);
        CARD_SET.add(LIANTONGKA);
        CARD_SET.add(DIANXINKA);
        CARD_SET.add(JUNKA);
        CARD_SET.add(YIKATONG);
    }

    /**
     * These match the OrderState ids: 1 SUCCESS, 2 FAILED, 3 PROCESSING.
     */
    public static final int Success = 1;
    public static final int Failed = 2;
    public static final int Processing = 3;

    public static final String NO_UID = "";

    public static final String REQUEST_STATE_OK = "1";
    public static final String REQUEST_ORDER_STATE_OK = "1";
    public static final String UPSTAT_STATE_OK = "1";
    public static final String REQUEST_SUCCESS = "success";
}

/*
 * Carries the outcome of a payment (channel id, result code, message, extra data and tips) and can
 * be passed in Android parcels. A static SparseArray maps result codes to string resource names,
 * which getResultText resolves into display text. isSuccess counts in-process and submitted codes
 * as success alongside outright success. Three shared constants prebuild common results.
 */
package cn.m4399.recharge.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import cn.m4399.recharge.provider.PayCONST;
import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * 支付结果。
 */
public class PayResult implements Parcelable {

    private int id;
    private int code;
    private String message;
    private String extra;
    private String tips;

    /**
     * Public and mutable; a code missing from the map yields null from get, and that null is
     * passed to the resource lookup as the name.
     */
    public static final SparseArray<String> MESSAGES = new SparseArray<>();

    static {
        MESSAGES.put(3002, "m4399_rec_result_no_network");
        MESSAGES.put(3003, "m4399_rec_result_faile_fetch_online_date");

        MESSAGES.put(9000, "m4399_rec_result_success");
        MESSAGES.put(9001, "m4399_rec_result_on_process");
        MESSAGES.put(9002, "m4399_rec_result_order_submitted_tips");

        MESSAGES.put(3009, "m4399_rec_result_order_error");

        MESSAGES.put(4000, "m4399_rec_result_system_abnormal");
        MESSAGES.put(4001, "m4399_rec_result_error_data");
        MESSAGES.put(4002, "m4399_rec_result_mark_repeat");

        MESSAGES.put(5001, "m4399_rec_no_identity");
        MESSAGES.put(5002, "m4399_rec_abnormal_identity");
        MESSAGES.put(5003, "m4399_rec_result_console_pay_success");
        MESSAGES.put(5004, "m4399_rec_result_console_pay_failed");
        MESSAGES.put(5005, "m4399_rec_result_console_sing_invalid");
        MESSAGES.put(5006, "m4399_rec_result_console_mark_repeat");

        MESSAGES.put(6001, "m4399_rec_result_user_canclled");
        MESSAGES.put(6002, "m4399_rec_result_failed_pay");
        MESSAGES.put(7001, "m4399_rec_result_failed_pay_online");
        MESSAGES.put(7002, "m4399_rec_result_failed_exchange_youbi");
        MESSAGES.put(7003, "m4399_rec_result_miss_result");
        MESSAGES.put(7004, "m4399_rec_result_send_sms_failed");
        MESSAGES.put(7020, "m4399_rec_result_failed_unknown");
    }

    /**
     * Defaults are id PayCONST.NONE, code -1 (which isSuccess treats as failure), and empty
     * strings rather than null for the text fields.
     */
    public PayResult() {
        this.id = PayCONST.NONE;
        this.code = -1;
        this.message = "";
        this.extra = "";
        this.tips = "";
    }

    public PayResult(int id, int code, String message, String extra, String tips) {
        this.id = id;
        this.code = code;
        this.message = message;
        this.extra = extra;
        this.tips = tips;
    }

    /**
     * The context parameter is not used; lookup goes through FtnnRes. Any exception while
     * resolving the mapped name falls back to the generic unknown-failure text instead of
     * propagating.
     */
    public static String getResultText(Context context, int code) {
        String message;
        try {
            message = FtnnRes.RStringStr(MESSAGES.get(code));
        } catch (Exception e) {
            // 该 resCode 尚未有文字显示
            message = FtnnRes.RStringStr("m4399_rec_result_failed_unknown");
        }
        return message;
    }

    /**
     * Counts 9000, 9001 (in process), 9002 (order submitted) and 5003 (console pay success) as
     * success; every other code, including the default -1, is a failure.
     */
    public boolean isSuccess() {
        return code == 9001 ||
                code == 9002 ||
                code == 9000 ||
                code == 5003;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getId() {
        return id;
    }

    public String getExtra() {
        return extra;
    }

    public String getTips() {
        return tips;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }

    @Override
    public String toString() {
        return "Result: [" + code + ", " + message + ", "
                + id + ", " + extra + ", " + tips + ", ]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order id, code, message, extra, tips must match the read order in
        // PayResult(Parcel).
        dest.writeInt(this.id);
        dest.writeInt(this.code);
        dest.writeString(this.message);
        dest.writeString(this.extra);
        dest.writeString(this.tips);
    }

    /**
     * Reads fields in the same order writeToParcel wrote them; reordering either side would mix up
     * the restored fields.
     */
    public PayResult(Parcel in) {
        this.id = in.readInt();
        this.code = in.readInt();
        this.message = in.readString();
        this.extra = in.readString();
        this.tips = in.readString();
    }

    /**
     * Parcelable requires this creator to rebuild instances through the parcel constructor.
     */
    public static final Parcelable.Creator<PayResult> CREATOR = new Parcelable.Creator<PayResult>() {
        @Override
        public PayResult createFromParcel(Parcel source) {
            return new PayResult(source);
        }

        @Override
        public PayResult[] newArray(int size) {
            return new PayResult[size];
        }
    };

    /**
     * Built during class initialization, so FtnnRes must already resolve strings when PayResult is
     * first loaded; extra and tips are null here.
     */
    public static final PayResult CANCELED =
            new PayResult(PayCONST.NONE, 6001, FtnnRes.RStringStr("m4399_rec_result_user_canclled"), null, null);
    public static final PayResult CONSOLE_MARK_REPEAT =
            new PayResult(PayCONST.NONE, 5006, FtnnRes.RStringStr("m4399_rec_result_console_mark_repeat"), null, FtnnRes.RStringStr("m4399_rec_result_mark_repeat_warmtips"));
    /**
     * Code 5007 has no entry in MESSAGES; this constant reuses the 5006 message and tips.
     */
    public static final PayResult CONSOLE_MARK_REPEAT_OTHER =
            new PayResult(PayCONST.NONE, 5007, FtnnRes.RStringStr("m4399_rec_result_console_mark_repeat"), null, FtnnRes.RStringStr("m4399_rec_result_mark_repeat_warmtips"));
}

package cn.m4399.operate.core;

import android.util.SparseArray;

import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * Messages of the operate center's error codes.
 */
public class ErrorCodes {
    // The operate config could not be fetched, so recharge cannot start.
    public static final int CONFIG_FAILED = 66;

    public static final SparseArray<String> MESSAGES = new SparseArray<String>();

    static {
        // Resolved once, when the class loads, so FtnnRes must be ready by then.
        MESSAGES.put(CONFIG_FAILED, FtnnRes.RStringStr("m4399_ope_pay_failed_init_error"));
    }
}

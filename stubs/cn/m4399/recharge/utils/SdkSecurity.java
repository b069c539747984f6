/*
 * Stand-in for the native signing of a purchase sent to the secure-pay app: a sign over the order,
 * money, channel and prepay id with the SignUtils stand-in, which the IabHelper stand-in checks.
 */
package cn.m4399.recharge.utils;

import android.os.Bundle;

import cn.m4399.recharge.control.strategy.sign.SignUtils;

public class SdkSecurity {

    public static void signPurchase(Bundle purchase) {
        purchase.putString("purchase_sign", SignUtils.nativeEncode(new String[]{purchase.getString("order"), "|",
                purchase.getString("money"), "|", purchase.getString("channel"), "|", purchase.getString("prepayid")}));
    }
}

/*
 * Stand-in for the game's plug-in framework: com.game.framework.IAPWrapper. Checks the product info
 * a pay plug-in hands it, asks the game's order server (https://order.example/order/create) for an
 * order id, and hands pay results on to the game's listener.
 */
package com.game.framework;

import android.content.Context;

import com.game.Util.SdkHttpListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Map;

public class IAPWrapper {
    static final String ORDER_URL = "https://order.example/order/create";
    private static final String[] ORDER_KEYS = {"Product_Name", "Product_Price", "Product_Count"};

    /** How pay results reach the game. */
    public interface PayResultListener {
        void onPayResult(int code, String msg);
    }

    private static PayResultListener resultListener;

    public static void setPayResultListener(PayResultListener listener) {
        resultListener = listener;
    }

    /** The order's fields, or null when the user or a product field is empty. */
    public static Hashtable<String, String> getOrderInfo(Hashtable<String, String> productInfo, String userId) {
        if (userId == null || userId.length() == 0) {
            return null;
        }
        Hashtable<String, String> order = new Hashtable<String, String>();
        order.put("Role_Id", userId);
        for (String key : ORDER_KEYS) {
            String value = productInfo.get(key);
            if (value == null || value.length() == 0) {
                return null;
            }
            order.put(key, value);
        }
        return order;
    }

    /** Posts the order to the order server; the reply reaches the listener on the main thread. */
    public static void getPayOrderId(Context context, final Hashtable<String, String> orderInfo, final SdkHttpListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String reply = null;
                try {
                    StringBuilder form = new StringBuilder();
                    for (Map.Entry<String, String> field : orderInfo.entrySet()) {
                        form.append(form.length() == 0 ? "" : "&").append(field.getKey()).append('=')
                                .append(URLEncoder.encode(field.getValue(), "UTF-8"));
                    }
                    HttpURLConnection connection = (HttpURLConnection) new URL(ORDER_URL).openConnection();
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = connection.getOutputStream();
                    out.write(form.toString().getBytes("UTF-8"));
                    out.close();
                    if (connection.getResponseCode() == 200) {
                        InputStream in = connection.getInputStream();
                        ByteArrayOutputStream body = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            body.write(buffer, 0, n);
                        }
                        in.close();
                        reply = body.toString("UTF-8");
                    }
                } catch (Exception e) {
                    PluginHelper.LogE("IAPWrapper", "order request failed", e);
                }
                final String response = reply;
                PluginWrapper.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (response == null) {
                            listener.onError();
                        } else {
                            listener.onResponse(response);
                        }
                    }
                });
            }
        }).start();
    }

    public static void onPayResult(InterfaceIAP plugin, int code, String msg) {
        PluginHelper.LogD("IAPWrapper", "plug-in " + plugin.getPluginId() + " pay result " + code + ": " + msg);
        if (resultListener != null) {
            resultListener.onPayResult(code, msg);
        }
    }
}

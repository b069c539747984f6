/*
 * Stand-in for the game's plug-in framework: com.game.Util.SdkHttpListener, the answer of a
 * request that the framework makes for a plug-in (IAPWrapper.getPayOrderId).
 */
package com.game.Util;

public interface SdkHttpListener {
    void onResponse(String response);

    void onError();
}

/*
 * Stand-in for the game's plug-in framework: com.game.framework.InterfaceIAP, the type of a pay
 * (IAP) plug-in.
 */
package com.game.framework;

import java.util.Hashtable;

public interface InterfaceIAP {
    void payForProduct(Hashtable<String, String> productInfo);

    String getOrderId();

    String getPluginId();

    String getPluginVersion();

    String getSDKVersion();

    void setDebugMode(boolean debug);
}

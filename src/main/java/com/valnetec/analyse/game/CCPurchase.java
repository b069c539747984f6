/*
 * Sends a purchase event (item, number and priceInVC) or a use event (item and number) to the
 * default Analytics tracker. Each call builds its own parameter map.
 */
package com.valnetec.analyse.game;

import com.valnetec.analyse.Analytics;

import java.util.HashMap;
import java.util.Map;

public class CCPurchase {

    public static void onPurchase(String goods, int number, double priceInVirtualCurrency) {
        Map<String, Object> parameter = new HashMap<String, Object>();
        parameter.put("item", goods);
        parameter.put("number", number);
        parameter.put("priceInVC", priceInVirtualCurrency);
        Analytics.getDefaultTracker().onEvent("purchase", "", parameter, true);
    }

    public static void onUse(String goods, int number) {
        Map<String, Object> parameter = new HashMap<String, Object>();
        parameter.put("item", goods);
        parameter.put("number", number);
        Analytics.getDefaultTracker().onEvent("use", "", parameter, true);
    }
}

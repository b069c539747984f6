/*
 * Sends a reward event to the default Analytics tracker carrying the amount under vcAmount, the
 * reason, and chargeDestination under type.
 */
package com.valnetec.analyse.game;

import com.valnetec.analyse.Analytics;

import java.util.HashMap;
import java.util.Map;

public class CCVirtualCurrency {

    public static void onReward(double amount, String reason, String chargeDestination) {
        Map<String, Object> parameter = new HashMap<String, Object>();
        parameter.put("vcAmount", amount);
        parameter.put("reason", reason);
        parameter.put("type", chargeDestination);
        Analytics.getDefaultTracker().onEvent("reward", "", parameter, true);
    }

}

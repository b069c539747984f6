/*
 * Reports mission start, completion and failure to the default Analytics tracker as mission,
 * missionSucc and missionFailed events. Each event carries the mission id under missionId, and a
 * failure also sends the reason under cause.
 */
package com.valnetec.analyse.game;

import com.valnetec.analyse.Analytics;

import java.util.HashMap;
import java.util.Map;

public class CCMission {

    /**
     * Each call builds a new parameter map, so events share no state.
     */
    public static void onMissionBegin(String mission) {
        Map<String, Object> parameter = new HashMap<String, Object>();
        parameter.put("missionId", mission);
        Analytics.getDefaultTracker().onEvent("mission", "", parameter, true);

    }

    public static void onMissionCompleted(String mission) {
        Map<String, Object> parameter = new HashMap<String, Object>();
        parameter.put("missionId", mission);
        Analytics.getDefaultTracker().onEvent("missionSucc", "", parameter, true);
    }

    public static void onMissionFailed(String mission, String reason) {
        Map<String, Object> parameter = new HashMap<String, Object>();
        parameter.put("missionId", mission);
        parameter.put("cause", reason);
        Analytics.getDefaultTracker().onEvent("missionFailed", "", parameter, true);
    }

}

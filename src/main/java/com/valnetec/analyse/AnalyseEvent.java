/*
 * Holds one analytics event and turns it into the short-keyed JSON object that EventStorage writes
 * to disk and the uploader sends. The constructor stamps the time in seconds and the current
 * network type. toJson adds the duration and a session id that every event in the process shares.
 */
package com.valnetec.analyse;

import com.valnetec.http.ParamJsonEncoder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class AnalyseEvent {
	public String eventName = "";
	private String label = "";
	private Map<String, Object> params = null;
	public long timestamp;
	public boolean highPriority = false;
	private String networkType = "";
	/**
	 * Static, so one value is shared by every event. It is set on the first toJson call to the
	 * time in seconds and is never reassigned after that.
	 */
	private static String sessionId = null;
	public boolean pending = false;
	public boolean finish = false;
	public long duration = 0;
	private JSONObject userInfo = null;
	
	AnalyseEvent(String eventName, String label, Map<String, Object> params, JSONObject userinfo, boolean high_priority) {
		this.eventName = eventName;
		this.label = label;
		this.params = params;
		timestamp = System.currentTimeMillis() / 1000l;
		networkType = NetworkUtil.getNetworkType();
		highPriority = high_priority;
		userInfo = userinfo;
	}

	public final JSONObject toJson() throws JSONException, UnsupportedEncodingException {
		JSONObject jsonObject = new JSONObject();
		// Only the event name is URL-encoded; the label and network type go in as given.
		jsonObject.put("e", URLEncoder.encode(eventName, "UTF-8"));
		jsonObject.put("lb", label);
		jsonObject.put("t", String.valueOf(timestamp));
		jsonObject.put("n", networkType);
		jsonObject.put("d", String.valueOf(duration));
		
	    if (sessionId == null) {
	        long newSid = System.currentTimeMillis() / 1000l;
	        sessionId = String.valueOf(newSid);
	    }
	    jsonObject.put("s", sessionId);
		
		// Null or empty params add no "p" key. Otherwise the map is encoded as JSON and stored as
		// a string, whereas userInfo under "u" stays a nested object.
		if (null != params && !params.isEmpty()) {
			String eventParam = ParamJsonEncoder.mapToJson(params).toString();
			jsonObject.put("p", eventParam);
		}
		if (null != userInfo) {
			jsonObject.put("u", userInfo);
		}
		return jsonObject;
	}
}

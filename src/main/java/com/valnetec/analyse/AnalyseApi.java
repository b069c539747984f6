package com.valnetec.analyse;

import java.util.Map;

/**
 * What a tracker offers. isImmediate / highLevel puts the event in the high priority queue.
 */
public interface AnalyseApi {
	void onResume();

	void onPause();

	void onEvent(String eventId, boolean isImmediate);

	void onEvent(String eventId, String label, Map<String, Object> params, boolean isImmediate);

	void onEventBegin(String eventId, boolean isImmediate);

	void onEventBegin(String eventId, String label, Map<String, Object> params, boolean isImmediate);

	void onEventEnd(String eventId);

	/**
	 * duration comes from the caller, so no begin or end call is needed for it.
	 */
	void onEventDuration(String eventId, long duration, boolean isImmediate);

	void onEventDuration(String eventId, String label, Map<String, Object> params, long duration, boolean isImmediate);
}

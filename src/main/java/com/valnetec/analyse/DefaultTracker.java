/*
 * Turns each tracker call into an EventTask and hands it to TaskRunner.submit. Every event id gets
 * a "cc_" prefix. Begin calls mark the task pending and end calls mark it finish. onResume begins
 * "active" and onPause finishes "cc_active", so each resume/pause pair brackets one stretch of
 * foreground time.
 */
package com.valnetec.analyse;

import java.util.Map;

public final class DefaultTracker implements AnalyseApi {

	public DefaultTracker() {
	}

	@Override
	public final void onResume() {
		Logger.debug("Activity onResume");
		onEventBegin("active", true);
	}

	@Override
	public final void onEvent(String eventId, boolean highLevel) {
		// For example, onEvent("login", true) submits a task named "cc_login".
		TaskRunner.submit(new EventTask("cc_" + eventId, highLevel));
	}

	@Override
	public final void onEventDuration(String eventId, long duration,
			boolean highLevel) {
		EventTask task = new EventTask("cc_" + eventId, highLevel);
		task.duration = duration;
		TaskRunner.submit(task);
	}

	@Override
	public final void onEventDuration(String eventId, String label,
			Map<String, Object> kv, long duration, boolean highLevel) {
		EventTask task = new EventTask("cc_" + eventId, label, kv, highLevel);
		task.duration = duration;
		TaskRunner.submit(task);
	}

	@Override
	public final void onEvent(String eventId, String label,
			Map<String, Object> kv, boolean highLevel) {
		TaskRunner.submit(new EventTask("cc_" + eventId, label, kv, highLevel));
	}

	@Override
	public final void onEventEnd(String eventId) {
		// End tasks are always built with highLevel false, whatever level the matching begin used.
		EventTask task = new EventTask("cc_" + eventId, false);
		task.finish = true;
		TaskRunner.submit(task);
	}

	@Override
	public final void onEventBegin(String eventId, boolean highLevel) {
		EventTask task = new EventTask("cc_" + eventId, highLevel);
		task.pending = true;
		TaskRunner.submit(task);
	}

	@Override
	public final void onPause() {
		Logger.debug("Activity onPause");
		// This name is written out in full. It must stay equal to the prefixed id that onResume's
		// onEventBegin("active") produces, or the pair will not match. endType 1 sets this end
		// apart from onEventEnd, which leaves endType untouched.
		EventTask task = new EventTask("cc_active", false);
		task.finish = true;
		task.endType = 1;
		TaskRunner.submit(task);
	}

	@Override
	public final void onEventBegin(String eventId, String label,
			Map<String, Object> kv, boolean highLevel) {
		EventTask task = new EventTask("cc_" + eventId, label, kv, highLevel);
		task.pending = true;
		TaskRunner.submit(task);
	}
}

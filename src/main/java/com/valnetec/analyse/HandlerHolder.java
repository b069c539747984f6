package com.valnetec.analyse;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

/**
 * The background thread on which EventManager handles every message, started on first use.
 */
public final class HandlerHolder {
	private static Handler handler = null;

	/**
	 * Synchronized so only one thread ever starts; it never quits, and messages are handled one at
	 * a time, in order.
	 */
	public static synchronized Handler getHandler() {
		if (handler == null) {
			HandlerThread thread = new HandlerThread("CocoAnalyse");
			thread.start();
			handler = new Handler(thread.getLooper()) {
				@Override
				public void handleMessage(Message msg) {
					EventManager.getInstance().handleMessage(msg);
				}
			};
		}
		return handler;
	}
}

/*
 * A Runnable that builds a Message from its fields and sends it to the handler from HandlerHolder.
 * Uploader.saveEvent submits one carrying the event as obj, so the handler receives what 2 with
 * that event.
 */
package com.valnetec.analyse;

import android.os.Handler;
import android.os.Message;

public final class UploadRequest implements Runnable {
	private int what = 0;
	private int arg1 = 0;
	private int arg2 = 0;
	private Object obj = null;

	/**
	 * Delay in milliseconds. Only a value above 0 uses sendMessageDelayed; 0 or less sends at
	 * once.
	 */
	private long delay = 0;
	
	UploadRequest(int what) {
		this.what = what;
	}

	// always posts message 2; the given what/arg values are ignored
	UploadRequest(int what, int arg1, int arg2, Object obj) {
		this.what = 2;
		this.arg1 = 0;
		this.arg2 = 0;
		this.obj = obj;
	}

	public final void setDelay(long delay) {
		this.delay = delay;
	}

	@Override
	public final void run() {
		Message msg = new Message();
		msg.what = what;
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		msg.obj = obj;
		Handler handler = HandlerHolder.getHandler();
		if (delay > 0) {
			handler.sendMessageDelayed(msg, delay);
		}else {
			handler.sendMessage(msg);
		}
	}
}

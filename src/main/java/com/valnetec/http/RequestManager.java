/*
 * Keeps one manager per process that starts a RequestThread for each request and records it under
 * the request's id in a shared table. Each reply arrives as a Message whose Bundle holds
 * REQUEST_ID, SUCCESS and DATA. The handler takes the entry out of the table, then calls onSuccess
 * with DATA or calls onFailure. The table is the only shared state and is used only under its own
 * lock.
 */
package com.valnetec.http;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;

/**
 * Runs each request on its own RequestThread. Replies come back through ResponseHandler on the
 * thread that first called getInstance, which must have a Looper.
 */
public final class RequestManager {
    private static RequestManager instance = null;
    private final SparseArray<RequestThread> running = new SparseArray<RequestThread>();
    private final ResponseHandler handler = new ResponseHandler();

    public static synchronized RequestManager getInstance() {
        if (instance == null) {
            instance = new RequestManager();
        }
        return instance;
    }

    public final void execute(Request request, HttpCallback callback) {
        RequestThread thread = new RequestThread(request, handler, callback);
        synchronized (running) {
            // Registered before start, so the reply of even a very fast thread finds its entry.
            running.put(request.getId(), thread);
        }
        thread.start();
    }

    public final class ResponseHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            int requestId = data.getInt("REQUEST_ID");
            RequestThread thread;
            synchronized (running) {
                thread = running.get(requestId);
                // The lookup and the removal share one lock, so each id's callback runs at most
                // once.
                running.remove(requestId);
            }
            // Replies for unknown ids or cancelled threads are dropped, and neither callback
            // method is called.
            if (thread == null || thread.isCancelled()) {
                return;
            }
            if (data.getBoolean("SUCCESS")) {
                thread.getCallback().onSuccess(data.getString("DATA"));
            } else {
                thread.getCallback().onFailure();
            }
        }
    }
}

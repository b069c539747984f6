/*
 * Runs one Request on its own thread with a fresh DefaultHttpClient that has 20-second connect and
 * read timeouts. The outcome goes to the ResponseHandler as a Message whose Bundle holds
 * REQUEST_ID, STATUS_CODE, SUCCESS and DATA. The callback is not invoked here; it is only held for
 * getCallback. The client is created per run and shut down after the message is sent.
 */
package com.valnetec.http;

import android.os.Bundle;
import android.os.Message;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public final class RequestThread extends Thread {
    private HttpCallback callback;
    private HttpClient client;
    private RequestManager.ResponseHandler handler;
    private Request request;
    private boolean running = false;

    public RequestThread(Request request, RequestManager.ResponseHandler handler, HttpCallback callback) {
        this.request = request;
        this.handler = handler;
        this.callback = callback;
    }

    public final HttpCallback getCallback() {
        return this.callback;
    }

    public final Request getRequest() {
        return this.request;
    }

    /**
     * Constant false; nothing in this class cancels a request.
     */
    public final boolean isCancelled() {
        return false;
    }

    @Override
    public final void run() {
        boolean success;
        BasicHttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, 20000);
        HttpConnectionParams.setSoTimeout(params, 20000);
        HttpConnectionParams.setTcpNoDelay(params, true);
        this.client = new DefaultHttpClient(params);
        HttpResponse response = null;
        String data = "";
        int requestId = this.request.getId();
        int statusCode = 0;
        success = false;
        try {
            // Code 1 is GET, as UrlRequest returns, and 2 is POST, as PostRequest returns. Any
            // other code leaves response null; the status read below then throws, and the generic
            // catch reports it as 400.
            switch (request.getMethod()) {
                case 1:
                    HttpGet get = new HttpGet(request.getUrl());
                    response = client.execute(get);
                    break;
                case 2:
                    HttpPost post = new HttpPost(request.getUrl());
                    post.setEntity(request.getEntity());
                    response = client.execute(post);
                    break;
            }

            statusCode = response.getStatusLine().getStatusCode();
            // Only 200 and 212 count as success. Any other status, for example 404, is reported
            // with that code, SUCCESS false and empty DATA.
            success = (200 == statusCode || 212 == statusCode);
            HttpLog.debug("http ret status code " + statusCode);

            if (success && response.getEntity() != null) {
                data = EntityUtils.toString(response.getEntity());
                HttpLog.debug("http ret " + data);
            }
        } catch (ClientProtocolException e) {
            HttpLog.error("http exception " + e.getMessage());
            success = false;
            // Every failure is reported with a synthetic 400, so the handler always gets a status
            // code.
            statusCode = 400;
        } catch (IOException e) {
            HttpLog.error("http exception " + e.getMessage());
            success = false;
            statusCode = 400;
        } catch (Exception e) {
            HttpLog.error("http exception " + e.getMessage());
            success = false;
            statusCode = 400;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("REQUEST_ID", requestId);
        bundle.putInt("STATUS_CODE", statusCode);
        bundle.putBoolean("SUCCESS", success);
        bundle.putString("DATA", data);

        // Without a handler the result is dropped.
        if (handler != null) {
            Message msg = new Message();
            msg.setData(bundle);
            handler.sendMessage(msg);
        }

        // Releases the client's connections once the result has been posted.
        client.getConnectionManager().shutdown();
    }
}

package cn.m4399.recharge.utils.common.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import cn.m4399.recharge.utils.common.FtnnLog;

/**
 * Blocking HTTP requests whose reply is a JSON object. Call from a worker thread.
 */
public class HttpStack {

	private static final String TAG = "HttpStack";
	private static final int TIMEOUT = 15000;

	public static HttpStack newHttpStack() {
		return new HttpStack();
	}

	/**
	 * GET url.
	 * 
	 * @return the reply's JSON, or null on any failure.
	 */
	public JSONObject performRequest(String url) {
		return performRequest(url, null);
	}

	/**
	 * POST params to url as a form, or GET when params is null.
	 * 
	 * @return the reply's JSON, or null on any failure.
	 */
	public JSONObject performRequest(String url, HashMap<String, String> params) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			// 15 s for connecting and 15 s for each read, so a slow reply can take longer in all.
			conn.setReadTimeout(TIMEOUT);
			if (params != null) {
				StringBuilder body = new StringBuilder();
				for (Map.Entry<String, String> e : params.entrySet()) {
					if (body.length() > 0) {
						body.append('&');
					}
					// A null value is sent empty, e.g. {a=null, b="x y"} gives "a=&b=x+y", in the
					// map's order. A null key throws NullPointerException, which is not caught
					// here.
					String value = e.getValue() == null ? "" : e.getValue();
					body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
							.append(URLEncoder.encode(value, "UTF-8"));
				}
				// These must be set before getOutputStream, which fixes the method and headers.
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(body.toString().getBytes("UTF-8"));
				out.close();
			}
			// Any status but 200, even another 2xx, gives null.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				FtnnLog.e(TAG, "HTTP " + conn.getResponseCode() + ": " + url);
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				bytes.write(buf, 0, n);
			}
			in.close();
			// Decoded as UTF-8 whatever the reply declares; a top-level array throws JSONException
			// and gives null.
			return new JSONObject(bytes.toString("UTF-8"));
		} catch (IOException e) {
			FtnnLog.e(TAG, "Request failed: " + url + ", " + e);
		} catch (JSONException e) {
			FtnnLog.e(TAG, "Reply is not JSON: " + url);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return null;
	}
}

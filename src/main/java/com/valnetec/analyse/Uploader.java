/*
 * Sends analytics data to the configured URL, either as one event at a time or as cached files
 * from two static queues. enqueueFile puts names at the front of a queue and requests an upload.
 * Each upload() call sends at most the head of one queue, high before low, and later files follow
 * as callbacks reschedule. Data is compressed with Codec and posted through RequestManager. The
 * callback decides what happens next: FileWriter for single events, FileUtils for files.
 */
package com.valnetec.analyse;

import java.util.ArrayList;
import java.util.List;

import com.valnetec.http.HttpCallback;
import com.valnetec.http.PostRequest;
import com.valnetec.http.RequestManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Uploader {
	static List<String> lowFiles = new ArrayList<String>();
	static List<String> highFiles = new ArrayList<String>();

	/**
	 * The payload holds the events plus device info, app params and the time in whole seconds as a
	 * string. For example, 1700000000123 ms becomes "1700000000".
	 */
	private static JSONObject buildPayload(JSONArray events) throws JSONException {
		JSONObject root = new JSONObject();
		root.put("events", events);
		root.put("device", DeviceInfo.getInfo());
		root.put("app", AppContext.getBaseParams());
		root.put("time", String.valueOf(System.currentTimeMillis() / 1000));
		return root;
	}

	public static void upload() {
		if (highFiles.isEmpty() && lowFiles.isEmpty()) {
			return;
		}

		Logger.debug("start upload");
		// check net
		boolean hasNet =
			NetworkUtil.getNetworkType() != "none";
		// With no network the queues are left as they are, and the whole upload is retried after
		// the configured interval.
		if (!hasNet) {
			// if has no net, check it later
			int interval = UploadConfig.getRetryInterval();
			Logger.debug("upload failed for net, try in " + interval + " secends");
			EventManager.getInstance().scheduleUpload(interval * 1000);
			return;
		}

		// Only one file goes per call. The low queue waits until the high queue is empty.
		if (!highFiles.isEmpty()) {
			uploadFiles(highFiles, true);
		} else if (!lowFiles.isEmpty()) {
			uploadFiles(lowFiles, false);
		}

	}

	public static void uploadEvent(AnalyseEvent e) {
		try {
			Logger.debug("upload event " + e.eventName);
			JSONArray events = new JSONArray();
			events.put(e.toJson());
			JSONObject root = buildPayload(events);
			// A false result means the request never started: upload disabled, wifi-only while off
			// wifi, or an exception. Failures after sending arrive through FileWriter.onFailure
			// instead; both paths end in saveEvent.
			if (!sendData(root.toString(), new FileWriter(e))) {
				Logger.debug("upload event failed 1 " + e.eventName + ", save it");
				saveEvent(e);
			}
		} catch (Exception ex) {
			Logger.error("upload event failed"
					+ " eventId is " + e.eventName
					+ " for " + ex.getMessage());
			saveEvent(e);
		}
	}

	public static void enqueueFile(String filename, boolean highPriority) {
		if (highPriority) {
			Logger.debug("upload high level file " + filename);
			highFiles.add(0, filename);
		} else {
			Logger.debug("upload low level file " + filename);
			lowFiles.add(0, filename);
		}
		EventManager.getInstance().scheduleUpload(0L);
	}

	/**
	 * uploadFile codes: 0 means sent, so the name is dropped and FileUtils.onFailure re-adds it on
	 * a network error. 1 means unreadable, so the file is deleted and dropped. 2 means not sent,
	 * so the name stays at the head and a retry is scheduled.
	 */
	private static void uploadFiles(List<String> list, boolean high) {
		if (!list.isEmpty()) {
			String filename = list.get(0);
			Logger.debug("start upload file " + filename);
			switch (uploadFile(filename, high)) {
			case 0:
				Logger.debug("upload file " + filename);
				list.remove(0);
				break;
			case 1:
				Logger.debug("upload file " + filename + " failed for bad file");
				FileUtils.deleteFile(filename);
				list.remove(0);
				break;
			case 2:
				int interval = UploadConfig.getRetryInterval();
				Logger.debug("upload file " + filename + " failed for net, retry in " + interval + " seconds");
				EventManager.getInstance().scheduleUpload(interval * 1000);
				break;
			}
		}
	}

	private static boolean sendData(String data, HttpCallback callback) {
		if (UploadConfig.isDisabled()) {
			Logger.debug("setting disable upload，cancel it");
			return false;
		}
		
		// wifi-only check
		String netType = NetworkUtil.getNetworkType();
		if (UploadConfig.isWifiOnly() && netType != "wifi") {
			Logger.debug("setting set upload on wifi only, net state is " + netType + ", upload later");
			return false;
		} else {
			try {
				Logger.debug("upload data " + data);     
				Logger.debug("upload URL " + UploadConfig.getUrl());  

				byte[] binData = Codec.compress(data);
				PostRequest req = new PostRequest(UploadConfig.getUrl(), binData);

				RequestManager.getInstance().execute(req, callback);
			} catch (Exception e) {
				Logger.debug("process upload event failed");
				return false; 
			}
		}
		// true only means the request was handed to RequestManager; the server's answer comes
		// later through the callback.
		return true;
	}

	/**
	 * A cached file holds a compressed JSON array of events, which is decompressed and wrapped in
	 * a fresh payload. A null read or any exception returns 1, which leads to the file being
	 * deleted.
	 */
	private static int uploadFile(String fileName, boolean highPriority) {
		try {
			byte[] cachedData = EventStorage.readFile(fileName);
			JSONObject root = null;

			if (cachedData == null) {
				Logger.error("failed to upload file [" + fileName + "] load cache failed");
			} else {
				String data = Codec.decompress(cachedData);
				root = buildPayload(new JSONArray(data));
			}

			if (root == null) {
				Logger.debug("faild for makeupload");
				return 1;  
			}

			if (sendData(root.toString(), new FileUtils(fileName, highPriority))) {
				return 0;
			} else {
				return 2;
			}
		} catch (Exception e) {
			Logger.debug("upload file [" + fileName + "] failed, " + e.getMessage());
			return 1;  
		}
	}

	public static void saveEvent(AnalyseEvent event) {
		// The event is not written here. It is posted as message 2 through TaskRunner and the
		// handler, which takes care of storing it.
		TaskRunner.submit(new UploadRequest(2, 0, 0, event));
	}
}

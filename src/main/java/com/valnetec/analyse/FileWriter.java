/*
 * Writes byte arrays into cache files and acts as the HTTP callback for a single event sent
 * directly. If that upload fails, the event goes to Uploader.saveEvent; success is only logged.
 * Both static methods are synchronized on the class, so concurrent writes run one at a time.
 */
package com.valnetec.analyse;

import com.valnetec.http.HttpCallback;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileWriter implements HttpCallback {
	private AnalyseEvent event;

	public FileWriter() {};
	
	FileWriter(AnalyseEvent event) {
		this.event = event;
	}

	public static synchronized boolean writeBytes(File file, byte[] data)
			throws IOException {
		// The file must already exist. saveToFile creates it before calling here.
		if (file == null || !file.exists() || !file.isFile() || data ==null) {
			return false;
		}
		ByteArrayInputStream b = new ByteArrayInputStream(data);
		// Opening with append false truncates the file, so the new data replaces any old content.
		FileOutputStream out = new FileOutputStream(file, false);
		byte[] buff = new byte[data.length];
		b.read(buff, 0, buff.length);
		try {
			out.write(buff, 0, data.length);
			out.flush();
		} finally {
			out.close();
		}

		return true;
	}

	public static synchronized boolean saveToFile(String fileName, byte[] data)
			throws IOException {
		if (!FileUtils.existsAs(fileName, false)) {
			if (!FileUtils.createFile(fileName)) {
				return false;
			}
		}
		return writeBytes(new File(fileName), data);
	}
	
	@Override
	public void onFailure() {
		Logger.debug("upload event failed 2 " + event.eventName + ", save it");
		Uploader.saveEvent(event);
	}

	@Override
	public void onSuccess(String response) {
		Logger.debug("upload event " + event.eventName + " success");
	}
}

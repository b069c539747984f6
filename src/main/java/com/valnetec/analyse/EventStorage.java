/*
 * Keeps buffered analytics events on disk as compressed JSON arrays, one current file per storage
 * directory under the app's cache root. Each file is named by the millisecond time of the
 * rotateFile call that created its path. saveEvent appends one event by reading, decompressing and
 * rewriting the whole current file, and rotateFile points later writes at a new path. Static
 * helpers read a whole file into memory.
 */
package com.valnetec.analyse;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 统计数据储存类
 *
 */
public class EventStorage
{
	private String filePath;
	private String directoryName;
	
	public EventStorage() { }

	EventStorage(String directoryName) {
		this.directoryName = directoryName;
		rotateFile();
	}
	
    /**
     * 获取统计缓存目录的完整路径
     * 
     * @return String
     */
    public static String getCacheRoot()
    {
        String cacheRoot = FileUtils.getCacheDir();
        // Sandbox mode uses a separate subtree, so sandbox and live events for the same app id
        // never share files.
        if ("true".equals(Analytics.getSandbox())) {
            cacheRoot = cacheRoot + "joyCache/analyse/Sandbox/" + AppContext.getAppId();
        }
        else {
            cacheRoot = cacheRoot + "joyCache/analyse/" + AppContext.getAppId();
        }
        return cacheRoot;
    }
	
    /**
     * 读取文件
     */
    public static synchronized byte[] readFile(File file) throws IOException
    {
        if (null == file) {
            throw new NullPointerException("failed to read file with null fp pointer");
        }

        FileInputStream input = new FileInputStream(file);
        // Reads 1000-byte chunks until read returns -1. Closing the buffered stream also closes
        // the file stream underneath it.
        byte[] tempBuffer = new byte[1000];
        BufferedInputStream bInput = new BufferedInputStream(input, 1000);
        ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
        try {
            int readSize;
            while((readSize = bInput.read(tempBuffer, 0, tempBuffer.length)) >= 0) {
                byteOutput.write(tempBuffer, 0, readSize);
            }
        } finally {
            bInput.close();
        }
        return byteOutput.toByteArray();
    }
    
    /**
     * 读取文件
     */
    public static synchronized byte[] readFile(String fileName) throws IOException
    {
        return readFile(new File(fileName));
    }

	public void saveEvent(AnalyseEvent event) {
		try {
			File file = getFile();
			JSONArray jsonArray = null;
			// An empty or newly created file starts a new array. Otherwise the existing array is
			// loaded so the file can be rewritten with the event appended.
			if (file.length() > 0) {
				byte[] byteArray = readFile(file);
				if(byteArray == null){
					Logger.error("failed to storage event for load cache failed");
					FileUtils.deleteFile(file.getAbsolutePath());
					rotateFile();
					file = getFile();
					jsonArray = new JSONArray();
				}else{
					try {
						String str = Codec.decompress(byteArray);
						jsonArray = new JSONArray(str);
					} catch (Exception e) {
						// Bad content: the file is dropped, and this event starts a fresh one.
						Logger.error("failed to storage event for bad cache, drop it");
						FileUtils.deleteFile(file.getAbsolutePath());
						rotateFile();
						file = getFile();
						jsonArray = new JSONArray();
					}
				}
			} else {
				jsonArray = new JSONArray();
			}
			try {
				JSONObject json = event.toJson();
				jsonArray.put(json);
				Logger.debug("store event " + json.toString());
				// The whole array is recompressed and written back, so each save costs more as the
				// file grows, until the size rule in EventManager rotates it.
				FileWriter.writeBytes(file, Codec.compress(jsonArray.toString()));
			} catch (Exception e) {
				e.printStackTrace();
				Logger.error("storage json failed for get event json failed");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error("failed to storage event");
		}	
	}
	
	public void listFiles(List<String> names)
	{
	    String dir = getCacheRoot() + "/" + directoryName;
	    if (FileUtils.existsAs(dir, true)) {
	        FileUtils.collectFiles(new File(getCacheRoot() + "/" + directoryName),
	                names);
	    }
	}

	/**
	 * True when the current path does not exist on disk yet, such as right after rotation.
	 */
	public boolean needsRefresh() {
		return !FileUtils.existsAs(filePath, false);
	}

	/**
	 * Goes through getFile, which creates a missing file. A size check on a fresh path therefore
	 * returns 0 and leaves an empty file; -1 means the file could not be created.
	 */
	public long getFileSize() {
		long sz = -1;
		File file = getFile();
		if (file == null) {
			return -1;
		}
		sz = file.length();
		Logger.debug("store file size is " + sz);
		return sz;
	}

	/**
	 * Only changes the path; no file exists until getFile creates it. Two rotations in the same
	 * millisecond give the same path.
	 */
	public void rotateFile() {
		long fileName = System.currentTimeMillis();
		filePath = getCacheRoot() + "/" + directoryName
				+ "/" + fileName;
	}

	/**
	 * Returns null when the file cannot be created or creating it throws IOException.
	 */
	public File getFile() {
		File file = null;
		try {
			if (!FileUtils.existsAs(filePath, false)) {
				if (!FileUtils.createFile(filePath)) {
					Logger.debug("get file failed "+filePath);
					return null;
				}
			}
			file = new File(filePath);
		} catch (IOException e) {
			Logger.error("make cache file failed, file name : " + filePath);
		}
		return file;
	}

	public String getFilePath(){
		return filePath;
	}
}

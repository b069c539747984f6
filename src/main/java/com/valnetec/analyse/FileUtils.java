/*
 * File helpers for the event cache, plus the HTTP callback used for one cached-file upload. The
 * static methods test for files, create a file together with its missing parent directories, pick
 * a cache root and delete entries. An instance holds one path and its priority. onFailure puts
 * that path back at the head of the matching Uploader queue and schedules a retry. onSuccess
 * deletes the file and schedules another upload while either queue still holds names.
 */
package com.valnetec.analyse;

import android.content.Context;
import android.os.Environment;

import com.valnetec.http.HttpCallback;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class FileUtils implements HttpCallback { 
	private String filePath;
	private boolean highLevel; 
	
	public FileUtils() {};
	
	FileUtils(String path, boolean high) {
		filePath = path;
		highLevel = high;
	}
	
	/**
	 * Walks depth-first and adds the absolute paths of non-directories only; directories are
	 * descended into but never added. A directory whose listFiles returns null is skipped.
	 */
	public static void collectFiles(File file, List<String> list) {
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					collectFiles(files[i], list);
				}
			}
		} else {
			list.add(file.getAbsolutePath());
		}
	}
	
	public static boolean createFile(String fileName) throws IOException {
		String dirPath;
		int posSlash;
		if (existsAs(fileName, false)) {
			return true;
		}

		// A name with no "/" is rejected. So "events.dat" returns false instead of being created
		// relative to the working directory.
		posSlash = fileName.lastIndexOf("/");
		if (posSlash == -1) {
			Logger.debug("faild make file 1");
			return false;
		}
		dirPath = fileName.substring(0, posSlash);
		if (!makeDirs(dirPath)) {
			Logger.debug("faild make file 2 " + dirPath);
			return false;
		}
		File file = new File(fileName);
		// If the path names an existing directory, it falls through to createNewFile, which
		// returns false for an existing path.
		if (file.exists() && file.isFile()) {
			return true;
		}
		Logger.debug("make new file " + fileName);
		return new File(fileName).createNewFile();
	}
	
	public static boolean existsAs(String fileName, boolean checkDir) {
		File file = new File(fileName);
		if (!file.exists()) {
			return false;
		}
		if (checkDir) {
			return file.isDirectory();
		}
		return !file.isDirectory();
	}
	
	/**
	 * Uses the external storage root when it is mounted, otherwise the app's internal files
	 * directory. Either result ends in "/", so callers can append a file name directly.
	 */
	public static String getCacheDir() {
		String cacheDirPath = "";
		if (isExternalMounted()) {
			if (isExternalMounted()) {
				File dir = Environment.getExternalStorageDirectory();
				cacheDirPath = dir.getAbsolutePath() + "/";
			}
		} else {
			Context context = AppContext.getContext();
			File dir = context.getFilesDir();
			cacheDirPath = dir.getAbsolutePath() + "/";
		}
		return cacheDirPath;
	}
	
	private static boolean isExternalMounted() {
		String state = Environment.getExternalStorageState();
		return state.equals(Environment.MEDIA_MOUNTED);
	}
	
	public static boolean deleteFile(String fileName) {
		File file = new File(fileName);
		// Removes a regular file or an empty directory. For a non-empty directory it returns false
		// without deleting anything.
		return (!file.isDirectory() || file.list().length <= 0) && file.delete();
	}
	
	private static boolean makeDirs(String dirPath) {
		// Strips trailing slashes but keeps a lone "/". For example, "/a/b//" becomes "/a/b".
		while (dirPath.endsWith("/") 
				&& dirPath.length() > 1) {
			dirPath = dirPath.substring(0, dirPath.length() - 1);
		}
		if (existsAs(dirPath, true)) {
			return true;
		} 
		int pos = dirPath.lastIndexOf("/");
		if (pos == -1) {
			Logger.debug("failed to make dir 1 " + dirPath);
			return false;
		}
		String upperDirPath = dirPath.substring(0, pos);
		// Parents are created first through recursion. The recursion stops at the nearest ancestor
		// that already exists as a directory, then mkdir runs back down one level at a time.
		if (!makeDirs(upperDirPath)) {
			Logger.debug("failed to make dir 2 " + upperDirPath);
			return false;
		}
		File dir = new File(dirPath);
		boolean ret = dir.mkdir();
		if (!ret) {
			Logger.debug("failed to make dir 3 " + dirPath);
			return false;
		}
		return true;
	}

	@Override
	public void onFailure() {
		if (highLevel) {
			// Re-inserting at index 0 makes this same file the next one uploaded.
			Uploader.highFiles.add(0, filePath);
		} else {
			Uploader.lowFiles.add(0, filePath);
		}
		int interval = UploadConfig.getRetryInterval();
		Logger.debug("upload file " + filePath + " failed for net， retry in " + interval + " seconds");
		// The retry interval is in seconds and scheduleUpload takes milliseconds, so 30 becomes
		// 30000.
		EventManager.getInstance().scheduleUpload(interval * 1000);
	}

	@Override
	public void onSuccess(String response) {
		Logger.debug("upload file " + filePath + " success");
		deleteFile(filePath);
		
		// Keeps draining the queues one file per second after each success.
		if (!Uploader.highFiles.isEmpty() || !Uploader.lowFiles.isEmpty()) {
			EventManager.getInstance().scheduleUpload(1000);
		}
	}
}

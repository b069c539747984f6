package org.cocos2dx.lua;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app under Robolectric and performs the steps of -Dsteps, separated by ';'
 * (see README). After each step it prints the visible texts of the top window and saves a PNG of it
 * under target/screens/. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	private int shot;

	@Test
	public void start() throws Exception {
		Host.start();
		show("start");
		for (String step : System.getProperty("steps", "").split(";")) {
			step = step.trim();
			if (step.length() == 0) {
				continue;
			}
			System.out.println("> " + step);
			try {
				run(step);
			} catch (Exception e) {
				System.out.println("step failed: " + e);
			}
			show(step);
		}
	}

	private void run(String step) throws Exception {
		String[] words = step.split(" ", 3);
		String verb = words[0];
		if ("device".equals(verb)) {
			System.out.println("getUUID: " + GameHelper.getUUID());
			Bundle info = GameHelper.getDeviceInfo();
			for (String key : info.keySet()) {
				System.out.println("getDeviceInfo " + key + ": " + info.get(key));
			}
			System.out.println("getDownloadDir: " + GameHelper.getDownloadDir());
			System.out.println("getAppid: " + GameHelper.getAppid());
		} else if ("click".equals(verb)) {
			Host.click(step.substring(6).trim());
		} else if ("type".equals(verb)) {
			Host.type(words[1], words.length > 2 ? words[2] : "");
		} else if ("back".equals(verb)) {
			Host.back();
		} else if ("wait".equals(verb)) {
			long end = System.currentTimeMillis() + (long) (Double.parseDouble(words[1]) * 1000);
			while (System.currentTimeMillis() < end) {
				Host.settle();
			}
		} else {
			System.out.println("unknown step: " + step);
		}
		Host.settle();
	}

	private void show(String step) throws Exception {
		View root = Host.topWindow();
		System.out.println("[" + (Host.top() == null ? "no activity" : Host.top().getClass().getSimpleName()) + "] " + Host.texts());
		if (root == null || root.getWidth() == 0 || root.getHeight() == 0) {
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		File file = new File(dir, String.format("%02d-%s.png", shot++, step.split(" ")[0]));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen: " + file.getPath());
	}
}

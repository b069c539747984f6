package cn.m4399.operate;

import android.content.Intent;

import org.cocos2dx.lua.Host;

/** The install intents (ACTION_VIEW of an apk) that the app starts. */
public final class Await {
	private Await() {
	}

	public static Intent install() throws Exception {
		Host.until(() -> !Host.outside.isEmpty());
		// Takes the oldest intent, so each call consumes one; an intent that is not an install
		// fails the test.
		Intent intent = Host.outside.remove(0);
		if (!Intent.ACTION_VIEW.equals(intent.getAction()) || !"application/vnd.android.package-archive".equals(intent.getType())) {
			throw new AssertionError("not an install: " + intent);
		}
		return intent;
	}
}

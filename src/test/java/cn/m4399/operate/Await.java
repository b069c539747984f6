package cn.m4399.operate;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/** Runs the main looper until a condition holds; Host.settle would drop the install intents. */
public final class Await {
	private Await() {
	}

	public static void until(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** The next install intent (ACTION_VIEW of an apk) the app starts. */
	public static Intent install() throws Exception {
		until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (!Intent.ACTION_VIEW.equals(intent.getAction()) || !"application/vnd.android.package-archive".equals(intent.getType())) {
			throw new AssertionError("not an install: " + intent);
		}
		return intent;
	}
}

package org.cocos2dx.lua;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import cn.m4399.operate.SingleOperateCenter;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowView;

import standin.StandInServer;

/**
 * The host's part under Robolectric: the device values, the stand-in servers, and activities built
 * and finished as Android would. Shared by the start and the tests.
 */
public final class Host {
	/**
	 * Controllers of the app's activities, bottom first; the last is the top one, which follow()
	 * pauses, stops or resumes.
	 */
	private static final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	/** Intents started for other apps (installs, views, calls), oldest first. */
	public static final List<Intent> outside = new ArrayList<Intent>();
	/** Text messages sent, oldest first; each has had its sent result reported, as a phone's radio does. */
	public static final List<ShadowSmsManager.TextSmsParams> sms = new ArrayList<ShadowSmsManager.TextSmsParams>();
	/** The sent result that the radio reports for the next texts; each start sets it back to OK. */
	public static int smsResult;

	private Host() {
	}

	/** Sets the device up, starts the stand-in servers and builds AppActivity (create, start, resume). */
	public static AppActivity start() throws Exception {
		device();
		if (ShadowView.useRealGraphics()) {
			// Windows are drawn on each frame and view animations go on with the frames, as on a device.
			ShadowView.setUseRealDrawTraversals(true);
			ShadowView.setUseRealViewAnimations(true);
		}
		StandInServer.start();
		// The last run's data collection stops first, as its end would stop it, so its heartbeats don't go on into this run.
		SingleOperateCenter.getInstance().destroy();
		// Emptied before the activity is built, so only what this run starts or sends is recorded.
		stack.clear();
		outside.clear();
		sms.clear();
		smsResult = Activity.RESULT_OK;
		ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
		stack.add(controller);
		settle();
		return controller.get();
	}

	/** Grants the manifest's permissions and sets SIM, telephony, network and SD card values. */
	public static void device() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		// Every permission the manifest asks for is granted, as if the user had allowed all of
		// them.
		shadowOf(app).grantPermissions(info.requestedPermissions);
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(android.content.Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(telephony).setSimOperator("46001");
		shadowOf(telephony).setSimOperatorName("China Unicom");
		shadowOf(telephony).setNetworkOperator("46001");
		shadowOf(telephony).setDeviceId("867530900000001");
		shadowOf(telephony).setSimSerialNumber("89860100000000000001");
		shadowOf(telephony).setSubscriberId("460010000000001");
		shadowOf(telephony).setLine1Number("13800000001");
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		network(true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// ShadowStatFs counts 4096-byte blocks, so 262144 blocks are 1 GiB in all and 131072 are
		// 512 MiB free and available.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 131072, 131072);
	}

	/** Puts an installed app of that package and version on the device. */
	public static void install(String packageName, int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionCode = versionCode;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** Turns the device's network on (wifi) or off. */
	public static void network(boolean connected) {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// Off still registers a wifi NetworkInfo, only disconnected, while the active network
		// becomes null, as on a device with no connection.
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf(connectivity).setActiveNetworkInfo(connected ? info : null);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
	}

	/**
	 * Runs the main looper, its clock going on as the time passes so that frames are drawn and timers
	 * fire, until it and the background work that posts to it have been quiet for a while.
	 */
	public static void settle() {
		// Ends after 8 quiet rounds in a row, which is at least 800 ms of looper time, or after 20
		// s of wall time whether quiet or not, without failing.
		long end = System.currentTimeMillis() + 20000;
		int quiet = 0;
		while (System.currentTimeMillis() < end && quiet < 8) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			follow();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
			quiet = shadowOf(Looper.getMainLooper()).isIdle() && !working() ? quiet + 1 : 0;
		}
	}

	/** Whether a thread of the SDK is running, such as one that waits for a server's answer, whose end posts to the main looper. */
	private static boolean working() {
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			// SDK threads that sleep or wait don't count, so they can't hold settling up; the
			// settling thread itself is skipped.
			if (thread.getKey() != Thread.currentThread() && thread.getKey().getState() == Thread.State.RUNNABLE) {
				for (StackTraceElement frame : thread.getValue()) {
					if (frame.getClassName().startsWith("cn.m4399.")) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/** The live threads whose class name starts with the prefix, such as java.util.TimerThread for Timers. */
	public static Set<Thread> threads(String classPrefix) {
		Set<Thread> found = new HashSet<Thread>();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getName().startsWith(classPrefix))
				found.add(thread);
		}
		return found;
	}

	/** Settles until the condition holds, at most 20 seconds. */
	public static void until(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		// A condition that is already true returns without running the looper; the limit is
		// checked only after a false answer, in 20 ms steps.
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			follow();
			Thread.sleep(20);
		}
	}

	/** Reports sent text messages, builds the activities that were started and closes those that finished, as Android would. */
	private static void follow() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowSmsManager radio = shadowOf(SmsManager.getDefault());
		// The shadow keeps only the last text sent, so of several texts sent between two calls
		// only the last is recorded and reported.
		ShadowSmsManager.TextSmsParams sent = radio.getLastSentTextMessageParams();
		if (sent != null) {
			radio.clearLastSentTextMessageParams();
			sms.add(sent);
			try {
				// The sender's sent intent gets smsResult as its result code.
				sent.getSentIntent().send(smsResult);
			} catch (PendingIntent.CanceledException e) {
				throw new IllegalStateException(e);
			}
		}
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			Class<? extends Activity> type = appActivity(intent);
			if (type == null) {
				outside.add(intent);
				continue;
			}
			Activity previous = top();
			if (previous != null) {
				// The one below is paused and stopped before the new one is created, started and
				// resumed.
				stack.get(stack.size() - 1).pause().stop();
			}
			stack.add(Robolectric.buildActivity(type, intent).setup());
		}
		// Only the top is checked. Finished activities are popped from the top down, and each one
		// uncovered is restarted and resumed.
		while (!stack.isEmpty() && top().isFinishing()) {
			ActivityController<? extends Activity> finished = stack.remove(stack.size() - 1);
			finished.pause().stop().destroy();
			if (!stack.isEmpty()) {
				stack.get(stack.size() - 1).restart().resume();
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> appActivity(Intent intent) {
		// An explicit component whose class loads here is taken as the app's own activity; all
		// other intents count as other apps.
		if (intent.getComponent() == null) {
			return null;
		}
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/** The activity on top, or null once all have finished. */
	public static Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** The root view of the top window: a showing dialog or popup first, else the top activity's. */
	public static View topWindow() {
		List<View> windows = windows();
		return windows.isEmpty() ? null : windows.get(windows.size() - 1);
	}

	/** The root views of the showing windows, bottom first. */
	public static List<View> windows() {
		List<View> windows = new ArrayList<View>();
		for (View root : rootViews()) {
			if (root.isShown() && root.getWindowToken() != null) {
				windows.add(root);
			}
		}
		return windows;
	}

	@SuppressWarnings("unchecked")
	private static List<View> rootViews() {
		List<View> views = new ArrayList<View>();
		try {
			// WindowManagerGlobal's hidden mViews holds root views in the order they were added,
			// so the last is the top window.
			Class<?> global = Class.forName("android.view.WindowManagerGlobal");
			Object instance = global.getMethod("getInstance").invoke(null);
			Field field = global.getDeclaredField("mViews");
			field.setAccessible(true);
			views.addAll((List<View>) field.get(instance));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return views;
	}

	/** The visible texts of the top window, in layout order. */
	public static List<String> texts() {
		return texts(topWindow());
	}

	public static List<String> texts(View window) {
		List<String> texts = new ArrayList<String>();
		collect(window, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// Hidden or gone views are skipped along with all their children; texts are trimmed and
		// blank ones are left out.
		if (view == null || view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0) {
				texts.add(text.toString().trim());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}

	/** Clicks the view of the top window with that id name, else the one showing that text. */
	public static void click(String idNameOrText) {
		View view = find(idNameOrText);
		if (view == null) {
			throw new IllegalArgumentException("nothing to click: " + idNameOrText);
		}
		// Climbs to the nearest clickable ancestor but stops below an AdapterView, so a plain list
		// row is clicked as an item of its list.
		while (!view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof AdapterView)) {
			view = (View) view.getParent();
		}
		if (!view.isClickable() && view.getParent() instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view.getParent();
			int position = list.getPositionForView(view);
			list.performItemClick(view, position, list.getItemIdAtPosition(position));
		} else {
			view.performClick();
		}
		settle();
	}

	/** Types the text into the view of the top window with that id name. */
	public static void type(String idName, String text) {
		View view = find(idName);
		if (!(view instanceof EditText)) {
			throw new IllegalArgumentException("no field: " + idName);
		}
		Editable field = ((EditText) view).getText();
		field.clear();
		// One character at a time at the cursor, as a keyboard types.
		for (int i = 0; i < text.length(); i++) {
			// getSelectionEnd gives -1 when there is no cursor, so the first character then goes
			// at 0.
			field.insert(Math.max(0, Selection.getSelectionEnd(field)), text.substring(i, i + 1));
		}
		settle();
	}

	/** Presses the back key in the top window that takes keys. */
	public static void back() {
		View root = null;
		for (View window : windows()) {
			// windows() is bottom first, so the last window without FLAG_NOT_FOCUSABLE wins; that
			// is the top one that takes keys.
			if ((((WindowManager.LayoutParams) window.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
				root = window;
			}
		}
		root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		settle();
	}

	/** The view with that id name, else the one showing that text, in the top window or, lacking it there, a window below. */
	public static View find(String idNameOrText) {
		Application app = RuntimeEnvironment.getApplication();
		// An id name is looked up in the app's package, then in android's; 0 means there is no
		// such id, and only texts are matched.
		int id = app.getResources().getIdentifier(idNameOrText, "id", app.getPackageName());
		if (id == 0) {
			id = app.getResources().getIdentifier(idNameOrText, "id", "android");
		}
		List<View> windows = windows();
		for (int i = windows.size() - 1; i >= 0; i--) {
			View view = id == 0 ? null : windows.get(i).findViewById(id);
			view = view != null ? view : withText(windows.get(i), idNameOrText);
			if (view != null) {
				return view;
			}
		}
		return null;
	}

	private static View withText(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		// Matches the whole trimmed text exactly; the first match in depth-first order wins.
		if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()).trim())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = withText(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}

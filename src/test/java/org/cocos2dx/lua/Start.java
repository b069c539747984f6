/*
 * Builds the app through Host.start, then hands each step to run and afterwards to show. run picks
 * an action by the step's first word and settles the main looper after it. show reports the
 * device's state and draws it. Counters kept as fields carry across steps, so show prints only the
 * toasts, outside intents, analytics events and text messages that arrived since its previous
 * call. A step that throws is printed, the run goes on, and its screen is still shown.
 */
package org.cocos2dx.lua;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import com.game.framework.IAPWrapper;
import com.game.framework.PluginWrapper;
import com.valnetec.CCAnalyse;
import com.valnetec.analyse.game.CCAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import standin.AnalyticsServer;

/**
 * The start: runs the app under Robolectric and performs the steps of -Dsteps, separated by ';'
 * (see README). After each step it prints what the device showed or did during it (toasts, intents for
 * other apps, text messages, web pages), then the visible texts of the windows, and saves a PNG of them
 * under target/screens/. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	/**
	 * Maps a step's verb to the simple name of a class in com.valnetec.analyse.game; run prefixes
	 * the package before loading it.
	 */
	private static final Map<String, String> GAME_EVENTS = new HashMap<String, String>();
	static {
		GAME_EVENTS.put("account", "CCAccount");
		GAME_EVENTS.put("mission", "CCMission");
		GAME_EVENTS.put("payment", "CCPayment");
		GAME_EVENTS.put("purchase", "CCPurchase");
		GAME_EVENTS.put("currency", "CCVirtualCurrency");
	}
	/**
	 * Numbers the saved PNGs; it is formatted as two digits, so names sort in step order up to 99.
	 */
	private int shot;
	/**
	 * These four fields count how many entries of each growing list show has already printed.
	 */
	private int received;
	private int toasts;
	private int intents;
	private int messages;
	/**
	 * Holds the last address printed for each WebView. Weak keys let views of destroyed windows
	 * drop out.
	 */
	private final Map<WebView, String> pages = new WeakHashMap<WebView, String>();

	@Test
	public void start() throws Exception {
		// The listener is installed before the app starts, so pay results from any step reach the
		// console.
		IAPWrapper.setPayResultListener(new IAPWrapper.PayResultListener() {
			@Override
			public void onPayResult(int code, String msg) {
				System.out.println("pay result: " + code + " " + msg);
			}
		});
		Host.start();
		show("start");
		// With no steps property this splits "" into one empty step, which the length check skips.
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
		// The limit of 3 keeps the rest whole: "type name John Smith" gives {"type", "name", "John
		// Smith"}.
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
		} else if ("pay".equals(verb)) {
			Hashtable<String, String> product = new Hashtable<String, String>();
			// Only words[1] is read, so the list must hold no spaces. For example, "pay
			// Product_Name=gem,Product_Price=6" gives two keys, and a pair without '=' maps to "".
			for (String pair : words[1].split(",")) {
				String[] keyValue = pair.split("=", 2);
				product.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
			}
			PluginWrapper.getIAPPlugin().payForProduct(product);
		} else if ("track".equals(verb)) {
			Map<String, Object> params = new HashMap<String, Object>();
			// The parameters are optional: "track login" sends the event with an empty map.
			for (String pair : words.length > 2 ? words[2].split(",") : new String[0]) {
				String[] keyValue = pair.split("=", 2);
				params.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
			}
			CCAnalyse.onEvent(words[1], params, true);
		} else if (GAME_EVENTS.containsKey(verb)) {
			// Game events split on every space, because each word after the method name is one
			// argument.
			gameEvent(Class.forName("com.valnetec.analyse.game." + GAME_EVENTS.get(verb)), step.split(" "));
		} else if ("analyse".equals(verb)) {
			gameEvent(CCAnalyse.class, step.split(" "));
		} else if ("app".equals(verb)) {
			Host.install(words[1], Integer.parseInt(words[2]));
		} else if ("click".equals(verb)) {
			// Skips "click " (six characters), so an id name or a text holding spaces is kept
			// whole.
			Host.click(step.substring(6).trim());
		} else if ("type".equals(verb)) {
			// With no text the field is only cleared.
			Host.type(words[1], words.length > 2 ? words[2] : "");
		} else if ("back".equals(verb)) {
			Host.back();
		} else if ("wait".equals(verb)) {
			// Fractional seconds are allowed: "wait 1.5" gives 1500 ms. settle is repeated because
			// it returns as soon as the looper has been quiet for a while.
			long end = System.currentTimeMillis() + (long) (Double.parseDouble(words[1]) * 1000);
			while (System.currentTimeMillis() < end) {
				Host.settle();
			}
		} else {
			System.out.println("unknown step: " + step);
		}
		// Every step, even an unknown one, ends with the looper settled, so show sees the step's
		// effects.
		Host.settle();
	}

	/** Calls the game-event class's static method of that name and argument count, as the game's script does. */
	private void gameEvent(Class<?> type, String[] words) throws Exception {
		for (Method method : type.getMethods()) {
			Class<?>[] params = method.getParameterTypes();
			// words[0] is the verb and words[1] the method name, so the argument count is the
			// length minus 2. Among overloads of equal count, getMethods order decides, and that
			// order is not defined.
			if (!method.getName().equals(words[1]) || params.length != words.length - 2) {
				continue;
			}
			Object[] args = new Object[params.length];
			for (int i = 0; i < params.length; i++) {
				String word = words[i + 2];
				// Each word is converted by its parameter type, and any other type receives the
				// word as a String. For (int, String), the words "3 a" give 3 and "a".
				args[i] = params[i] == int.class ? Integer.valueOf(word) : params[i] == double.class ? Double.valueOf(word)
						: params[i] == long.class ? Long.valueOf(word) : params[i] == boolean.class ? Boolean.valueOf(word)
						: params[i] == CCAccount.class ? CCAccount.createAccount(word) : word;
			}
			// The null receiver means only static methods can be called this way.
			method.invoke(null, args);
			return;
		}
		throw new IllegalArgumentException("no such call: " + words[1] + " with " + (words.length - 2) + " arguments");
	}

	/** Prints what the device showed or did since the last step and the texts of the showing windows, top first, and saves them drawn one over another. */
	private void show(String step) throws Exception {
		List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		for (; toasts < shown.size(); toasts++) {
			// The toast text is read from the shadow's field "text" by reflection.
			System.out.println("toast: " + ReflectionHelpers.getField(shadowOf(shown.get(toasts)), "text"));
		}
		for (; intents < Host.outside.size(); intents++) {
			Intent intent = Host.outside.get(intents);
			System.out.println("other app: " + intent.getAction() + " " + intent.getData() + " " + intent.getType());
		}
		while (received < AnalyticsServer.EVENTS.size()) {
			System.out.println("analytics server received: " + AnalyticsServer.EVENTS.get(received++));
		}
		for (; messages < Host.sms.size(); messages++) {
			System.out.println("sms to " + Host.sms.get(messages).getDestinationAddress() + ": " + Host.sms.get(messages).getText());
		}
		List<View> windows = Host.windows();
		for (View window : windows) {
			webPages(window);
		}
		System.out.println("[" + (Host.top() == null ? "no activity" : Host.top().getClass().getSimpleName()) + "]");
		int width = 0;
		int height = 0;
		// Windows are printed top first but numbered from the bottom, so window 1 is the lowest.
		// The canvas takes the largest width and height among them.
		for (int i = windows.size() - 1; i >= 0; i--) {
			View window = windows.get(i);
			System.out.println("  window " + (i + 1) + ": " + Host.texts(window));
			width = Math.max(width, window.getWidth());
			height = Math.max(height, window.getHeight());
		}
		// When no window has been laid out, nothing is saved and shot does not advance.
		if (width == 0 || height == 0) {
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Drawing bottom first lets upper windows cover lower ones. Gravity.apply places each
		// window by its gravity and x/y offsets: a centred 200x100 dialog on 480x800 lands at
		// (140, 350).
		for (View window : windows) {
			Rect place = new Rect();
			WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
			Gravity.apply(params.gravity, window.getWidth(), window.getHeight(), new Rect(0, 0, width, height), params.x, params.y, place);
			canvas.save();
			canvas.translate(place.left, place.top);
			window.draw(canvas);
			canvas.restore();
		}
		File dir = new File("target/screens");
		dir.mkdirs();
		// Gives names such as "03-click.png" from the shot number and the step's verb.
		File file = new File(dir, String.format("%02d-%s.png", shot++, step.split(" ")[0]));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen: " + file.getPath());
	}

	/** Prints the address each WebView in the window was asked to load, once. */
	private void webPages(View view) {
		if (view instanceof WebView) {
			String url = shadowOf((WebView) view).getLastLoadedUrl();
			// put returns the previous address for this view, so a page is printed only when it
			// differs from the last one printed.
			if (url != null && !url.equals(pages.put((WebView) view, url))) {
				System.out.println("web page: " + url);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				webPages(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}

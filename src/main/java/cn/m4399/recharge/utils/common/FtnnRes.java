package cn.m4399.recharge.utils.common;

import android.content.Context;
import android.content.res.Resources;

/**
 * Looks resources up by name in the app package, so the library needs no R class of its own.
 */
public class FtnnRes {

	private static Resources resources;
	private static String packageName;

	/**
	 * Must run before any lookup: until then resources is null and every method here throws
	 * NullPointerException.
	 */
	public static void init(Context context) {
		resources = context.getResources();
		packageName = context.getPackageName();
	}

	/**
	 * @return the resource id, or 0 if no such resource.
	 */
	public static int R(String name, String defType) {
		// Names resolve in the app's package, so the resources must end up in the app under these
		// exact names.
		return resources.getIdentifier(name, defType, packageName);
	}

	public static int RId(String name) {
		return R(name, "id");
	}

	public static int RLayout(String name) {
		return R(name, "layout");
	}

	public static int RString(String name) {
		return R(name, "string");
	}

	public static int RDrawable(String name) {
		return R(name, "drawable");
	}

	public static int RStyle(String name) {
		return R(name, "style");
	}

	public static int RDimen(String name) {
		return R(name, "dimen");
	}

	public static int RAnim(String name) {
		return R(name, "anim");
	}

	/**
	 * @return the string; an unknown name throws Resources.NotFoundException.
	 */
	public static String RStringStr(String name) {
		return resources.getString(RString(name));
	}
}

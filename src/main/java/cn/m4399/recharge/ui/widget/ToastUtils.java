/*
 * Maps a wanted duration onto Android's two toast lengths and shows the toast, from either a text
 * or a string resource id.
 */
package cn.m4399.recharge.ui.widget;

import android.content.Context;
import android.widget.Toast;

/**
 * 提示信息，时长以毫秒计，超过 2 秒按长提示显示
 */
public class ToastUtils {

	public static void showToast(Context context, String message, int millis) {
		Toast.makeText(context, message, length(millis)).show();
	}

	public static void showToast(Context context, int resId, int millis) {
		Toast.makeText(context, resId, length(millis)).show();
	}

	private static int length(int millis) {
		// Exactly 2000 still counts as short; for example, 2001 gives LENGTH_LONG and 1500 gives
		// LENGTH_SHORT.
		return millis > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
	}
}

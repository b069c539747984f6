package cn.m4399.recharge.utils.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import cn.m4399.recharge.provider.PayCONST;

/**
 * Telephony, network, package and meta-data helpers. Telephony values are null where the system
 * refuses them.
 */
public class SystemUtils {

	private static final String TAG = "SystemUtils";

	private static TelephonyManager telephony(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * @return the SMS channel of the SIM's operator: 84 China Mobile, 80 China Unicom, 79 China
	 *         Telecom, or -1 with no known SIM.
	 */
	public static int getSMSType(Context context) {
		// An absent SIM gives an empty string, which matches no code and falls through to
		// SMS_NONE.
		String operator = telephony(context).getSimOperator();
		if (operator != null) {
			if (operator.equals("46000") || operator.equals("46002")
					|| operator.equals("46007") || operator.equals("46008")) {
				return PayCONST.SMS_YIDONG;
			} else if (operator.equals("46001") || operator.equals("46006")
					|| operator.equals("46009")) {
				return PayCONST.SMS_LIANTONG;
			} else if (operator.equals("46003") || operator.equals("46005")
					|| operator.equals("46011")) {
				return PayCONST.SMS_DIANXIN;
			}
		}
		return PayCONST.SMS_NONE;
	}

	public static String getTelNum(Context context) {
		try {
			// May return null or empty even when permitted; callers must handle both.
			return telephony(context).getLine1Number();
		} catch (SecurityException e) {
			FtnnLog.e(TAG, "No phone number: " + e.getMessage());
			return null;
		}
	}

	public static String getImsi(Context context) {
		try {
			return telephony(context).getSubscriberId();
		} catch (SecurityException e) {
			FtnnLog.e(TAG, "No imsi: " + e.getMessage());
			return null;
		}
	}

	/**
	 * @return the device id, or ANDROID_ID where the system gives none.
	 */
	public static String getUniqueID(Context context) {
		String id = null;
		try {
			// A refused read is only logged; the ANDROID_ID fallback below still runs.
			id = telephony(context).getDeviceId();
		} catch (SecurityException e) {
			FtnnLog.e(TAG, "No device id: " + e.getMessage());
		}
		if (StringUtils.isEmpty(id)) {
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return id;
	}

	public static DisplayMetrics getResolution(Context context) {
		return context.getResources().getDisplayMetrics();
	}

	/**
	 * @return the type name of the active network, e.g. "WIFI" or "MOBILE"; null if none.
	 */
	public static String getActiveNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Unlike NetworkUtil, an active network that is not yet connected still gives its type
		// name.
		return info == null ? null : info.getTypeName();
	}

	public static PackageInfo getPkgInfo(Context context) {
		try {
			// Flags 0: the PackageInfo carries no activities, permissions or signatures.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static ApplicationInfo getAppInfo(Context context) {
		try {
			// GET_META_DATA is needed; without it metaData is null.
			return context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * @return the application meta-data value of key, or null.
	 */
	public static Object getMetadata(Context context, String key) {
		ApplicationInfo appInfo = getAppInfo(context);
		if (appInfo == null) {
			return null;
		}
		Bundle metaData = appInfo.metaData;
		// A manifest value that looks like a number comes back as Integer or Float, not String.
		return metaData == null ? null : metaData.get(key);
	}
}

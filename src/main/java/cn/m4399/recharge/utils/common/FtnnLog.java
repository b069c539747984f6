/*
 * Adds a fixed prefix to each tag and sends messages to the Android log only when their level is
 * at or above the shared static threshold, where lower values print more. init reads a per-day
 * flag file from external storage through FtnnIOUtils and lowers the threshold to verbose only
 * when that file holds 2. setLogEnabled then switches between debug and info only while the
 * threshold is debug or higher, so it leaves a verbose setting in place.
 */
package cn.m4399.recharge.utils.common;

import android.content.Context;
import android.text.format.Time;
import android.util.Log;

import java.io.File;
import java.util.regex.Pattern;

/**
 * Custom the log itself with FTNN header.
 * 
 */
public class FtnnLog {
	public static final boolean Compileable = true;
	private static final String PREFIX = "4399SDK-";
	
	private static final int VERBOSE = 2;
	private static final int DEBUG = 3;
	private static final int INFO = 4;
	private static final int WARN = 5;
	private static final int ERROR = 6;

	/**
	 * A call at level L prints when L >= LogLevel, so the default of 4 hides debug (3) and verbose
	 * (2) output.
	 */
	private static int LogLevel = INFO;
	
	public static void init(Context context) {
		Time t = new Time();
		t.setToNow();
		String time = t.year + "-" + t.month + "-" + t.monthDay;
		// The name comes from Time fields with no zero padding, and getExternalFile creates the
		// file empty under the SDK subdirectory if it is absent.
		File file = FtnnIOUtils.getExternalFile(time);
		if (file != null) {
			// readFile expects the length-prefixed format written by FtnnIOUtils.writeFile, so
			// plain text fails its length check and gives null.
			String logFlag = FtnnIOUtils.readFile(file);
			if (!StringUtils.isEmpty(logFlag)) {
				// Strips all whitespace so a flag like " 2\n" parses as 2; any other number or
				// unparsable text falls back to INFO and leaves the level unchanged.
				Pattern p = Pattern.compile("\\s*|\t|\r|\n");
				logFlag = p.matcher(logFlag).replaceAll("");
				int level = StringUtils.str2Int(logFlag, INFO);
				if (level == VERBOSE) {
					setLogLevel(level);
				}
			}
		}
	}

	public static void setLogEnabled(boolean enabled) {
		// True only while LogLevel is 3 or more, so a verbose level set by init survives this
		// call.
		if (DEBUG <= LogLevel) {
			if (enabled) {
				setLogLevel(DEBUG);
			} else {
				setLogLevel(INFO);
			}
		}
	}

	public static void setLogLevel(int level) {
		LogLevel = level;
	}

	public static void d(String tag, String msg) {
		if (DEBUG >= LogLevel) {
			if (msg == null)
				msg = "null";
			Log.d(PREFIX + tag, msg);
		}
	}

	public static void d(String tag, Object msg) {
		if (DEBUG >= LogLevel) {
			String s;
			if (msg != null)
				s = msg.toString();
			else
				s = "null";
			Log.d(PREFIX + tag, s);
		}
	}

	public static void e(String tag, String msg) {
		if (ERROR >= LogLevel) {
			Log.e(PREFIX + tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		if (INFO >= LogLevel) {
			Log.i(PREFIX + tag, msg);
		}
	}

	public static void v(String tag, String msg) {
		if (VERBOSE >= LogLevel) {
			if (msg == null)
				msg = "null";
			Log.v(PREFIX + tag, msg);
		}
	}

	public static void v(String tag, Object msg) {
		if (VERBOSE >= LogLevel) {
			String s;
			if (msg != null)
				s = msg.toString();
			else
				s = "null";
			Log.v(PREFIX + tag, s);
		}
	}

	public static void v(String tag, Object[] msg) {
		if (DEBUG >= LogLevel) {
			// Joins the elements with toString, so {1, "a"} logs "(1, a)" and a null array logs
			// "()".
			String s = "(";
			if (msg != null) {
				for (int i = 0; i < msg.length; i++) {
					if (i > 0)
						s += ", ";

					s += msg[i].toString();
				}
			}
			s += ")";
			Log.d(PREFIX + tag, s);
		}
	}

	public static void w(String tag, String msg) {
		if (WARN >= LogLevel) {
			Log.w(PREFIX + tag, msg);
		}
	}
}

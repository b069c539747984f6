package cn.m4399.recharge.utils.common;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.CharacterStyle;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A uniform helper for string.
 * 
 */
public class StringUtils {
	/**
	 * Try to transform {@link String} to a {@link Integer}, the defValue will
	 * be returned if parameter is {@code null}.
	 */
	public static int str2Int(String value, int defValue) {
		if (value != null) {
			try {
				// Unparsable text also yields defValue, not just null. For example, "12a" returns
				// defValue.
				defValue = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return defValue;
	}

	/**
	 * Try to transform {@link String} to a {@link Long}, the defValue will be
	 * returned if parameter is {@code null}.
	 */
	public static long str2Long(String value, long defValue) {
		if (value != null) {
			try {
				defValue = Long.parseLong(value);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return defValue;
	}

	/**
	 * Try to transform {@link String} to a {@link Double}, the defValue will be
	 * returned if parameter is {@code null}.
	 */
	public static double str2Double(String value, double defValue) {
		if (value != null) {
			try {
				defValue = Double.parseDouble(value);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return defValue;
	}

	/**
	 * Transform the string to a MD5 string.
	 * 
	 * @return MD5 string if succeed.
	 */
	public static String strToMd5(String oriStr) {
		// Null or empty input gives null, not the digest of "".
		if (oriStr == null || oriStr.length() == 0)
			return null;

		String value = null;
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
			md.update(oriStr.getBytes("UTF-8"));
			byte[] encryption = md.digest();
			StringBuffer sb = new StringBuffer("");
			for (int i = 0; i < encryption.length; i++) {
				int vi = 0x0000 + encryption[i];
				// Digest bytes are signed; adding 256 maps -1 to 255. Values below 16 are padded,
				// so the result is always 32 lowercase hex chars.
				if (vi < 0)
					vi = 256 + vi;
				if (vi < 16)
					sb.append("0");
				sb.append(Integer.toHexString(vi));
			}
			value = sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * Catch the regex expression sub string.
	 * 
	 * @param str
	 *            original string
	 * @param prefix
	 *            prefix regex expression
	 * @param posfix
	 *            posfix regex expression
	 * @return sub string
	 */
	public static String extractSubstring(String str, String prefix,
			String posfix) {
		String match = null;
		// prefix and posfix are regular expressions, so literal metacharacters must be escaped.
		// The lazy group returns the shortest text after the first prefix match.
		Pattern p = Pattern.compile(prefix + "(.*?)" + posfix);
		if (!isEmpty(str)) {
			Matcher m = p.matcher(str);
			if (m.find()) {
				match = m.group(1);
			}
		}
		return match;
	}

	/**
	 * Check if the string is empty or not.
	 * 
	 * @return true if empty, or false
	 */
	public static boolean isEmpty(String string) {
		return (string == null || string.length() == 0);
	}

	/**
	 * Determine whether a string is suitability to regular string
	 */
	public static boolean match(String value, String regular) {
		if (regular == null) {
			return false;
		} else if (regular.indexOf("-") != -1) {
			/* A range, "min-max" */
			String[] limit = regular.split("-");
			long money = str2Long(value, 0L);
			return money >= str2Long(limit[0], 0L) && money <= str2Long(limit[1], 0L);
		} else {
			/* Enumerated values, separated by comma */
			String[] vs = regular.split(",");
			for (int i = 0; i < vs.length; i++) {
				// This is an exact string comparison, so " 5" does not match "5".
				if (value.equals(vs[i]))
					return true;
			}
			return false;
		}
	}

	/**
	 * Find a best matched value from next one string array
	 * 
	 * @return the best matched position
	 */
	public static int findMatchestSum(String value, String[] array) {
		// Returns the index of the smallest entry that is not below value; ties keep the first
		// one. For example, value "35" in {"10","50","40"} gives 2. If no entry qualifies, it
		// returns the last index, or -1 for an empty array.
		Double v = StringUtils.str2Double(value, 0d);
		int pos = -1;
		int index = -1;
		Double match = (double) pos;
		for (String s : array) {
			index++;
			if (s == null || s.length() == 0)
				continue;
			Double ps = StringUtils.str2Double(s, 0d);
			if (ps - v >= 0
					&& (match > ps - v || match.doubleValue() == -1.0)) {
				match = ps - v;
				pos = index;
			}
		}
		if (pos == -1) {
			pos = index;
		}
		return pos;
	}

	/**
	 * Check is the string container the keyword or not
	 * 
	 * @param origStr
	 *            the whole string
	 * @param keyword
	 *            the keyword
	 * @return true if origStr contains keyword
	 */
	public static boolean hasKeyword(String origStr, String keyword) {
		return (origStr != null && keyword != null && origStr.indexOf(keyword) != -1);
	}

	/**
	 * Format a text content. This method will transform the "%s" format to
	 * segment format. for example: src = "This is %s test" th = "<b>test</b>"
	 * 
	 * @param section
	 *            the data used to fill the "%s" region
	 * @param src
	 *            the exist formatted string
	 * @param th
	 *            the char format used to specify how each character looks.
	 * @return the dst string
	 */
	public static SpannableStringBuilder sectionFormat(String section,
			String src, CharacterStyle... th) {
		String sectionStr = String.format(src, section);
		SpannableStringBuilder ssb = null;
		try {
			ssb = new SpannableStringBuilder(sectionStr);
			// The span starts at the first occurrence of section, which may fall inside src's own
			// text. If section is absent, setSpan throws and the unstyled text is returned.
			int start = sectionStr.indexOf(section);
			for (CharacterStyle c : th) {
				ssb.setSpan(c, start, start + section.length(),
						Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			}
		} catch (Exception e) {
			ssb = new SpannableStringBuilder(sectionStr);
		}
		return ssb;
	}

	/**
	 * Full Char=>Enter Char, '：' => ':'
	 */
	public static String pucToSBC(String src) {
		char[] c = src.toCharArray();
		for (int i = 0; i < c.length; i++) {
			// Ideographic space becomes an ASCII space. U+FF01..U+FF5E map down by 65248 (0xFEE0);
			// for example, '：' U+FF1A becomes ':' U+003A.
			if (c[i] == '　') {
				c[i] = ' ';
			} else if (c[i] > '＀' && c[i] < '｟') {
				c[i] = (char) (c[i] - 65248);

			}
		}
		return new String(c);
	}

	public static boolean checkDigitalString(String s) {
		if (isEmpty(s)) {
			return false;
		}
		int len = s.length();
		for (int i = len - 1; i >= 0; i--) {
			// Character.isDigit also accepts non-ASCII digits such as fullwidth '１'.
			if (!Character.isDigit(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	public static String URLEncode(String value) {
		try {
			// Uses form encoding, so a space becomes '+'. On failure the input is returned
			// unchanged.
			value = URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			FtnnLog.w("4399SDK", e.getMessage());
		}
		return value;
	}

	public static String generateSign(String app, String operator, String order, String price) {
		// Fields are joined without separators, so the verifying side must concatenate them in
		// this same order.
		return strToMd5(app+operator+order+price+"SIGN_KEY_PLACEHOLDER");
	}
}

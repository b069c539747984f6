/*
 * Stand-in for the recharge library's native codec (a JNI library not in the tree). Its own simple
 * reversible encoding, shared with the pay server stand-in (standin.PayServer): the arguments are
 * joined, each byte is XORed with 0x5A and the result is Base64 (URL-safe, no padding).
 */
package cn.m4399.recharge.control.strategy.sign;

import java.nio.charset.Charset;
import java.util.Base64;

public class SignUtils {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static String nativeEncode(String[] args) {
        StringBuilder joined = new StringBuilder();
        for (String arg : args) {
            joined.append(arg);
        }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(flip(joined.toString().getBytes(UTF8)));
    }

    /** The joined text back; "" for text that is not of this encoding, as the native code gives. */
    public static String nativeDecode(String encoded) {
        try {
            return new String(flip(Base64.getUrlDecoder().decode(encoded)), UTF8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    /** The mark of a payer: its parts joined with "|", encoded. */
    public static String nativeGetMark(String[] args) {
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < args.length; i++) {
            joined.append(i == 0 ? "" : "|").append(args[i]);
        }
        return nativeEncode(new String[]{joined.toString()});
    }

    private static byte[] flip(byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] ^= 0x5A;
        }
        return bytes;
    }
}

/*
 * Two helpers: an MD5 hex digest, used to sign the settings query, and a map-to-JSON conversion
 * that URL-encodes keys and string values.
 */
package com.valnetec.http;

import com.valnetec.analyse.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class ParamJsonEncoder
{
  /**
   * Returns "" when MD5 is unavailable. Each digest byte becomes two lowercase hex digits, with a
   * leading '0' below 16 (0x0a gives "0a"), so the result has 32 characters.
   */
  public static String md5(String str)
    throws NoSuchAlgorithmException, UnsupportedEncodingException
  {
    byte[] defaultBytes;
    MessageDigest algorithm;
    try
    {
      algorithm = MessageDigest.getInstance("MD5");
    } catch (Exception e) {
      Logger.debug("md5 exception " + e.getMessage());

      return "";
    }

    defaultBytes = str.getBytes("UTF-8");
    byte[] messageDigest = algorithm.digest(defaultBytes);

    StringBuffer hexValue = new StringBuffer();
    for (int i = 0; i < messageDigest.length; ++i) {
      int val = messageDigest[i] & 0xFF;
      if (val < 16) hexValue.append("0");
      hexValue.append(Integer.toHexString(val));
    }

    return hexValue.toString();
  }

  /**
   * Keys and string values are URL-encoded as UTF-8, so a space becomes "+"; other values go in
   * unchanged. An entry that fails is logged and skipped. When two keys encode to the same text,
   * the later one overwrites the earlier.
   */
  public static synchronized JSONObject mapToJson(Map<String, Object> params) {
    JSONObject jsonObj = new JSONObject();
    Iterator iter = params.entrySet().iterator();
    String key = null;
    Object value = null;
    while (iter.hasNext()) {
      Map.Entry entry = (Map.Entry)iter.next();
      key = (String)entry.getKey();
      value = entry.getValue();
      try {
        if ((value instanceof String))
          jsonObj.put(URLEncoder.encode(key, "UTF-8"), URLEncoder.encode((String)value, "UTF-8"));
        else
          jsonObj.put(URLEncoder.encode(key, "UTF-8"), value);
      }
      catch (Exception e) {
        Logger.error("mapToJsonObj error, " + e.getMessage());
      }
    }
    return jsonObj;
  }
}

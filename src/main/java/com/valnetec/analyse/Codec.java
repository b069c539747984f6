/*
 * Serves two roles: static zlib helpers that read and write the settings cache file, and the HTTP
 * callback for a settings fetch. onSuccess expects a body of the form
 * {"status":"ok","data":{...}}. It merges data into the owner's cache, then writes the entire
 * cache, compressed, to the owner's cache path, where the next readCache finds it. The owner is
 * set only by the package constructor; the public no-argument constructor leaves it null.
 */
package com.valnetec.analyse;

import com.valnetec.http.HttpCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.json.JSONException;
import org.json.JSONObject;

public class Codec implements HttpCallback
{
  CachedSettings owner;
  /**
   * Empty input returns "" without creating an Inflater; otherwise the inflated bytes are read in
   * 1024-byte chunks and decoded as UTF-8.
   */
  public static String decompress(byte[] data)
    throws DataFormatException, UnsupportedEncodingException
  {
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream(data.length);
    if (data.length > 0) {
      Inflater inflater = new Inflater();
      try
      {
        try {
          inflater.setInput(data);
          byte[] tmp = new byte[1024];
          while (!inflater.finished()) {
            int count = inflater.inflate(tmp);
            // Inflating no bytes while the stream still needs input or a preset dictionary means
            // the data is truncated or unusable. Throwing here stops the loop from spinning
            // forever.
            if (count == 0 && !inflater.finished() && (inflater.needsInput() || inflater.needsDictionary())) {
              throw new DataFormatException("incomplete compressed data");
            }
            outputStream.write(tmp, 0, count);
          }
        }
        finally
        {
          // Releases the Inflater's native memory even when inflating fails.
          inflater.end();
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
        // Rethrowing is allowed under the declared exceptions because the try body can only throw
        // DataFormatException or unchecked exceptions.
        throw e;
      }
    }

    return new String(outputStream.toByteArray(), "UTF-8");
  }

  /**
   * Produces zlib data that decompress reads back into the same string.
   */
  public static byte[] compress(String content) throws UnsupportedEncodingException {
    byte[] bytes = content.getBytes("UTF-8");
    return deflate(bytes, 0, bytes.length, Deflater.BEST_COMPRESSION);
  }

  private static byte[] deflate(byte[] data, int offset, int length, int level)
  {
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream(length);
    Deflater deflater = new Deflater();
    try {
      deflater.setLevel(Deflater.BEST_COMPRESSION);
      deflater.setInput(data, offset, length);
      // finish() marks the input complete; without it deflate would never report finished and the
      // loop would not end.
      deflater.finish();

      byte[] tmp = new byte[1024];
      while (!deflater.finished()) {
        int count = deflater.deflate(tmp);
        outputStream.write(tmp, 0, count);
      }
    } finally {
      deflater.end();
    }

    return outputStream.toByteArray();
  }

  public Codec() {
  }

  Codec(CachedSettings cached) {
    this.owner = cached;
  }

  @Override
  public void onFailure()
  {
    Logger.debug("load setting from server failed");
  }

  /**
   * A missing "status" or "data" throws JSONException, which is logged, and nothing is merged or
   * saved. Any status other than "ok" is ignored silently.
   */
  @Override
  public void onSuccess(String content)
  {
    Logger.debug("load setting from server " + content);
    try {
      JSONObject jsonObject = new JSONObject(content);
      String status = jsonObject.getString("status");
      if (status.equals("ok")) {
        JSONObject data = jsonObject.getJSONObject("data");
        if (data != null) {
          this.owner.loadFromCache(data.toString());

          // The whole merged cache is written, not just the server data, so entries that came only
          // from the earlier file are kept too.
          JSONObject jsonCache = new JSONObject();
          Iterator<Map.Entry<String, Map<String, Object>>> iter = this.owner.cache.entrySet().iterator();

          String section = null;
          Map sectionCache = null;
          while (iter.hasNext()) {
            Map.Entry entry = iter.next();
            section = (String)entry.getKey();
            sectionCache = (Map)entry.getValue();
            try {
              jsonCache.put(section, new JSONObject(sectionCache));
            } catch (JSONException e) {
              Logger.debug("save cache exception " + e.getMessage());
            }
          }
          String cacheFilePath = this.owner.getCacheFilePath();
          try {
            // UnsupportedEncodingException from compress is a subclass of IOException, so this
            // catch also covers it.
            FileWriter.saveToFile(cacheFilePath, compress(jsonCache.toString()));
          } catch (IOException e) {
            Logger.debug("write file exception " + e.getMessage());
          }
        }
      }
    } catch (JSONException e) {
      Logger.debug("loadSettingFromServer exception, " + e.getMessage());
    }
  }
}

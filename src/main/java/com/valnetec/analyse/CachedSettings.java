/*
 * Two-level store of string settings, mapping section to key to value. The constructor reads a
 * compressed file from getCacheFilePath, inflates it with Codec.decompress and merges it through
 * loadFromCache. fetchFromServer sends a GET with a signed query string through RequestManager,
 * with a Codec that holds this instance as its callback. On success that Codec merges the server
 * data through the same loadFromCache and writes the whole cache back to the same file. The typed
 * getters parse the stored strings and fall back to the caller's default.
 */
package com.valnetec.analyse;

import com.valnetec.http.ParamJsonEncoder;
import com.valnetec.http.RequestManager;
import com.valnetec.http.UrlRequest;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;

import org.json.JSONException;
import org.json.JSONObject;

public final class CachedSettings implements Settings {
    private static String settingsUrl = "http://ark.cocounion.com/as/s";
    /**
     * Set only by initialize; the first call wins and later calls with another cacheName are
     * ignored.
     */
    private static CachedSettings instance = null;
    /**
     * Package-visible because Codec.onSuccess serializes it directly. Only String values ever
     * enter it, through loadFromCache.
     */
    Map<String, Map<String, Object>> cache = new HashMap();
    /**
     * UploadConfig passes the appId here; it becomes a directory name in the cache path.
     */
    private String cacheName = "Default";

    private CachedSettings(String cacheName) {
        this.cacheName = cacheName;
        Logger.debug("load setting from cache");
        loadFromCache(readCache());
    }

    /**
     * Returns null when either the section or the key is absent; the typed getters then use their
     * default.
     */
    private synchronized Object getValue(String section, String key) {
        Object value = null;
        Map map = getSection(section, false);
        if (map != null) {
            value = map.get(key);
        }
        return value;
    }

    /**
     * With makeNew false an unknown section yields null and nothing is created; with true an empty
     * section is added.
     */
    private Map<String, Object> getSection(String section, boolean makeNew) {
        Map map = this.cache.get(section);
        if ((makeNew) && (map == null)) {
            map = new HashMap();
            this.cache.put(section, map);
        }
        return map;
    }

    /**
     * Returns null until initialize has run.
     */
    public static Settings getInstance() {
        return instance;
    }

    public static void initialize(String cacheName) {
        if (instance == null)
            instance = new CachedSettings(cacheName);
    }

    /**
     * Merges rather than replaces: keys in the JSON overwrite existing ones and all other entries
     * stay. Non-object sections and non-string values are skipped. For example,
     * {"analyse":{"size":"2048","wifi":true}} stores only size, as the string "2048". Malformed
     * text fails in the JSONObject constructor, so nothing is merged.
     */
    final void loadFromCache(String cache) {
        if (cache != null) {
            Logger.debug("read setting cache: " + cache);
            try {
                JSONObject jsonObj = new JSONObject(cache);
                Iterator iter = jsonObj.keys();
                String section = null;
                Object sectionObj = null;
                while (iter.hasNext()) {
                    section = (String) iter.next();
                    sectionObj = jsonObj.get(section);
                    if ((sectionObj instanceof JSONObject)) {
                        Iterator keyIter = ((JSONObject) sectionObj).keys();
                        String key = null;
                        Object value = null;
                        while (keyIter.hasNext()) {
                            key = (String) keyIter.next();
                            value = ((JSONObject) sectionObj).get(key);
                            if ((value instanceof String)) {
                                Map map = getSection(section, true);
                                if (map != null)
                                    map.put(key, value);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                Logger.debug("load setting exception " + e.getMessage());
            }
        }
    }

    /**
     * Produces "?k=v&k=v&...&" with a trailing '&', in JSONObject key order. On any exception it
     * returns "", so the request then goes to the bare settings URL.
     */
    private static String buildParams() {
        String params = "";
        JSONObject postParams = new JSONObject();
        try {
            postParams.put("4", DeviceInfo.getCkid());
            postParams.put("5", "0.1.7");
            postParams.put("7", AppContext.getAppId());
            postParams.put("8", AppContext.getVersion());
            postParams.put("9", AppContext.getChannel());
            postParams.put("47", DeviceInfo.getDeviceId2());

            Logger.debug("make params " + postParams.toString());
            List paramList = new ArrayList();
            paramList.add(DeviceInfo.getCkid());
            paramList.add("0.1.7");
            paramList.add(AppContext.getAppId());
            paramList.add(AppContext.getVersion());
            paramList.add(AppContext.getChannel());
            paramList.add(DeviceInfo.getDeviceId2());

            // signature: md5 over the values, each followed by '&'
            String str = "";
            for (int i = 0; i < paramList.size(); i++) {
                str = str + paramList.get(i) + "&";
            }
            // The signature covers the same six values in the same order as they were put. For
            // values a to f the hashed text is "a&b&c&d&e&f&". If MD5 is unavailable, md5 returns
            // "" and that empty string is sent.
            String md5 = ParamJsonEncoder.md5(str);
            postParams.put("99", md5);
            Logger.debug("make params md5 " + md5);
            String paramKey = null;
            for (Iterator iter = postParams.keys(); iter.hasNext(); ) {
                paramKey = iter.next().toString();
                params = params + paramKey + "=" + postParams.getString(paramKey) + "&";
            }
            // The leading '?' lets the result be appended directly to settingsUrl.
            params = "?" + params;
        } catch (Exception e) {
            Logger.debug("makeParams execption, " + e.getMessage());
            params = "";
        }
        return params;
    }

    /**
     * Sandbox mode, when Analytics.getSandbox() equals "true", uses a separate subtree so sandbox
     * and live settings never share a file. For cacheName "abc" the normal path is the cache dir
     * followed by joyCache/setting/abc/cache.
     */
    final String getCacheFilePath() {
        String path = FileUtils.getCacheDir();
        if ("true".equals(Analytics.getSandbox()))
            path = path + "joyCache/setting/Sandbox/" + this.cacheName + "/cache";
        else
            path = path + "joyCache/setting/" + this.cacheName + "/cache";
        return path;
    }

    /**
     * Returns null when no bytes are read or inflating fails; a null result makes loadFromCache do
     * nothing.
     */
    private String readCache() {
        String path = getCacheFilePath();
        byte[] data = null;

        try {
            data = EventStorage.readFile(path);
        } catch (IOException e) {
            Logger.debug("read setting cache failed");
        }

        if (data != null) {
            try {
                return Codec.decompress(data);
            } catch (UnsupportedEncodingException e) {
                Logger.debug("get cache UnsupportedEncodingException " + e.getMessage());
            } catch (DataFormatException e) {
                Logger.debug("get cache DataFormatException " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Values are stored as strings, so a non-numeric one such as "10k" is logged and the default
     * is returned.
     */
    @Override
    public final synchronized int getInt(String section, String key, int defaultValue) {
        int result = defaultValue;
        Object value = getValue(section, key);
        if (value != null) {
            try {
                result = Integer.parseInt(String.valueOf(value));
            } catch (Exception e) {
                Logger.error("setting parse int exception " + e.getMessage());
            }
        }
        return result;
    }

    @Override
    public final synchronized String getString(String section, String key, String defaultValue) {
        String result = defaultValue;
        Object value = getValue(section, key);
        if (value != null) {
            result = String.valueOf(value);
        }
        return result;
    }

    /**
     * Boolean.valueOf never throws: anything other than case-insensitive "true" gives false, so
     * "yes" yields false, not the default.
     */
    @Override
    public final synchronized boolean getBoolean(String section, String key, boolean defaultValue) {
        boolean result = defaultValue;
        Object value = getValue(section, key);
        if (value != null) {
            try {
                result = Boolean.valueOf(String.valueOf(value)).booleanValue();
            } catch (Exception e) {
                Logger.error("setting parse boolean exception " + e.getMessage());
            }
        }
        return result;
    }

    /**
     * Returns as soon as the request is handed to RequestManager; the lock covers only building
     * the URL. Results are applied later in Codec.onSuccess.
     */
    @Override
    public final synchronized void fetchFromServer() {
        String url = settingsUrl + buildParams();
        Logger.debug("get setting from " + url);
        RequestManager.getInstance().execute(new UrlRequest(url), new Codec(this));
    }
}

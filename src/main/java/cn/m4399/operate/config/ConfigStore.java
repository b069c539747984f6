/*
 * Process-wide store that opens a private shared-preferences file and builds the game, device and
 * user objects once, in init. Every other method reads what init set, so calling one earlier hits
 * a null field. Properties are plain strings written synchronously. getDeviceInfo flattens device
 * and game fields into one JSON string, which requests such as the config fetch and the heartbeat
 * send as their device parameter.
 */
package cn.m4399.operate.config;

import android.content.Context;
import android.content.SharedPreferences;

import cn.m4399.operate.model.DeviceInfo;
import cn.m4399.operate.model.GameInfo;
import cn.m4399.operate.model.userinfo.ConsoleUser;
import cn.m4399.operate.model.userinfo.UserInfo;
import cn.m4399.recharge.utils.common.FtnnLog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persistent properties of the operate center, and the game, device and user state loaded from them.
 */
public class ConfigStore {
    private static ConfigStore instance;
    private SharedPreferences prefs;
    private GameInfo gameInfo;
    private DeviceInfo deviceInfo;
    private UserInfo userInfo;

    private ConfigStore() {
    }

    /**
     * Lazily creates the single instance; synchronized so two threads cannot each create one.
     */
    public static synchronized ConfigStore getInstance() {
        if (instance == null) {
            instance = new ConfigStore();
        }
        return instance;
    }

    /**
     * Opens the properties, then loads game, device and user state, which read them.
     */
    public void init(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app's user id.
        prefs = context.getSharedPreferences("m4399_operate", Context.MODE_PRIVATE);
        gameInfo = new GameInfo();
        gameInfo.init(context);
        deviceInfo = new DeviceInfo();
        deviceInfo.init(context);
        userInfo = new ConsoleUser();
        userInfo.loadUserInfo();
    }

    public String getProperty(String key, String def) {
        return prefs.getString(key, def);
    }

    public void setProperty(String key, String value) {
        // commit writes to disk on the calling thread before returning; its success flag is
        // ignored.
        prefs.edit().putString(key, value).commit();
    }

    public void setProperties(Map<String, String> props) {
        // One editor batches all entries into a single commit; an empty map commits no change.
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, String> prop : props.entrySet()) {
            editor.putString(prop.getKey(), prop.getValue());
        }
        editor.commit();
    }

    public GameInfo getGameInfo() {
        return gameInfo;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    /**
     * @return the device and game state as a JSON object string, sent with every request
     */
    public String getDeviceInfo() {
        JSONObject json = new JSONObject();
        try {
            json.put("DEVICE_IDENTIFIER", deviceInfo.getId());
            // Width and height are joined by an asterisk, e.g. 1080 and 1920 give "1080*1920".
            json.put("SCREEN_RESOLUTION", deviceInfo.getWidth() + "*" + deviceInfo.getHeight());
            json.put("DEVICE_MODEL", deviceInfo.getModel());
            json.put("SYSTEM_VERSION", deviceInfo.getOsVersion());
            json.put("PLATFORM_TYPE", DeviceInfo.getPlatform());
            json.put("NETWORK_TYPE", deviceInfo.getNetworkType());
            json.put("IMSI", deviceInfo.getImsi());
            json.put("PHONE", deviceInfo.getPhone());
            json.put("UDID", deviceInfo.getUdid());
            json.put("GAME_KEY", gameInfo.getGameKey());
            json.put("GAME_VERSION", gameInfo.getVersion());
            json.put("VERSION_CODE", gameInfo.getVersionCode());
            json.put("CANAL_IDENTIFIER", gameInfo.getChannel());
        } catch (JSONException e) {
            // A failed put is only logged; the fields put before it still go into the returned
            // string.
            FtnnLog.e("ConfigStore", "Device info: " + e.getMessage());
        }
        return json.toString();
    }
}

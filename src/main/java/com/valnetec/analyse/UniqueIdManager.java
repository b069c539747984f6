/*
 * Produces one identifier per app install and keeps it stable by storing a JSON record in two
 * places: SharedPreferences and a file named clog. The record holds the id, the Android ID, the
 * IMEI, the MAC address without colons and a millisecond timestamp. getUniqueId is the only public
 * entry point: it reads both records, refreshes the static device fields, then reuses a stored id
 * whose record still matches this device or creates a new one, and writes the chosen record to
 * whichever store lacks it. The helpers read the static fields, so those must be filled first, and
 * once uniqueId is set every later call returns it at once.
 */
package com.valnetec.analyse;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class UniqueIdManager {

    private static final String TAG = UniqueIdManager.class.getName();
    /**
     * Device values from the latest uncached getUniqueId call. They are static, so all instances
     * share them, and the helpers read them here instead of taking parameters.
     */
    private static String androidId = null;
    private static String imei = null;
    private static String macAddress = null;
    /**
     * Cached result: once it is non-empty, getUniqueId returns it without touching storage, for
     * any instance in the process.
     */
    private static String uniqueId = null;
    /**
     * Serializes the current static fields into the record format that parseCachedUniqId and
     * getUniqueId read back. JSONObject.put drops a null field from the object, so it later reads
     * as an empty string through optString. Returns an empty string if building fails.
     */
    private static String buildCacheJson() {
        String strJson = "";
        Long time = System.currentTimeMillis();
        
        try {
            JSONObject jsonCachedData = new JSONObject();
            jsonCachedData.put("anid", androidId);
            jsonCachedData.put("imei", imei);
            jsonCachedData.put("uniqid", uniqueId);
            jsonCachedData.put("mac", macAddress);
            jsonCachedData.put("time", time);
            strJson = jsonCachedData.toString();
        } catch (JSONException ex) {
            Log.d(TAG, "compose json string error:"+ (ex.getMessage() != null ? ex.getMessage() : ""));
        }
        
        return strJson;
    }

    /**
     * Reads the whole file into memory one byte at a time and decodes it with the platform default
     * charset. Returns an empty string when the file is missing or a read fails, and closes the
     * stream in every case.
     */
    private static String readFile(File file) {
        String strFileContent = "";
        FileInputStream fis = null;
        ByteArrayOutputStream baos;
        try {
            try {
                fis = new FileInputStream(file);
                baos = new ByteArrayOutputStream();
                int b = -1;
                while (true) {
                    b = fis.read();
                    if (b != -1) {
                        baos.write(b);
                    } else {
                        break;
                    }
                }
                strFileContent = new String(baos.toByteArray());
            } catch (FileNotFoundException e) {
                Log.d(TAG,"File:" + file.getName() + " not found");
            } catch (IOException ex) {
                Log.d(TAG, "IOException:"+ (TextUtils.isEmpty(ex.getMessage()) ? "unknow exception" : ex.getMessage()));
            }
        } finally {

            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception e) {
                Log.d(TAG, TextUtils.isEmpty(e.getMessage()) ? "unknow exception" : e.getMessage());
            }
        }
        return strFileContent;
    }
    
    /**
     * Returns the stored id only when the record still belongs to this device, meaning at least
     * one of its anid, imei or mac values equals the current field. Otherwise, or when the text is
     * not JSON, it returns an empty string. Example: a record with mac "a1b2c3" and a different
     * IMEI is accepted while macAddress is also "a1b2c3". An empty stored value equals an empty
     * current one, so a missing IMEI on both sides counts as a match.
     */
    private static String parseCachedUniqId(String strJson) {
        String strUniqId = "";
        
        try {
            JSONObject jsonTemp = new JSONObject(strJson);
            String anid_temp = jsonTemp.optString("anid", "");
            String imei_temp = jsonTemp.optString("imei", "");
            String mac_temp = jsonTemp.optString("mac", "");
            strUniqId = jsonTemp.optString("uniqid", "");
            
            if (anid_temp.equals(androidId) || imei_temp.equals(imei) || mac_temp.equals(macAddress)) {
                if (TextUtils.isEmpty(strUniqId)) {
                    strUniqId = "";
                }
            } else {
                strUniqId = "";
            }
        } catch (JSONException e) {
            Log.d(TAG, "cache data can not be changed to invalid json, error:" + (e.getMessage() != null ? e.getMessage() : ""));
            strUniqId = "";
        }
        
        return strUniqId;
    }
    
    /**
     * Opened lazily by whichever of saveToPrefs or getUniqueId runs first. Both use the same
     * preferences file and key.
     */
    private SharedPreferences prefs = null;
    /**
     * Stores the record under cocouid with a synchronous commit. Empty content is ignored, so a
     * failed build never overwrites an existing record.
     */
    private void saveToPrefs(Context context, String jsonContent) {
        if (TextUtils.isEmpty(jsonContent)) {
            return;
        }
        
        if (prefs == null) {
            prefs = context.getSharedPreferences("coco_pref", Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("cocouid", jsonContent);
        editor.commit();

    }

    /**
     * Writes the record to clog inside dirPath and creates the file if needed. A FileOutputStream
     * opened without append replaces any earlier content. Failures are only logged.
     */
    private static void writeLogFile(String dirPath, String jsonContent) {
        File file = new File(dirPath + "/clog");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                Log.d(TAG, "create new file failed.");
                return;
            }
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(jsonContent.getBytes());
        } catch (Exception e) {
            Log.d(TAG, "write file failed.");
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    Log.d(TAG, "close FileOutPutStream failed.");
                }
            }
        }
    }
    
    /**
     * Builds a UUID whose high 64 bits pack both string hashes and whose low 64 bits are the
     * current time in milliseconds, so two calls with the same inputs still differ. Null inputs
     * are treated as empty strings.
     */
    private static String generateUuid(String androidId, String imei) {
        if (androidId == null) {
            androidId = "";
        }
        
        if (imei == null) {
            imei = "";
        }
        
        // The mask stops a negative IMEI hash from sign-extending over the Android ID half.
        // Example: androidId "a" (hash 97) and imei "b" (hash 98) give 0x0000006100000062. Without
        // the mask, an IMEI hash of -1 would turn every bit on.
        long aMostSigBits = (((long) androidId.hashCode()) << 32) | (imei.hashCode() & 0xffffffffL);
        long aLeastSigBits = (System.currentTimeMillis());
        
        return new UUID(aMostSigBits, aLeastSigBits).toString();
    }

    /**
     * App-specific external folders that each receive a copy of the record. getUniqueId searches
     * them in this order.
     */
    private String[] storageDirs = new String[] {Environment.DIRECTORY_DCIM,
            Environment.DIRECTORY_MUSIC};
    
    /**
     * Writes the record to clog in every storageDirs folder when external storage is mounted, and
     * otherwise to the internal cache folder. getUniqueId chooses where to read with the same
     * test, so the two must change together.
     */
    private void saveToStorage(Context context, String jsonContent) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            for (String strPath : storageDirs) {
                File dir = context.getExternalFilesDir(strPath);
                writeLogFile(dir.getAbsolutePath(), jsonContent);
            }
        } else {
            writeLogFile(context.getCacheDir().getAbsolutePath(), jsonContent);
        }
    }
    
    /**
     * Resolves the id through four cases: no record (generate one), only the file, only the
     * preferences, or both (reconcile). A single record is reused if it matches the device;
     * otherwise a new id is generated. When a record is reused or created, it is written to
     * whichever store lacks it, or to both.
     */
    public final String getUniqueId(Context context) {
        if (!TextUtils.isEmpty(uniqueId)) {
            return uniqueId;
        }

        if (prefs == null) {
            prefs = context.getSharedPreferences("coco_pref", Context.MODE_PRIVATE);
        }
        
        // Get the unique identifiers which are stored in SharedPreferences.
        String strPrefUniqId = prefs.getString("cocouid", "");

        // Get the unique identifiers which are saved to external storage.
        String strFileUniqId = "";
        // Stops at the first folder whose clog file has content. With storage unmounted, only the
        // cache copy is consulted.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            for (String strPath : storageDirs) {
                File dir = context.getExternalFilesDir(strPath);
                File uniqFile = new File(dir.getAbsolutePath() + "/clog");
                if (uniqFile.exists()) {
                    strFileUniqId = readFile(uniqFile);
                    if (!TextUtils.isEmpty(strFileUniqId)) {
                        break;
                    }
                }
            }
        } else {
            File uniqFile = new File(context.getCacheDir().getAbsolutePath() + "/clog");
            if (uniqFile.exists()) {
                strFileUniqId = readFile(uniqFile);
            }
        }

        // Device values are refreshed on every uncached call, before any stored record is checked,
        // because parseCachedUniqId and the comparisons below match against them.
        androidId = Settings.System.getString(context.getContentResolver(), "android_id");
        imei = "";
        // The IMEI stays empty unless READ_PHONE_STATE is granted.
        if (context.checkCallingOrSelfPermission(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                imei = tm.getDeviceId();
            } else {
                Log.d(TAG, "get TELEPHONY_SERVICE failed.");
            }
        }

        macAddress = "";
        if (context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm.getConnectionInfo();
            if (info != null) {
                macAddress = info.getMacAddress();
            }
        }
        
        if (macAddress == null) {
            macAddress = "";
        }
        // Stored records hold the MAC without colons, so the current value is put in the same form
        // before any comparison.
        macAddress = macAddress.replaceAll(":", "");
        
        if (TextUtils.isEmpty(strPrefUniqId) && TextUtils.isEmpty(strFileUniqId)) {
            // uniqid needs to be generated.
            uniqueId = generateUuid(androidId, imei);
            String strJson = buildCacheJson();
            if (!TextUtils.isEmpty(strJson)) {
                
                // write new data to both repositories.
                saveToPrefs(context, strJson);
                saveToStorage(context, strJson);
            }
        } else if (TextUtils.isEmpty(strPrefUniqId)) {
            // Only the file copy exists. If it matches this device, its id is kept and copied into
            // preferences.
            String strUniqId = parseCachedUniqId(strFileUniqId);
            if (!TextUtils.isEmpty(strUniqId)) {
                uniqueId = strUniqId;

                // SharedPreferences data is missing, write the valid data back.
                saveToPrefs(context, buildCacheJson());
            } else {
                // Both saved unique identifiers are invalid. Generating, assigning and saving a new one.
                uniqueId = generateUuid(androidId, imei);
                String strJson = buildCacheJson();

                saveToPrefs(context, strJson);
                saveToStorage(context, strJson);
            }
        } else if (TextUtils.isEmpty(strFileUniqId)) {
            // Mirror of the case above: preferences hold the only record, and a matching one is
            // copied out to the files.
            String strUniqId = parseCachedUniqId(strPrefUniqId);
            if (!TextUtils.isEmpty(strUniqId)) {
                uniqueId = strUniqId;
                saveToStorage(context, buildCacheJson());
            } else {
                // Both saved unique identifiers are invalid. Generating, assigning and saving a new one.
                uniqueId = generateUuid(androidId, imei);
                String strJson = buildCacheJson();

                saveToPrefs(context, strJson);
                saveToStorage(context, strJson);
            }
        } else {
            // Both unique identifiers are available.
            try {
                JSONObject json_file = new JSONObject(strFileUniqId);
                JSONObject json_pref = new JSONObject(strPrefUniqId);
                String uniqid_file = json_file.optString("uniqid", "");
                String uniqid_pref = json_pref.optString("uniqid", "");

                // The same id in both records means nothing needs rewriting.
                if (uniqid_file.equals(uniqid_pref)) {
                    uniqueId = uniqid_file;
                } else {
                    String anid_file = json_file.optString("anid", "");
                    String imei_file = json_file.optString("imei", "");
                    String mac_file = json_file.optString("mac", "");
                    Long time_file = json_file.optLong("time");
                    String anid_pref = json_pref.optString("anid", "");
                    String imei_pref = json_pref.optString("imei", "");
                    String mac_pref = json_pref.optString("mac", "");
                    long time_pref = json_pref.optLong("time");

                    // When both records match the device, the one with the smaller time (the older
                    // one) wins, and its raw text is copied over the other so its original
                    // timestamp is kept. Equal times go to the preferences copy. Example: a file
                    // time of 1000 and a prefs time of 2000 pick the file.
                    if (((anid_file.equals(androidId) || imei_file.equals(imei)|| mac_file.equals(macAddress))
                            && (anid_pref.equals(androidId) || imei_pref.equals(imei) || mac_pref.equals(macAddress)))) {
                        if(time_file<time_pref){
                        	uniqueId = json_file.optString("uniqid", "");
                        	saveToPrefs(context, strFileUniqId);
                        }else{
                        	uniqueId = json_pref.optString("uniqid", "");
                        	saveToStorage(context, strPrefUniqId);
                        }
                    } else if (anid_file.equals(androidId) || imei_file.equals(imei)|| mac_file.equals(macAddress)) {
                        uniqueId = json_file.optString("uniqid","");
                        saveToPrefs(context, strFileUniqId);
                    } else if (anid_pref.equals(androidId) || imei_pref.equals(imei)|| mac_pref.equals(macAddress)) {
                        uniqueId = json_pref.optString("uniqid","");
                        saveToStorage(context, strPrefUniqId);
                    } else {
                        
                        // Neither record matches, so a fresh id is generated and stored in both
                        // places.
                        uniqueId = generateUuid(androidId, imei);
                        String strJson = buildCacheJson();

                        saveToPrefs(context, strJson);
                        saveToStorage(context, strJson);
                    }
                }
            } catch (JSONException e) {
                Log.d(TAG, "compare both cache data error:" + (e.getMessage() == null ? "" : e.getMessage()));
                // One record is not valid JSON: keep the id in preferences, else make a new one, and save both.
                uniqueId = parseCachedUniqId(strPrefUniqId);
                if (TextUtils.isEmpty(uniqueId)) {
                    uniqueId = generateUuid(androidId, imei);
                }
                String strJson = buildCacheJson();
                saveToPrefs(context, strJson);
                saveToStorage(context, strJson);
            }
        }
        
        return uniqueId;
    }
    
}

/*
 * Gathers a one-time snapshot of device and environment facts into a JSONObject under numeric
 * string keys and caches it statically: model, OS, identifiers, locale, screen, carrier, user
 * agent and cell location. getInfo, getCkid and getDeviceId2 each run collectInfo when the cache
 * is empty and then read from it; getCkid reads key "4" and getDeviceId2 reads key "47".
 * generateCkid takes the first identifier available from a fixed fallback chain. Only as the last
 * resort on old platforms does it create a random id and persist it in shared preferences.
 */
package com.valnetec.analyse;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.DisplayMetrics;
import android.view.Display;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceInfo
{
    /**
     * Null until the first collection. After that it is reused for every read, so values such as
     * screen size and network details reflect the moment of the first call.
     */
    private static JSONObject cachedInfo = null;

    /**
     * 将null转为空字符串, 保证JSONObject中保留该字段
     */
    private static String nullToEmpty(String info)
    {
        return (null == info) ? "" : info;
    }

    public static JSONObject getInfo() throws JSONException
    {
        if (null == cachedInfo) {
            try {
                collectInfo(AppContext.getContext());
            } catch (Exception e) {
                // A step that throws leaves the object partly filled: the next call collects again.
                cachedInfo = null;
                throw e;
            }
        }
        return cachedInfo;
    }

    /**
     * Fills cachedInfo. The object is assigned before any field is filled, so if a step throws,
     * cachedInfo holds a partly filled object until getInfo drops it.
     */
    private static void collectInfo(Context context)
            throws JSONException
    {
        cachedInfo = new JSONObject();
        
        // 2.机型
        String model = Build.MODEL;
        cachedInfo.put("12", nullToEmpty(model));
        
        // 3.生产商
        String manufacture = Build.MANUFACTURER;
        cachedInfo.put("50", nullToEmpty(manufacture));
        
        // 4.imei
        TelephonyManager phoneManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String imei = phoneManager.getDeviceId();
        cachedInfo.put("21", nullToEmpty(imei));
        
        // 5.imsi
        String imsi = phoneManager.getSubscriberId();
        cachedInfo.put("26", nullToEmpty(imsi));

        // 6.操作系统
        cachedInfo.put("11", "Android");
         
        // 7.操作系统版本
        String osVersion = android.os.Build.VERSION.RELEASE;
        cachedInfo.put("10", nullToEmpty(osVersion));
        
        // 8.设备唯一标识 ANDROID_ID
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        cachedInfo.put("54", nullToEmpty(androidId));
        
        // 9. Root设备标志
        String rootStr = "false";
        // Root is judged only by whether an su binary exists in one of two system paths, as
        // checked in isRooted.
        if (isRooted())
            rootStr = "true";
        cachedInfo.put("51", rootStr); 
        
        // 10.mac
        String macStr = "";
        if (null == context) {
            macStr = null;
        } else {
            WifiManager wifi = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            String mac = info.getMacAddress();
            // A non-empty MAC is stored with its colons removed, so 00:11:22:aa:bb:cc becomes
            // 001122aabbcc. A null or empty MAC becomes an empty string.
            if (!"".equals(mac) && mac != null) {
                mac = mac.replace(":", "");
                macStr = mac;
            } else {
                macStr = "";
            }
        }
        cachedInfo.put("19", nullToEmpty(macStr));
        
        // 11.language
        String language = Locale.getDefault().getLanguage();
        cachedInfo.put("15", nullToEmpty(language));
        
        // 12.country
        String country  = Locale.getDefault().getCountry();
        cachedInfo.put("14", nullToEmpty(country));
        
        // stat ckid
        String statCkid = generateCkid(context);
        // Key "4" is the value that getCkid reads back.
        cachedInfo.put("4", nullToEmpty(statCkid));
        
        // 13.deviceid2
        String deviceId2 = (new UniqueIdManager()).getUniqueId(context);
        // Key "47" is the value that getDeviceId2 reads back.
        cachedInfo.put("47", nullToEmpty(deviceId2));

        // 14.display 分辨率
        Activity activity = AppContext.getActivity();
        // Keys 13, 58 and 59 are written only when AppContext has a current activity. Without one
        // they are absent from the snapshot.
        if (activity != null)
        {
            Display display = activity.getWindowManager().getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);
            int width = dm.widthPixels;
            int height = dm.heightPixels;
        
            StringBuffer buffer = new StringBuffer();
            // Resolution is stored as "width,height", for example "1080,1920".
            buffer.append(String.valueOf(width)).append(",").append(String.valueOf(height));
            cachedInfo.put("13", buffer.toString());

            cachedInfo.put("58", String
                    .valueOf(dm.densityDpi));
            cachedInfo.put("59", String
                    .valueOf(dm.density));
        }
        
        // op: 0 : unknown, 1 : china mobile 2 : china unicom 3 : china telecom
        int op = 0;
        // A carrier code is chosen only when the SIM is ready and the IMSI is non-null. The IMSI
        // prefix picks the code listed above, so an IMSI starting with 46001 gives 2. Any other
        // prefix leaves 0.
        if (phoneManager != null
                && (phoneManager.getSimState() == TelephonyManager.SIM_STATE_READY)
                && (imsi != null)) {
            if(imsi.startsWith("46002") || imsi.startsWith("46000")
                    || imsi.startsWith("46007")) {
                op = 1;
            }else if(imsi.startsWith("46001")) {
                op = 2;
            }else if(imsi.startsWith("46003")) {
                op = 3;
            }
        }
        cachedInfo.put("16", String.valueOf(op));
        
        // phone type
        String phoneTypeStr = null;
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        int phoneType = tm.getPhoneType();
        if (phoneType == TelephonyManager.PHONE_TYPE_GSM) {
            phoneTypeStr = "GSM";
        } else if(phoneType == TelephonyManager.PHONE_TYPE_CDMA){
            phoneTypeStr = "CDMA";            
        } else {
            // Phone types other than GSM and CDMA are stored as their numeric constant, for
            // example "0" for a device with no phone radio.
            phoneTypeStr = String.valueOf(phoneType);
        }
        
        cachedInfo.put("53", phoneTypeStr);
        
        //17. useragent
        WebView webViewobj = new WebView(context);
        webViewobj.layout(0, 0, 0, 0);
        WebSettings ws = webViewobj.getSettings();
        String user_agent = ws.getUserAgentString();
        webViewobj.destroy();
        cachedInfo.put("63", user_agent);
        
        //location
        if(AppContext.checkPermission("android.permission.ACCESS_COARSE_LOCATION") 
                && AppContext.checkPermission("android.permission.ACCESS_FINE_LOCATION"))
        {
            try {
                
                // The comparison is by reference. It matches because phoneTypeStr was assigned
                // these same string literals above.
                if (phoneTypeStr == "GSM") {
                    GsmCellLocation loc = (GsmCellLocation) phoneManager
                            .getCellLocation();
                    if (loc != null) {
                        cachedInfo.put("60",
                                String.valueOf(loc.getCid()));
                        cachedInfo.put("61",
                                String.valueOf(loc.getLac()));
                    }
                } else if (phoneTypeStr == "CDMA") {
                    CdmaCellLocation loc = (CdmaCellLocation) phoneManager
                            .getCellLocation();
                    if (loc != null) {
                        cachedInfo.put("60",
                                String.valueOf(loc.getBaseStationId()));
                        cachedInfo.put("61",
                                String.valueOf(loc.getNetworkId()));
                    }
                }
                
            } catch (Exception e) {
            }
        }
   
        
        //18. MNC
        if (imsi != null && imsi.length() != 0) {
            // Stores the first three characters of the IMSI, so an IMSI of 460011234567890 stores
            // "460".
            String mnc = imsi.substring(0, 3);         
            cachedInfo.put("62", mnc);
        }
        
        Logger.debug("device info is " + cachedInfo.toString());
    }

    /**
     * Returns an empty string when reading key "4" throws JSONException. Exceptions of other types
     * from collectInfo are not caught here.
     */
    public static String getCkid()
    {
        String ckid;
        try
        {
            if (null == cachedInfo) {
                collectInfo(AppContext.getContext());
            }
            ckid = cachedInfo.getString("4");
        }
        catch (JSONException e)
        {
            Logger.debug("get ckid error " + e.getMessage());
            ckid = "";
        }
        return ckid;
    }
    
    @SuppressLint("NewApi")
    private static String generateCkid(Context context)
    {
        // first get android id
        String ckid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); 
        if (null == ckid || "".equals(ckid)) {
            // get imei
            TelephonyManager phoneManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            ckid = phoneManager.getDeviceId();
            if (null == ckid || "".equals(ckid)) {
                // get mac
                WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = wifi.getConnectionInfo();
                ckid = info.getMacAddress();
                if (null == ckid || "".equals(ckid)) {
                    // get sn
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
                        ckid = android.os.Build.SERIAL;
                    } else {
                        // make a random key and save to file
                        StringBuffer strBuffer = new StringBuffer();
                        strBuffer.append("EMULATOR");
                        String idChars = "1234567890abcdefghijklmnopqrstuvw";
                        // Below Gingerbread, the random id is saved in the "Joy" preferences under
                        // "ckid", so later launches return the same value instead of a new one.
                        SharedPreferences statPreferences = context.getSharedPreferences("Joy", Context.MODE_PRIVATE);
                        ckid = statPreferences.getString("ckid", null);
                        if (null == ckid || ckid.equals("")) {
                            for (int i = 0; i < 32; i++) {
                                int random = (int)(Math.random()*100);
                                // random is 0..99, and the modulus is length minus 3, which is 30.
                                // So only the first 30 characters of idChars are used, and "uvw"
                                // never appears. The result is "EMULATOR" followed by 32
                                // characters.
                                strBuffer.append(idChars.charAt(random%(idChars.length() - 3)));
                            }
                            ckid  = strBuffer.toString();
                            Editor statEditor = statPreferences.edit();
                            statEditor.putString("ckid", ckid);
                            statEditor.commit();
                        }
                    }
                }
            }
        }
        return ckid;
    }
    
    /**
     * Works like getCkid but for key "47". On JSONException it returns the initial empty string.
     */
    public static String getDeviceId2()
    {
        String deviceId2 = "";
        try
        {
            if (null == cachedInfo) {
                collectInfo(AppContext.getContext());
            }
            deviceId2 = cachedInfo.getString("47");
        }
        catch (JSONException e)
        {
            Logger.debug("get deviceId error " + e.getMessage());
        }
        return deviceId2;
    }
    
    /**
     * Returns true if either su path exists. Any exception from the file checks is logged and
     * reported as not rooted.
     */
    private static boolean isRooted() {
        boolean bRet = false;
        try {
            if ((new File("/system/bin/su")).exists()
                    || (new File("/system/xbin/su")).exists()) {
                bRet = true;
            }
        } catch (Exception e) {
            Logger.debug("Get root status error:" + e.getMessage());
        }
        return bRet;
    }
}

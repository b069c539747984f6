/*
 * Stand-in for the operate library's server (m.api.example: config, check-upgrade, downloads, data collection).
 * It publishes the game's apk up to versionCode LATEST (placeholder bytes made per version), bsdiff
 * patches between them, and a placeholder secure-pay module apk; downloads honour Range.
 * Tests set the fields below and read what arrived.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.sigpipe.jbsdiff.Diff;

import org.json.JSONObject;

public final class OperateServer {
    public static final String HOST = "http://m.api.example";
    public static final String PACKAGE = "com.norsalia.metal";
    public static final String IAB_APK = "m4399SecurityIab.apk";
    /** The newest published versionCode of the game. */
    public static volatile int latest = 2;
    public static volatile boolean compel;
    public static volatile boolean autoUpgrade = true;
    public static volatile boolean configDown;
    /** The next so many downloads fail with 503. */
    public static volatile int failDownloads;
    /** Lowest versionCode of the secure-pay module that pay accepts. */
    public static volatile int iabVersion = 3;
    /** Data collection intervals (s) in the config. */
    public static volatile int heartbeat = 20;
    public static volatile int interval = 5;
    /** What arrived: collect-single actions, heartbeat states, check-upgrade and download requests. */
    public static final List<String> COLLECTED = new ArrayList<String>();
    public static final List<String> HEARTBEATS = new ArrayList<String>();
    public static final List<Map<String, String>> CHECKS = new ArrayList<Map<String, String>>();
    public static final List<String> DOWNLOADS = new ArrayList<String>();
    private static final Map<String, byte[]> FILES = new HashMap<String, byte[]>();
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");

    private OperateServer() {
    }

    static void register() {
        StandInServer.route("/openapi/config-single.html", new StandInServer.Endpoint() {
            @Override
            public StandInServer.Reply handle(StandInServer.Request request) throws Exception {
                String gameKey = request.param("gamekey");
                if (configDown) {
                    return StandInServer.Reply.status(503, "down");
                }
                if (gameKey == null || gameKey.length() == 0) {
                    return json(new JSONObject().put("code", "91").put("message", "missing gamekey"));
                }
                JSONObject ope = new JSONObject().put("heartbeat", "" + heartbeat).put("interval_time", "" + interval)
                        .put("auto_upgrade", autoUpgrade ? 1 : 0);
                JSONObject recharge = new JSONObject().put("name", "Metal").put("key", "u" + gameKey)
                        .put("money_name", "金币").put("money_rate", "10").put("primary_sms", -1)
                        .put("rec_fail_url", "http://forum.example/after-sales?game=" + gameKey)
                        .put("pay_order_lifetime", 604800).put("iab_download_url", HOST + "/download/" + IAB_APK)
                        .put("iab_available_version", iabVersion).put("pay_config", PayServer.payConfig());
                return json(new JSONObject().put("code", "100").put("message", "ok")
                        .put("result", new JSONObject().put("ope", ope).put("recharge", recharge)));
            }
        });
        StandInServer.route("/openapi/check-upgrade.html", new StandInServer.Endpoint() {
            @Override
            public StandInServer.Reply handle(StandInServer.Request request) throws Exception {
                synchronized (CHECKS) {
                    CHECKS.add(new HashMap<String, String>(request.params));
                }
                int versionCode;
                try {
                    versionCode = Integer.parseInt(request.param("versioncode"));
                } catch (NumberFormatException e) {
                    return json(new JSONObject().put("code", "86").put("message", "查询失败")
                            .put("result", new JSONObject().put("message", "versioncode")));
                }
                if (versionCode >= latest) {
                    return json(new JSONObject().put("code", "101").put("message", "已是最新版本"));
                }
                byte[] apk = apk(latest);
                JSONObject result = new JSONObject().put("id", latest).put("packag", PACKAGE)
                        .put("version", "1." + latest).put("versioncode", latest).put("dateline", 1735689600)
                        .put("is_compel", compel ? 1 : 0).put("update_info", "修复已知问题，优化游戏体验")
                        .put("md5_file", md5(apk)).put("size", mb(apk.length)).put("size_byte", apk.length)
                        .put("downurl", HOST + "/download/" + PACKAGE + "-" + latest + ".apk");
                for (int old = 1; old < latest; old++) {
                    if (md5(apk(old)).equals(request.param("md5File"))) {
                        String name = PACKAGE + "-" + old + "-" + latest + ".patch";
                        byte[] patch = file(name);
                        result.put("patch", HOST + "/download/" + name).put("patchMd5", md5(patch))
                                .put("patchSize", mb(patch.length));
                    }
                }
                return json(new JSONObject().put("code", "100").put("message", "有新版本").put("result", result));
            }
        });
        StandInServer.route("/download/", new StandInServer.Endpoint() {
            @Override
            public StandInServer.Reply handle(StandInServer.Request request) throws Exception {
                String name = request.path.substring("/download/".length());
                String range = request.headers.get("range");
                synchronized (DOWNLOADS) {
                    DOWNLOADS.add(name + (range == null ? "" : " " + range));
                }
                if (failDownloads > 0) {
                    failDownloads--;
                    return StandInServer.Reply.status(503, "busy");
                }
                byte[] data = file(name);
                if (data == null) {
                    return StandInServer.Reply.status(404, "no such file");
                }
                Matcher m = range == null ? null : RANGE.matcher(range);
                int from = m != null && m.find() ? Integer.parseInt(m.group(1)) : 0;
                StandInServer.Reply reply = new StandInServer.Reply();
                reply.contentType = "application/vnd.android.package-archive";
                if (from >= data.length) {
                    reply.status = 416;
                    reply.headers.put("Content-Range", "bytes */" + data.length);
                    return reply;
                }
                reply.body = java.util.Arrays.copyOfRange(data, from, data.length);
                if (m != null) {
                    reply.status = 206;
                    reply.headers.put("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
                }
                return reply;
            }
        });
        StandInServer.route("/openapi/collect-single.html", new StandInServer.Endpoint() {
            @Override
            public StandInServer.Reply handle(StandInServer.Request request) throws Exception {
                return record(COLLECTED, request.param("action"), request.param("device"));
            }
        });
        StandInServer.route("/openapi/heartbeat.html", new StandInServer.Endpoint() {
            @Override
            public StandInServer.Reply handle(StandInServer.Request request) throws Exception {
                return record(HEARTBEATS, request.param("state"), request.param("device"));
            }
        });
    }

    private static StandInServer.Reply record(List<String> into, String value, String device) throws Exception {
        if (value == null || device == null || !device.startsWith("{")) {
            return json(new JSONObject().put("code", "91").put("message", "bad request"));
        }
        synchronized (into) {
            into.add(value);
        }
        return json(new JSONObject().put("code", "100").put("message", "ok"));
    }

    /** The game's apk of that versionCode: placeholder bytes, two versions differing in two blocks. */
    public static byte[] apk(int versionCode) {
        return file(PACKAGE + "-" + versionCode + ".apk");
    }

    /** A published file: the game's apk of a versionCode, a patch between two, or the secure-pay module's apk. */
    public static synchronized byte[] file(String name) {
        byte[] data = FILES.get(name);
        Matcher m = Pattern.compile(Pattern.quote(PACKAGE) + "-(\\d+)(?:-(\\d+))?\\.(apk|patch)").matcher(name);
        if (data != null) {
            return data;
        } else if (name.equals(IAB_APK)) {
            data = new byte[96 * 1024];
            new Random(7).nextBytes(data);
        } else if (m.matches() && m.group(3).equals("apk") && m.group(2) == null) {
            data = new byte[200 * 1024];
            new Random(4399).nextBytes(data);
            byte[] block = new byte[40 * 1024];
            new Random(Integer.parseInt(m.group(1))).nextBytes(block);
            System.arraycopy(block, 0, data, 8 * 1024, block.length);
            System.arraycopy("placeholder apk".getBytes(), 0, data, 0, 15);
        } else if (m.matches() && m.group(3).equals("patch") && m.group(2) != null) {
            ByteArrayOutputStream patch = new ByteArrayOutputStream();
            try {
                Diff.diff(apk(Integer.parseInt(m.group(1))), apk(Integer.parseInt(m.group(2))), patch);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            data = patch.toByteArray();
        } else {
            return null;
        }
        FILES.put(name, data);
        return data;
    }

    public static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String mb(int bytes) {
        return String.format(Locale.US, "%.2f", bytes / 1024.0 / 1024.0);
    }

    private static StandInServer.Reply json(JSONObject json) {
        return StandInServer.Reply.text(json.toString());
    }
}

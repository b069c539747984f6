/*
 * Stand-in for the analytics server (ark.cocounion.com): /as takes the zlib-deflated JSON upload and
 * keeps the events it decodes; /as/s answers the signed settings request with the sections of
 * stubs/analytics_settings.json (the format the analytics settings cache holds).
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.InflaterInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AnalyticsServer {

    /** Events of every accepted upload, oldest first, each with its upload's "app" part put in. */
    public static final List<JSONObject> EVENTS = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** While true, uploads are answered 500 and nothing is kept. */
    public static volatile boolean failUploads;
    /** The settings sections that /as/s serves; read from the file at start, tests may change them. */
    public static JSONObject settings;

    private AnalyticsServer() {
    }

    static void register() {
        if (settings == null) {
            settings = readSettings();
        }
        StandInServer.route("/as", new StandInServer.Endpoint() {
            @Override
            public StandInServer.Reply handle(StandInServer.Request request) throws Exception {
                return upload(request);
            }
        });
        StandInServer.route("/as/s", new StandInServer.Endpoint() {
            @Override
            public StandInServer.Reply handle(StandInServer.Request request) throws Exception {
                return settings(request);
            }
        });
    }

    public static JSONObject readSettings() {
        try {
            return new JSONObject(new String(read(new FileInputStream(new File("stubs", "analytics_settings.json"))), "UTF-8"));
        } catch (Exception e) {
            throw new IllegalStateException("analytics settings file", e);
        }
    }

    private static StandInServer.Reply upload(StandInServer.Request request) throws Exception {
        JSONObject upload;
        try {
            upload = new JSONObject(new String(read(new InflaterInputStream(new ByteArrayInputStream(request.body))), "UTF-8"));
            upload.getJSONArray("events");
        } catch (Exception e) {
            return StandInServer.Reply.status(400, "{\"status\":\"bad upload\"}");
        }
        if (failUploads) {
            return StandInServer.Reply.status(500, "{\"status\":\"error\"}");
        }
        JSONArray events = upload.getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            EVENTS.add(events.getJSONObject(i).put("app", upload.optJSONObject("app")));
        }
        return StandInServer.Reply.text("{\"status\":\"ok\"}");
    }

    /** The signature "99" is the md5 of the values of 4, 5, 7, 8, 9 and 47, each followed by '&'. */
    private static StandInServer.Reply settings(StandInServer.Request request) throws Exception {
        StringBuilder signed = new StringBuilder();
        for (String key : new String[] {"4", "5", "7", "8", "9", "47"}) {
            signed.append(request.param(key)).append('&');
        }
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(signed.toString().getBytes("UTF-8"))) {
            md5.append(String.format("%02x", b & 0xff));
        }
        if (!md5.toString().equals(request.param("99"))) {
            return StandInServer.Reply.text("{\"status\":\"sign error\"}");
        }
        return StandInServer.Reply.text(new JSONObject().put("status", "ok").put("data", settings).toString());
    }

    private static byte[] read(InputStream in) throws Exception {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}

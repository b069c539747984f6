/*
 * Stand-in for the recharge library's pay server (pay.example, m.pay.example, m.paysdk.example, m.gamepay.example, pay-api.example):
 * the pay config (read from stubs/standin/pay_config.json), orders and their pay pages, order state for the client and the pay
 * pages, the extra-mark check, the captcha and the channel icons. Signs are read and made with the SignUtils stand-in.
 * Every order stays UNPAID until a test calls markPaid(orderId).
 */
package standin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import org.json.JSONObject;

import cn.m4399.recharge.control.strategy.sign.SignUtils;
import standin.StandInServer.Endpoint;
import standin.StandInServer.Reply;
import standin.StandInServer.Request;

public final class PayServer {
    private static final String NOTIFY = "/pay/sdk_pay_notify.php";
    private static final String DISPLAY = "https://m.paysdk.example" + NOTIFY + "?ac=display&order=";

    /** Every order made, by id: the request's params with "order", "uid" (the payer's), "extra" (last one checked for its mark) and "paid". */
    public static final Map<String, Map<String, String>> ORDERS = new LinkedHashMap<String, Map<String, String>>();
    /** The checkmark notices that arrived, as "mark|uid". */
    public static final List<String> NOTICES = new ArrayList<String>();
    /** Youbi balances by uid (none: "0"). */
    public static final Map<String, String> YOUBI = new HashMap<String, String>();
    /** Set by a test: every pay endpoint answers 503. */
    public static volatile boolean down;
    /** Set by a test: the pay config content that ac=paycon hands out instead of the real one. */
    public static volatile String configReply;
    /** Set by a test: the uid that an order's reply names instead of the payer's. */
    public static volatile String replyUid;

    private static final Map<String, String> extras = new HashMap<String, String>();
    private static final Map<String, String> captchas = new HashMap<String, String>();
    private static final Map<String, List<Long>> recent = new HashMap<String, List<Long>>();
    private static final int[] DIGITS = {0x7b6f, 0x2c97, 0x73e7, 0x73cf, 0x5bc9, 0x79cf, 0x79ef, 0x7249, 0x7bef, 0x7bcf};
    private static int sequence;

    private PayServer() {
    }

    public static synchronized void markPaid(String orderId) {
        ORDERS.get(orderId).put("paid", "1");
    }

    public static synchronized boolean isPaid(String orderId) {
        Map<String, String> order = ORDERS.get(orderId);
        return order != null && "1".equals(order.get("paid"));
    }

    /** The id of the last order made, or null. */
    public static synchronized String lastOrder() {
        String last = null;
        for (String id : ORDERS.keySet()) {
            last = id;
        }
        return last;
    }

    /** The pay config that ac=paycon hands out. */
    public static JSONObject payConfig() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File("stubs/standin/pay_config.json").toPath()), "UTF-8"));
    }

    static void register() {
        StandInServer.route(NOTIFY, new Endpoint() {
            @Override
            public Reply handle(Request request) throws Exception {
                return down ? Reply.status(503, "down") : answer(request);
            }
        });
        StandInServer.route("/openapi/pay-singleMark.html", new Endpoint() {
            @Override
            public Reply handle(Request request) throws Exception {
                return down ? Reply.status(503, "down") : checkMark(request);
            }
        });
        StandInServer.route("/pay/ico/", new Endpoint() {
            @Override
            public Reply handle(Request request) throws Exception {
                String id = request.path.replaceAll("\\D", "");
                return png(id, Color.HSBtoRGB(Integer.parseInt(id) * 0.618f % 1, 0.6f, 0.8f), 0xffffff);
            }
        });
    }

    private static synchronized Reply answer(Request request) throws Exception {
        String ac = String.valueOf(request.param("ac"));
        if ("paycon".equals(ac)) {
            if (empty(request.param("game_union"))) {
                return Reply.status(400, "game_union missing");
            }
            String config = payConfig().toString();
            return json("stat", "success", "version", Integer.toHexString(config.hashCode()), "pay_config", configReply != null ? configReply : config);
        } else if ("order".equals(ac) || "payurl".equals(ac) || "exchange".equals(ac)) {
            return order(request, ac);
        } else if ("youbi".equals(ac)) {
            String uid = request.param("uid");
            return json("stat", "success", "uid", uid, "youbi", YOUBI.containsKey(uid) ? YOUBI.get(uid) : "0");
        } else if ("offcall".equals(ac)) {
            String[] signed = SignUtils.nativeDecode(String.valueOf(request.param("sign"))).split("\\|", -1);
            if (signed.length != 2) {
                return json("stat", "error", "msg", "签名错误");
            }
            if ("checkmark".equals(request.param("mode"))) {
                NOTICES.add(signed[0] + "|" + signed[1]);
                return json("stat", "success", "sign", SignUtils.nativeEncode(new String[]{signed[0], "|", signed[1], "|", "1"}));
            }
            Map<String, String> order = ORDERS.get(signed[0]);
            if (order == null || !signed[1].equals(order.get("uid"))) {
                return json("stat", "error", "msg", "订单不存在");
            }
            return json("stat", "success", "sign", SignUtils.nativeEncode(new String[]{signed[0], "|", signed[1], "|", order.get("paid")}));
        } else if ("display".equals(ac)) {
            Map<String, String> order = ORDERS.get(request.param(request.params.containsKey("porder") ? "porder" : "order"));
            if (order == null) {
                return json("stat", "error", "msg", "订单不存在");
            }
            boolean paid = "1".equals(order.get("paid"));
            return json("stat", "success", "order_stat", order.get("paid"), "upstat", paid ? 1 : 0, "msg", paid ? "充值成功" : "订单未支付");
        } else if ("paypage".equals(ac)) {
            return page(ORDERS.get(request.param("order")));
        } else if ("captcha".equals(ac)) {
            String sid = cookie(request);
            if (sid == null) {
                sid = String.valueOf(new Random().nextInt(1000000000));
            }
            String code = String.format("%04d", new Random().nextInt(10000));
            captchas.put(sid, code);
            Reply reply = png(code, 0xffffff, 0x204080);
            reply.headers.put("Set-Cookie", "pay_sid=" + sid + "; Path=/");
            return reply;
        } else if ("checkcap".equals(ac)) {
            String code = captchas.remove(cookie(request));
            if (code == null || !code.equals(request.param("captcha"))) {
                return json("stat", "error", "msg", "验证码错误");
            }
            recent.remove(String.valueOf(request.param("uid")));
            return json("stat", "success");
        }
        return Reply.status(404, "unknown ac: " + ac);
    }

    /** Makes an order; more than 20 in a minute for one uid ask for a captcha first. */
    private static Reply order(Request request, String ac) throws Exception {
        Map<String, String> params = new LinkedHashMap<String, String>(request.params);
        String uid = empty(params.get("uid")) ? "" : params.get("uid");
        String sign = params.containsKey("token") ? onlineSign(params) : SignUtils.nativeEncode(new String[]{
                params.get("pay_type"), params.get("game_union"), params.get("mark"), params.get("pay_money"), uid});
        if (!sign.equals(params.get("sdk_sign"))) {
            return json("stat", "error", "msg", "签名错误");
        }
        List<Long> times = recent.get(uid);
        if (times == null) {
            recent.put(uid, times = new ArrayList<Long>());
        }
        long now = System.currentTimeMillis();
        while (!times.isEmpty() && times.get(0) < now - 60000) {
            times.remove(0);
        }
        if (times.size() >= 20) {
            return json("stat", "request_unusual", "msg", "请输入验证码");
        }
        times.add(now);
        if (uid.isEmpty()) {
            String[] payer = SignUtils.nativeDecode(String.valueOf(params.get("mark"))).split("\\|", -1);
            uid = !payer[0].isEmpty() ? payer[0] : String.valueOf(200000000 + Math.abs(payer[payer.length - 1].hashCode()) % 100000000);
        }
        String id = String.valueOf(1000000 + ++sequence);
        params.put("order", id);
        params.put("uid", uid);
        params.put("extra", extras.get(params.get("mark")));
        params.put("paid", "0");
        ORDERS.put(id, params);

        String type = params.get("pay_type");
        JSONObject reply = new JSONObject().put("stat", "success").put("uid", replyUid != null ? replyUid : uid).put("order", id).put("order_stat", "0");
        if ("payurl".equals(ac)) {
            reply.put("url", "https://m.paysdk.example" + NOTIFY + "?ac=paypage&order=" + id + "&pay_type=" + type);
        } else if ("exchange".equals(ac)) {
            double balance = Double.parseDouble(YOUBI.containsKey(uid) ? YOUBI.get(uid) : "0");
            double money = Double.parseDouble(params.get("pay_money"));
            if (balance >= money) {
                YOUBI.put(uid, String.valueOf(balance - money));
                params.put("paid", "1");
                reply.put("order_stat", "1").put("ordernum", id);
            } else {
                reply.put("msg", "游币余额不足");
            }
        } else if ("77".equals(type)) {
            String alipay = "partner=\"2088000000000000\"&seller_id=\"pay@pay.example\"&out_trade_no=\"" + id + "\"&subject=\""
                    + params.get("subject") + "\"&body=\"" + params.get("body") + "\"&total_fee=\"" + params.get("pay_money")
                    + "\"&notify_url=\"https://pay.example" + NOTIFY + "?ac=alinotify\"";
            reply.put("params", alipay).put("sign", SignUtils.nativeEncode(new String[]{alipay}));
        } else if ("89".equals(type)) {
            String prepay = "wx" + id;
            long timestamp = now / 1000;
            reply.put("partnerid", "1200000000").put("appid", "wx0000000000000000").put("prepayid", prepay)
                    .put("package", "Sign=WXPay").put("noncestr", Integer.toHexString(id.hashCode())).put("timestamp", timestamp)
                    .put("sign", SignUtils.nativeEncode(new String[]{prepay, String.valueOf(timestamp)}));
        } else if ("79".equals(type) || "80".equals(type) || "84".equals(type)) {
            reply.put("phone_num", "1066" + type + "000").put("order_msg", "CZ" + params.get("pay_money") + "#" + id);
        }
        return Reply.text(reply.toString());
    }

    /** The extra-mark check: 100 ok, 32 bad sign, 33 the extra belongs to a paid order. */
    private static synchronized Reply checkMark(Request request) throws Exception {
        String mark = request.param("mark");
        String extra = request.param("extra");
        String sign = md5(mark + extra + request.param("time") + request.param("gamekey") + "SIGN_KEY_PLACEHOLDER");
        if (!sign.equals(request.param("sign"))) {
            return json("code", 32, "message", "签名错误");
        }
        for (Map<String, String> order : ORDERS.values()) {
            if (extra.equals(order.get("extra")) && "1".equals(order.get("paid"))) {
                return json("code", 33, "message", "该订单已支付");
            }
        }
        extras.put(mark, extra);
        return json("code", 100, "message", "ok");
    }

    /** The web pay page: the order and the link on to its status (console orders: the pay site's "no return to game" mark). */
    private static Reply page(Map<String, String> order) {
        if (order == null) {
            return Reply.status(404, "订单不存在");
        }
        String status = DISPLAY + order.get("order") + (order.containsKey("token") ? "" : "&msg=error_togame_return_null");
        Reply reply = Reply.text("<html><body><p>订单 " + order.get("order") + "：" + order.get("subject") + " " + order.get("pay_money")
                + " 元</p><a href=\"" + status + "\">完成支付</a></body></html>");
        reply.contentType = "text/html; charset=utf-8";
        return reply;
    }

    private static String onlineSign(Map<String, String> p) throws Exception {
        String source = p.get("game_union") + p.get("pay_type") + p.get("pay_money") + p.get("mark") + p.get("uid")
                + URLEncoder.encode(p.get("uname"), "UTF-8") + p.get("token");
        return md5(java.util.Base64.getUrlEncoder().encodeToString(source.getBytes("UTF-8"))).substring(8, 24);
    }

    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** A PNG of the digits in a 3x5 font, 4 pixels a dot. */
    private static Reply png(String digits, int background, int foreground) throws Exception {
        BufferedImage image = new BufferedImage((digits.length() * 4 + 1) * 4, 28, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                int dot = x / 4 - 1;
                int row = y / 4 - 1;
                boolean on = dot >= 0 && dot % 4 < 3 && row >= 0 && row < 5
                        && (DIGITS[digits.charAt(dot / 4) - '0'] >> (14 - row * 3 - dot % 4) & 1) == 1;
                image.setRGB(x, y, on ? foreground : background);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        Reply reply = new Reply();
        reply.contentType = "image/png";
        reply.body = out.toByteArray();
        return reply;
    }

    private static String cookie(Request request) {
        String cookies = request.headers.get("cookie");
        return cookies == null || !cookies.contains("pay_sid=") ? null : cookies.replaceAll(".*pay_sid=([^;]*).*", "$1");
    }

    private static Reply json(Object... pairs) throws Exception {
        JSONObject json = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            json.put((String) pairs[i], pairs[i + 1]);
        }
        return Reply.text(json.toString());
    }

    private static boolean empty(String text) {
        return text == null || text.isEmpty();
    }
}

/*
 * Stand-in for the game's order server (order.example), which the plug-in framework asks for an order id.
 * POST /order/create {Role_Id, Product_Name, Product_Price, Product_Count, plugin_id}: a new order id
 * for that product, or status "fail" for a bad request. ORDERS keeps what arrived.
 */
package standin;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public final class OrderServer {
    private static final String[] FIELDS = {"Role_Id", "Product_Name", "Product_Price", "Product_Count", "plugin_id"};
    /** Order id -> the request's fields. */
    public static final Map<String, Map<String, String>> ORDERS = new LinkedHashMap<String, Map<String, String>>();

    private OrderServer() {
    }

    static void register() {
        StandInServer.route("/order/create", new StandInServer.Endpoint() {
            @Override
            public StandInServer.Reply handle(StandInServer.Request request) throws Exception {
                JSONObject reply = new JSONObject();
                for (String field : FIELDS) {
                    String value = request.param(field);
                    if (value == null || value.length() == 0) {
                        return StandInServer.Reply.text(reply.put("status", "fail").put("msg", "missing " + field).toString());
                    }
                }
                try {
                    Double.parseDouble(request.param("Product_Price"));
                    Integer.parseInt(request.param("Product_Count"));
                } catch (NumberFormatException e) {
                    return StandInServer.Reply.text(reply.put("status", "fail").put("msg", "bad price or count").toString());
                }
                String orderId;
                synchronized (ORDERS) {
                    orderId = "GO" + System.currentTimeMillis() + ORDERS.size();
                    ORDERS.put(orderId, new LinkedHashMap<String, String>(request.params));
                }
                String product = request.param("plugin_id") + "_" + Integer.toHexString(request.param("Product_Name").hashCode());
                reply.put("status", "ok").put("data", new JSONObject().put("order_id", orderId).put("channel_product_id", product));
                return StandInServer.Reply.text(reply.toString());
            }
        });
    }
}

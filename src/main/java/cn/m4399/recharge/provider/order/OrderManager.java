/*
 * Keeps pay orders in a local SQLite table keyed by pay order number, through one process-wide
 * helper whose database methods synchronize on it. save inserts or replaces a whole row, and
 * getRecords first drops rows past the configured lifetime. Both queries return the newest first.
 * refresh polls the server on a worker thread for each processing order, marks paid ones as
 * succeeded and queues them for delivery. It reports each changed order, then the count, on the
 * main thread.
 */
package cn.m4399.recharge.provider.order;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.control.notify.OrderController;
import cn.m4399.recharge.control.strategy.sign.SignUtils;
import cn.m4399.recharge.model.order.HistoryOrder;
import cn.m4399.recharge.model.order.OrderState;
import cn.m4399.recharge.provider.DeviceInfo;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.StringUtils;
import cn.m4399.recharge.utils.common.network.HttpStack;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The local history of orders, one row per pay order, columns in HistoryOrder.toArray() order.
 */
public class OrderManager extends SQLiteOpenHelper {
    private static final String TAG = "OrderManager";
    private static final String TABLE = "orders";
    private static OrderManager instance;

    private OrderManager(Context context) {
        // Database file at schema version 1; onUpgrade does nothing, so a version bump would keep
        // the table as it is.
        super(context, "m4399_rec_orders.db", null, 1);
    }

    public static synchronized OrderManager getInstance() {
        if (instance == null) {
            instance = new OrderManager(DeviceInfo.getAppContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column order here matches the order of toArray's twelve values and the cursor indices
        // read in query. Making porder the primary key lets a repeat save replace the row.
        db.execSQL("CREATE TABLE " + TABLE + " (uid TEXT, uname TEXT, gname TEXT, gunion TEXT,"
                + " server TEXT, ctype TEXT, mark TEXT, money TEXT, subject TEXT, ptime INTEGER,"
                + " porder TEXT PRIMARY KEY, state INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized void save(HistoryOrder order) {
        getWritableDatabase().execSQL("INSERT OR REPLACE INTO " + TABLE
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", order.toArray());
    }

    public synchronized void remove(String porder) {
        getWritableDatabase().delete(TABLE, "porder = ?", new String[]{porder});
    }

    public synchronized void updateOrderState(String porder, int state) {
        getWritableDatabase().execSQL("UPDATE " + TABLE + " SET state = ? WHERE porder = ?",
                new Object[]{state, porder});
    }

    /**
     * All records, newest first, after dropping those older than the order lifetime.
     */
    public synchronized HistoryOrder[] getRecords() {
        int lifeTime = RechargeSettings.getSettings().getPorderLifeTime();
        if (lifeTime > 0) {
            getWritableDatabase().delete(TABLE, "ptime < ?", new String[]{
                    String.valueOf(System.currentTimeMillis() - lifeTime * 1000L)});
        }
        return query(null, null);
    }

    public synchronized HistoryOrder[] getRecordsByState(OrderState state) {
        return query("state = ?", new String[]{String.valueOf(state.getId())});
    }

    private HistoryOrder[] query(String where, String[] args) {
        ArrayList<HistoryOrder> orders = new ArrayList<HistoryOrder>();
        // Null columns select all of them in table order, so indices 0 to 11 match the CREATE
        // TABLE list; ptime is read back as a string.
        Cursor c = getReadableDatabase().query(TABLE, null, where, args, null, null, "ptime DESC");
        try {
            while (c.moveToNext()) {
                orders.add(new HistoryOrder(c.getString(0), c.getString(1), c.getString(2),
                        c.getString(3), c.getString(4), c.getString(5), c.getString(6),
                        c.getString(7), c.getString(8), c.getString(9), c.getString(10),
                        c.getInt(11)));
            }
        } finally {
            c.close();
        }
        // An empty table gives an empty array, never null.
        return orders.toArray(new HistoryOrder[orders.size()]);
    }

    /**
     * Asks the server about each processing order; a paid one is stored as such and queued for
     * delivery.
     */
    public void refresh(final OrderListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        // Called on the caller's thread before the worker starts, so it runs on the UI thread only
        // if refresh is called there.
        listener.onRefreshStart();
        new Thread() {
            @Override
            public void run() {
                int total = 0;
                // The processing orders are read once at the start, and each is then checked by a
                // blocking request, one after another.
                for (final HistoryOrder order : getRecordsByState(OrderState.PROCESSING)) {
                    if (isPaid(order)) {
                        order.setState(OrderState.SUCCESS);
                        updateOrderState(order.getPayOrder(), OrderState.SUCCESS.getId());
                        OrderController.addNotify(order);
                        total++;
                        // The main looper runs posts in order, so every onTransaction arrives
                        // before onTransactionFinished.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onTransaction(order);
                            }
                        });
                    }
                }
                final int changed = total;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onTransactionFinished(changed);
                    }
                });
            }
        }.start();
    }

    private boolean isPaid(HistoryOrder order) {
        // The query sign covers the pay order number and the user id, joined by a pipe.
        String sign = SignUtils.nativeEncode(new String[]{order.getPayOrder(), "|", order.getUid()});
        JSONObject response = HttpStack.newHttpStack().performRequest(
                "http://pay.example/pay/sdk_pay_notify.php?ac=offcall&sign="
                        + StringUtils.URLEncode(sign));
        FtnnLog.v(TAG, "refresh: " + order.getPayOrder() + ", " + response);
        // A missing reply, a stat other than "success", or a null or absent sign counts as unpaid,
        // leaving the order processing.
        if (response == null || !"success".equals(response.optString("stat"))
                || response.isNull("sign")) {
            return false;
        }
        // The pipe is escaped because split takes a regular expression.
        String[] decoded = SignUtils.nativeDecode(response.optString("sign")).split("\\|");
        // Paid only with exactly three fields and "1" last, e.g. "a|b|1" is paid while "a|b|0" and
        // "a|1" are not.
        return decoded.length == 3 && "1".equals(decoded[2]);
    }
}

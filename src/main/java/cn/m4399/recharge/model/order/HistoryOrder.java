/*
 * Records one payment attempt for the history list: who paid, for which game and channel type, how
 * much, when, under which pay order number and with what result. The result is held as an
 * OrderState resolved from an int code. toArray flattens a record in the same order as the
 * twelve-argument constructor takes it, so a stored row can be rebuilt. A counter of how often the
 * record was handled drives isCountExceeded and isCountBalanced.
 */
package cn.m4399.recharge.model.order;

import static cn.m4399.recharge.provider.PayCONST.Success;

import cn.m4399.recharge.RechargeOrder;

public final class HistoryOrder {
    private String uid, uname, gameName, gameUnion, server, ctype, mark, money, subject;
    private String payTime, payOrder;
    private OrderState state;
    // 存取订单次数，提供参考。
    private int count;

    public HistoryOrder() {
    }

    public HistoryOrder(String uid,
                        String uname,
                        String gname,
                        String gunion,
                        String server,
                        String ctype,
                        String mark,
                        String je,
                        String subject,
                        String porder,
                        int orderState) {
        this.uid = uid;
        this.uname = uname;
        this.gameName = gname;
        this.gameUnion = gunion;
        this.server = server;
        this.ctype = ctype;
        this.mark = mark;
        this.money = je;
        this.subject = subject;
        // payTime defaults to the current time in epoch milliseconds as a decimal string; the
        // longer constructor overwrites it.
        payTime = String.valueOf(System.currentTimeMillis());
        payOrder = porder;
        // fromId gives null for any code other than 1, 2 or 3, and isSuccess and toArray then
        // throw NullPointerException.
        state = OrderState.fromId(orderState);
    }

    /**
     * @param uid        UID
     * @param uname      The name of user
     * @param gname      The name of game
     * @param gunion     The union of game
     * @param server     The name of server
     * @param ctype      Pay type id
     * @param mark       Order mark
     * @param je         Money amount
     * @param subject    Recharge subject
     * @param ptime      Pay time
     * @param porder     Pay order of self
     * @param orderState 支付结果
     */
    public HistoryOrder(String uid,
                        String uname,
                        String gname,
                        String gunion,
                        String server,
                        String ctype,
                        String mark,
                        String je,
                        String subject,
                        String ptime,
                        String porder,
                        int orderState) {
        // Delegating first and assigning afterwards lets the stored time replace the default
        // timestamp.
        this(uid, uname, gname, gunion, server, ctype, mark, je, subject, porder, orderState);
        payTime = ptime;
    }

    public RechargeOrder toRechargeOrder() {
        // Only the channel type, pay order number, money and subject are carried into the recharge
        // order.
        return new RechargeOrder(ctype, payOrder, money, subject);
    }

    public boolean isSuccess() {
        // Compares against PayCONST.Success, which is 1, the id of OrderState.SUCCESS.
        return state.getId() == Success;
    }

    public String getUid() {
        return uid;
    }

    public String getMark() {
        return mark;
    }

    public String getSubject() {
        return subject;
    }

    public String getPayTime() {
        return payTime;
    }

    public String getPayOrder() {
        return payOrder;
    }

    public OrderState getState() {
        return state;
    }

    public void setState(OrderState state) {
        this.state = state;
    }

    public void setState(int code) {
        state = OrderState.fromId(code);
    }

    public int getCount() {
        return count;
    }

    public void increaseCount() {
        ++count;
    }

    public boolean isCountExceeded() {
        // True from the 101st handling on; a count of exactly 100 is not yet exceeded.
        return count > 100;
    }

    // True when count is a multiple of a step that grows with count / 5.
    public boolean isCountBalanced() {
        boolean balanced;

        // Counts 0 to 4 are always balanced; 5 to 9 use step 2, so 6 and 8 pass; from 10 the step
        // is count / 5, so 10 and 12 pass with step 2, 15 passes with step 3 and 16 fails. A
        // quotient of 0 is taken by case 0, so the default branch cannot divide by zero.
        switch (count / 5) {
            case 0:
                balanced = true;
                break;
            case 1:
                balanced = (count % ((count / 5) + 1) == 0);
                break;
            default:
                balanced = (count % (count / 5) == 0);
                break;
        }

        return balanced;
    }

    public Object[] toArray() {
        // Element order matches the twelve-argument constructor, with the state stored as its int
        // id.
        return new Object[] {uid,
                uname,
                gameName,
                gameUnion,
                server,
                ctype,
                mark,
                money,
                subject,
                payTime,
                payOrder,
                state.getId()};
    }

    @Override
    public String toString() {
        return "HistoryOrder [uid="
                + uid
                + ", uname="
                + uname
                + ", gname="
                + gameName
                + ", gunion="
                + gameUnion
                + ", server="
                + server
                + ", ctype="
                + ctype
                + ", mark="
                + mark
                + ", money="
                + money
                + ", subject="
                + subject
                + ", ptime="
                + payTime
                + ", porder="
                + payOrder
                + ", state="
                + state
                + "]";
    }

}

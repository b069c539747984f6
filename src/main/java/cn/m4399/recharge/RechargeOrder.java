package cn.m4399.recharge;

/**
 * A recharge order as handed to the game: channel id, order number, money and subject.
 */
public class RechargeOrder {
    private String type;
    private String porder;
    private String money;
    private String subject;

    /**
     * Every field stays null, and toString prints each one as "null".
     */
    public RechargeOrder() {
    }

    public RechargeOrder(String type, String porder, String money, String subject) {
        this.type = type;
        this.porder = porder;
        this.money = money;
        this.subject = subject;
    }

    @Override
    public String toString() {
        // money is printed as the string it was given. Nothing is parsed or checked here.
        return "RechargeOrder [type=" + type + ", porder=" + porder + ", money=" + money
                + ", subject=" + subject + "]";
    }
}

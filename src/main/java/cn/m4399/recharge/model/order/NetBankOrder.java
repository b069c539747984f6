/*
 * Extends an order with a bank code that is set after construction, copying user, mark, money,
 * subject and extra from an existing order.
 */
package cn.m4399.recharge.model.order;

public class NetBankOrder extends Order {
    private String bankCode;

    public NetBankOrder(Order o) {

        user = o.user;
        mark = o.mark;
        money = o.money;
        subject = o.subject;
        extra = o.extra;
    }

    public String getBankCode() {
        return bankCode;
    }

    public void setBankCode(String bankCode) {
        this.bankCode = bankCode;
    }

    @Override
    public String toString() {
        return "NetBankOrder: [ " + super.toString() + ", " + bankCode + "]";
    }

}

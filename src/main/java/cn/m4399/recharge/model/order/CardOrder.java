/*
 * Extends an order with a card number and password, copying user, mark, money, extra and subject
 * from an existing order.
 */
package cn.m4399.recharge.model.order;

public class CardOrder extends Order {

    private String cardNumber, cardPassword;

    /**
     * Order() runs first and leaves signer null, since only the five fields below come from o;
     * sign() on this order therefore returns null.
     */
    public CardOrder(Order o, String number, String password) {

        user = o.user;
        mark = o.mark;
        money = o.money;
        extra = o.extra;
        subject = o.subject;
        cardNumber = number;
        cardPassword = password;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getCardPassword() {
        return cardPassword;
    }

    @Override
    public String toString() {
        return "CardOrder: [ " + super.toString() + ", " + cardNumber + ", " + cardPassword + "]";
    }
}

/*
 * A user known only by a uid, created for console games; the no-argument constructor sets the uid
 * to PayCONST.NO_UID.
 */
package cn.m4399.recharge.model.order.user;

import cn.m4399.recharge.provider.PayCONST;

public final class ConsoleUser extends User {
    public ConsoleUser() {
        super.uid = PayCONST.NO_UID;
    }

    public ConsoleUser(String uid) {
        super(uid);
    }

    @Override
    public String toString() {
        return "ConsoleUser: [ " + super.uid + "(consoleUid)]";
    }
}

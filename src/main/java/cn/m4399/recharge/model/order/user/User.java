/*
 * Base for the two user kinds, holding the uid and creating either kind through static factories.
 */
package cn.m4399.recharge.model.order.user;

public abstract class User {
    protected String uid;

    public static ConsoleUser createConsoleUser(String uid) {
        return new ConsoleUser(uid);
    }

    public static OnlineUser createOnlineUser(String token, String uname, String uid, String server) {
        return new OnlineUser(token, uname, uid, server);
    }

    /**
     * The default uid is placeholder text, which the ConsoleUser no-argument constructor replaces.
     */
    public User() {
        uid = "(uid)";
    }

    public User(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * Subclasses without their own override, such as ConsoleUser, throw
     * UnsupportedOperationException here and in getUname and getServer.
     */
    public String getToken() {
        throw new UnsupportedOperationException("getToken() has not implemented yet.");
    }

    public String getUname() {
        throw new UnsupportedOperationException("getUname() has not implemented yet.");
    }

    public String getServer() {
        throw new UnsupportedOperationException("getServer() has not implemented yet.");
    }
}

/*
 * A logged-in user carrying a token, name and server besides the uid; it overrides the three
 * getters that User otherwise refuses.
 */
package cn.m4399.recharge.model.order.user;

public final class OnlineUser extends User {
    private String token, uname, server;

    /**
     * Placeholder text fills every field until real values are passed in.
     */
    public OnlineUser() {
        token = "(token)";
        uname = "(uname)";
        super.uid = "(uid)";
        server = "(server)";
    }

    public OnlineUser(String token, String uname, String uid, String server) {
        super(uid);

        this.token = token;
        this.uname = uname;
        this.server = server;
    }

    @Override
    public String getToken() {
        return token;
    }

    @Override
    public String getUname() {
        return uname;
    }

    @Override
    public String getServer() {
        return server;
    }

    @Override
    public String toString() {
        return "OnlineUser: [" + token + ", " + uname + ", " + super.uid + ", " + server + "]";
    }
}

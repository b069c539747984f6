/*
 * Stand-in for the recharge library's pay server (pay.example, m.pay.example, m.paysdk.example, m.gamepay.example, pay-api.example).
 */
package standin;

public final class PayServer {

    private PayServer() {
    }

    static void register() {
    }
}

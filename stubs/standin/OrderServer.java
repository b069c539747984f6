/*
 * Stand-in for the game's order server (order.example), which the plug-in framework asks for an order id.
 */
package standin;

public final class OrderServer {

    private OrderServer() {
    }

    static void register() {
    }
}

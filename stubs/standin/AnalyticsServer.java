/*
 * Stand-in for the analytics server (ark.cocounion.com: event upload and settings).
 */
package standin;

public final class AnalyticsServer {

    private AnalyticsServer() {
    }

    static void register() {
    }
}

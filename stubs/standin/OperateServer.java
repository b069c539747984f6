/*
 * Stand-in for the operate library's server (m.api.example: config, check-upgrade, downloads, data collection).
 */
package standin;

public final class OperateServer {

    private OperateServer() {
    }

    static void register() {
    }
}

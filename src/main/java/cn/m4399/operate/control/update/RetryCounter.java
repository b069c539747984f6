/*
 * Counts recorded retries against a fixed ceiling, 20 by default; canRetry stays true until
 * recordRetry has been called that many times.
 */
package cn.m4399.operate.control.update;

public class RetryCounter {
    private final int maxRetries;
    private int retryCount;

    public RetryCounter(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    public RetryCounter() {
        this(20);
    }

    public boolean canRetry() {
        return retryCount < maxRetries;
    }

    public void recordRetry() {
        ++retryCount;
    }
}

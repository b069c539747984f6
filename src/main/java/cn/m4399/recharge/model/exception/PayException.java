package cn.m4399.recharge.model.exception;

/**
 * Raised when a channel's page cannot be made.
 */
public class PayException extends Exception {
    /**
     * Kept at 1 so serialized instances stay compatible.
     */
    private static final long serialVersionUID = 1L;

    public PayException(String message) {
        super(message);
    }
}

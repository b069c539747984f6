package cn.m4399.recharge.model.callbacks;

/**
 * Receives the final result of a payment. Expect one of failure, success or cancel.
 */
public interface PayListener {
    /**
     * @param code The failed code.
     * @param msg The failed message.
     */
    void onFailure(int code, String msg);

    /**
     * @param message The success message
     */
    void onSuccess(String message);

    void onCancel();
}

/*
 * Drives one payment attempt for a channel. startPay copies the order, stores the fragment
 * callback, and checks maintenance and the amount strategy; subclasses then run verifyOrder, which
 * leads to their requestOrder. The subclass constructors set strategy, and subclasses set orderId
 * once the server returns an order; saveOrder, deleteOrder and the finish paths all read orderId
 * and the copied orders. Results end in finishPayment or notifyFinished, which mark the pay state
 * ready, record successes, close the activity or push a result page, and call the global
 * pay-finished listener. Console games take a longer path that also queues or updates the order in
 * OrderController.
 */
package cn.m4399.recharge.control.pay;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import cn.m4399.recharge.RechargeCenter;
import cn.m4399.recharge.RechargeOrder;
import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.control.channel.dispatch.RequestParamsBuilder;
import cn.m4399.recharge.control.strategy.validate.AmountValidator;
import cn.m4399.recharge.control.notify.OrderController;
import cn.m4399.recharge.model.ChannelInfo;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.callbacks.FragmentCallback;
import cn.m4399.recharge.model.callbacks.ResultListener;
import cn.m4399.recharge.model.order.HistoryOrder;
import cn.m4399.recharge.model.order.Order;
import cn.m4399.recharge.provider.ChannelRepository;
import cn.m4399.recharge.provider.MarkRequest;
import cn.m4399.recharge.provider.PayCONST;
import cn.m4399.recharge.provider.PayStateHelper;
import cn.m4399.recharge.provider.order.OrderManager;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.fragment.concrete.other.PayResultFragment;
import cn.m4399.recharge.ui.fragment.concrete.other.SmsTimerFragment;
import cn.m4399.recharge.ui.widget.InstructionDialog;
import cn.m4399.recharge.ui.widget.ToastUtils;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

import org.json.JSONObject;

/**
 * Base of the payment implementations.
 */
public abstract class BasePayment {

    /**
     * Host activity for dialogs and toasts; verifyOrder casts it to
     * BaseFragment.FragChangedListener when it must push an error page.
     */
    protected FragmentActivity activity;
    /**
     * Set by startPay and reportError; showSmsTimer and showResultPage route fragments through it,
     * so one of those must run first.
     */
    protected FragmentCallback callback;
    /**
     * Channel info looked up once from ChannelRepository in the constructor; it supplies the
     * allowed amounts, the maintenance flag and the shutdown text.
     */
    protected ChannelInfo product;
    protected int channel;

    /**
     * Copy made by bindOrder through Order.copy(); every request and finish step reads this field
     * rather than the caller's order.
     */
    protected Order orders;
    /**
     * Null here until a subclass fills it in when the order request succeeds; saveOrder,
     * deleteOrder, the SMS timer and result objects all use it.
     */
    protected String orderId;

    /**
     * Null in this class; the subclass constructors shown here assign it, and validateInput and
     * useStrategy call it.
     */
    protected AmountValidator strategy;

    public BasePayment(FragmentActivity context, int channel) {
        this.activity = context;
        this.channel = channel;
        this.product = ChannelRepository.getPayType(channel);
    }

    /**
     * Validate the input amount before loading real pay-page.
     * 
     * @param input
     *            The input amount.
     * @return True if validate success, else false.
     */
    public boolean validateInput(String input) {
        // Checks the text against the channel's allowed amounts from product.info.
        return strategy.validateInput(activity, product.info.allowMoney, input);
    }

    /**
     * Validates the orders against the amount strategy of the channel.
     * 
     * @return Return true to go on creating the order.
     */
    protected boolean useStrategy() {
        return strategy.validateOrder(activity, orders, channel);
    }

    /**
     * Used to finish console pay flow.
     */
    protected void onConsoleFinished() {}

    private void showTipDialog(String tip) {
        // The title is the mt_title resource formatted with the mt_channel resource as its
        // argument.
        String title =
                String.format(RStringStr("m4399_rec_mt_title"), RStringStr("m4399_rec_mt_channel"));
        InstructionDialog tipDialog = new InstructionDialog(activity);
        tipDialog.setTitle(title);
        tipDialog.setMessage(tip);
        tipDialog.show();
    }

    /**
     * Reuse the orders error UI, if console or third-apk payment impl not
     * existing.
     * 
     * @param message
     *            Error prompt messages.
     * @param callback
     *            The parent fragment callback.
     */
    public void reportError(String message, FragmentCallback callback) {
        // Uses channel PayCONST.NONE, code 5007 and no order id, so the page reports an error not
        // tied to any order.
        PayResult result = new PayResult(PayCONST.NONE, 5007, message, null, null);
        this.callback = callback;
        // Show orders error UI.
        showResultPage(result);
    }

    /**
     * Start to pay by the specific payment implementation.
     * 
     * @param order
     *            Payment message.
     * @param callback
     *            The parent fragment callback.
     * @return False if the order should be created next, else true.
     */
    public boolean startPay(Order order, FragmentCallback callback) {
        // Binding comes first so that useStrategy and later requests see this order.
        bindOrder(order);
        this.callback = callback;

        // A channel under maintenance only shows its shutdown text and returns true, so no order
        // is created.
        if (product.isMaintaining()) {
            showTipDialog(product.info.shutdownText);
        } else if (useStrategy()) {
            // False tells the caller to create the order next; a strategy that rejects the order
            // falls through to true.
            return false;
        }
        return true;
    }

    protected void saveOrder() {
        // Keyed by the channel number as text and the current orderId, so this must run after
        // orderId is set.
        HistoryOrder hOrder =
                orders.createHistoryOrder(String.valueOf(channel), orderId);
        // Record current order to local.
        OrderManager.getInstance().save(hOrder);
    }

    protected void deleteOrder() {
        OrderManager.getInstance().remove(orderId);
    }

    protected void showSmsTimer() {
        Bundle args = new Bundle();
        args.putString("porder", orderId);

        SmsTimerFragment timerFragment = new SmsTimerFragment();
        timerFragment.setArguments(args);
        timerFragment.setResultCallback(new ResultListener() {
            @Override
            public void onResult(PayResult result) {
                // Codes 5003 and 9000 flush the order state at once; any other code queues the
                // order for later verification without a flush.
                boolean successOrTimeout =
                        result.getCode() == 5003
                                || result.getCode() == 9000;
                if (successOrTimeout) { // Flush the order state
                    finishPayment(result, false, true);
                } else { // Verify the order later
                    finishPayment(result, true, false);
                }
            }
        });
        callback.showFragment(timerFragment, channel);
    }

    private void dispatchResult(PayResult result) {
        // This marks the result as handled before it is recorded or shown, including on the cancel
        // path, so closing the page reports no second result.
        PayStateHelper.setReady(true);

        // Successes are recorded before the page changes, so the stored state is current even when
        // the activity closes.
        recordResult(result);

        // If pay cancelled, exit. Or show result fragment.
        if (result.getCode() == 6001) {
            // Close current activity.
            activity.finish();
        } else {
            showResultPage(result);
        }
    }

    private void showResultPage(PayResult result) {
        Bundle args = new Bundle();
        args.putParcelable("pay_result", result);

        PayResultFragment frag = new PayResultFragment();
        frag.setArguments(args);
        callback.pushFragment(frag, channel);
    }

    /**
     * Stores the id of a successful result and clears the saved order state.
     */
    public void recordResult(PayResult result) {
        // Only successful results change stored state: the result id becomes the pay type, the pay
        // count grows by one and the saved order state is cleared.
        if (result.isSuccess()) { // Record
            PayStateHelper.setType(result.getId());
            PayStateHelper.incrementTimes();
            PayStateHelper.clearOrderState();
        }
    }

    public String getErrorMessage(int code) {
        return PayResult.getResultText(activity, code);
    }

    public static String RStringStr(String string) {
        return FtnnRes.RStringStr(string);
    }

    /**
     * Verifies the extra mark of the order, if any, before requesting the
     * order.
     * 
     * @param order
     */
    protected void verifyOrder(Order order) {
        String mark = order.getExtra();
        // With no extra mark there is nothing to verify, so the order is requested at once.
        if (TextUtils.isEmpty(mark)) {
            requestOrder();
        } else {
            String timets = String.valueOf(System.currentTimeMillis());
            // The sign covers the mark, the extra, the millisecond timestamp and the game key, the
            // same values that are sent as parameters.
            String localSign =
                    StringUtils.generateSign(order.getMark(), mark, timets,
                            RechargeSettings.getSettings().getGameKey());
            RequestParams params = new RequestParams();
            params.add("mark", order.getMark());
            params.add("extra", mark);
            params.add("time", timets);
            params.add("gamekey", RechargeSettings.getSettings().getGameKey());
            params.add("sign", localSign);

            new MarkRequest<JSONObject>(activity, params,
                    new MarkRequest.ResultCallback<JSONObject>() {
                        @Override
                        public void onResult(boolean success, int code,
                                String desc, JSONObject response) {
                            // Only a successful check leads to requestOrder; code 5007 shows the
                            // error page and any other failure shows a no-network toast for 2000
                            // ms.
                            if (success) {
                                requestOrder();
                            } else if (code == 5007) {
                                // reportError stores this callback in the callback field; its
                                // showFragment does nothing, and pushFragment forwards to the
                                // activity, which must implement BaseFragment.FragChangedListener
                                // or the cast throws ClassCastException.
                                reportError(desc, new FragmentCallback() {
                                    @Override
                                    public void showFragment(BaseFragment fragment, int channel) {}

                                    @Override
                                    public void pushFragment(PayResultFragment fragment, int channel) {
                                        ((BaseFragment.FragChangedListener) activity)
                                                .pushFragment(fragment, channel);
                                    }
                                });
                            } else {
                                ToastUtils.showToast(
                                        activity,
                                        FtnnRes.RString("m4399_rec_result_no_network"),
                                        2000);
                            }
                        }
                    }).requestWithMessage(RStringStr("m4399_rec_on_processing"));
        }
    }

    /**
     * Requests the order for the current channel.
     */
    protected abstract void requestOrder();

    public void showOrderError(String desc) {
        String message = RStringStr("m4399_rec_result_order_error");
        // A non-empty desc is appended in full-width parentheses; for example, desc "timeout"
        // gives the order-error text followed by （timeout）.
        if (!StringUtils.isEmpty(desc)) {
            message += "（" + String.format("%1$s", desc) + "）";
        }

        ToastUtils.showToast(activity, message, 2000);
    }

    public void notifyFinished(PayResult result) {
        // dispatchResult runs before the listener, so the pay state is ready and any success is
        // recorded by the time the game hears the result.
        dispatchResult(result);

        final boolean isSuccess = result.isSuccess();
        final RechargeOrder rechargeOrder = orders.toRechargeOrderWithId(channel, orderId);

        RechargeCenter.getPayFinishedListener().onPayFinished(isSuccess,
                result.getCode(), result.getMessage(), rechargeOrder);
    }

    public void finishPayment(PayResult result, boolean isSuccess, boolean flushOrder) {
        // Outside console games both flags are ignored and the result goes straight to
        // notifyFinished.
        if (!RechargeSettings.getSettings().isConsoleGame()) {
            notifyFinished(result);
            return;
        }
        boolean isSucceed = result.isSuccess();
        // On console success the result's message is replaced with the text for code 5003.
        if (isSucceed) { // Console payment success unified prompts.
            result.setMessage(getErrorMessage(5003));
        }
        dispatchResult(result);

        RechargeOrder rechargeOrder =
                orders.toRechargeOrderWithId(channel, orderId);
        HistoryOrder order = orders.createHistoryOrderByType(channel, orderId);
        // The listener gets the result's own success, not the isSuccess argument, which only
        // decides whether the order joins OrderController for verification.
        RechargeCenter.getPayFinishedListener().onPayFinished(isSucceed,
                result.getCode(), result.getMessage(), rechargeOrder);

        if (isSuccess) {
            // Verify orders, especially console orders.
            OrderController.add(order);
        }
        // Flushing writes state 1 for codes 5003 or 9000 and state 2 for anything else; for
        // example, a 5004 result is flushed with state 2.
        if (flushOrder) {
            // Flush orders
            boolean succ =
                    result.getCode() == 5003
                            || result.getCode() == 9000;
            order.setState(succ ? 1 : 2);
            OrderController.update(order);
        }

        // Subclasses may override this hook; it runs only on the console path, after the listener
        // call and the order updates.
        onConsoleFinished();
    }

    protected void bindOrder(Order order) {
        orders = order.copy();
    }

    protected RequestParams buildParams(String channel) {
        // Parameters come from the bound order copy, so bindOrder must have run first.
        return RequestParamsBuilder.build(channel, orders);
    }

    /**
     * Creates a payment for an activity and a channel number.
     */
    public interface Factory {
        BasePayment create(FragmentActivity activity, int channel);
    }
}

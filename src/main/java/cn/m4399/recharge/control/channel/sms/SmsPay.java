/*
 * Pays an order by sending an SMS to the number and text in the order data, then tracks whether it
 * went out. onOrderLoaded registers a receiver for the sent report, shows a progress dialog,
 * queues a once-a-second watchdog on mHandler and sends the message. Every outcome goes through
 * handleResult, which unregisters the receiver, dismisses the dialog and stops the watchdog.
 * Status 4 (sent) then starts a one-shot Timer whose task dismisses the dialog and calls
 * showSmsTimer, while 5 (timeout) or 6 (send error) finish the payment with a message.
 */
package cn.m4399.recharge.control.channel.sms;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.telephony.SmsManager;

import cn.m4399.common.ProgressDialog;
import cn.m4399.recharge.control.pay.BasePayment;
import cn.m4399.recharge.control.pay.OrderPayment;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.utils.common.FtnnLog;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class SmsPay extends OrderPayment {

	private PendingIntent sentIntent;
	private BroadcastReceiver sentReceiver;
	private ProgressDialog progressDialog;

	private Handler mHandler;
	private TimerTask timeoutTask;
	private Timer timer;

	private int retryCount = 0;

	/**
	 * Set when the sent report arrives or when the watchdog gives up; a tick that sees it true
	 * stops reposting.
	 */
	private boolean sendDone = false;

	public SmsPay(FragmentActivity activity, int channel) {
		super(activity, channel);

		mHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_SMS_RESULT:
					handleResult(msg.arg1);
					break;
				case MSG_PAYMENT_TIMEOUT:
					if (progressDialog != null)
						progressDialog.dismiss();
					showSmsTimer();
					break;
				case MSG_SCHEDULE_TIMEOUT:
					// Each tick with no result yet reposts itself. The first tick lands one second
					// after sending, and the eleventh finds retryCount at 10 and reports a
					// timeout, so the limit is about eleven seconds.
					if (retryCount < 10) {
						if (!sendDone) {
							retryCount += 1;
							mHandler.sendEmptyMessageDelayed(
									MSG_SCHEDULE_TIMEOUT, 1000);
						}
					} else {
						sendDone = true;
						// 5: 短信发送超时
						handleResult(5);
					}
					break;
				default:
					break;
				}
				return false;
			}
		});

		timeoutTask = new TimerTask() {
			@Override
			public void run() {
				// A TimerTask runs on the timer's own thread, so the dialog and timer UI work is
				// handed to mHandler.
				mHandler.sendEmptyMessage(MSG_PAYMENT_TIMEOUT);
				// The task runs once, so its timer thread ends with it.
				timer.cancel();
			}
		};
	}

	private void handleResult(int status) {
		unregisterSentReceiver();
		progressDialog.dismiss();

		// Removing pending ticks keeps a late watchdog from reporting a timeout after a real
		// result.
		mHandler.removeMessages(MSG_SCHEDULE_TIMEOUT);

		// 4: 短信已发出
		if (4 == status)
			scheduleTimeout();
		else {
			String msg;
			if (5 == status)
				msg = RStringStr("m4399_rec_result_send_sms_timeout");
			else
				msg = RStringStr("m4399_rec_sms_send_error");
			notifyFinished(new PayResult(channel, status, msg, orderId, null));
		}
	}

	protected void scheduleTimeout() {
		// A TimerTask can be scheduled only once, so a second call on the same instance throws
		// IllegalStateException. The timer's thread starts only here, when the SMS has gone out.
		timer = new Timer();
		timer.schedule(timeoutTask, 100L);
	}

	@Override
	protected void onOrderLoaded(JSONObject data) {
		registerSentReceiver();
		SmsManager sm = SmsManager.getDefault();
		progressDialog = ProgressDialog.show(activity,
				RStringStr("m4399_rec_on_recharging"));
		// Exceptions will be caught and handleResult here
		try {
			// The watchdog is queued before sending; if sendTextMessage throws, handleResult(6) in
			// the catch removes it along with the receiver.
			mHandler.sendEmptyMessageDelayed(MSG_SCHEDULE_TIMEOUT, 1000);
			// optString yields an empty string for a missing key instead of throwing.
			sm.sendTextMessage(data.optString("phone_num"), null,
					data.optString("order_msg"), sentIntent, null);
		} catch (Exception e) {
			handleResult(6);
			FtnnLog.w("SmsPayImpl",
					"An error occured when send sms, maybe system "
							+ "intercept it: " + e.getMessage());
		}
	}

	/** 注册短信结果监控器 */
	private void registerSentReceiver() {
		// 短信发送监控器
		Intent sentIntent = new Intent(SENT_SMS_ACTION);
		this.sentIntent = PendingIntent.getBroadcast(activity, 0, sentIntent, 0);
		sentReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int result;
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					// 短信成功发出
					result = 4;
					break;
				default:
					// Any non-OK code, such as an SmsManager error code, is reported as a send
					// error (6), since the error codes 4 and 5 would read as sent and as timeout.
					result = 6;
					break;
				}
				sendDone = true;
				// Posting keeps the result on mHandler's queue with the watchdog ticks instead of
				// handling it inside the receiver.
				mHandler.obtainMessage(MSG_SMS_RESULT, result, 0).sendToTarget();
			}
		};
		IntentFilter intentFilter = new IntentFilter(SENT_SMS_ACTION);
		activity.registerReceiver(sentReceiver, intentFilter);
	}

	private void unregisterSentReceiver() {
		if (sentReceiver != null)
			activity.unregisterReceiver(sentReceiver);
	}

	public static class SmsPayFactory implements BasePayment.Factory {
		@Override
		public BasePayment create(FragmentActivity activity, int channel) {
			return new SmsPay(activity, channel);
		}
	}

	/**
	 * Handler message codes; MSG_SMS_RESULT carries the status in arg1.
	 */
	private static final int MSG_SCHEDULE_TIMEOUT = 3;
	private static final int MSG_PAYMENT_TIMEOUT = 2;
	private static final int MSG_SMS_RESULT = 1;
	private static final String SENT_SMS_ACTION = "SENT_SMS_ACTION";
}

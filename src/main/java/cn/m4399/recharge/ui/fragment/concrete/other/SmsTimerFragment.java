/*
 * Waits for an SMS payment to be confirmed by polling the server once a second, and reports the
 * outcome through a ResultListener. initData reads the channel info and the server order id from
 * "porder", then sets the timeout from the channel's finish time. onStart runs a PayPollTimer;
 * each of its ticks sends a status query and counts down the time shown on screen. A confirmed
 * payment stops the timer and reports code 9000. A failed or empty query reports 7003 once
 * remainingMillis has reached zero. The timer's end reports 9002 if nothing has been reported yet.
 * setResultCallback must be called before any result can arrive.
 */
package cn.m4399.recharge.ui.fragment.concrete.other;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.recharge.model.ChannelInfo;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.callbacks.ResultListener;
import cn.m4399.recharge.provider.ChannelRepository;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.StringUtils;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 
 * <h1>短信计时面板</h1>
 * 
 */
public class SmsTimerFragment extends BaseFragment {
	
	/** 通道编号 */
	private int channelId;
	
	/** 相关的计费点等渠道信息 */
	private ChannelInfo payInfo;
	
	/** 支付结果轮询计时器 */
	private PayPollTimer countDownTimer;
	
	/**
	 * Starts equal to timeoutMillis and drops by 1000 on each tick that polls.
	 */
	private long remainingMillis;
	
	/**
	 * Total polling time in milliseconds: the channel's finish time in seconds times 1000.
	 */
	private long timeoutMillis;
	
	private ResultListener resultCallback;
	
	/**
	 * Set once a result has gone to resultCallback; the success path and onFinish check it before
	 * reporting.
	 */
	private boolean resultSent;

	/** 服务端订单号 */
	private String orderId;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		rootView = inflater
				.inflate(RLayout("m4399_rec_page_duanxin_timer"), container, false);

		initViews();
		
		return rootView;
	}

	@Override
	protected void initData() {
		channelId = getMode();
		payInfo = ChannelRepository.getPayType(channelId);
		
		orderId = getArguments().getString("porder");
		
		// For example, a finish time of 60 gives 60000 ms, both for the timer length and for the
		// starting countdown.
		timeoutMillis = payInfo.info.finishTime * 1000;
		remainingMillis = timeoutMillis;
	}
	
	
	protected void initViews() {
		showTitle();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Runs for timeoutMillis with a tick every 1000 ms, and each tick polls the server.
		countDownTimer = new PayPollTimer(timeoutMillis, 1000);
		countDownTimer.start();
	}
	
	public void setResultCallback(ResultListener callback) {
		resultCallback = callback;
	}
	
	private void showTitle() {
		TextView titleView = (TextView) findView("sdk_title");
		if (titleView != null) {
			titleView.setText(payInfo.info.channel);
		}
	}
	
	private void updateCountdownText() {
		TextView timerTextView = (TextView) findView("left_time_text");
		if (timerTextView != null && hasTimeLeft()) {
			timerTextView.setVisibility(View.VISIBLE);
			// Shows whole seconds left; for example, 59000 ms shows "59", placed into the timer
			// string resource with a colour span.
			String num = String.valueOf(remainingMillis / 1000);
			CharacterStyle[] styles = new CharacterStyle[] { new ForegroundColorSpan(-33001) };
			SpannableStringBuilder formatTimerText = StringUtils.sectionFormat(num,
					RStringStr("m4399_rec_duanxin_timer"), styles);
			timerTextView.setText(formatTimerText);
		}
	}
	
	/**
	 * 检查计时总时长是否有效
	 * 
	 * @return true，表示计时总时长大于1毫秒
	 */
	private boolean hasTimeLeft() {
		return timeoutMillis > 1;
	}
	
	private void inquirePayResult() {
		AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
		String url = "http://m.paysdk.example/pay/sdk_pay_notify.php?ac=display&porder="
				+ orderId;
		FtnnLog.v("SmsTimerFragment", "inquiryPayResult, url: " + url);
		// The callbacks arrive asynchronously. An empty reply or any failure goes to
		// notifyTimeout, which does nothing until the countdown is spent, so polling simply goes
		// on.
		asyncHttpClient.get(url, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);

				FtnnLog.v("SmsTimerFragment", "inquiryPayResult, onSuccess: [ statusCode=" + statusCode
						+ ", response=" + response + "]");

				if (response == null) {
					notifyTimeout();
				} else {
					handleInquiryResult(response);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable s,
					JSONObject errorResponse) {
				super.onFailure(statusCode, headers, s, errorResponse);
				FtnnLog.v("SmsTimerFragment", "inquiryPayResult, onFailure: [ statusCode=" + statusCode
						+ ", errorResponse=" + errorResponse + "]");

				notifyTimeout();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString,
					Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				FtnnLog.v("SmsTimerFragment", "inquiryPayResult, onFailure: [ statusCode=" + statusCode
						+ ", responseString=" + responseString + "]");
				notifyTimeout();
			}

		});
	}
	
	/**
	 * 支付状态查询结果：
	 * 订单支付成功的状态为upstat==1 & order_stat==1 & stat=="success"
	 * 
	 * @param jsonObject
	 *            服务器返回的json
	 */
	private void handleInquiryResult(JSONObject jsonObject) {
		int upstat = jsonObject.optInt("upstat");
		String orderStat = jsonObject.optString("order_stat");
		String stat = jsonObject.optString("stat");
		// Missing keys yield default values that fail this test, so a partial reply counts as
		// unpaid and the next tick asks again.
		boolean userPayed = (upstat == 1 && orderStat.equals("1") && stat.equals("success"));
		if (userPayed) {
			// The timer is cancelled first so no further ticks send queries or reach onFinish's
			// 9002 report. resultSent keeps a second success reply, from a query already in
			// flight, from reporting again.
			countDownTimer.cancel();
			if (!resultSent) {
				PayResult payResult = new PayResult(channelId, 9000, getMessage(9000),
						orderId, null);
				resultCallback.onResult(payResult);
				resultSent = true;
			}
		}
	}
	
	private void notifyTimeout() {
		// Acts only after the countdown has used all its time; earlier failed queries are ignored
		// because the next tick retries.
		if (remainingMillis <= 0) {
			PayResult payResult = new PayResult(channelId, 7003, getMessage(7003), orderId,
					payInfo.info.unknownError);
			resultCallback.onResult(payResult);
			resultSent = true;
		}
	}
	
	
	private class PayPollTimer extends CountDownTimer {
		public PayPollTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// 计时结束仍未拿到结果，按支付失败处理
			if (!resultSent) { 
				// The flag is set before the callback, so onFinish reports 9002 only when nothing
				// was reported before.
				resultSent = true;
				PayResult payResult = new PayResult(channelId, 9002, getMessage(9002),
						orderId, payInfo.info.unknownError);
				resultCallback.onResult(payResult);
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// For example, from 3000 ms, three ticks poll and leave 2000, 1000 and then 0; any
			// later tick before onFinish does nothing.
			if (remainingMillis > 0) {
				// 在定时器内部轮询支付结果
				inquirePayResult(); 
				
				remainingMillis -= 1000;
				// Updated after the decrement, so the text shows the seconds left after this poll.
				updateCountdownText();
			}
		}
	}
}

/*
 * Hosts a payment web page and turns the URLs it navigates to into a result for the PayListener.
 * newInstance stores the card flag and start URL as arguments; onCreate reads the flag, and
 * onCreateView builds the progress dialog, starts loading and installs a back-key handler.
 * PayWebViewClient checks each page start: "pay_info_display.php" reports failure 4000,
 * "ac=display" reports success with that URL, and a load error reports 7001. Each of these ends in
 * finishPage. setPayCallback must be called before loading begins.
 */
package cn.m4399.recharge.ui.widget;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.m4399.common.ProgressDialog;
import cn.m4399.common.dialog.AlertBuilder;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.callbacks.PayListener;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

/**
 * 
 * 充值过程中，需要打开网页传递充值信息
 * 
 */
public class FtnnPayWebDialog extends DialogFragment {
	
	private ProgressDialog progressDialog;
	
	private View rootView;
	
	private PayListener payCallback;
	
	/** 是否已结束页面处理 */
	private boolean finished = false;
	
	/**
	 * True for the card flow: the dialog can't be cancelled, the loading text says recharging, and
	 * the page stays hidden.
	 */
	private boolean cardType;
	
	public static FtnnPayWebDialog newInstance(boolean cardSmsFlag, String smsPayUrl) {
		
		Bundle args = new Bundle();
		args.putBoolean("card_type", cardSmsFlag);
		args.putString("url", smsPayUrl);
		
		FtnnPayWebDialog payWebDialog = new FtnnPayWebDialog();
		payWebDialog.setArguments(args);
		
		return payWebDialog;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		
		cardType = getArguments().getBoolean("card_type");
		if (cardType) {
			// Card payments can't be dismissed by a plain back press or by tapping outside.
			setCancelable(false);
		}
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Dismisses the loading dialog on cancel so it does not outlive this dialog.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		rootView = inflater
				.inflate(FtnnRes.RLayout("m4399_rec_page_pay_web"), container, false);
		
		createProgressDialog();
		
		initWebView();
		
		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(final DialogInterface dialog, int keyCode, KeyEvent event) {
				
				// Only the release of a first, non-repeated back press is handled; every other key
				// event passes on.
				if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_UP
						|| event.getRepeatCount() != 0) {
					return false;
				}
				
				// Before the page is finished, back asks for confirmation. Confirming cancels this
				// dialog and reports onCancel; declining keeps the payment open. Once finished,
				// back gets default handling.
				if (!finished) {
					
					new AlertBuilder(getActivity())
							.setTitle(FtnnRes.RStringStr("m4399_rec_pay_web_promot"))
							.setCancelable(false)
							.setMessage(FtnnRes.RStringStr("m4399_rec_pay_web_message"))
							.setNegativeButton(FtnnRes.RStringStr("m4399_rec_pay_web_cancel"),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									})
							.setPositiveButton(FtnnRes.RStringStr("m4399_rec_pay_web_ok"),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface alertDialog, int which) {
											alertDialog.dismiss();
											// Here dialog is the payment dialog captured from
											// onKey, not the alert, which alertDialog refers to.
											dialog.cancel();
											payCallback.onCancel();
										}
									})
							.create().show();
					
					return true;
				}
				
				return false;
			}
		});
		
		return rootView;
	}
	
	public void setPayCallback(PayListener callback) {
		payCallback = callback;
	}
	
	private void createProgressDialog() {
		String loadTips = FtnnRes.RStringStr("m4399_rec_on_opening_web");
		// Card payments show a recharging message instead of the page-opening one.
		if (cardType) {
			loadTips = FtnnRes.RStringStr("m4399_rec_on_recharging");
		}
		progressDialog = new ProgressDialog(getActivity(), loadTips);
	}
	
	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
	private void initWebView() {
		WebView webView = (WebView) rootView.findViewById(FtnnRes.RId("pay_webview"));
		WebSettings webSetting = webView.getSettings();
		webSetting.setJavaScriptEnabled(true);
		webSetting.setSupportZoom(true);
		webSetting.setBuiltInZoomControls(true);
		
		webView.setWebViewClient(new PayWebViewClient());
		
		// Hidden until the first page finishes; card pages are never made visible.
		webView.setVisibility(View.INVISIBLE);
		
		webView.loadUrl(getArguments().getString("url"));
	}
	
	private boolean hasKeyword(String url, String keyword) {
		return StringUtils.hasKeyword(url, keyword);
	}
	
	private class PayWebViewClient extends WebViewClient {
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			FtnnLog.d("PayWebDialog", "onPageStarted: " + url);
			
			// Once finished, any further page start is stopped at once.
			if (finished) {
				finishPage(view);
			} else if (hasKeyword(url, "pay_info_display.php")) {
				payCallback.onFailure(4000, PayResult.getResultText(
						getActivity(), 4000));
				finishPage(view);
			} else if (hasKeyword(url, "ac=display")) {
				payCallback.onSuccess(url);
				finishPage(view);
			} else if (progressDialog != null && !progressDialog.isShowing()) {
				progressDialog.show();
			}
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			if (!cardType) {
				view.setVisibility(View.VISIBLE);
			}
			if (progressDialog != null) {
				// hide keeps the dialog for reuse on the next page start, whereas finishPage
				// dismisses it.
				progressDialog.hide();
			}
			view.requestFocus();
		}
		
		// 证书错误时取消加载
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			super.onReceivedSslError(view, handler, error);
			handler.cancel();
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description,
				String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			FtnnLog.v("PayWebDialog", "onReceivedError：" + failingUrl);
			// The WebView's error description is passed on as the failure message.
			payCallback.onFailure(7001, description);
			finishPage(view);
		}
		
		public void finishPage(WebView view) {
			view.stopLoading();
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// Set before dismiss, so later page starts stop loading instead of reporting again.
			finished = true;
			
			dismiss();
		}
	}
}

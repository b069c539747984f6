/*
 * Full-screen dialog that loads the payment help page in a WebView and shows a progress dialog
 * while pages load. The WebViewClient creates the progress dialog when a page starts and dismisses
 * it when a page finishes; onDestroyView dismisses it as well. The progressDialog field is the
 * state these share, and null means no progress dialog is showing.
 */
package cn.m4399.recharge.ui.widget;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.m4399.common.ProgressDialog;
import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * 
 * 联网获取帮助信息，使用WebView加载
 * 
 */
public class FtnnHelpWebDialog extends DialogFragment {
	
	public static FtnnHelpWebDialog newInstance() {
		
		return new FtnnHelpWebDialog();
	}
	
	private ProgressDialog progressDialog;
	
	private View rootView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No title and a translucent full-screen theme, so the help page covers the whole screen.
		setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		rootView = inflater.inflate(FtnnRes.RLayout("m4399_rec_page_pay_web"), container, false);
		
		initWebView();
		
		return rootView;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Closed while the page still loads.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
	private void initWebView() {
		WebView webView = (WebView) rootView.findViewById(FtnnRes.RId("pay_webview"));
		WebSettings webSetting = webView.getSettings();
		// JavaScript and zoom controls are enabled for the loaded help page.
		webSetting.setJavaScriptEnabled(true);
		webSetting.setSupportZoom(true);
		webSetting.setBuiltInZoomControls(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Cleared after dismissing, so the next page start creates a fresh progress
				// dialog.
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// A redirect starts another page while the first one's dialog still shows.
				if (progressDialog == null) {
					// getActivity() supplies the context, so the fragment must still be attached
					// when a page starts.
					progressDialog = ProgressDialog.show(getActivity(),
							FtnnRes.RStringStr("m4399_rec_on_opening_web"));
				}
			}
			
		});
		webView.loadUrl("http://my.paysdk.example/help/article-pay");
	}
}

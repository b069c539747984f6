/*
 * Bar that fetches and shows a balance. Construction inflates the layout, puts a spinning loading
 * icon and a hidden message view into the content frame, and records the prefix label's text size.
 * startInquiry sends uid, token and server through a PayRequest. The callback then shows either
 * the balance or a failure text in place of the icon, and after that always informs the listener.
 * setYoubiBalance shows a known balance directly.
 */
package cn.m4399.recharge.ui.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.recharge.control.request.YoubiRequest;
import cn.m4399.recharge.provider.PayRequest;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

/**
 * 
 * <h1>余额查询条</h1>
 * 
 */
public class InquiryBar extends FrameLayout {
	
	private ImageView loadingIcon;
	
	private FrameLayout contentLayout;
	
	private TextView prefixView;
	
	private TextView suffixView;
	
	private TextView messageView;
	
	/**
	 * Text size in pixels for the balance, replaced by the prefix label's size when that label
	 * exists.
	 */
	private float textSize = 18.0f;
	
	
	public InquiryBar(Context context) {
		super(context);
		initView(context);
	}
	
	public InquiryBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	
	public InquiryBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}
	
	
	private void initView(Context context) {
		// Inflates into this frame, so the content, content_prefix and content_suffix ids below
		// are found within it.
		LayoutInflater.from(context).inflate(FtnnRes.RLayout("m4399_inquiry_bar"), this);
		
		loadingIcon = new ImageView(getContext());
		loadingIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		loadingIcon.setImageResource(FtnnRes.RDrawable("m4399_small_circle"));
		
		contentLayout = (FrameLayout) findViewById(FtnnRes.RId("content"));
		// The icon is added before the message view, so the message view draws above it in the
		// frame.
		contentLayout.addView(loadingIcon);
		
		Animation operatingAnim = AnimationUtils.loadAnimation(getContext(),
				FtnnRes.RAnim("m4399_rec_loading_anim"));
		loadingIcon.startAnimation(operatingAnim);
		
		prefixView = (TextView) findViewById(FtnnRes.RId("content_prefix"));
		suffixView = (TextView) findViewById(FtnnRes.RId("content_suffix"));
		if (prefixView != null) {
			textSize = prefixView.getTextSize();
		}
		
		initMessageView();
	}
	
	private void initMessageView() {
		messageView = new TextView(getContext());
		messageView.setGravity(Gravity.CENTER);
		// Hidden until showMessage puts it in place of the loading icon.
		messageView.setVisibility(View.GONE);
		contentLayout.addView(messageView);
	}
	
	public void startInquiry(String uid, String token, String server,
			final OnInquiryFinihsedListener listener) {
		
		RequestParams params = new RequestParams();
		params.put("uid", uid);
		params.put("token", token);
		params.put("game_union", server);
		
		// The data is cast to String, so the request must return the balance as a string.
		new PayRequest<String>(getContext(), new YoubiRequest(params), new PayRequest.PayCallback() {
			
			@Override
			public void onComplete(boolean isOk, int stateCode, String message, Object data) {
				handleResult(isOk, stateCode, message, (String) data);
			}
			
			public void handleResult(boolean isOk, int statCode, String message, String content) {
				if (isOk) {
					showBalance(content);
				} else {
					showInquiryFailed();
					// On failure, the prefix and suffix labels are hidden and the request's
					// message also appears as a toast.
					Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
				}
				// Called for both outcomes after the bar has been updated, with the same data
				// string.
				listener.onInquiryFinished(isOk, message, content);
			}
		}).requestWithMode(0, FtnnRes.RStringStr("m4399_rec_fetching_youbi_balance"));
	}
	
	
	private void showBalance(String balance) {
		CharacterStyle[] styles = new CharacterStyle[] {
				new ForegroundColorSpan(-33001),
				new StyleSpan(Typeface.BOLD),
				new AbsoluteSizeSpan((int) textSize) };
		// Fills "%1s" with the balance and applies a colour, bold, and the prefix's pixel size to
		// it.
		SpannableStringBuilder builder = StringUtils.sectionFormat(balance, "%1s",
				styles);
		showMessage(builder);
	}
	
	private void showInquiryFailed() {

		CharacterStyle[] styles = new CharacterStyle[] { new ForegroundColorSpan(
				-6710887) };
		SpannableStringBuilder builder = StringUtils.sectionFormat(
				FtnnRes.RStringStr("m4399_rec_inquiry_fail"), "%1s", styles);

		if (prefixView != null) {
			prefixView.setVisibility(View.GONE);
		}
		
		if (suffixView != null){
			suffixView.setVisibility(View.GONE);
		}
		
		showMessage(builder);
	}
	
	private void showMessage(SpannableStringBuilder builder) {
		// Stopping the animation and hiding the icon leaves the message view alone in the frame.
		loadingIcon.clearAnimation();
		loadingIcon.setVisibility(View.GONE);
		if (messageView != null) {
			// These are FrameLayout params because the view was added to contentLayout; they are
			// reset to wrap content with no margins.
			LayoutParams params = (LayoutParams) messageView.getLayoutParams();
			params.width = LayoutParams.WRAP_CONTENT;
			params.height = LayoutParams.WRAP_CONTENT;
			params.setMargins(0, 0, 0, 0);
			messageView.setLayoutParams(params);
			messageView.setVisibility(View.VISIBLE);
			messageView.setText(builder);
			// Sets 11sp as the view's default size; the balance's own size span still overrides
			// its section.
			messageView.setTextSize(11);
		}
		
	}
	
	public void setInquiryPrefix(String prefix) {
		if (prefixView != null) {
			prefixView.setVisibility(View.VISIBLE);
			prefixView.setText(prefix);
		}
	}
	
	public void setInquirySuffix(String suffix) {
		if (suffixView != null) {
			suffixView.setVisibility(View.VISIBLE);
			suffixView.setText(suffix);
		}
	}
	
	/**
	 * 查询余额完成的回调接口
	 * 
	 */
	public interface OnInquiryFinihsedListener {
		
		public void onInquiryFinished(boolean isCanPay, String message, String balance);
		
	}
	
	/**
	 * Shows a balance that is already known, without sending a request.
	 */
	public void setYoubiBalance(String balance) {
		showBalance(balance);
	}
}

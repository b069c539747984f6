/*
 * Shows the outcome of a payment. initData gathers the current order, the channel info looked up
 * by the mode id, the PayResult passed in the arguments under "pay_result", and the role info.
 * onCreateView inflates the page and calls initViews, which fills the title, result line, tip,
 * order number and identity rows from those fields. Most rows look their view up by name and hide
 * it when its value is empty. A help link, when the layout has one, opens the web help dialog.
 */
package cn.m4399.recharge.ui.fragment.concrete.other;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.recharge.control.strategy.identity.RoleInfoProvider;
import cn.m4399.recharge.model.ChannelInfo;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.order.Order;
import cn.m4399.recharge.provider.ChannelRepository;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.widget.FtnnHelpWebDialog;
import cn.m4399.recharge.utils.common.StringUtils;

/**
 * 
 * <h1>支付结果页面</h1>
 * 
 */
public class PayResultFragment extends BaseFragment{
	
	protected int channelId;
	
	protected ChannelInfo payInfo;
	
	protected PayResult payResult;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		// initViews below reads payInfo, payResult and roleInfo, so initData must have filled them
		// before this point.
		rootView = inflater.inflate(RLayout("m4399_rec_page_pay_result"), container, false);
		
		initViews();
		
		return rootView;
	}
	
	@Override
	protected void bindClickListeners() {
		super.bindClickListeners();
		
		TextView helpView = (TextView) findView("sdk_help_link");
		if (helpView != null) {
			helpView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showHelpDialog();
				}
			});
		}
	}
	
	@Override
	protected void initData() {
		// Stored in the inherited orderInfo field; the other inherited field set here, roleInfo,
		// is what showIdentity reads.
		orderInfo = Order.getInstance().copy();
		
		// The mode serves as the channel id, and the channel's name becomes the page title.
		channelId = getMode();
		
		payInfo = ChannelRepository.getPayType(channelId);
		
		// The arguments must hold a PayResult under "pay_result", because every result row
		// dereferences it without a null check.
		payResult = getArguments().getParcelable("pay_result");
		
		roleInfo = RoleInfoProvider.provide();
	}
	
	
	protected void initViews() {
		
		// 标题名称

		showTitle();
		
		// 显示支付结果，成功或者失败等

		showResultIcon();
		
		// 显示温馨提示，有内容时才显示

		showWarmTip();

		// 显示订单号

		showOrderNo();
		
		// 显示身份信息
		showIdentity();
	}
	
	protected void showTitle() {
		TextView titleView = (TextView) findView("sdk_title");
		if (titleView != null) {
			titleView.setText(payInfo.info.channel);
		}
	}

	private void showResultIcon() {

		// The icon depends only on the success flag; the message text comes from the result in
		// both cases.
		int resultIconResId = payResult.isSuccess() ? 
				RDrawable("m4399_rec_pay_success") : RDrawable("m4399_rec_pay_failed");

		TextView resultTextView = (TextView) findView("pay_result");
		if (resultTextView != null) {
			Drawable drawable = getResources().getDrawable(resultIconResId);
			// The icon is sized to the text's pixel size so it lines up with the letters; for
			// example, 36px text gives a 36x36 icon.
			int textSize = (int) resultTextView.getTextSize();
			drawable.setBounds(0, 0, textSize, textSize);
			ImageSpan imgSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
			// The text starts with the eight-character placeholder "[image] ". The span ends at 8
			// - 1 = 7, so it covers indices 0 to 6, which is "[image]". The icon replaces that and
			// leaves the space before the message.
			SpannableStringBuilder imgStringBuilder = new SpannableStringBuilder("[image] " + payResult.getMessage());
			imgStringBuilder.setSpan(imgSpan, 0, "[image] ".length() - 1,
					Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			resultTextView.setText(imgStringBuilder);
		}
	}

	private void showWarmTip() {
		String tip = payResult.getTips();
		TextView warmTipView = (TextView) findView("warm_tip");
		TextView warmPrefixTipView = (TextView) findView("warm_tip_port_prefix");
		if(warmPrefixTipView != null) {
			if (!StringUtils.isEmpty(tip)) {
				warmTipView.setVisibility(View.VISIBLE);
			} else {
				warmTipView.setVisibility(View.GONE);
			}
		}
		if (warmTipView != null) {
			if (!StringUtils.isEmpty(tip)) {
				// The view's layout text acts as a format pattern and must contain a specifier for
				// the tip; for example, "Tip: %s" with the tip "retry later" shows "Tip: retry
				// later".
				String warmTip = String.format(warmTipView.getText()
						.toString(), tip);
				warmTipView.setVisibility(View.VISIBLE);
				warmTipView.setText(warmTip);
			} else {
				warmTipView.setVisibility(View.GONE);
			}
		}
	}

	private void showOrderNo() {

		TextView orderNoView = (TextView) findView("pay_eorder");
		String orderNo = payResult.getExtra();
		// The layout text is read as the format pattern before the view is changed, and is then
		// filled with the order number taken from the result's extra field.
		String orderContent = orderNoView.getText().toString();

		if (!StringUtils.isEmpty(orderNo)) {
			orderNoView.setVisibility(View.VISIBLE);
			orderNoView.setText(String.format(orderContent, orderNo));
		} else {
			// With no order number, both the prefix label and the number row are removed from the
			// layout.
			TextView orderPrefixView = (TextView) findView("pay_order_prefix");
			if (orderPrefixView != null) {
				orderPrefixView.setVisibility(View.GONE);
			}
			orderNoView.setVisibility(View.GONE);
		}
	}

	private void showIdentity() {
		TextView pidText = (TextView) findView("pay_identity");
		if (pidText != null) {
			// The formatted role info is shown only when the provider returned a value; otherwise
			// the row is removed from the layout.
			if (roleInfo.hasValue()) {
				pidText.setVisibility(View.VISIBLE);
				pidText.setText(roleInfo.formatValue());
			} else {
				pidText.setVisibility(View.GONE);
			}
		}
	}

	public void showHelpDialog() {
		FtnnHelpWebDialog helpPopupMenu = FtnnHelpWebDialog.newInstance();
		// Needs the fragment to be attached, since it is shown through its activity's support
		// fragment manager.
		helpPopupMenu.show(getActivity().getSupportFragmentManager(),
				"HelpWebDialog");
	}
}

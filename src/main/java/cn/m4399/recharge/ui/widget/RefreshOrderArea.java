/*
 * Inflates the refresh area into itself; the two-argument constructor lets a layout file declare
 * it.
 */
package cn.m4399.recharge.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * 刷新订单状态的按钮区域，没有可刷新的订单时文字置灰
 */
public class RefreshOrderArea extends LinearLayout {

	public RefreshOrderArea(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(FtnnRes.RLayout("m4399_rec_area_order_refresh"), this);
	}

	/**
	 * Enables or disables only the inner text view; the container keeps its own enabled state.
	 */
	public void setCanRefresh(boolean canRefresh) {
		findViewById(FtnnRes.RId("tv_order_refresh")).setEnabled(canRefresh);
	}
}

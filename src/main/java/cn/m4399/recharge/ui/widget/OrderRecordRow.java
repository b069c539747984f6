/*
 * Inflates one history-order row into itself and fills its time, order number and state views from
 * a HistoryOrder, all at construction.
 */
package cn.m4399.recharge.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.recharge.model.order.HistoryOrder;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 历史订单的一行：下单时间、订单号、支付状态
 */
public class OrderRecordRow extends LinearLayout {

	public OrderRecordRow(Context context, HistoryOrder order) {
		super(context);
		LayoutInflater.from(context).inflate(FtnnRes.RLayout("m4399_rec_item_record_row"), this);
		// 下单时间以毫秒数保存
		long ptime = StringUtils.str2Long(order.getPayTime(), 0L);
		// The pattern drops the year and seconds and uses the device's default time zone; for
		// example, a time of 0 shows as "01-01 08:00" at UTC+8.
		setText("tv_record_ptime", new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date(ptime)));
		setText("tv_record_porder", order.getPayOrder());
		// The state goes through String.valueOf, so the raw value is shown as it is, with no
		// label.
		setText("tv_record_pstate", String.valueOf(order.getState()));
	}

	/**
	 * Looks the id up by name through FtnnRes on each call.
	 */
	private void setText(String id, String text) {
		((TextView) findViewById(FtnnRes.RId(id))).setText(text);
	}
}

/*
 * Reads the card serial and password from a form view into a new CardOrder built on the given
 * order; a field absent from the layout gives null for that value.
 */
package cn.m4399.recharge.control.form;

import android.view.View;
import android.widget.EditText;

import cn.m4399.recharge.model.order.CardOrder;
import cn.m4399.recharge.model.order.Order;
import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * 卡密表单读取器
 */
public class PayFormReader {

	public Order readForm(Order order, View root) {
		EditText serialView = (EditText) root.findViewById(FtnnRes.RId("serial"));
		String serial = serialView != null ? serialView.getText().toString()
				: null;
		EditText passwdView = (EditText) root.findViewById(FtnnRes.RId("passwd"));
		String passwd = passwdView != null ? passwdView.getText().toString()
				: null;
		return new CardOrder(order, serial, passwd);
	}

}

/*
 * Confirmation page for a card payment. It inflates its own layout and replaces the order amount
 * with the "money" argument. It then shows the channel label in a styled indicator line. On pay()
 * it reads the serial and password fields into a CardOrder built on the base class's orderInfo and
 * hands it to startPay.
 */
package cn.m4399.recharge.ui.fragment.concrete.confirm;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.m4399.recharge.model.order.CardOrder;
import cn.m4399.recharge.ui.fragment.abs.TypeFragment;
import cn.m4399.recharge.utils.common.StringUtils;

public class MultiCardCfmFragment extends TypeFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The layout is inflated after super.onCreateView, and initViews, called next, looks its
        // views up under this rootView.
        rootView = inflater.inflate(RLayout("m4399_rec_page_confirm_multi_card"), container, false);
        initViews();
        return rootView;
    }

    @Override
    protected void initData() {
        super.initData();

        // With no arguments set, getArguments() returns null and the catch keeps the amount the
        // base class gave orderInfo; a bundle without "money" passes null to setMoney.
        try {
            String money = getArguments().getString("money");
            orderInfo.setMoney(money);
        } catch (Exception e) {
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        setupIndicator();
        setupBackText();
    }

    protected void setupIndicator() {
        TextView cardIndicator = (TextView) findView("card_inidicator");
        if (null != cardIndicator) {
            CharacterStyle[] cfmStyle = new CharacterStyle[1];
            cfmStyle[0] = new ForegroundColorSpan(0xffff7f17);
            // The indicator text is built from the channel's label and the resource template, with
            // the single color span given to sectionFormat for styling.
            final SpannableStringBuilder castTpl = StringUtils.sectionFormat(
                    channelInfo.info.label, RStringStr("m4399_rec_multi_card_indicator"), cfmStyle);
            cardIndicator.setText(castTpl);
        }
    }

    private void setupBackText() {
        TextView backText = (TextView) findView("back_text");
        if (null != backText) {
            backText.setText(RStringStr("m4399_rec_previous_step"));
        }
    }

    @Override
    public void pay() {
        // A missing field gives a null serial or password instead of an exception, and CardOrder
        // receives it as is.
        EditText et = (EditText) findView("serial");
        final String serial;
        if (null != et)
            serial = et.getText().toString();
        else
            serial = null;

        et = (EditText) findView("passwd");
        final String passwd;
        if (null != et)
            passwd = et.getText().toString();
        else
            passwd = null;

        // The card order wraps orderInfo, so the amount set in initData travels with the entered
        // credentials.
        CardOrder cardRequest = new CardOrder(orderInfo, serial, passwd);
        super.startPay(cardRequest);
    }
}

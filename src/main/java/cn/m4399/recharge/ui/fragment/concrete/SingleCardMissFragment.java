/*
 * Card page that reuses the SMS page's amount grid. super.onCreateView builds the SMS layout and
 * runs initViews; the card layout inflated here then replaces rootView, and initViews runs again
 * for it.
 */
package cn.m4399.recharge.ui.fragment.concrete;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.recharge.control.form.PayFormReader;

public class SingleCardMissFragment extends SmsMissFragment {
    private PayFormReader cardController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(RLayout("m4399_rec_page_sup_single_card_miss"),
                                    container,
                                    false);
        initViews();

        cardController = new PayFormReader();

        return rootView;
    }

    @Override
    public void pay() {
        // Calls startPay directly, so the SMS confirm routing of SmsMissFragment.pay does not
        // apply here.
        super.startPay(cardController.readForm(orderInfo, rootView));
    }
}

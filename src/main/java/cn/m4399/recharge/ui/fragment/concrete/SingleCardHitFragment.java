/*
 * Card page that pays with the details entered on its form: pay lets a PayFormReader read the card
 * fields from rootView into an order and passes that order to startPay.
 */
package cn.m4399.recharge.ui.fragment.concrete;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.recharge.control.form.PayFormReader;
import cn.m4399.recharge.ui.fragment.abs.TypeFragment;

public class SingleCardHitFragment extends TypeFragment {
    private PayFormReader cardController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(RLayout("m4399_rec_page_unsup_single_card"),
                                    container,
                                    false);
        initViews();

        // Created after initViews; pay needs it, so pay must only run after onCreateView has
        // returned.
        cardController = new PayFormReader();

        return rootView;
    }

    @Override
    public void pay() {
        super.startPay(cardController.readForm(orderInfo, rootView));
    }
}

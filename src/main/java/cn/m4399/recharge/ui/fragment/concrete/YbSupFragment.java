/*
 * Grid-or-typed amount page on the youbi layout. After initViews it sets a hint on the input field
 * and binds an inquiry presenter to the layout. Once the activity is created, it asks that
 * presenter to inquire with the order's uid and token, while paying keeps the inherited flow.
 */
package cn.m4399.recharge.ui.fragment.concrete;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.recharge.control.form.YoubiInquiryPresenter;

public class YbSupFragment extends NormalSupFragment {
    protected YoubiInquiryPresenter ybController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(RLayout("m4399_rec_page_sup_youbi"),
                                    container,
                                    false);
        initViews();
        // Must follow initViews, which is where amountInput is found.
        initHint();

        ybController = new YoubiInquiryPresenter();
        ybController.bindView(rootView);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onActivityCreated comes after onCreateView, so ybController is already set here.
        ybController.inquire(orderInfo.getUid(), orderInfo.getToken());
    }

    private void initHint() {
        if (null != amountInput) {
            amountInput.setHint(RString("m4399_rec_youbi_edittext_hint"));
        }
    }
}

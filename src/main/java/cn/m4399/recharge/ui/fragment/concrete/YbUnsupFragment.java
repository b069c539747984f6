/*
 * Page without amount choices that binds an inquiry presenter to its youbi layout in onCreateView.
 * Once the activity exists, it asks that presenter to inquire with the order's uid and token, and
 * paying goes through the base flow.
 */
package cn.m4399.recharge.ui.fragment.concrete;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.recharge.control.form.YoubiInquiryPresenter;

public class YbUnsupFragment extends NormalUnsupFragment {
    protected YoubiInquiryPresenter ybController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(RLayout("m4399_rec_page_unsup_youbi"),
                                    container,
                                    false);
        initViews();
        ybController = new YoubiInquiryPresenter();
        ybController.bindView(rootView);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onActivityCreated follows onCreateView, so ybController is set by now.
        ybController.inquire(orderInfo.getUid(), orderInfo.getToken());
    }
}

/*
 * Card page for a channel without recommended amounts: it only inflates its own layout and runs
 * the shared initViews. The card filter it gives the parent accepts a channel when
 * matchesAllowMoney holds for the money.
 */
package cn.m4399.recharge.ui.fragment.concrete;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.recharge.model.ChannelInfo;
import cn.m4399.recharge.model.callbacks.OrderVerifier;
import cn.m4399.recharge.ui.fragment.abs.MultiCardFragment;

public class MultiCardUnsupFragment extends MultiCardFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the filter is already set while the parent's onCreate
        // runs.
        this.cardFilter = new OrderVerifier() {
            @Override
            public boolean verify(ChannelInfo verifying, String money) {
                return verifying.matchesAllowMoney(money);
            }
        };

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(RLayout("m4399_rec_page_unsup_multi_card"),
                                    container,
                                    false);
        initViews();
        return rootView;
    }
}

/*
 * SMS recharge page with a grid of the channel's recommended amounts that preselects the one
 * matching the order money. initViews builds the grid, which reads the amounts, then calls
 * selectMatchedAmount; tapping a cell moves the highlight and calls selectAmount. onCreateView
 * then binds an SMS confirm presenter to the next button. pay sends the listed SMS channels to
 * that presenter with the order money and all others to the base startPay. Amounts below the order
 * money are disabled once the order has a subject.
 */
package cn.m4399.recharge.ui.fragment.concrete;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;

import cn.m4399.recharge.control.form.SmsConfirmPresenter;
import cn.m4399.recharge.provider.PayCONST;
import cn.m4399.recharge.ui.fragment.abs.TypeFragment;
import cn.m4399.recharge.utils.common.StringUtils;

public class SmsMissFragment extends TypeFragment {
    private SmsConfirmPresenter smsController;
    protected String[] amounts;
    protected GridView gridView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(RLayout("m4399_rec_page_sup_sms_miss"),
                                    container,
                                    false);
        initViews();
        // Created after initViews, so pay must not run before onCreateView returns.
        smsController = new SmsConfirmPresenter();
        smsController.initNextButton(rootView);

        return rootView;
    }

    @Override
    protected void initViews() {
        super.initViews();
        // initGridView sets amounts, so it must run before selectMatchedAmount indexes into them.
        initGridView();
        selectMatchedAmount();
    }

    private void selectMatchedAmount() {
        // The index must lie within amounts, since it is used directly as an array index.
        int idx = StringUtils.findMatchestSum(orderInfo.getMoney(), amounts);
        this.selectAmount(amounts[idx]);
    }

    private void initGridView() {
        // Example: "5,10,20" gives three amounts; an empty handMoney gives a single empty entry.
        this.amounts = channelInfo.info.handMoney.split(",");
        // A second initViews call, as SingleCardMissFragment makes, clears the old grid's children
        // before the new adapter is set.
        if (null != gridView) {
            gridView.removeAllViewsInLayout();
        }

        gridView = (GridView) findView("rmd_gridview");
        gridView.setAdapter(new SmsItemAdapter());
    }

    @Override
    public void pay() {
        // Channels 80, 79 and the SMS extension go through the SMS confirm.
        if (channel == PayCONST.SMS_LIANTONG ||
                channel == PayCONST.SMS_DIANXIN ||
                channel == PayCONST.SMS_EXTENTION) {
            smsController.showConfirm(channel, orderInfo.getMoney(), listener);
        } else {
            super.pay();
        }
    }

    private class SmsItemAdapter extends BaseAdapter {
        /**
         * Adapter position of the highlighted cell; getView uses it to mark rebound views, and the
         * click uses it to find the cell to unmark.
         */
        private int selectedIdx;

        public SmsItemAdapter() {
            // Built in initGridView, before selectMatchedAmount changes the money, from the same
            // inputs, so the first highlight matches the amount it selects.
            selectedIdx = StringUtils.findMatchestSum(SmsMissFragment.this.orderInfo
                                                              .getMoney(),
                                                      SmsMissFragment.this.amounts);
        }

        @Override
        public int getCount() {
            return amounts.length;
        }

        @Override
        public Object getItem(int position) {
            return SmsMissFragment.this.amounts[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                            final ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater
                        .from(SmsMissFragment.this.getActivity())
                        .inflate(RLayout("m4399_rec_item_rmd"), null);
            }
            final Button amountItem = (Button) convertView
                    .findViewById(RId("rmd_item"));

            // Touch taps do not click a disabled button, so these amounts cannot be picked.
            if (isUnavailable(amounts[position])) {
                amountItem.setEnabled(false);
                amountItem.setTextColor(0xffaaaaaa);
            } else if (!amountItem.isEnabled()) {
                // A recycled view of an unavailable amount gets back the button's own look.
                amountItem.setEnabled(true);
                amountItem.setTextColor(getResources()
                        .getColorStateList(android.R.color.primary_text_light));
            }

            amountItem.setText(amounts[position] + unit);
            // Set on every bind, because a recycled view may carry another position's selection.
            amountItem.setSelected(position == selectedIdx);

            amountItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectedIdx != position) {
                        // Null when that cell is off screen; it is then unmarked on its next bind,
                        // since selectedIdx has moved.
                        Button last = gridItem(parent, selectedIdx);
                        if (null != last) {
                            last.setSelected(false);
                        }
                        amountItem.setSelected(true);
                        SmsMissFragment.this.selectAmount(amounts[position]);
                        selectedIdx = position;
                    }
                }
            });

            return convertView;
        }

        /**
         * whether the item is marked out. if subject is empty, just set the
         * default subject, don't mark out it, else if it's less than the
         * order's money, mark out it.
         */
        private boolean isUnavailable(String item) {
            // Example: with a subject set and money 20, "10" is unavailable, "20" is not, and an
            // unparsable item counts as -1 and is unavailable; with an empty subject none are.
            int itemInt = StringUtils.str2Int(item, -1);
            int moneyInt = SmsMissFragment.this.orderInfo.getMoneyInt();
            return !StringUtils.isEmpty(SmsMissFragment.this.orderInfo
                                                .getSubject()) &&
                    itemInt < moneyInt;
        }
    }
}

/*
 * Card recharge page that offers the channel's recommended amounts as a grid of buttons and
 * preselects the one matching the order money. initData splits the amounts, and initViews builds
 * the grid and then calls selectMatchedAmount. A tap on a grid cell moves the highlight and calls
 * selectAmount. Amounts below the order money are shown disabled once the order has a subject. The
 * card filter handed to the parent accepts a channel when it allows the money.
 */
package cn.m4399.recharge.ui.fragment.concrete;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;

import cn.m4399.recharge.model.ChannelInfo;
import cn.m4399.recharge.model.callbacks.OrderVerifier;
import cn.m4399.recharge.ui.fragment.abs.MultiCardFragment;
import cn.m4399.recharge.utils.common.StringUtils;

public class MultiCardMissFragment extends MultiCardFragment {
    private String[] amounts;
    private GridView gridView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so any use of cardFilter during the parent's onCreate
        // already sees this verifier.
        this.cardFilter = new OrderVerifier() {

            @Override
            public boolean verify(ChannelInfo verifying, String money) {
                return verifying.isAmountAllowed(money);
            }
        };
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(RLayout("m4399_rec_page_sup_multi_card"),
                                    container,
                                    false);
        initViews();
        return rootView;
    }

    @Override
    protected void initData() {
        super.initData();

        // Recommended amounts, comma separated.
        this.amounts = channelInfo.info.handMoney.split(",");
    }

    @Override
    protected void initViews() {
        super.initViews();
        // The grid is built before selectMatchedAmount, whose selectAmount replaces the money that
        // the adapter constructor reads.
        initGridView();
        selectMatchedAmount();
    }

    private void selectMatchedAmount() {
        // The index must lie within amounts, since it is used directly as an array index.
        int idx = StringUtils.findMatchestSum(orderInfo.getMoney(), amounts);
        this.selectAmount(amounts[idx]);
    }

    private void initGridView() {
        // On a repeated call, the old grid's children are removed before the new adapter is
        // attached.
        if (null != gridView) {
            gridView.removeAllViewsInLayout();
        }

        gridView = (GridView) findView("rmd_gridview");
        gridView.setAdapter(new CardItemAdapter());
    }

    private class CardItemAdapter extends BaseAdapter {
        /**
         * Adapter position of the highlighted cell; getView needs it to mark rebound views, and
         * the click needs it to find the cell to unmark.
         */
        private int selectedIdx;

        public CardItemAdapter() {
            // Computed from the same money and amounts that selectMatchedAmount uses right after,
            // so the first highlight matches the amount it selects.
            selectedIdx = StringUtils.findMatchestSum(MultiCardMissFragment.this.orderInfo
                                                              .getMoney(),
                                                      MultiCardMissFragment.this.amounts);
        }

        @Override
        public int getCount() {
            return amounts.length;
        }

        @Override
        public Object getItem(int position) {
            return MultiCardMissFragment.this.amounts[position];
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
                        .from(MultiCardMissFragment.this.getActivity())
                        .inflate(RLayout("m4399_rec_item_rmd"), null);
            }
            final Button amountItem = (Button) convertView
                    .findViewById(RId("rmd_item"));

            // Touch taps do not click a disabled button, so an unavailable amount cannot be
            // chosen.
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
            // Set on every bind, because a recycled view may carry the selected state of another
            // position.
            amountItem.setSelected(position == selectedIdx);

            // The listener is replaced on each bind so that it captures this position.
            amountItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectedIdx != position) {
                        // The previous cell may be off screen; gridItem then returns null, and
                        // that cell is unmarked on its next bind because selectedIdx has moved.
                        Button last = gridItem(parent, selectedIdx);
                        if (null != last) {
                            last.setSelected(false);
                        }
                        amountItem.setSelected(true);
                        MultiCardMissFragment.this.selectAmount(amounts[position]);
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
            // Example: with a subject set and money 50, "30" is unavailable, "50" and "100" are
            // not, and a non-numeric item becomes -1 and is unavailable; with an empty subject
            // none are.
            int itemInt = StringUtils.str2Int(item, -1);
            int moneyInt = MultiCardMissFragment.this.orderInfo
                    .getMoneyInt();
            return !StringUtils.isEmpty(MultiCardMissFragment.this.orderInfo
                                                .getSubject()) &&
                    itemInt < moneyInt;
        }
    }
}

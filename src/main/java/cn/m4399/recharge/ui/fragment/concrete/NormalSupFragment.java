/*
 * Recharge page where the amount comes either from a grid of recommended amounts or from a text
 * field, and both routes end in selectAmount. A grid tap clears the field without firing the
 * watcher. Typing validates each edit through the payment controller, highlights a matching
 * visible cell and keeps the amount when it is accepted. Clearing the field falls back to the
 * shared Order's money. Amounts below the order money are disabled once the order has a subject.
 */
package cn.m4399.recharge.ui.fragment.concrete;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import cn.m4399.recharge.model.order.Order;
import cn.m4399.recharge.ui.fragment.abs.TypeFragment;
import cn.m4399.recharge.utils.common.StringUtils;

public class NormalSupFragment extends TypeFragment {
    protected String[] amounts;
    protected GridView gridView;
    protected EditText amountInput;
    /**
     * Runs on every edit of the amount field, including the deletion it makes itself.
     */
    private TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String inputSum = amountInput.getText().toString();
            if (inputSum.equals("")) {
                // Should reset selected money while cleared edit text.
                selectAmount(Order.getInstance().getMoney());
            } else {
                if (null != gridView) {
                    // Runs before validation, so the highlight follows the text as typed even when
                    // that text is then cut back.
                    highlightMatched(inputSum);
                }
                // Drop the last typed character when the input is rejected.
                if (!payController.validateInput(inputSum)) {
                    int index = amountInput.getSelectionStart();
                    // Deleting inside afterTextChanged fires the watcher again with the shortened
                    // text, which is validated and selected in turn. Example: with "100" accepted,
                    // a fourth digit that fails validation is removed and 100 is selected again.
                    s.delete(index - 1, index);
                } else {
                    selectAmount(inputSum);
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(RLayout("m4399_rec_page_sup_normal"),
                                    container,
                                    false);
        initViews();
        return rootView;
    }

    @Override
    protected void initViews() {
        // The base views come first; the input field and then the grid are found afterwards, so
        // the watcher exists before gridView is set, hence the null check in afterTextChanged.
        super.initViews();
        amountInput = (EditText) findView("input_sum");
        if (null != amountInput) {
            amountInput.addTextChangedListener(inputWatcher);
        }

        initGridView();
    }

    private void initGridView() {
        // The amounts are read here rather than in initData, so they exist only once initViews has
        // run.
        this.amounts = channelInfo.info.handMoney.split(",");
        if (null != gridView) {
            gridView.removeAllViewsInLayout();
        }

        gridView = (GridView) findView("rmd_gridview");
        gridView.setAdapter(new NormalItemAdapter());
    }

    private void highlightMatched(String inputSum) {
        // Only visible children are checked; a matching cell off screen is marked later by
        // getView, which compares against the order money.
        for (int idx = 0; idx < gridView.getChildCount(); ++idx) {
            View item = gridView.getChildAt(idx);
            Button button = (Button) item.findViewById(RId("rmd_item"));
            if (null != button) {
                // Compares the input with the label after removing the yuan string that labels
                // here append.
                if (inputSum.equals(button.getText().toString()
                                            .replace(RStringStr("m4399_rec_unit_yuan"), "")) &&
                        !button.isSelected())
                    button.setSelected(true);
                else if (button.isSelected())
                    button.setSelected(false);
            }
        }
    }

    private class NormalItemAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return amounts.length;
        }

        @Override
        public Object getItem(int position) {
            return amounts[position];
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
                        .from(NormalSupFragment.this.getActivity())
                        .inflate(RLayout("m4399_rec_item_rmd"), null);
            }

            final Button amountItem = (Button) convertView
                    .findViewById(RId("rmd_item"));

            // The yuan text appended here is the same string highlightMatched strips, so the two
            // must change together.
            amountItem.setText(amounts[position] + RStringStr("m4399_rec_unit_yuan"));
            if (isUnavailable(amounts[position])) {
                amountItem.setEnabled(false);
                amountItem.setTextColor(0xffaaaaaa);
            } else if (!amountItem.isEnabled()) {
                // A recycled view of an unavailable amount gets back the button's own look.
                amountItem.setEnabled(true);
                amountItem.setTextColor(getResources()
                        .getColorStateList(android.R.color.primary_text_light));
            }

            // Marked by string equality with the money, so "50" matches "50" but not "50.00"; this
            // also clears any selection a recycled view carried.
            amountItem.setSelected(orderInfo.getMoney().equals(amounts[position]));

            amountItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unselect all.
                    for (int idx = parent.getChildCount(); idx > 0; --idx) {
                        Button button = (Button) parent.getChildAt(idx - 1)
                                .findViewById(RId("rmd_item"));
                        if (null != button) {
                            button.setSelected(false);
                        }
                    }
                    amountItem.setSelected(true);
                    NormalSupFragment.this.onAmountPicked(position);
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
            int itemInt = StringUtils.str2Int(item, -1);
            // Example: with a subject set and money 50, "30" is unavailable and "50" is not; an
            // unparsable item counts as -1 and is unavailable.
            int moneyInt = NormalSupFragment.this.orderInfo.getMoneyInt();
            return !StringUtils.isEmpty(NormalSupFragment.this.orderInfo
                                                .getSubject()) &&
                    itemInt < moneyInt;
        }
    }

    public void onAmountPicked(int position) {
        // The watcher is detached while the field is cleared; otherwise the empty text would reset
        // the money to the shared Order's value just before the picked amount is selected. It is
        // attached again so typing keeps working.
        amountInput.removeTextChangedListener(inputWatcher);
        amountInput.setText("");
        amountInput.clearFocus();
        amountInput.addTextChangedListener(inputWatcher);

        selectAmount(amounts[position]);
    }
}

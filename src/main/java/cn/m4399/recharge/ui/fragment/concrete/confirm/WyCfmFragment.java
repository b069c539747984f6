/*
 * Confirmation page for net-bank payment. initData applies the "money" argument to orderInfo and
 * builds a NetBankOrder from it. It then loads the bank list from the net-bank entry of the pay
 * config. The grid shows one button per bank. The adapter keeps the selected index and writes that
 * bank's code into the same NetBankOrder, both when the row binds and when a bank is tapped. pay()
 * therefore only passes that order to startPay.
 */
package cn.m4399.recharge.ui.fragment.concrete.confirm;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import cn.m4399.recharge.model.order.NetBankOrder;
import cn.m4399.recharge.provider.PayCONST;
import cn.m4399.recharge.provider.PayConfigLoader;
import cn.m4399.recharge.ui.fragment.abs.TypeFragment;

import org.json.JSONObject;

public class WyCfmFragment extends TypeFragment {
    protected GridView bankGrid;
    private NetBankOrder payRequest;
    /** 银行列表 */
    protected BankItem[] banks;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(RLayout("m4399_rec_page_confirm_wangyin"), container, false);
        initViews();
        return rootView;
    }

    @Override
    protected void initData() {
        super.initData();

        try {
            String money = getArguments().getString("money");
            orderInfo.setMoney(money);
        } catch (Exception e) {
        }
        // The order is built after the amount is applied, so it carries the argument amount.
        payRequest = new NetBankOrder(orderInfo);
        loadBanks();

    }

    /**
     * The "bank" value holds entries separated by '|', each written as code,name; "A,Bank A|B,Bank
     * B" gives two items, with codes A and B.
     */
    private void loadBanks() {
        JSONObject payConfig = PayConfigLoader.getInstance().getPayConfig();
        String banks = null;
        if (null != payConfig) {
            JSONObject wyChannel = payConfig.optJSONObject(PayCONST.TYPE_WANGYIN);
            if (null != wyChannel) {
                banks = wyChannel.optString("bank");
            }
        }

        if (banks != null) {

            // The '|' is escaped because String.split takes a regular expression.
            String[] bankList = banks.split("\\|");

            this.banks = new BankItem[bankList.length];

            for (int i = 0; i < bankList.length; i++) {
                String[] bankItem = bankList[i].split(",");
                // The first field is the code sent with the order, and the second is the name
                // shown on the button.
                this.banks[i] = new BankItem(bankItem[0], bankItem[1]);
            }
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        setupGrid();
        setupBackText();
    }

    private void setupBackText() {
        TextView backText = (TextView) findView("back_text");
        if (null != backText) {
            backText.setText(RStringStr("m4399_rec_previous_step"));
        }
    }

    private void setupGrid() {
        // Children left in a grid from an earlier call are cleared before the grid is looked up
        // again and given a new adapter.
        if (null != bankGrid) {
            bankGrid.removeAllViewsInLayout();
        }
        bankGrid = (GridView) findView("rmd_gridview");
        bankGrid.setAdapter(new BankAdapter());
    }

    @Override
    public void pay() {
        super.startPay(payRequest);
    }

    private class BankAdapter extends BaseAdapter {

        /**
         * Shared by all rows; it changes only when a different bank is tapped.
         */
        public int selectedIndex;

        @Override
        public int getCount() {
            return banks.length;
        }

        @Override
        public Object getItem(int position) {
            return banks[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {

            if (convertView == null) {
                // A recycled row is reused as it is, so only the text, the selection and the click
                // listener are reset below.
                convertView = LayoutInflater.from(getActivity()).inflate(RLayout("m4399_rec_item_rmd"), null);
            }
            final Button item = (Button) convertView.findViewById(RId("rmd_item"));
            item.setText(banks[position].name);

            // The chosen bank, at first the first one, is selected and its code written on every
            // bind of its row; views may be recycled, so the other rows are unselected.
            if (position == selectedIndex) {// 默认选中第一项
                item.setSelected(true);
                payRequest.setBankCode(banks[position].code);
            } else {
                item.setSelected(false);
            }

            item.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Tapping the bank that is already selected changes nothing.
                    if (selectedIndex == position) {
                        return;
                    }
                    // The previous row's button is looked up so it can be unselected; a null
                    // result leaves nothing to unselect.
                    Button previousItem = gridItem(parent, selectedIndex);
                    if (previousItem != null) {
                        previousItem.setSelected(false);
                    }

                    item.setSelected(true);
                    payRequest.setBankCode(banks[position].code);

                    // Updated last, so the check and the lookup above still see the old index.
                    selectedIndex = position;
                }
            });

            return convertView;
        }
    }

    /** 银行 */
    public final class BankItem {
        /** 银行简码标识 */
        public String code;
        /** 银行名字 */
        public String name;

        public BankItem(String code, String name) {
            this.code = code;
            this.name = name;
        }
    }
}

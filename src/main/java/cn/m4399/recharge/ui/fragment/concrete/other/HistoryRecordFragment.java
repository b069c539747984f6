/*
 * Order history page. initData reads the records from the OrderManager singleton, and the list
 * shows one OrderRecordRow per record or a no-record message. When records exist, the refresh area
 * prepares OrderController, disables itself and asks the manager to refresh, with this fragment as
 * the OrderListener. The listener callbacks show a progress dialog, then reload the records,
 * rebuild the list, enable the area again and show a toast with the refreshed count. When the view
 * is destroyed, every order the manager holds in PROCESSING state is cancelled.
 */
package cn.m4399.recharge.ui.fragment.concrete.other;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.common.ProgressDialog;
import cn.m4399.recharge.control.notify.OrderController;
import cn.m4399.recharge.model.order.HistoryOrder;
import cn.m4399.recharge.model.order.OrderState;
import cn.m4399.recharge.provider.order.OrderListener;
import cn.m4399.recharge.provider.order.OrderManager;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.widget.OrderRecordRow;
import cn.m4399.recharge.ui.widget.RefreshOrderArea;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;

public class HistoryRecordFragment extends BaseFragment implements OrderListener {
    /**
     * A snapshot of the manager's records, replaced after each finished refresh.
     */
    private HistoryOrder[] records;
    private ListView listView;
    private OrderManager orderManager;
    private ProgressDialog progressDialog;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(RLayout("m4399_rec_page_history_record"), container, false);
        initViews();
        return rootView;
    }

    @Override
    protected void bindClickListeners() {
        super.bindClickListeners();
        
        LinearLayout back = (LinearLayout) findView("ll_record_back");
        if (null != back) {
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });
        }
        
        RefreshOrderArea refreshArea = (RefreshOrderArea) findView("ll_refresh_order");
        if (null != refreshArea) {
            // Refresh is offered only when the page had records when this ran; an empty history
            // leaves the area disabled with no listener.
            if (hasRecords()) {
                refreshArea.setCanRefresh(true);
                refreshArea.setEnabled(true);
                refreshArea.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // OrderController is prepared before the manager starts, and the area
                        // stays disabled until onTransactionFinished enables it again, so repeated
                        // taps start no second refresh.
                        refreshOrders();
                        v.setEnabled(false);
                        orderManager.refresh(HistoryRecordFragment.this);
                    }
                });
            } else {
                refreshArea.setEnabled(false);
            }
        }
    }
    
    public void refreshOrders() {
        OrderController.prepareRefresh();
    }
    
    private void cancelProcessingOrders() {
        // Read from the manager, not from the local array, so orders reloaded by a refresh are
        // cancelled too.
        HistoryOrder[] records = OrderManager.getInstance().getRecordsByState(OrderState.PROCESSING);
        for (int i = 0; i < records.length; i++) {
            OrderController.cancel(records[i]);
        }
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        
        cancelProcessingOrders();
    }

    @Override
    protected void initData() {
        orderManager = OrderManager.getInstance();
        records = orderManager.getRecords();
    }
    
    protected void initViews() {
        refreshList();
    }
    
    /**
     * Each call sets a new adapter over the current records after removing the old list's
     * children.
     */
    private void refreshList() {
        if (hasRecords()) {
            if (null != listView) {
                listView.removeAllViewsInLayout();
            }
            
            listView = (ListView) findView("lv_order_list");
            listView.setAdapter(new OrderAdapter());
        } else {
            ((TextView) findView("tv_no_record")).setVisibility(View.VISIBLE);
            ((LinearLayout) findView("ll_record_container")).setVisibility(View.GONE);
        }
    }

    private boolean hasRecords() {
        // A null array and an empty array both count as no records.
        return records != null && records.length > 0;
    }

    private class OrderAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return records.length;
        }

        @Override
        public Object getItem(int position) {
            return records[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is built on every call and convertView is not reused.
            OrderRecordRow row = new OrderRecordRow(getActivity(), records[position]);
            return row;
        }
    }

    /* 刷新订单回调结果 */

    @Override
    public void onRefreshStart() {
        // The dialog is created once per refresh and kept until onTransactionFinished dismisses
        // it.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity(),
                    FtnnRes.RStringStr("m4399_rec_on_refreshing_order"));
        }
        progressDialog.show();
    }

    @Override
    public void onTransaction(HistoryOrder order) {
        // Per-order progress is only logged; the list is rebuilt when the whole refresh finishes.
        FtnnLog.v("HistoryRecordFragment", "onTrnasaction");
    }

    @Override
    public void onTransactionFinished(int total) {
        FtnnLog.v("HistoryRecordFragment", "onTrnasactionFinished");
        // The records are read again so the list shows the states after the refresh.
        records = orderManager.getRecords();
        refreshList();
        // The refresh is done, so the area takes the next one.
        findView("ll_refresh_order").setEnabled(true);

        if (progressDialog != null) {
            progressDialog.dismiss();
            // Cleared so the next refresh creates its dialog again.
            progressDialog = null;
        }
        String format ;
        // With zero refreshed orders a fixed message is shown; otherwise the count fills the
        // template, so a total of 3 puts 3 in place of its placeholder.
        if (total == 0) {
            format = FtnnRes.RStringStr("m4399_rec_no_need_refresh");
        } else {
            format = FtnnRes.RStringStr("m4399_rec_on_refresh_finished");
            format = String.format(format, total);
        }
        // The page may have been left while the refresh ran.
        if (getActivity() != null) {
            Toast.makeText(getActivity(), format, Toast.LENGTH_LONG).show();
        }
    }
}

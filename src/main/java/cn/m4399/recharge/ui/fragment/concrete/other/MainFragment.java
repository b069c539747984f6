/*
 * Main recharge page. initData copies the global order, updates which channels are enabled for its
 * amount and filters the payment icons by that amount. It also reads the role info and whether the
 * history entry should show. initViews fills a grid of payment items and the amount, subject, unit
 * and role lines. Tapping an item shows its shutdown text or switches to the first of its channels
 * that exists, is enabled and is not under maintenance. With a positive porder lifetime, a popup
 * entry that opens the history page is shown on resume and dismissed on pause, view teardown and
 * destroy.
 */
package cn.m4399.recharge.ui.fragment.concrete.other;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.control.strategy.identity.RoleInfoProvider;
import cn.m4399.recharge.control.strategy.goods.AmountFormatter;
import cn.m4399.recharge.control.strategy.goods.AmountFormatter.GoodsNameResolver;
import cn.m4399.recharge.model.ChannelInfo;
import cn.m4399.recharge.model.PaymentItem;
import cn.m4399.recharge.model.order.Order;
import cn.m4399.recharge.provider.ChannelRepository;
import cn.m4399.recharge.provider.DeviceInfo;
import cn.m4399.recharge.provider.PayIcoVector;
import cn.m4399.recharge.provider.PayStateHelper;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.widget.InstructionDialog;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;

public class MainFragment extends BaseFragment {

    /**
     * Items from PayIcoVector for the current amount; the grid and the click handler read them by
     * index through valueAt.
     */
    private SparseArray<PaymentItem> payItems;
    private GridView paymentGrid;

    /** 商品名 */
    private GoodsNameResolver goodsNameResolver;

    private Order order;
    private PopupWindow recordPopup;
    /**
     * True when the porder lifetime setting is positive; it decides both whether the popup is
     * shown and whether it is dismissed.
     */
    private boolean showRecordEntry;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(RLayout("m4399_rec_page_main"), container, false);
        initViews();
        PayStateHelper.refresh();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (showRecordEntry) {
            // View.post delays the call until the root view is attached, and showAtLocation needs
            // the window token of an attached view.
            rootView.post(new Runnable() {

                @Override
                public void run() {
                    showRecordPopup();
                }
            });
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // The popup is dropped on pause, and onResume shows it again.
        dismissRecordPopup();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onDestroyView and onDestroy also dismiss it; calling this again is harmless because
        // recordPopup is set to null.
        dismissRecordPopup();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        dismissRecordPopup();
    }

    private void showRecordPopup() {
        // Built lazily; with no activity, or one that is finishing, nothing is shown.
        if (recordPopup == null) {
            Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            TextView entryView = (TextView) LayoutInflater.from(getActivity()).inflate(
                    RLayout("m4399_rec_popwin_record_entry"), null);
            entryView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openHistory();
                }
            });
            // Sized to its content and not focusable, so it does not take key focus from the page.
            recordPopup = new PopupWindow(entryView, LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT, false);
            recordPopup.setAnimationStyle(FtnnRes.RStyle("m4399HistoryRecordEntryAnim"));
        }

        // An entry that is already showing is left as it is, so repeated resumes do not show it
        // twice.
        if (!recordPopup.isShowing()){
            // The offset comes from a dimension resource in pixels; with BOTTOM|RIGHT gravity it
            // lifts the entry that far above the bottom edge.
            int offsetY = DeviceInfo.getAppContext().getResources()
                    .getDimensionPixelSize(FtnnRes.R("m4399_rec_record_entry_offset", "dimen"));
            recordPopup.showAtLocation(rootView, Gravity.BOTTOM | Gravity.RIGHT, 0, offsetY);
            recordPopup.update();
        }
    }

    private void dismissRecordPopup() {
        // Without the setting no popup is ever created, so there is nothing to dismiss.
        if (!showRecordEntry) {
            return;
        }
        if (recordPopup != null) {
            recordPopup.dismiss();
            // Set to null so the next showRecordPopup builds a fresh popup for the current
            // activity.
            recordPopup = null;
        }
    }

    private void openHistory() {
        HistoryRecordFragment record = new HistoryRecordFragment();
        // Replaces this page with the history page through the host listener.
        listener.replaceFragment(record, 67, 6);
    }

    @Override
    protected void initData() {
        order = Order.getInstance().copy();
        // Channel enabled flags are updated for this amount; the click handler later skips any
        // channel whose flag is false.
        ChannelRepository.updateEnabled(order.getMoney());

        payItems = PayIcoVector.filterIcos(order.getMoney());
        goodsNameResolver = AmountFormatter.create();
        roleInfo = RoleInfoProvider.provide();

        // A zero or negative lifetime hides the history entry.
        showRecordEntry = RechargeSettings.getSettings().getPorderLifeTime() > 0;
    }

    protected void initViews() {
        setupPaymentGrid();
        setupSum();
        setupSubject();
        setupUnit();
        setupRoleInfo();
    }

    private void setupSum() {
        TextView sum = (TextView) findView("sum");
        if (null != sum) {
            // Shows the bare amount; the unit has its own view.
            sum.setText(order.getMoney());
        }
    }

    private void setupSubject() {
        String goodsName = goodsNameResolver.format(order.getMoney());
        final String subjectText = String.format(RStringStr("m4399_rec_good_subject"), goodsName);
        TextView subjectView = (TextView) findView("subject");
        if (subjectView != null) {
            subjectView.setText(subjectText);
        }
    }

    private void setupUnit() {
        TextView unit = (TextView) findView("unit");
        if (null != unit) {
            unit.setText(RString("m4399_rec_unit_yuan"));
        }
    }

    private void setupRoleInfo() {
        final TextView role = (TextView) findView("role_info");
        if (null != role) {
            // The role line is hidden when there is no role value.
            if (roleInfo.hasValue()) {
                role.setVisibility(View.VISIBLE);
                role.setText(roleInfo.formatValue());
            } else {
                role.setVisibility(View.GONE);
            }
        }
    }

    private void setupPaymentGrid() {
        paymentGrid = (GridView) findView("payment_gridview");

        paymentGrid.setAdapter(new PaymentAdapter());
        paymentGrid.setOnItemClickListener(new PaymentItemClickListener());
    }

    private class PaymentAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return payItems.size();
        }

        @Override
        public Object getItem(int position) {
            return payItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final PaymentItem item = payItems.valueAt(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(
                        RLayout("m4399_rec_item_payment"), null);
            }

            // 显示充值选项
            boolean visible = !(item.sms && PayStateHelper.isRestricted());
            // SMS items become INVISIBLE, not GONE, while payment is restricted, so they keep
            // their grid cell and cannot be seen.
            convertView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
           
            // 设置 Item 图标
            final ImageView image = (ImageView) convertView.findViewById(RId("item_image"));

            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The icon loads asynchronously, and the listener sets a drawable only when a bitmap
            // arrives.
            DeviceInfo.getImageLoader().loadImage(item.icoUrl, DeviceInfo.getDisplayOptions(), new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
                    if (loadedImage != null) {
                        // Items under maintenance get the subscript layer drawn over their icon.
                        Drawable itemImg = withSubscript(item.isMaintaining(), loadedImage);
                        image.setImageDrawable(itemImg);
                    }
                }
            });

            // 设置 Item 文字
            TextView text = (TextView) convertView.findViewById(RId("item_text"));
            text.setText(item.name);

            return convertView;
        }
    }
    
    /**
     * The subscript is drawn over maintained items.
     */
    private Drawable withSubscript(Boolean maintaining, Bitmap bm) {
        Resources res = DeviceInfo.getAppContext().getResources();
        Drawable itemImg = new BitmapDrawable(res, bm);
        if (maintaining) {
            Drawable subscript = res.getDrawable(RDrawable("m4399_rec_mt_subscript"));
            Drawable[] layers = new Drawable[2];
            layers[0] = itemImg;
            // This cast holds only when the subscript resource is a bitmap image.
            layers[1] = (BitmapDrawable) subscript;
            // LayerDrawable draws its layers in array order, so the subscript is drawn above the
            // icon.
            itemImg = new LayerDrawable(layers);
        }
        return itemImg;
    }

    private class PaymentItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            final PaymentItem item = payItems.valueAt(position);
            FtnnLog.v("MainFragment", "PayItemClickedListener, " + item);

            // An item under maintenance shows its shutdown text and switches to no channel.
            if (item.isMaintaining()) {
                showMessage(item.shutdownText); // 消息提示
                return;
            }

            // 查找第一个可用的充值渠道
            for (Integer channel : item.codes) {
                ChannelInfo ch = ChannelRepository.getPayType(channel);
                if (ch == null || !ch.enabled) {
                    // 非法渠道值或者渠道不可用
                    continue;
                }
                if (ch.isMaintaining()) { // 维护中的渠道
                    continue; // 转向下一渠道
                }
                FtnnLog.v("MainFragment", "PayItemClickedListener, " + ch);
                // The page changes to the first channel that qualifies, and the return stops the
                // loop there.
                listener.switchMode(channel);
                return;
            }
        }
    }

    private void showMessage(String message) {
        InstructionDialog dialog = new InstructionDialog(getActivity());
        // The title fills its template with the channel text, and the message is the item's
        // shutdown text.
        dialog.setTitle(String.format(RStringStr("m4399_rec_mt_title"),
                RStringStr("m4399_rec_mt_channel")));
        dialog.setMessage(message);
        dialog.show();
    }
}

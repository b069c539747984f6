/*
 * Common base for the recharge pages. It binds each page to its host activity as a
 * FragChangedListener, and during the lifecycle it calls initData in onCreate, binds the cancel
 * and hotline views once the activity exists, and resizes the root view on every resume.
 * Subclasses supply initData and set rootView. Page changes and mode queries go through listener,
 * while the static helpers resolve resources by name through FtnnRes.
 */
package cn.m4399.recharge.ui.fragment.abs;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.control.strategy.goods.AmountFormatter;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.PayStrategy;
import cn.m4399.recharge.model.order.Order;
import cn.m4399.recharge.provider.DeviceInfo;
import cn.m4399.recharge.ui.widget.InstructionDialog;
import cn.m4399.recharge.ui.widget.PhoneCallDialog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

/**
 * 所有的fragment的基类，主要提供尺寸调整方法、点击事件、
 * 界面跳转、初始化数据方法、根布局View。
 *
 */
public abstract class BaseFragment extends Fragment {
    protected View rootView;

    /**
     * No-op listener used until onAttach replaces it with the activity, so calls made before
     * attachment do nothing and getMode returns 0.
     */
    protected FragChangedListener listener = new FragChangedListener() {

        @Override
        public void switchMode(int id) {
        }

        @Override
        public void showFragment(BaseFragment fragment, int mode) {
        }

        @Override
        public int getMode() {
            return 0;
        }

        @Override
        public void setMode(int id) {
        }

        @Override
        public void pushFragment(BaseFragment fragment, int mode) {

        }

        @Override
        public void replaceFragment(BaseFragment fragment, int mode, int flag) {

        }
    };
    protected AmountFormatter.GoodsNameResolver strategy;
    protected Order orderInfo;
    protected PayStrategy roleInfo;

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
    }

    /**
     * 绑定界面切换监听
     *
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host activity that does not implement FragChangedListener fails at attach time,
            // with a message naming that activity.
            listener = (FragChangedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FragChangedListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after the activity is created; findView dereferences rootView, so rootView must
        // already be set by this point.
        bindClickListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        adjustPageSize();
    }

    /**
     * 根据屏幕方向设置页面的宽高，竖屏时宽取短边
     */
    protected void adjustPageSize() {
        // Reads both page dimensions, takes the longer and the shorter, and assigns them by the
        // configured orientation. Example: dimensions 600 and 400 give 600x400 in any non-portrait
        // orientation and 400x600 in portrait or sensor portrait.
        if (rootView != null) {
            ViewGroup.LayoutParams layoutParams = rootView.getLayoutParams();
            if (layoutParams != null) {
                int pageWidth = DeviceInfo.getAppContext().getResources()
                        .getDimensionPixelSize(FtnnRes.R("m4399_rec_page_width", "dimen"));
                int pageHeight = DeviceInfo.getAppContext().getResources()
                        .getDimensionPixelSize(FtnnRes.R("m4399_rec_page_height", "dimen"));
                int longSide;
                if (pageWidth >= pageHeight) {
                    longSide = pageWidth;
                } else {
                    longSide = pageHeight;
                }
                int shortSide = pageWidth;
                if (pageWidth > pageHeight) {
                    shortSide = pageHeight;
                }
                int orientation = RechargeSettings.getSettings().getOrientation();
                if (orientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        && orientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
                    layoutParams.width = longSide;
                    layoutParams.height = shortSide;
                } else {
                    layoutParams.width = shortSide;
                    layoutParams.height = longSide;
                }
                rootView.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * 绑定取消按钮和电话号码的点击事件，控件存在时才绑定
     */
    protected void bindClickListeners() {
        // Each view is looked up by resource name and is bound only if the layout contains it.
        LinearLayout mTitleCancel = (LinearLayout) findView("sdk_cancel");
        if (null != mTitleCancel) {
            mTitleCancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onCancel();
                }
            });
        }

        TextView mHotLineTx = (TextView) findView("sdk_telephone");
        if (null != mHotLineTx) {
            mHotLineTx.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The number dialled is whatever text the hotline view shows.
                    String phone = ((TextView) v).getText().toString();
                    showCallConfirm(phone);
                }
            });
        }
    }

    /**
     * 初始化数据
     */
    protected abstract void initData();

    public final int getMode() {
        // The mode comes from the host activity, or is 0 before attachment.
        return listener.getMode();
    }

    /**
     * 拨打电话前弹出确认对话框
     */
    protected void showCallConfirm(final String phone) {
        final PhoneCallDialog dialog = new PhoneCallDialog(getActivity());
        dialog.setPhone(phone);
        dialog.setNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                makeCall(phone);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * 电话对话框确定后,拨打电话
     */
    private void makeCall(String num) {
        Uri uri = Uri.parse("tel:" + num);
        // ACTION_CALL dials without further user input and needs the CALL_PHONE permission, which
        // is why a confirmation dialog comes first.
        Intent it = new Intent(Intent.ACTION_CALL, uri);
        it.setData(uri);
        startActivity(it);
    }

    /**
     * 显示提示对话框
     */
    protected void showAlert(String title, String msg) {
        InstructionDialog dialog = new InstructionDialog(getActivity());
        dialog.setTitle(title);
        // The message is passed through StringUtils.pucToSBC before it is displayed.
        dialog.setMessage(StringUtils.pucToSBC(msg));
        dialog.show();
    }

    /**
     * Press the cancel button to run.
     */
    public void onCancel() {
        // Inside RechargeActivity this goes to its finish() override, which may show the retry
        // dialog instead of closing.
        getActivity().finish();
    }

    /**
     * Resolves a resource id by name and resource type through FtnnRes; the helpers below fix the
     * type.
     */
    public static int R(String name, String defType) {
        return FtnnRes.R(name, defType);
    }

    public static int RString(String name) {
        return R(name, "string");
    }

    public static String RStringStr(String name) {
        return FtnnRes.RStringStr(name);
    }

    public static int RLayout(String name) {
        return R(name, "layout");
    }

    public static int RDrawable(String name) {
        return R(name, "drawable");
    }

    public static int RId(String name) {
        return R(name, "id");
    }

    protected View findView(String viewName) {
        return rootView.findViewById(RId(viewName));
    }

    /**
     * Get the message from string res with the result code.
     *
     * @param resultCode : the payment results code. 支付结果码
     * @return : localized message.
     */
    protected String getMessage(int resultCode) {
        return PayResult.getResultText(getActivity(), resultCode);
    }

    public interface FragChangedListener {

        void switchMode(int id);

        void showFragment(BaseFragment fragment, int mode);

        void replaceFragment(BaseFragment fragment, int mode, int flag);

        int getMode();

        /**
         * 设置当前充值方式
         *
         * @param id :channel id.
         */
        void setMode(int id);

        void pushFragment(BaseFragment fragment, int mode);
    }

}

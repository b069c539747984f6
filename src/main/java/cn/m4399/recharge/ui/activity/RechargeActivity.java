/*
 * Hosts the recharge flow: one activity swaps full-page fragments in a single container and tracks
 * which payment mode is on screen. Mode changes go through replaceFragment, which pairs each
 * fragment back-stack entry with a push onto modeStack so that onBackPressed can restore the
 * previous mode. Fragments call back through the FragChangedListener methods. Pages pushed after
 * state has been saved wait in pendingFragments until onResumeFragments. finish() may show a retry
 * dialog that opens another payment mode instead of closing, and otherwise reports an unfinished
 * payment to the listener registered with RechargeCenter.
 */
package cn.m4399.recharge.ui.activity;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import cn.m4399.recharge.RechargeCenter;
import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.PendingFragment;
import cn.m4399.recharge.model.order.Order;
import cn.m4399.recharge.provider.DeviceInfo;
import cn.m4399.recharge.provider.PayCONST;
import cn.m4399.recharge.provider.PayStateHelper;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.fragment.abs.TypeFragment;
import cn.m4399.recharge.ui.fragment.concrete.other.MainFragment;
import cn.m4399.recharge.ui.fragment.factory.TypeFragmentFactory;
import cn.m4399.recharge.ui.widget.ConfirmDialog;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;

import java.util.Stack;

public class RechargeActivity extends FragmentActivity implements BaseFragment.FragChangedListener {
    // Fragment 容器 id
    private final int contentId = FtnnRes.RId("frag_content");
    /**
     * Type id of the page on screen; PayCONST.MAIN for the home page.
     */
    private int currentMode;
    /**
     * True between onSaveInstanceState and the next onResumeFragments; while set, pushFragment
     * queues pages instead of committing them.
     */
    private boolean stateSaved;

    // Fragment 堆栈
    private Stack<Integer> modeStack;
    /**
     * Pages requested while state was saved; only the top one is shown on resume.
     */
    private Stack<PendingFragment> pendingFragments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置无标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 设置屏幕方向
        setRequestedOrientation(RechargeSettings.getSettings().getOrientation());
        // 接收窗口外的触摸事件
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        // Both stacks are created before initFragment, because replaceFragment and popAllBackStack
        // use them straight away.
        modeStack = new Stack<Integer>();
        pendingFragments = new Stack<PendingFragment>();
        setContentView(FtnnRes.RLayout("m4399_rec_page_pay_activity"));
        // 显示主页
        initFragment(getIntent().getIntExtra("dId", PayCONST.MAIN));
    }

    /**
     * 窗口区域外的触摸事件直接消费掉
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Rect touchRect = new Rect();
        getWindow().getDecorView().getHitRect(touchRect);
        if (!touchRect.contains((int) ev.getX(), (int) ev.getY())) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 按下空白处键盘消失
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * 显示主页或者其他充值页面
     *
     * @param id 传入主页或者其他充值页面的 id
     */
    private void initFragment(int id) {
        showMainFragment();
        if (id != PayCONST.MAIN) {
            // Flag 6 is back stack (2) plus animation (4), so Back from the requested page returns
            // to the home page committed just above.
            gotoNewFragment(id, 6);
        }
    }

    @Override
    public void onBackPressed() {
        // The superclass pops the fragment back stack, or calls finish() when the stack is empty.
        // Popping modeStack afterwards keeps currentMode matched to the page shown again.
        super.onBackPressed();
        if (!modeStack.isEmpty()) {
            currentMode = modeStack.pop();
        }
    }

    /**
     * Closes at once when no retry is allowed, the mode is an SMS one, or the payment is ready.
     * Otherwise it offers to switch to the next mode from DeviceInfo, and closes if there is none
     * (-1) or no fragment can be built for it.
     */
    @Override
    public void finish() {
        // 不满足重新支付条件时，通知取消并关闭
        if (!PayStateHelper.canRetry()
                || PayCONST.SMS_SET.contains(currentMode)
                || (currentMode == PayCONST.SMS_EXTENTION)
                || (PayStateHelper.isReady())) {
            // 通知充值结果、商品交付情况
            notifyPayFinished();
            super.finish();
            return;
        }

        final int nextMode = DeviceInfo.getNextMode();
        if (nextMode == -1) {
            notifyPayFinished();
            super.finish();
            return;
        }
        final TypeFragment fragment = TypeFragmentFactory.create(nextMode, this);
        if (fragment == null) {
            notifyPayFinished();
            super.finish();
            return;
        }

        // 弹出对话框，让用户选择关闭或者重新支付
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setNegativeListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 关闭，通知取消
                dialog.dismiss();
                notifyPayFinished();
                // Calls the superclass finish directly, so this override's retry logic is not run
                // a second time.
                RechargeActivity.super.finish();
            }
        });
        dialog.setPositiveListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Choosing retry opens the new mode's page in place of closing.
                showTypeFragment(fragment, nextMode);
                dialog.dismiss();
            }
        });
        dialog.show();
        // 已经执行一次重新支付
        PayStateHelper.markRetried();
    }

    /**
     * 关闭充值界面时，通知充值结果
     */
    private void notifyPayFinished() {
        // The listener is told of failure only while PayStateHelper is not ready. The same code
        // 6001 and its localized text are used for both the payment result and the goods-delivery
        // notice.
        if (!PayStateHelper.isReady()) {
            String failed = PayResult.getResultText(this, 6001);
            RechargeCenter.getPayFinishedListener().onPayFinished(false,
                    6001, failed, Order.getInstance().toRechargeOrder());
            RechargeCenter.getPayFinishedListener().notifyDeliverGoods(false,
                    Order.getInstance().toRechargeOrder());
        }
    }

    /**
     * 显示目标充值界面
     *
     * @param fragment  目标充值 Fragment
     * @param targetMode 目标充值方式
     */
    private void showTypeFragment(TypeFragment fragment, int targetMode) {
        // When another page is on screen, the back stack and modeStack are emptied and the home
        // page is reloaded, so the retry page sits directly above home.
        if (currentMode != PayCONST.MAIN) {
            popAllBackStack();
            showMainFragment();
        }
        // currentMode is MAIN at this point, so Back from the target page returns to home.
        replaceFragment((Fragment) fragment, targetMode, 6);
    }

    /**
     * onSaveInstanceState 之后暂存的 fragment 在此处显示
     */
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Fragment transactions are allowed again from here on.
        stateSaved = false;
        if (pendingFragments.isEmpty()) {
            return;
        }
        // Only the top entry is shown and the older ones are dropped; pushFragment clears the back
        // stack anyway, so only the latest pending page matters.
        PendingFragment pending = pendingFragments.pop();
        pendingFragments.clear();
        if (pending != null) {
            pushFragment(pending.getFragment(), pending.getId());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        stateSaved = true;
    }

    /**
     * 显示充值主页 Fragment
     */
    private void showMainFragment() {
        // Uses commit() and not commitAllowingStateLoss(), and leaves modeStack as it is; callers
        // clear the stack first when needed.
        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();
        MainFragment mainFragment = new MainFragment();
        transaction.replace(contentId, mainFragment);
        transaction.commit();
        // 主页的 type id
        currentMode = PayCONST.MAIN;
    }

    /**
     * 跳转 Fragment
     *
     * @param id   传入 typeId 的充值页面
     * @param flag 切换行为标志
     */
    private void gotoNewFragment(int id, int flag) {
        Log.v("RechargeActivity gotoNewFragment()", "gotoNewFragment id :  " + id
                + "  mode :  " + flag);

        replaceFragment(
                (Fragment) TypeFragmentFactory.create(id, this), id,
                flag);
    }

    /**
     * 替换 contentView 中 id 的 fragment
     *
     * @param fragment    替换的新 fragment
     * @param id          替换 fragment id
     * @param flag 替换行为, 1,2,4 的组合.
     */
    private void replaceFragment(Fragment fragment, int id, int flag) {
        // A null fragment, for example when TypeFragmentFactory cannot build one, leaves the
        // screen and currentMode unchanged.
        if (fragment == null) {
            return;
        }
        if (isFinishing()) {
            return;
        }

        // 是否清空回退栈.
        if (hasClearFlag(flag)) {
            popAllBackStack();
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (hasAnimationFlag(flag)) {// 充值界面间默认的切换动画
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        }
        transaction.replace(contentId, fragment);

        // 把这个Frag记入堆栈.
        if (hasBackStackFlag(flag)) {
            // The entry is named after the mode being left, and that mode is pushed on modeStack.
            // Example: from MAIN, flag 6 to mode X gives modeStack [MAIN] and currentMode X; Back
            // then pops MAIN.
            transaction.addToBackStack(String.valueOf(currentMode));
            modeStack.add(currentMode);
        }

        // 显示Frag.
        transaction.commitAllowingStateLoss();
        // currentMode is updated only after the old value has been recorded on modeStack above.
        currentMode = id;
    }

    /**
     * Clear the back stack and the modes it holds.
     */
    private void popAllBackStack() {
        FragmentManager manager = getSupportFragmentManager();
        // popBackStack is asynchronous, so the entry count stays the same during the loop and one
        // pop is queued for each entry.
        for (int i = 0; i < manager.getBackStackEntryCount(); i++) {
            manager.popBackStack();
        }
        modeStack.clear();
    }

    /**
     * 充值流程中, fragment 切换行为判断
     */
    private boolean hasClearFlag(int flags) {
        // Bit 1 clears the back stack, bit 2 records the page on it, and bit 4 adds the open
        // transition.
        return (flags & 0x1) == 0x1;
    }

    private boolean hasBackStackFlag(int flags) {
        return (flags & 0x2) == 0x2;
    }

    private boolean hasAnimationFlag(int flags) {
        return (flags & 0x4) == 0x4;
    }

    /*------- 以下是 Fragment 操作 -------*/

    @Override
    public final int getMode() {
        return currentMode;
    }

    @Override
    public void setMode(int mode) {
        currentMode = mode;
    }

    /**
     * 切换支付方式
     */
    @Override
    public void switchMode(int id) {
        // Asking for the mode already shown does nothing, so no duplicate back-stack entry is
        // created.
        if (currentMode == id) {
            return;
        }
        gotoNewFragment(id, 6);
    }

    @Override
    public void showFragment(BaseFragment baseFragment, int id) {
        replaceFragment((Fragment) baseFragment, id, 6);
    }

    @Override
    public void pushFragment(BaseFragment baseFragment, int id) {
        FtnnLog.v("RechargeActivity", "pushResFragment: " + stateSaved);

        if (!stateSaved) {
            try {
                // Flag 1 clears the back stack without recording the page or animating. If the
                // commit throws, the page is queued so it can be shown on the next resume.
                replaceFragment((Fragment) baseFragment, id, 1);
            } catch (Exception e) {
                pendingFragments.add(new PendingFragment(baseFragment, id));
            }
        } else {
            pendingFragments.add(new PendingFragment(baseFragment, id));
        }
    }

    @Override
    public void replaceFragment(BaseFragment fragment, int mode, int flag) {
        replaceFragment((Fragment) fragment, mode, flag);
    }
}

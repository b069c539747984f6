/*
 * Base of the recharge pages. initData loads the channel for the current mode, a working order,
 * the subject formatter and role info. initViews fills the shared header views from that state,
 * and a tap on the next button becomes a payment request. Subclasses inflate their own layout, run
 * initViews and may override pay. selectAmount is the single path by which an amount choice
 * updates the order money, the shown sum and the subject, and startPay stamps that subject on the
 * order before handing it to the channel's payment controller.
 */
package cn.m4399.recharge.ui.fragment.abs;

import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.recharge.control.channel.dispatch.ChannelFactory;
import cn.m4399.recharge.control.pay.BasePayment;
import cn.m4399.recharge.control.strategy.goods.AmountFormatter;
import cn.m4399.recharge.control.strategy.identity.RoleInfoProvider;
import cn.m4399.recharge.model.ChannelInfo;
import cn.m4399.recharge.model.order.Order;
import cn.m4399.recharge.model.callbacks.FragmentCallback;
import cn.m4399.recharge.provider.ChannelRepository;
import cn.m4399.recharge.ui.fragment.concrete.other.PayResultFragment;
import cn.m4399.recharge.utils.common.StringUtils;

/**
 * Generic operations of all recharging type.
 */
public abstract class TypeFragment extends BaseFragment {
    /**
     * Payment type of the channel, read through channelInfo.info by the show methods and by the
     * instruction click.
     */
    protected ChannelInfo channelInfo;
    /**
     * Built for the channel by ChannelFactory; startPay does nothing when it is null.
     */
    protected BasePayment payController;
    protected String unit;
    /**
     * Formatted subject of the current money, set only by showSubject and copied onto the order by
     * startPay; it stays null until showSubject runs.
     */
    protected String subject;
    /**
     * Mode value from getMode, used to look up the channel and by the SMS subclasses to pick a
     * confirm flow.
     */
    protected int channel;

    @Override
    protected void bindClickListeners() {
        super.bindClickListeners();

        // Top-left
        LinearLayout back = (LinearLayout) findView("other_type");
        if (null != back) {
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });
        }

        // Bottom next
        Button next = (Button) findView("goto_pay");
        if (null != next) {
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabling the button first keeps a second tap from starting a second payment
                    // while this one is being set up.
                    v.setEnabled(false);
                    pay();
                }
            });
        }

        TextView instruction = (TextView) findView("sdk_instruction");
        if (null != instruction) {
            instruction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads channelInfo at click time, so initData must have run before the
                    // instruction view is tapped.
                    String extra = channelInfo.info.intro;
                    TypeFragment.this.showAlert(channelInfo.info.installHint, extra);
                }
            });
        }
    }

    @Override
    protected void initData() {
        // Edits go to the result of copy(), not to the shared Order instance; the typed-input page
        // falls back to that instance's money when its field is cleared.
        orderInfo = Order.getInstance().copy();

        channel = getMode();

        // Every later use of channelInfo.info dereferences this result without a null check.
        channelInfo = ChannelRepository.getPayType(channel);
        payController = ChannelFactory.create(getActivity(),
                                               channel);
        // Get the channel's unit.
        unit = channelInfo.info.unit;

        // Default subject naming strategy.
        strategy = AmountFormatter.create();
        // Default role info provider.
        roleInfo = RoleInfoProvider.provide();
    }

    /**
     * Needs initData to have run: showSubject uses strategy, showRoleInfo uses roleInfo, and most
     * of the others read channelInfo.
     */
    protected void initViews() {
        showTitle();
        showSum();
        showSubject();
        showUnit();
        showRoleInfo();
        showHotline();
        showInstruction();
    }

    protected void showTitle() {
        TextView title = (TextView) findView("sdk_title");
        if (null != title) {
            title.setText(this.channelInfo.info.channel);
        }
    }

    /**
     * The item button of the grid cell at that adapter position, or null while the cell is off
     * screen: getChildAt counts only the visible cells.
     */
    protected static Button gridItem(ViewGroup grid, int position) {
        // Example: with first visible position 3, position 5 maps to child index 2, while position
        // 1 maps to index -2 and so gives null.
        View cell = grid.getChildAt(position - ((AdapterView<?>) grid).getFirstVisiblePosition());
        return cell == null ? null : (Button) cell.findViewById(RId("rmd_item"));
    }

    protected void showSum() {
        TextView sum = (TextView) rootView.findViewById(RId("sum"));
        if (null != sum) {
            sum.setText(orderInfo.getMoney());
        }
    }

    protected void showSubject() {
        // The subject is recomputed from the current money on each call, so it follows every
        // selectAmount.
        subject = strategy.format(orderInfo.getMoney());
        // The resource string is a format pattern that takes the subject as its one argument.
        String sbj_tip = String.format(RStringStr("m4399_rec_good_subject"),
                                       subject);
        TextView info = (TextView) rootView.findViewById(RId("subject"));
        if (null != info) {
            info.setText(sbj_tip);
        }
    }

    protected void showUnit() {
        unit = channelInfo.info.unit;
        TextView unit_view = (TextView) findView("unit");
        if (null != unit_view) {
            unit_view.setText(unit);
        }
    }

    protected void showRoleInfo() {
        TextView role = (TextView) findView("role_info");
        if (null != role) {
            // Should ask RoleInfoProvider to provide game's role info to
            // display.
            if (roleInfo.hasValue()) {
                role.setVisibility(View.VISIBLE);
                role.setText(roleInfo.formatValue());
            } else {
                // GONE rather than INVISIBLE takes the row out of the layout when there is no role
                // info.
                role.setVisibility(View.GONE);
            }
        }
    }

    public void showHotline() {
        TextView hotline = (TextView) findView("sdk_telephone");
        // Only this method guards channelInfo against null; the other show methods assume it is set.
        if (null != hotline && null != channelInfo) {
            // TODO: should move these codes to style.
            hotline.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            hotline.setText(RStringStr("m4399_rec_hotline_4399"));
        }
    }

    protected void showInstruction() {
        TextView instruction = (TextView) findView("sdk_instruction");
        if (null != instruction) {
            instruction.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            String text = channelInfo.info.installName;
            // An empty install name leaves the layout's own text in place.
            if (!StringUtils.isEmpty(text)) {
                instruction.setText(text);
            }
        }
    }

    /**
     * Sets the working order's money, then refreshes the sum and the subject derived from it, so
     * the subject that startPay passes on matches the sum on screen.
     */
    protected void selectAmount(String amount) {
        orderInfo.setMoney(amount);
        showSum();
        showSubject();
    }

    public void pay() {
        // Pays with the working order; subclasses override this to read a form first or to show a
        // confirm step instead.
        this.startPay(this.orderInfo);
    }

    protected void startPay(Order order) {
        // The subject goes onto the order actually passed in, which for the card pages is the
        // order returned by the form reader.
        order.setSubject(this.subject);
        if (payController != null) {
            // The callback only relays the controller's fragment requests to this fragment's
            // listener.
            payController.startPay(order, new FragmentCallback() {
                @Override
                public void showFragment(BaseFragment fragment, int channel) {
                    listener.showFragment(fragment, channel);
                }

                @Override
                public void pushFragment(PayResultFragment fragment,
                                     int channel) {
                    listener.pushFragment(fragment, channel);
                }
            });
        }
    }
}

/*
 * Confirmation page for an SMS channel. initData turns the channel id from getMode() into its
 * ChannelInfo, a payment controller from ChannelFactory and a goods-name formatter, and it works
 * on Order.getInstance().copy() rather than the instance itself. initViews fills the title, price,
 * goods name, hotlines and install instruction from that state, and bindClickListeners wires the
 * back, call, instruction and pay actions. pay() puts the goods name on the order as its subject
 * and gives the order to the controller. The controller's callback passes each next fragment on to
 * this fragment's listener.
 */
package cn.m4399.recharge.ui.fragment.concrete.confirm;

import android.graphics.Paint;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.recharge.control.channel.dispatch.ChannelFactory;
import cn.m4399.recharge.control.pay.BasePayment;
import cn.m4399.recharge.control.strategy.goods.AmountFormatter;
import cn.m4399.recharge.model.ChannelInfo;
import cn.m4399.recharge.model.order.Order;
import cn.m4399.recharge.model.callbacks.FragmentCallback;
import cn.m4399.recharge.provider.ChannelRepository;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.fragment.concrete.other.PayResultFragment;
import cn.m4399.recharge.utils.common.StringUtils;

public class SmsCfmFragment extends BaseFragment {
    /**
     * Channel id from getMode(); it keys both the repository lookup and the controller factory.
     */
    protected int channelId;
    public ChannelInfo channel;
    protected Order order;
    /** 商品名字 */
    protected String goodsName;
    /**
     * Unit from the channel info, appended after the amount in the price text.
     */
    protected String unit;
    /** 支付控制器 */
    protected BasePayment payController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(RLayout("m4399_rec_page_confirm_sms"), container, false);
        initViews();
        return rootView;
    }

    @Override
    protected void initData() {
        channelId = getMode();
        channel = ChannelRepository.getPayType(channelId);
        payController = ChannelFactory.create(getActivity(), channelId);
        unit = channel.info.unit;
        strategy = AmountFormatter.create();

        // Later steps change money and subject on this copy, not on Order.getInstance().
        order = Order.getInstance().copy();

        // This first goods name comes from the amount before the argument replaces it;
        // setupGoodsName computes it again from the updated amount.
        goodsName = strategy.format(order.getMoney());

        // With no arguments set, getArguments() is null and the catch keeps the copied amount; a
        // bundle without "money" passes null to setMoney.
        try {
            String money = getArguments().getString("money");
            order.setMoney(money);
        } catch (Exception e) {
        }
    }

    /**
     * Each setup step checks its own view for null, so a layout without one of these views skips
     * that step.
     */
    protected void initViews() {
        setupBackText();
        setupTitle();
        setupPrice();
        setupGoodsName();
        setupHotline();
        setupInstruction();
    }

    private void setupBackText() {
        TextView backText = (TextView) findView("back_text");
        if (null != backText) {
            backText.setText(RStringStr("m4399_rec_previous_step"));
        }
    }

    protected void setupTitle() {
        TextView title = (TextView) findView("sdk_title");
        if (null != title) {
            title.setText(RString("m4399_rec_sms_cfm_title"));
        }
    }

    protected void setupPrice() {
        TextView priceTextView = (TextView) findView("sms_good_fee");
        if (null != priceTextView) {
            // getTextSize() is in pixels and AbsoluteSizeSpan(int) takes pixels, so a 30 px view
            // draws its price at 40 px.
            float px = priceTextView.getTextSize() + 10;
            // The amount and unit are joined with no separator and fill the price template with
            // the color and size spans.
            final String price = order.getMoney() + unit;
            CharacterStyle[] cfmStyle = new CharacterStyle[2];
            cfmStyle[0] = new ForegroundColorSpan(0xffff7f17);
            cfmStyle[1] = new AbsoluteSizeSpan((int) px);

            final SpannableStringBuilder castTpl = StringUtils.sectionFormat(price,
                    RStringStr("m4399_rec_sms_good_price"), cfmStyle);
            priceTextView.setText(castTpl);
        }
    }

    protected void setupGoodsName() {
        // Recomputed here because initData may have replaced the amount after the first name was
        // made; pay() uses this value as the subject.
        goodsName = strategy.format(order.getMoney());
        final String subjectText = String.format(RStringStr("m4399_rec_sms_good_name"),
                goodsName);
        // A direct lookup under rootView, which is all that findView does in this class.
        TextView goodsNameView = (TextView) rootView.findViewById(RId("sms_good_name"));
        if (goodsNameView != null) {
            goodsNameView.setText(subjectText);
        }
    }

    protected void setupHotline() {
        String hotline = channel.info.hotline;
        // The channel hotline is shown in a highlight color and underlined by spans.
        CharacterStyle[] cfmStyle = new CharacterStyle[2];
        cfmStyle[0] = new ForegroundColorSpan(0xff32beff);
        cfmStyle[1] = new UnderlineSpan();

        final SpannableStringBuilder castTpl = StringUtils.sectionFormat(hotline,
                RStringStr("m4399_rec_sms_hotline"), cfmStyle);
        TextView hotlineView = (TextView) findView("sms_hotline");
        if (null != hotlineView && null != channel) {
            hotlineView.setText(castTpl);
        }

        // The second hotline view shows a fixed resource string. Paint.setFlags replaces every
        // paint flag with the underline flag alone.
        hotlineView = (TextView) findView("sdk_telephone");
        if (null != hotlineView && null != channel) {
            hotlineView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 下划线
            hotlineView.setText(RStringStr("m4399_rec_hotline_4399"));
        }
    }

    protected void setupInstruction() {
        TextView instruction = (TextView) findView("sdk_instruction");
        if (null != instruction) {
            instruction.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 下划线
            String message = channel.info.installName;
            // An empty install name leaves the layout's own text in place.
            if (!StringUtils.isEmpty(message))
                instruction.setText(message);
        }
    }

    @Override
    protected void bindClickListeners() {
        LinearLayout otherType = (LinearLayout) findView("other_type");
        if (null != otherType) {
            otherType.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // Leaves this page through the activity's back handling.
                    getActivity().onBackPressed();
                }
            });
        }

        TextView hotlineView = (TextView) findView("sms_hotline");
        if (null != hotlineView) {
            hotlineView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // The number is read when the view is tapped, and it is the same channel
                    // hotline that sms_hotline shows.
                    showCallConfirm(channel.info.hotline);
                }
            });
        }

        hotlineView = (TextView) findView("sdk_telephone");
        if (null != hotlineView) {
            hotlineView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Calls whatever text the tapped view shows, which is the fixed hotline string
                    // set in setupHotline.
                    TextView inputHotline = (TextView) v;
                    showCallConfirm(inputHotline.getText().toString());
                }
            });
        }

        TextView view = (TextView) findView("sdk_instruction");
        if (null != view) {
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    String message = channel.info.intro;
                    // The dialog's title is the channel's install hint and its message is the
                    // channel's intro text.
                    showAlert(channel.info.installHint, message);
                }
            });
        }

        Button button = (Button) findView("goto_pay");
        if (null != button) {
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    pay();
                }
            });
        }
    }

    protected void pay() {
        // The subject is the goods name last computed in setupGoodsName.
        order.setSubject(goodsName);
        // When ChannelFactory gives no controller, tapping pay does nothing.
        if (null != payController) {
            // The callback hands every fragment the controller produces to this fragment's
            // listener, keeping its channel argument.
            payController.startPay(order, new FragmentCallback() {
                @Override
                public void showFragment(BaseFragment nextFragment, int channel) {
                    listener.showFragment(nextFragment, channel);
                }

                @Override
                public void pushFragment(PayResultFragment nextFragment, int channel) {
                    listener.pushFragment(nextFragment, channel);
                }
            });
        }
    }

    /**
     * Views are looked up only under this fragment's rootView, so this must not be called before
     * onCreateView sets it.
     */
    @Override
    protected View findView(String id) {
        return rootView.findViewById(RId(id));
    }
}

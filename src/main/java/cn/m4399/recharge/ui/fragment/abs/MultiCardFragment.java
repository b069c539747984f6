package cn.m4399.recharge.ui.fragment.abs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;

import cn.m4399.recharge.control.channel.dispatch.ChannelFactory;
import cn.m4399.recharge.control.strategy.goods.AmountFormatter;
import cn.m4399.recharge.control.strategy.identity.RoleInfoProvider;
import cn.m4399.recharge.model.CardOption;
import cn.m4399.recharge.model.ChannelInfo;
import cn.m4399.recharge.model.callbacks.OrderVerifier;
import cn.m4399.recharge.model.order.Order;
import cn.m4399.recharge.provider.ChannelRepository;
import cn.m4399.recharge.provider.PayCONST;
import cn.m4399.recharge.provider.PayStateHelper;
import cn.m4399.recharge.ui.fragment.concrete.confirm.MultiCardCfmFragment;
import cn.m4399.recharge.utils.common.FtnnRes;

import java.util.ArrayList;

/**
 * Page for choosing among several prepaid card types. On creation it picks a starting card,
 * preferring the last one used, and lists every card type in PayCONST.MCARD_ARRAY whose channel
 * info passes cardFilter for the order amount. Picking a grid item switches channel, reports it to
 * the activity through setMode, and rebuilds the data and views. Paying opens MultiCardCfmFragment
 * with the amount.
 */
public class MultiCardFragment extends TypeFragment {
    protected GridView cardGrid;

    protected ArrayList<CardOption> cardList;
    protected OrderVerifier cardFilter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // channel must be chosen before super.onCreate, because that call runs initData, which
        // looks up the channel info and controller for it. cardList is built after it, once
        // orderInfo exists.
        channel = selectInitialCard();
        super.onCreate(savedInstanceState);
        cardList = buildCardList(orderInfo.getMoney());
    }

    @Override
    protected void initData() {
        // Works on a copy of the shared order.
        orderInfo = Order.getInstance().copy();

        channelInfo = ChannelRepository.getPayType(channel);

        payController = ChannelFactory.create(getActivity(), channel);
        unit = channelInfo.info.unit;
        // 金额处理策略器
        strategy = AmountFormatter.create();
        // 身份信息策略器
        roleInfo = RoleInfoProvider.provide();
    }

    @Override
    protected void initViews() {
        super.initViews();
        setupGrid();
        setupNextButton();
    }

    private void setupNextButton() {
        Button next = (Button) findView("goto_pay");
        if (next != null) {
            next.setText(FtnnRes.RString("m4399_rec_next_step"));
        }
    }

    /**
     * Keeps the last channel only when a last-channel flag is set, that channel is one of
     * MCARD_SET, its info exists, and it passes cardFilter for the amount. Otherwise it falls back
     * to the first supported card.
     */
    protected int selectInitialCard() {
        boolean noLastChannel = (PayStateHelper.getLastChannelFlag() == 0);
        String money = Order.getInstance().getMoney();
        if (!noLastChannel) {
            // 优先选择上一次使用的.
            int lastChannel = PayStateHelper.getType();
            if (PayCONST.MCARD_SET.contains(lastChannel)) {
                ChannelInfo lastChannelInfo = ChannelRepository.getPayType(lastChannel);
                if (lastChannelInfo != null && cardFilter.verify(lastChannelInfo, money)) {
                    return lastChannel;
                }
            }
        }
        return findFirstSupportedCard();
    }

    private int findFirstSupportedCard() {
        String money = Order.getInstance().getMoney();
        for (int i = 0; i < PayCONST.MCARD_ARRAY.length; ++i) {
            int targetTypeId = PayCONST.MCARD_ARRAY[i];
            ChannelInfo paymentInfo = ChannelRepository.getPayType(targetTypeId);
            if (paymentInfo != null && cardFilter.verify(paymentInfo, money)) {
                return targetTypeId;
            }
        }
        // NONE is returned when no card type supports the amount.
        return PayCONST.NONE;
    }

    /**
     * 构建当前金额可用的卡类型列表
     *
     * @param money
     *            充值金额
     */
    protected ArrayList<CardOption> buildCardList(String money) {
        ArrayList<CardOption> cards = new ArrayList<CardOption>();
        int j = 0;
        for (int i = 0; i < PayCONST.MCARD_ARRAY.length; ++i) {
            int targetTypeId = PayCONST.MCARD_ARRAY[i];
            ChannelInfo paymentInfo = ChannelRepository.getPayType(targetTypeId);

            if (paymentInfo != null && cardFilter.verify(paymentInfo, money)) {
                // j always equals the list size, so each add appends, and the MCARD_ARRAY order is
                // kept.
                cards.add(j++, new CardOption(targetTypeId, paymentInfo.info.label));
            }
        }

        return cards;
    }

    private void setupGrid() {
        if (cardGrid != null) {
            // The previous grid's child views are removed before a new adapter is attached.
            cardGrid.removeAllViewsInLayout();
        }
        cardGrid = (GridView) findView("card_type_gridview");
        cardGrid.setAdapter(new CardAdapter());
    }

    /**
     * 选择其中一种卡类型
     *
     * @param position
     */
    private void selectCard(int position) {
        channel = cardList.get(position).code;
        // The activity's currentMode is updated so that later navigation uses the card just
        // picked.
        listener.setMode(channel);
        // 刷新该界面
        initData();
        // initViews calls setupGrid, which attaches a new CardAdapter whose selection is taken
        // from the new channel.
        initViews();
    }

    @Override
    public void pay() {
        gotoConfirm();
    }

    /**
     * 跳转到卡类确认界面
     */
    private void gotoConfirm() {
        Bundle bundle = new Bundle();
        bundle.putString("money", orderInfo.getMoney());
        BaseFragment fragment = new MultiCardCfmFragment();
        fragment.setArguments(bundle);
        // showFragment replaces the page with flag 6, so Back returns to this card list.
        listener.showFragment(fragment, channel);
    }

    /**
     * 适配器
     *
     */
    private class CardAdapter extends BaseAdapter {
        /**
         * Stays 0, the first card, when the current channel is not in cardList.
         */
        private int selectedIndex = 0;

        public CardAdapter() {
            // 初始化时选中当前卡类型，找不到时选中第一项
            for (int i = 0; i < cardList.size(); ++i) {
                if (cardList.get(i).code == channel) {
                    selectedIndex = i;
                    break;
                }
            }
        }

        @Override
        public int getCount() {
            return cardList.size();
        }

        @Override
        public Object getItem(int position) {
            return cardList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            View view = convertView;
            if (convertView == null) {
                // 加载一个自定义布局
                view = LayoutInflater.from(getActivity()).inflate(RLayout("m4399_rec_item_card"),
                        null);
            }
            final Button itemButton = (Button) view.findViewById(RId("rmd_item"));
            CardOption card = cardList.get(position);
            // Only the first card gets the separate background.
            if (position == 0) {
                // 第一个卡使用单独的背景
                itemButton.setBackgroundResource(RDrawable("m4399_rec_card_first_btn_bg"));
            } else {
                // Views may be recycled, so the other cards get back the item's own background.
                itemButton.setBackgroundResource(RDrawable("m4399_rec_sum_btn_bg"));
            }

            itemButton.setText(card.label);

            // Views may be recycled, so the selected state is set for every position.
            itemButton.setSelected(position == selectedIndex);
            itemButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the card already selected does nothing. Otherwise the button for the
                    // old index is deselected if it can be found, and then the card is switched.
                    if (selectedIndex != position) {
                        Button selectedButton = gridItem(parent, selectedIndex);
                        if (selectedButton != null) {
                            selectedButton.setSelected(false);
                        }
                        itemButton.setSelected(true);
                        // 选择指定卡类型，并刷新界面
                        selectCard(position);
                        selectedIndex = position;
                    }
                }
            });
            return view;
        }
    }
}

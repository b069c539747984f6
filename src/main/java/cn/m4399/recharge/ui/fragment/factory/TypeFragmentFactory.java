package cn.m4399.recharge.ui.fragment.factory;

import android.content.Context;
import android.util.SparseArray;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.model.ChannelInfo;
import cn.m4399.recharge.model.exception.PayException;
import cn.m4399.recharge.model.order.Order;
import cn.m4399.recharge.provider.ChannelRepository;
import cn.m4399.recharge.provider.PayCONST;
import cn.m4399.recharge.ui.fragment.abs.TypeFragment;
import cn.m4399.recharge.ui.fragment.abs.TypeFragmentFactoryInterface;

public class TypeFragmentFactory {
    /**
     * Maps a mode id to its factory. Several ids share one factory type, each with its own
     * instance.
     */
    public static SparseArray<TypeFragmentFactoryInterface> factories;

    static {
        factories = new SparseArray<TypeFragmentFactoryInterface>();
        factories.put(0, new DefaultFragmentFactory());
        factories.put(77, new PlatFragmentFactory());
        factories.put(72, new AppPayFragmentFactory());
        factories.put(73, new MultiCardFragmentFactory());
        factories.put(74, new MultiCardFragmentFactory());
        factories.put(75, new MultiCardFragmentFactory());
        factories.put(76, new PlatFragmentFactory());
        factories.put(80, new SmsFragmentFactory());
        factories.put(79, new SmsFragmentFactory());
        factories.put(84, new SmsFragmentFactory());
        factories.put(PayCONST.SMS_EXTENTION, new SmsFragmentFactory());
        factories.put(222, new AppPayFragmentFactory());
        factories.put(710, new QqFragmentFactory());
        factories.put(89, new PlatFragmentFactory());
    }

    /**
     * 按充值方式 id 创建需要显示的 TypeFragment，无法创建时返回 null
     */
    public static TypeFragment create(int id, Context context) {
        TypeFragment channel = null;
        ChannelInfo channelInfo = ChannelRepository.getPayType(id);
        if (channelInfo != null) {
            boolean supportExcess = RechargeSettings.getSettings().isSupportExcess();
            String Money = Order.getInstance().getMoney();
            TypeFragmentFactoryInterface factory = factories.get(id);
            try {

                // The second argument is the channel's check of the current order amount.
                channel = factory.createFragment(supportExcess, channelInfo.matchesAllowMoney(Money));
            } catch (PayException e) {
                e.printStackTrace();
                channel = null;
            }

        }

        return channel;
    }
}

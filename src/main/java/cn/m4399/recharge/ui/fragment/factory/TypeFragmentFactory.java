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

/**
 * Registry of fragment factories keyed by payment-type id, where several ids share a factory
 * class. create looks up the channel info and the order amount and lets the registered factory
 * decide which TypeFragment fits. It returns null when the id is unknown to ChannelRepository or
 * the factory throws PayException.
 */
public class TypeFragmentFactory {
    public static SparseArray<TypeFragmentFactoryInterface> factories;

    static {
        factories = new SparseArray<TypeFragmentFactoryInterface>();
        // Card types YIDONGKA, LIANTONGKA and DIANXINKA each get their own
        // MultiCardFragmentFactory, and all four SMS ids use SmsFragmentFactory.
        factories.put(PayCONST.YOUBI, new DefaultFragmentFactory());
        factories.put(PayCONST.ALI_NATIVE, new PlatFragmentFactory());
        factories.put(PayCONST.JUNKA, new AppPayFragmentFactory());
        factories.put(PayCONST.YIDONGKA, new MultiCardFragmentFactory());
        factories.put(PayCONST.LIANTONGKA, new MultiCardFragmentFactory());
        factories.put(PayCONST.DIANXINKA, new MultiCardFragmentFactory());
        factories.put(PayCONST.TENPAY, new PlatFragmentFactory());
        factories.put(PayCONST.SMS_LIANTONG, new SmsFragmentFactory());
        factories.put(PayCONST.SMS_DIANXIN, new SmsFragmentFactory());
        factories.put(PayCONST.SMS_YIDONG, new SmsFragmentFactory());
        factories.put(PayCONST.SMS_EXTENTION, new SmsFragmentFactory());
        factories.put(PayCONST.YIKATONG, new AppPayFragmentFactory());
        factories.put(PayCONST.WANGYIN, new QqFragmentFactory());
        factories.put(PayCONST.WEIXIN, new PlatFragmentFactory());
    }

    /**
     * 按充值方式 id 创建需要显示的 TypeFragment，无法创建时返回 null
     */
    public static TypeFragment create(int id, Context context) {
        TypeFragment fragment = null;
        ChannelInfo channelInfo = ChannelRepository.getPayType(id);
        if (channelInfo != null) {
            boolean supportExcess = RechargeSettings.getSettings().isSupportExcess();
            String money = Order.getInstance().getMoney();
            TypeFragmentFactoryInterface factory = factories.get(id);
            try {

                // The factory receives whether excess payment is supported and whether the channel
                // accepts the current order amount.
                fragment = factory.createFragment(supportExcess, channelInfo.matchesAllowMoney(money));
            } catch (PayException e) {
                e.printStackTrace();
                // The failure is only printed. Callers get null, which RechargeActivity treats as
                // "nothing to show".
                fragment = null;
            }

        }

        return fragment;
    }
}

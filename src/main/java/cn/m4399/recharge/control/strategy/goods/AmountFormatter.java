/*
 * Chooses how a selected recharge amount is turned into display text, using the current Order
 * singleton and the global settings. Each create() call checks the order's subject. With a subject
 * it returns the excess-aware or the plain subject formatter, depending on isSupportExcess().
 * Without one it returns the currency formatter. Callers then pass the amount to format on the
 * returned object.
 */
package cn.m4399.recharge.control.strategy.goods;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.model.order.Order;
import cn.m4399.recharge.utils.common.StringUtils;

/**
 * 计费金额文本格式化器。
 */
public class AmountFormatter {

    public interface GoodsNameResolver {
        /**
         * 获取默认的充值金额对应的游戏币或商品描述。
         *
         * @param defaultMoney 默认的充值金额。
         * @return 货币或商品描述。
         */
        String format(String defaultMoney);
    }

    /**
     * 创建充值金额的对应游戏币或商品描述的文本格式化器。
     *
     * @return 格式化器。
     */
    public static GoodsNameResolver create() {

        /* 当支付订单包含 subject 字段时显示商品名称，否则显示游戏币 */
        return hasSubject()
                // 如果支持超额充值，显示超额部分获得的游戏币，否则直接显示 Subject。
                ? RechargeSettings.getSettings().isSupportExcess()
                ? new ExcessSubjectFormatter()
                : new PlainSubjectFormatter()
                : new CurrencyFormatter();
    }

    private static boolean hasSubject() {
        String subject = Order.getInstance().getSubject();
        // A null or empty subject counts as none, so the order falls back to currency text.
        return !StringUtils.isEmpty(subject);
    }
}

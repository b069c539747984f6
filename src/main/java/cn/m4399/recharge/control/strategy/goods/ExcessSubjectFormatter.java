/*
 * Builds the order's subject text, adding game currency for any amount the player selected above
 * the order's own money.
 */
package cn.m4399.recharge.control.strategy.goods;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.model.Currency;
import cn.m4399.recharge.model.order.Order;
import cn.m4399.recharge.utils.common.StringUtils;

/**
 * 订单包含商品名称且支持超额充值时使用。
 * <p>所选金额大于订单金额时，超出部分换算为游戏币附加在商品名称之后。</p>
 */
public class ExcessSubjectFormatter implements AmountFormatter.GoodsNameResolver {

    @Override
    public String format(String defaultMoney) {

        int selectedMoney = StringUtils.str2Int(defaultMoney, 0);
        int consoleMoney = StringUtils.str2Int(Order.getInstance().getMoney(), 0);
        Currency currency = RechargeSettings.getSettings().getGameCurrency();
        String subject = Order.getInstance().getSubject();
        // Only a strictly larger selection adds a suffix; an equal or smaller one returns the
        // subject unchanged. Example: order money 10, selected 30, rate 10 gives subject + "+200"
        // + name.
        if (consoleMoney < selectedMoney) {
            subject += "+" + (selectedMoney - consoleMoney) * currency.getRate()
                    + currency.getName();
        }
        return subject;
    }
}

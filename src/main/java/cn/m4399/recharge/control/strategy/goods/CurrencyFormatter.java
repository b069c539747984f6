/*
 * Formats an amount as game currency: the amount is parsed as an integer, multiplied by the
 * configured rate and followed by the currency name.
 */
package cn.m4399.recharge.control.strategy.goods;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.model.Currency;
import cn.m4399.recharge.utils.common.StringUtils;

/**
 * 将充值金额换算为游戏币数量及货币名称。
 */
public class CurrencyFormatter implements AmountFormatter.GoodsNameResolver {

    @Override
    public String format(String defaultMoney) {

        int selectedMoney = StringUtils.str2Int(defaultMoney, 0);
        Currency currency = RechargeSettings.getSettings().getGameCurrency();
        // The multiplication is done on ints before the string is joined; with rate 10, "6" yields
        // "60" followed by the name.
        return selectedMoney * currency.getRate() + currency.getName();
    }
}

/*
 * Immutable pairing of a game-currency name with an integer rate; the amount formatters multiply a
 * money amount by the rate to get currency units.
 */
package cn.m4399.recharge.model;

public class Currency {
    /** 货币对应的 RMB 汇率 */
    private int rate;

    /** 货币名称 */
    private String name;

    public Currency(String name, int rate) {
        this.name = name;
        this.rate = rate;
    }

    /**
     * 货币名称。
     *
     * @return 货币名称。
     */
    public String getName() {
        return name;
    }

    /**
     * 货币汇率。
     *
     * @return 货币汇率。
     */
    public int getRate() {
        return rate;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("PayCurrency: ");
        sb.append("[").append(name).append(", ").append(rate).append("]");
        return sb.toString();
    }
}

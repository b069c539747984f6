/*
 * Holds settings for the whole process. Builder collects values into a SettingsParams, and create
 * passes it through SettingsManager.apply to the singleton that getSettings returns. Every getter
 * reads through that params object, so create must run before any getter or setSupportExcess;
 * otherwise they throw NullPointerException. The singleton keeps the builder's own params object,
 * so setter calls on that builder after create also change the live settings.
 */
package cn.m4399.recharge;

import android.content.pm.ActivityInfo;

import cn.m4399.recharge.control.settings.SettingsManager;
import cn.m4399.recharge.control.settings.SettingsManager.SettingsParams;
import cn.m4399.recharge.model.Currency;
import cn.m4399.recharge.utils.common.FtnnLog;

public final class RechargeSettings {
    /**
     * Created lazily on the first getSettings call and never reassigned afterwards.
     */
    private static RechargeSettings instance;

    /**
     * Filled by SettingsManager.apply during Builder.create.
     */
    private SettingsParams params;

    private RechargeSettings() {
    }

    public static RechargeSettings getSettings() {
        if (null == instance) {
            instance = new RechargeSettings();
        }

        return instance;
    }

    public final String getGameUnion() {
        return params.getGameUnion();
    }

    public final String getGameName() {
        return params.getGameName();
    }

    public final String getGameKey() {
        return params.getGameKey();
    }

    /**
     * 获取游戏币的名字和比例
     */
    public final Currency getGameCurrency() {
        return params.getGameCurrency();
    }

    public final int getOrientation() {
        return params.getOrientation();
    }

    public final boolean isSupportExcess() {
        return params.isSupportExcess();
    }

    /**
     * Writes into the shared params, so a call through RechargeCenter.setSupportExcess affects
     * every later reader.
     */
    public void setSupportExcess(boolean isSupport) {
        params.setSupportExcess(isSupport);
    }

    public final boolean isConsoleGame() {
        return params.isConsoleGame();
    }

    public final  String getGameChannel() {
        return params.getGameChannel();
    }

    public final int getPrimarySms() {
        return params.getPrimarySms();
    }

    public final String getAfterSalesUrl() {
        return params.getAfterSalesUrl();
    }

    public final int getPorderLifeTime() {
        return params.getPorderLifeTime();
    }

    public int getIabMinVersion() {
        return params.getIabMinVersion();
    }

    public String getIabDownloadUrl() {
        return params.getIabDownloadUrl();
    }

    /**
     * PORTRAIT is the default orientation held by SettingsParams.
     */
    public static final int PORTRAIT = 0;
    public static final int LANDSCAPE = 1;

    /**
     * Each builder creates its own params, so two builders share no values, and getSettings
     * reports whichever builder ran create last.
     */
    public static class Builder {
        private SettingsManager manager;

        private SettingsParams params;

        public Builder() {
            manager = new SettingsManager();
            params = new SettingsParams();
        }

        public Builder setDebugEnabled(boolean isDebug) {
            params.setDebugEnabled(isDebug);

            return this;
        }

        public Builder setGameUnion(String gameUnion) {
            params.setGameUnion(gameUnion);

            return this;
        }

        public Builder setGameName(String gameName) {
            params.setGameName(gameName);

            return this;
        }

        public Builder setGameKey(String key) {
            params.setGameKey(key);
            return this;
        }

        public Builder setGameCurrency(String currencyName, int hundredth) {
            params.setGameCurrency(new Currency(currencyName, hundredth));

            return this;
        }

        /**
         * 设置横屏还是竖屏, 默认为竖屏。
         * 
         * @param ori 屏幕方向
         */
        public Builder setOrientation(int ori) {
            // Values other than these four ActivityInfo constants are ignored and leave the
            // previous orientation in place, which is PORTRAIT by default.
            if (ori == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    || ori == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    || ori == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                    || ori == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                params.setOrientation(ori);
            }

            return this;
        }

        /**
         * 设置支付过多支付点后是否允许充人民币，默认为不允许。
         * 
         * @param isSupport 允许充人民币
         */
        public Builder setSupportExcess(boolean isSupport) {
            params.setSupportExcess(isSupport);

            return this;
        }

        /**
         * 设置首选的短信支付通道。
         */
        public Builder setPrimarySms(int sms) {
            // Zero or negative ids leave the SMS choice unchanged, because
            // RechargeCenter.applyConfig acts only on positive values.
            params.setPrimarySms(sms);

            return this;
        }

        public Builder setIsConsoleGame(boolean isConsole) {
            params.setConsoleGame(isConsole);

            return this;
        }

        public Builder setGameChannel(String channel) {
            params.setGameChannel(channel);

            return this;
        }

        public Builder setAfterSalesUrl(String url) {
            params.setAfterSalesUrl(url);

            return this;
        }

        /**
         * Stored as given, in seconds as the parameter name says, with no range check.
         */
        public Builder setPorderLifeTime(int second) {
            params.setPorderLifeTime(second);

            return this;
        }

        public Builder setIabDownloadUrl(String url) {
            params.setIabDownloadUrl(url);

            return this;
        }

        public Builder setIabMinVersion(int version) {
            params.setIabMinVersion(version);

            return this;
        }

        /**
         * Can be called again on the same builder; each call re-applies the same params object.
         */
        public void create() {
            manager.apply(params);
            FtnnLog.v("RehcargeSettings.Builder", "After RechargeSettings created: "
                    + getSettings());
        }
    }

    public void setSettingsParams(SettingsParams params) {
        this.params = params;
    }

    @Override
    public String toString() {
        // Delegates to SettingsParams.toString, which leaves out the game key.
        return "RechargeSettings: " + params.toString();
    }
}

/*
 * Installs settings and defines the object that holds them. apply first turns logging on or off
 * from the debug flag, then hands the params object itself to the RechargeSettings singleton,
 * replacing any earlier one. SettingsParams is a plain mutable bean whose field defaults are what
 * a Builder leaves unset.
 */
package cn.m4399.recharge.control.settings;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.model.Currency;
import cn.m4399.recharge.utils.common.FtnnLog;

public final class SettingsManager {
    public void apply(SettingsParams params) {
        // Logging is switched before the params go live, so the log in Builder.create that runs
        // after apply already follows the new flag.
        FtnnLog.setLogEnabled(params.isDebugEnabled());
        // Stores the reference, not a copy, so later changes to params show through
        // RechargeSettings.
        RechargeSettings.getSettings().setSettingsParams(params);
    }

    public static class SettingsParams {
        /**
         * Logging stays off unless the builder turns it on.
         */
        private boolean debugEnabled = false;

        private String gameUnion;
        private String gameName;
        /**
         * Read through RechargeSettings.getGameKey; toString leaves it out.
         */
        private String gameKey;
        private String gameChannel;

        private Currency gameCurrency;

        /**
         * Builder.setOrientation overwrites this only with one of four ActivityInfo values.
         */
        private int orientation = RechargeSettings.PORTRAIT;

        /**
         * Off by default; RechargeCenter.setSupportExcess can change it after creation through
         * RechargeSettings.
         */
        private boolean supportExcess = false;

        /**
         * Defaults to false, so RechargeCenter starts no order dispatcher unless the builder sets
         * this.
         */
        private boolean consoleGame;

        /**
         * Null by default, in which case NotificationBuilder opens a built-in fallback page for
         * failed orders.
         */
        private String afterSalesUrl;

        /**
         * Zero unless set; Builder passes the value in seconds.
         */
        private int porderLifeTime;

        /**
         * Zero by default, which RechargeCenter.applyConfig treats as no preferred SMS channel
         * because it acts only on positive ids.
         */
        private int primarySms;

        private int iabMinVersion;
        private String iabDownloadUrl;

        public String getIabDownloadUrl() {
            return iabDownloadUrl;
        }

        public void setIabDownloadUrl(String url) {
            iabDownloadUrl = url;
        }

        public int getIabMinVersion() {
            return iabMinVersion;
        }

        public void setIabMinVersion(int version) {
            iabMinVersion = version;
        }

        public String getGameKey() {
            return gameKey;
        }

        public void setGameKey(String key) {
            gameKey = key;
        }

        public boolean isDebugEnabled() {
            return debugEnabled;
        }

        public void setDebugEnabled(boolean debug) {
            debugEnabled = debug;
        }

        public String getGameUnion() {
            return gameUnion;
        }

        public void setGameUnion(String gameUnion) {
            this.gameUnion = gameUnion;
        }

        public String getGameName() {
            return gameName;
        }

        public void setGameName(String gameName) {
            this.gameName = gameName;
        }

        public Currency getGameCurrency() {
            return gameCurrency;
        }

        public void setGameCurrency(Currency currency) {
            gameCurrency = currency;
        }

        public int getOrientation() {
            return orientation;
        }

        public void setOrientation(int ori) {
            orientation = ori;
        }

        public boolean isSupportExcess() {
            return supportExcess;
        }

        public void setSupportExcess(boolean isSupport) {
            this.supportExcess = isSupport;
        }

        public boolean isConsoleGame() {
            return consoleGame;
        }

        public void setConsoleGame(boolean isConsole) {
            consoleGame = isConsole;
        }

        public String getGameChannel() {
            return gameChannel;
        }

        public void setGameChannel(String channel) {
            gameChannel = channel;
        }

        public String getAfterSalesUrl() {
            return afterSalesUrl;
        }

        public void setAfterSalesUrl(String url) {
            afterSalesUrl = url;
        }

        public int getPorderLifeTime() {
            return porderLifeTime;
        }

        public void setPorderLifeTime(int time) {
            porderLifeTime = time;
        }

        public int getPrimarySms() {
            return primarySms;
        }

        public void setPrimarySms(int sms) {
            this.primarySms = sms;
        }

        @Override
        public String toString() {
            // The labels carry an m prefix and do not match the field names, and gameKey is not
            // listed.
            StringBuilder sb = new StringBuilder();

            sb.append("PaySettingParams [ mDebugEnabled=");
            sb.append(debugEnabled);
            sb.append(", mGameUnion=");
            sb.append(gameUnion);
            sb.append(", mGameName=");
            sb.append(gameName);
            sb.append(", mGameChannel=");
            sb.append(gameChannel);
            sb.append(", mGameCurrency=");
            sb.append(gameCurrency);
            sb.append(", mOrientation=");
            sb.append(orientation);
            sb.append(", mSupportExcess=");
            sb.append(supportExcess);
            sb.append(", mIsConsoleGame=");
            sb.append(consoleGame);
            sb.append(", mAfterSaleUrl=");
            sb.append(afterSalesUrl);
            sb.append(", mPorderLifetime=");
            sb.append(porderLifeTime);
            sb.append(", mIabMinVersion=");
            sb.append(iabMinVersion);
            sb.append(", mIabDownloadUrl=");
            sb.append(iabDownloadUrl);
            sb.append(", mPrimarySms=");
            sb.append(primarySms);
            sb.append("]");

            return sb.toString();
        }
    }
}

/*
 * Holds the game's operate-center settings in one process-wide instance. Each Builder setter
 * writes straight into a fresh private instance. build then publishes that instance as the one
 * getConfig returns, so getConfig yields null until some build has run, and each later build
 * replaces it.
 */
package cn.m4399.operate;

import android.content.Context;

/**
 * Configuration of the operate center, registered by {@link Builder#build()}.
 */
public class OperateCenterConfig {
    /**
     * Null until the first build; each build overwrites it.
     */
    private static OperateCenterConfig config;

    private Context appContext;
    private boolean debugEnabled;
    private int orientation;
    private boolean supportExcess;
    private String gameKey;
    private String gameName;

    private OperateCenterConfig() {
    }

    public static OperateCenterConfig getConfig() {
        return config;
    }

    public Context getAppContext() {
        return appContext;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public int getOrientation() {
        return orientation;
    }

    public boolean isSupportExcess() {
        return supportExcess;
    }

    public String getGameKey() {
        return gameKey;
    }

    public String getGameName() {
        return gameName;
    }

    public static class Builder {
        private final OperateCenterConfig cfg = new OperateCenterConfig();

        public Builder(Context context) {
            // Only the application context is kept, so the config never holds on to the activity
            // or other context passed in.
            cfg.appContext = context.getApplicationContext();
        }

        public Builder setDebugEnabled(boolean debugEnabled) {
            cfg.debugEnabled = debugEnabled;
            return this;
        }

        public Builder setOrientation(int orientation) {
            cfg.orientation = orientation;
            return this;
        }

        public Builder setSupportExcess(boolean supportExcess) {
            cfg.supportExcess = supportExcess;
            return this;
        }

        public Builder setGameKey(String gameKey) {
            cfg.gameKey = gameKey;
            return this;
        }

        public Builder setGameName(String gameName) {
            cfg.gameName = gameName;
            return this;
        }

        /**
         * Registers the configuration that {@link OperateCenterConfig#getConfig()} returns.
         */
        public OperateCenterConfig build() {
            // Publishes the builder's own instance rather than a copy, so setters called on this
            // builder afterwards still change the registered config.
            config = cfg;
            return cfg;
        }
    }
}

/*
 * Holds one player account's profile and reports login and logout through the default Analytics
 * tracker. accountLogin registers the account with Analytics before sending the login event.
 * accountLogout sends the logout event only while an account is registered, then clears it.
 * getAccountInfo turns the profile into a JSON object that is rebuilt only after a setter has run,
 * and all access is synchronized on the instance.
 */
package com.valnetec.analyse.game;

import com.valnetec.analyse.Logger;
import com.valnetec.analyse.Analytics;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class CCAccount {

    public static final String ACCOUNT_TYPE_REGISTED = "REGISTERED";

    public static final String ACCOUNT_TYPE_ANONYMOUS = "ANONYMOUS";

    public static final String ACCOUNT_TYPE_QQ = "TypeQQ";

    public static final String ACCOUNT_TYPE_TENCENT_WEIBO = "TENCENT_WEIBO";

    public static final String ACCOUNT_TYPE_SINA_WEIBO = "SINA_WEIBO";

    public static final String ACCOUNT_TYPE_TYPE1 = "TypeTYPE1";

    public static final String ACCOUNT_TYPE_TYPE2 = "TypeTYPE2";

    public static final String ACCOUNT_TYPE_TYPE3 = "TypeTYPE3";

    public static final String ACCOUNT_TYPE_TYPE4 = "TypeTYPE4";

    public static final String ACCOUNT_TYPE_TYPE5 = "TypeTYPE5";

    /**
     * A null account is ignored, so no login event is sent for it.
     */
    public static void accountLogin(CCAccount account) {
        if (null != account) {
            Analytics.setAccount(account);
            Analytics.getDefaultTracker().onEvent("login", true);
        }

    }

    public static CCAccount createAccount(String accountName) {
        return new CCAccount(accountName);
    }

    public static void accountLogout() {
        if (null != Analytics.getAccount()) {
            Analytics.getDefaultTracker().onEvent("logout", true);
            Analytics.setAccount(null);
        }

    }

    private String mAccount = "";

    private String mName = "";

    private String mGameServer = "";

    private int mLevel = 0;

    private String mType = "";

    /**
     * Starts true so that the first getAccountInfo call builds the object.
     */
    private boolean mDirty = true;

    protected CCAccount(String account) {
        mAccount = account;

    }

    private JSONObject mAccountInfo = null;

    /**
     * Values are keyed by numeric strings. Account, name and game server are URL-encoded as UTF-8,
     * while type and level are stored as plain text, with the level as a string. The flag is
     * cleared before building, so if a put fails, the partly filled object is returned and kept
     * until another setter runs.
     */
    public synchronized JSONObject getAccountInfo() {
        if (mDirty) {
            mDirty = false;
            mAccountInfo = new JSONObject();
            try {

                mAccountInfo.put("28", URLEncoder.encode(mAccount, "UTF-8"));
                mAccountInfo.put("29", mType);
                mAccountInfo.put("30", URLEncoder.encode(mName, "UTF-8"));
                mAccountInfo.put("31", String.valueOf(mLevel));
                mAccountInfo.put("34", URLEncoder.encode(mGameServer, "UTF-8"));

            } catch (JSONException e) {
                Logger.error("failed to put account info " + e.getMessage());
            } catch (UnsupportedEncodingException e) {
                Logger.error("failed to put account info 2 " + e.getMessage());
            }
        }
        return mAccountInfo;
    }

    public synchronized void setAccountType(String type) {
        mType = type;
        mDirty = true;
    }

    public synchronized void setGameServer(String server) {
        mGameServer = server;
        mDirty = true;
    }

    public synchronized void setLevel(int level) {
        mLevel = level;
        mDirty = true;
    }

    public synchronized void setName(String name) {
        mName = name;
        mDirty = true;
    }
}

/*
 * Fetches the payment channel configuration for the current game union, keeps it in memory and
 * stores it on the device, falling back to the stored copy when the request or its content fails.
 * load must run first, since it creates the property store and sets the callback that each outcome
 * reports to. A received config is parsed, saved with its version, has its icon images requested
 * through the shared ImageLoader, and is then handed to onSuccess. Each failure path goes to the
 * local fallback, which the preload flag turns into an immediate error.
 */
package cn.m4399.recharge.provider;

import android.content.Context;

import cn.m4399.common.ProgressDialog;
import cn.m4399.recharge.RechargeSettings;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.PropertyUtils;
import cn.m4399.recharge.utils.common.StringUtils;

import java.util.Iterator;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class PayConfigLoader {

    private static PayConfigLoader instance;
    /**
     * Becomes true only after a server config was parsed and its icons requested; the local
     * fallback does not set it.
     */
    private boolean loaded = false;

    private JSONObject payConfig;
    private boolean preload;

    private PropertyUtils configStore;

    /**
     * The no-op default lets results be delivered when load is called without a callback; a
     * callback passed to an earlier load stays in place when a later load passes null.
     */
    private PayConfigCallback callback = new PayConfigCallback() {
        @Override
        public void onSuccess(JSONObject payConfig) {
        }

        @Override
        public void onError(int statusCode, String message) {
        }
    };

    private PayConfigLoader() {
    }

    public static PayConfigLoader getInstance() {
        if (instance == null) instance = new PayConfigLoader();

        return instance;
    }

    public JSONObject getPayConfig() {
        return payConfig;
    }

    /**
     * Replaces the in-memory config without saving it to the store.
     */
    public void setPayConfig(JSONObject payConfig) {
        FtnnLog.v("", "95569  setPayConfigContent : https://pay.example/pay/sdk_pay_notify.php?ac=paycon");
        this.payConfig = payConfig;
    }

    /**
     * Requests the pay config from the server.
     *
     * @param context
     * @param preload  When true, no locally stored config is used if the request fails.
     * @param callback
     */
    public void load(final Context context, boolean preload, PayConfigCallback callback) {
        this.preload = preload;
        // The store is created here, so saveProperty and readLocalConfig work only after load has
        // run.
        configStore = new PropertyUtils(DeviceInfo.getAppContext(), "rec_sdk", "pay_config");
        if (callback != null) this.callback = callback;

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        // The game union is the only parameter sent.
        params.put("game_union", RechargeSettings.getSettings().getGameUnion());

        FtnnLog.v("PayConfig", "preload: i" + preload + ", load rec config params: " + params);
        FtnnLog.v("", "95569  before : https://pay.example/pay/sdk_pay_notify.php?ac=paycon");
        client.post("https://pay.example/pay/sdk_pay_notify.php?ac=paycon", params,
                new JsonHttpResponseHandler() {
                    private ProgressDialog progressDialog;

                    @Override
                    public void onStart() {
                        super.onStart();
                        // Each load shows its own dialog on start and dismisses it in onFinish, so
                        // overlapping loads neither leave nor close each other's dialog.
                        progressDialog = ProgressDialog.show(context,
                                FtnnRes.RStringStr("m4399_rec_on_fetching_config"));
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        FtnnLog.v("PayConfig", "load rec config, onSuccess: [ statusCode="
                                + statusCode
                                + ", response="
                                + response
                                + "]");
                        FtnnLog.v("", "95569  response : " + response);
                        if (response != null) {
                            onConfigReceived(response);
                        } else {
                            // An HTTP success without a JSON object body is treated like a
                            // failure.
                            useLocalConfig();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode,
                                          Header[] headers,
                                          Throwable throwable,
                                          JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        FtnnLog.v("PayConfig", "load rec config, onFailure: [ statusCode="
                                + statusCode
                                + ", errorResponse="
                                + errorResponse
                                + "]");
                        useLocalConfig();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String response,
                                          Throwable throwable) {
                        super.onFailure(statusCode, headers, response, throwable);
                        FtnnLog.v("PayConfig", "load rec config, onFailure: [ statusCode="
                                + statusCode
                                + ", responseString="
                                + response
                                + "]");
                        useLocalConfig();
                    }
                });
    }

    private void onConfigReceived(JSONObject response) {
        FtnnLog.v("", "95569  payconfig : " + response);

        // An empty version is not saved, so the previously stored one remains.
        String version = response.optString("version");
        if (!StringUtils.isEmpty(version)) {
            saveProperty("pay_config_version", version);
        }

        // optString gives an empty string for a missing key, so a reply without pay_config skips
        // parsing and keeps the current payConfig, which may come from setPayConfig or an earlier
        // load.
        String configContent = response.optString("pay_config");
        if (!StringUtils.isEmpty(configContent)) {
            try {
                // Only content that parses is kept and saved.
                payConfig = new JSONObject(configContent);
                saveProperty("pay_config_content", configContent);
            } catch (JSONException e) {
                e.printStackTrace();
                // A parse failure reports the stored copy instead and skips the icons and the
                // loaded flag.
                useLocalConfig();
                return;
            }
        }

        // Without content from this or an earlier load, the stored copy is used as on a failure.
        if (payConfig == null) {
            useLocalConfig();
            return;
        }
        loadIcons();
        loaded = true;
        callback.onSuccess(payConfig);
    }

    private void loadIcons() {

        ImageLoader imageLoader = DeviceInfo.getImageLoader();
        DisplayImageOptions options = DeviceInfo.getDisplayOptions();

        // Each top-level key's object supplies an ico_url, whose image is requested with a null
        // listener, so nothing is told when it arrives.
        Iterator<String> iterator = payConfig.keys();
        while (iterator.hasNext()) {
            String type = iterator.next();
            JSONObject config = payConfig.optJSONObject(type);

            imageLoader.loadImage(config.optString("ico_url"), options, null);

        }
    }

    private void useLocalConfig() {
        // Oops, use local config if failed to access server
        if (!preload) {
            try {
                // A stored config goes to onSuccess without being assigned to payConfig, so
                // getPayConfig still returns the earlier value.
                JSONObject config = readLocalConfig("pay_config_content");

                if (config != null) {
                    callback.onSuccess(config);
                } else {
                    // The missing-store case and the preload case report the same code 3008 and
                    // message.
                    callback.onError(3008, FtnnRes.RStringStr("m4399_rec_result_access_rec_config_error"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            callback.onError(3008, FtnnRes.RStringStr("m4399_rec_result_access_rec_config_error"));
        }
    }

    private void saveProperty(String key, String value) {
        configStore.setProperty(key, value);
    }

    private JSONObject readLocalConfig(String key) {
        // Content missing from the store or failing to parse yields null.
        String content = configStore.getProperty("pay_config_content", null);
        FtnnLog.v("PayConfig", "read local rec config: " + content);
        if (content != null) {
            try {
                return new JSONObject(content);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * onSuccess receives the parsed config, from the server or from the store; onError receives
     * code 3008 with a localized message.
     */
    public interface PayConfigCallback {
        void onSuccess(JSONObject payConfig);

        void onError(int statusCode, String message);
    }
}

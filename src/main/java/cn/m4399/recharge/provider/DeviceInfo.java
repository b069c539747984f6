/*
 * Holds app-wide device and display state in static fields: the application context, package name,
 * SMS type, phone number, image-loading setup, screen metrics and an extra JSON string. init must
 * run on the singleton before the static getters return anything, since every field starts out
 * null or zero. init also sets up FtnnRes and PayStateHelper with the application context.
 * getNextMode picks a fallback channel from PayIcoVector's filtered items for the current order
 * amount.
 */
package cn.m4399.recharge.provider;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.SparseArray;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import cn.m4399.recharge.model.PaymentItem;
import cn.m4399.recharge.model.order.Order;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.SystemUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {

    /**
     * Created lazily by getInstance. It has no state of its own, because every field is static.
     */
    private static DeviceInfo instance;
    private static Context mAppContext;

    private static String packageName;
    private static int smsType;
    private static String telNum;

    private static DisplayImageOptions displayOptions;
    private static ImageLoader imageLoader;
    private static DisplayMetrics resolution;

    private static String extraJson;

    private DeviceInfo() {
    }

    public void init(Context context) {
        // The application context is stored instead of the given one, so the static field does not
        // hold on to a shorter-lived context.
        mAppContext = context.getApplicationContext();
        packageName = mAppContext.getPackageName();

        // FtnnRes must be ready before initDisplayOptions, which resolves drawable names through
        // it.
        FtnnRes.init(mAppContext);
        PayStateHelper.init(mAppContext);
        smsType = SystemUtils.getSMSType(mAppContext);
        telNum = SystemUtils.getTelNum(mAppContext);

        initDisplayOptions();
        initImageLoader();
        initResolution();
    }

    public static DeviceInfo getInstance() {
        if (null == instance) {
            instance = new DeviceInfo();
        }

        return instance;
    }

    public static Context getAppContext() {
        return mAppContext;
    }

    public static int getSmsType() {
        return smsType;
    }

    public static String getTelNum() {
        return telNum;
    }

    /**
     * The channel offered when the user leaves without paying: the first channel of the first
     * enabled item, other than SMS, for the order's money; -1 if none.
     */
    public static int getNextMode() {
        // filterIcos also resets every item's enabled flag for this amount, so this call changes
        // what the payment list shows.
        SparseArray<PaymentItem> items = PayIcoVector.filterIcos(Order.getInstance().getMoney());
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                PaymentItem item = items.valueAt(i);
                // Items marked sms and items with no channel codes are passed over. The first code
                // from the item's set iterator is returned.
                if (!item.sms && !item.codes.isEmpty()) {
                    return item.codes.iterator().next();
                }
            }
        }
        return -1;
    }

    private void initDisplayOptions() {
        FadeInBitmapDisplayer fadeIn = new FadeInBitmapDisplayer(300);
        // The same fallback drawable is shown for an empty URI and for a failed load, with images
        // cached in memory and on disk.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(FtnnRes.RDrawable("m4399_rec_ftnnyb"))
                .showImageOnFail(FtnnRes.RDrawable("m4399_rec_ftnnyb"))
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(fadeIn)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565) // 设置为RGB565比起默认的ARGB_8888要省一半内存
                .build();
    }

    public static DisplayImageOptions getDisplayOptions() {
        return displayOptions;
    }

    private void initImageLoader() {
        imageLoader = ImageLoader.getInstance();
        // Loader threads run two steps below normal priority and take the newest tasks first. The
        // disk cache holds at most 16 files, the memory cache keeps one size per image, and debug
        // logging is on.
        ImageLoaderConfiguration configuration =
                new ImageLoaderConfiguration
                        .Builder(mAppContext)
                        .threadPriority(Thread.NORM_PRIORITY - 2)
                        .denyCacheImageMultipleSizesInMemory()
                        .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                        .tasksProcessingOrder(QueueProcessingType.LIFO)
                        .diskCacheFileCount(16)
                        .writeDebugLogs()
                        .build();
        // Configures the library's shared loader singleton, which getImageLoader then hands out.
        imageLoader.init(configuration);
    }

    public static ImageLoader getImageLoader() {
        return imageLoader;
    }

    private static void initResolution() {
        DeviceInfo.resolution = SystemUtils.getResolution(mAppContext);
    }

    public void setExtraJson(String json) {
        extraJson = json;
    }

    /**
     * Adds or replaces NETWORK_TYPE and stores the result back into extraJson, so repeated calls
     * overwrite the same key. If extraJson is not valid JSON, the exception is ignored and the
     * stored value is returned unchanged.
     */
    public String getExtraJsonWithNetwork() {
        try {
            JSONObject extraJsonObj = new JSONObject(extraJson);
            extraJsonObj.put("NETWORK_TYPE",
                    SystemUtils.getActiveNetworkType(mAppContext));
            extraJson = extraJsonObj.toString();
        } catch (JSONException e) {
            // ignore
        }

        return extraJson;
    }
}

/*
 * Turns a finished order into a system notification. build works only with a context that is an
 * Activity which is not finishing, and returns null otherwise. It fills the ticker, title and text
 * from string resources chosen by the order's success flag. For a failed order it attaches a tap
 * action that opens an after-sales web page. OrderController posts the result using the
 * notification's number as its id.
 */
package cn.m4399.recharge.control.notify;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.model.order.HistoryOrder;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

public class NotificationBuilder {
    /**
     * Shared by all builders and incremented on each build. Because OrderController uses this
     * number as the notification id, each new notification gets its own id instead of replacing
     * the last one.
     */
    private static int notificationCount = 0;

    public Notification build(Context context, HistoryOrder order) {
        // Same guard as OrderController.showNotification, and it keeps the Activity casts below
        // from failing.
        if (null == context || !(context instanceof Activity)
                || ((Activity) context).isFinishing()) {
            return null;
        }

        boolean isSuccess = order.isSuccess();
        String tickerText = getTickerText(isSuccess);

        // The large icon is the host app's own icon; getAppIcon yields 0 if the package lookup
        // fails.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setTicker(tickerText)
                .setSmallIcon(FtnnRes.RDrawable("m4399_rec_small_ftnn_logo"))
                .setLargeIcon(
                        BitmapFactory.decodeResource(context.getResources(), getAppIcon(context)))
                .setContentTitle(getTitleText(isSuccess))
                .setContentText(getContentText(order.getSubject(), isSuccess))
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setNumber(++notificationCount);

        Intent it = buildIntent((Activity) context, isSuccess);
        if (null != it) {
            // Request code 0 with FLAG_CANCEL_CURRENT cancels a matching earlier PendingIntent and
            // replaces it with this one.
            builder.setContentIntent(PendingIntent.getActivity(context, 0, it,
                    PendingIntent.FLAG_CANCEL_CURRENT));
        }

        return builder.build();
    }

    private int getAppIcon(Context context) {
        int icon = 0;
        PackageManager pm = context.getPackageManager();
        ApplicationInfo appInfo;
        try {
            // Flags 0 are enough, since only the basic application info holding the icon id is
            // read.
            appInfo = pm.getApplicationInfo(context.getPackageName(), 0);
            icon = appInfo.icon;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return icon;
    }

    private String getTickerText(boolean isSuccess) {
        String game = RechargeSettings.getSettings().getGameName();
        // The chosen resource string is a format that takes the game name from settings.
        return String.format(getString(isSuccess ? "m4399_rec_ntf_ticker_text_success"
                : "m4399_rec_ntf_ticker_text_failed"), game);
    }

    private String getTitleText(boolean isSuccess) {
        return isSuccess ? getString("m4399_rec_ntf_content_title_success")
                : getString("m4399_rec_ntf_content_title_failed");
    }

    private String getContentText(String subject, boolean isSuccess) {
        // Each + in the subject becomes the localized conjunction, so "A+B" reads as A,
        // conjunction, B. The subject must be non-null.
        String goodStr = subject.replace("+", getString("m4399_rec_ntf_content_and"));
        return String.format(getString(isSuccess ? "m4399_rec_ntf_content_success_text"
                : "m4399_rec_ntf_content_failed_text"), goodStr);
    }

    private Intent buildIntent(Activity context, boolean isSuccess) {

        Intent it = null;
        // 购买失败时显示后续处理的 url
        if (isSuccess) {
            String homeActivity =
                    context.getPackageManager()
                            .getLaunchIntentForPackage(context.getPackageName())
                            .getComponent().getClassName();
            String curActivity =
                    context.getIntent().getComponent().getClassName();
            FtnnLog.v("InqNtfBuilder", homeActivity + ": " + curActivity);

            if (homeActivity.equals(curActivity)) {
                return it;
            } else {
            }
        } else {

            // An empty setting falls back to a fixed forum page.
            String afterSaleUrl = RechargeSettings.getSettings().getAfterSalesUrl();
            if (StringUtils.isEmpty(afterSaleUrl)) {
                afterSaleUrl = "http://forum.example/forums-thread-tagid-81906-id-44627948.html";
            }
            Uri url = Uri.parse(afterSaleUrl);
            it = new Intent(Intent.ACTION_VIEW, url);
        }

        return it;
    }

    /**
     * Looks up a string resource by its name rather than by an R id.
     */
    private String getString(String value) {
        return FtnnRes.RStringStr(value);
    }
}

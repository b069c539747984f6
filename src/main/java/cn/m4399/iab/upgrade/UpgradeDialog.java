/*
 * A non-cancelable dialog with a custom layout that walks the user through installing or upgrading
 * the module, built on a separate content layout. Its title, message and progress views are
 * detached from that layout so they can be swapped into the base frame's title area and main
 * content. showResult asks the user to install or upgrade, showDownloading shows progress while
 * the upgrader downloads, and onError offers a retry. Each of these rewires the two custom buttons
 * through the overridden setButton. showResult calls show first, so onCreate has built the views
 * before they are looked up or filled.
 */
package cn.m4399.iab.upgrade;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;

import java.util.Locale;

public class UpgradeDialog extends AlertDialog {
    /**
     * Frames in the base layout that receive the detached title view and the message or progress
     * views.
     */
    protected FrameLayout titleArea;
    protected FrameLayout mainContent;
    protected ViewGroup contentView;
    private TextView titleView;
    private TextView messageView;
    private ViewGroup indicatorView;
    private TextView percentageView;
    private ProgressBar progressBar;
    private IabUpgrader upgrader;
    /**
     * Launches the installer and closes the dialog. It is used for code 7, where a usable apk is
     * already stored.
     */
    DialogInterface.OnClickListener installListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            upgrader.install();
            dialog.dismiss();
        }
    };
    /**
     * Starts the download but leaves the dialog open, so the handler's onStart can switch it to
     * the progress view.
     */
    DialogInterface.OnClickListener upgradeListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            upgrader.download();
        }
    };

    public UpgradeDialog(Context context, IabUpgrader iabUpgrader) {
        // The style is looked up by name at runtime. Making the dialog non-cancelable stops the
        // back key and outside touches from dismissing it.
        super(context, FtnnRes.RStyle("m4399WhiteDialogStyle"));
        setCancelable(false);
        upgrader = iabUpgrader;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewGroup baseView = (ViewGroup) getLayoutInflater().inflate(
                FtnnRes.RLayout("m4399_rec_iab_upgrade_dialog_base"), null, false);
        // Init base dialog frame
        int width = getContext().getResources().getDimensionPixelSize(
                FtnnRes.RDimen("m4399_com_base_dialog_width"));
        // Fixed width from a dimension resource, with height wrapping the content.
        setContentView(baseView, new ViewGroup.LayoutParams(width,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Must follow setContentView, since findViewById on the dialog searches the base layout
        // that was just set.
        initViews();
    }

    private void initViews() {
// Find content views
        contentView = (LinearLayout) getLayoutInflater().inflate(
                FtnnRes.RLayout("m4399_rec_iab_upgrade_dialog_content"), null, false);
        // These two come from the dialog's base layout; the views below come from the separately
        // inflated content layout.
        titleArea = (FrameLayout) findViewById(getResId("fl_title_erea"));
        mainContent = (FrameLayout) findViewById(getResId("fl_main_content"));
        titleView = (TextView) contentView.findViewById(getResId("tv_check_result_title"));
        if (titleView != null) {
            // Detached because a view that still has a parent cannot be added to another one,
            // which would throw IllegalStateException.
            contentView.removeView(titleView);
        }
        messageView = (TextView) contentView.findViewById(getResId("tv_check_result_message"));
        if (messageView != null) {
            contentView.removeView(messageView);
        }
        indicatorView = (ViewGroup) contentView.findViewById(getResId("ll_upgrade_indicator"));
        if (indicatorView != null) {
            percentageView = (TextView) indicatorView
                    .findViewById(getResId("tv_upgrade_percentage"));
            // Placeholder text until the first updateProgress call.
            percentageView.setText("%0");
            progressBar = (ProgressBar) indicatorView
                    .findViewById(getResId("pgb_upgrade_percentage"));
            contentView.removeView(indicatorView);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // The separator is shown and hidden together with the title.
        final ImageView splitView = (ImageView) findViewById(getResId("iv_separator"));
        if (titleView != null && titleArea != null) {
            if (title != null) {
                titleView.setText(title);
                titleArea.setVisibility(View.VISIBLE);
                if (splitView != null) {
                    splitView.setVisibility(View.VISIBLE);
                }
                // Clearing the area first stops repeated calls from adding titleView twice;
                // removeAllViews also detaches it if it is already a child here.
                titleArea.removeAllViews();
                titleArea.addView(titleView);
            } else {
                titleArea.setVisibility(View.GONE);
                if (splitView != null) {
                    splitView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void setMessage(CharSequence message) {
        if (messageView != null && mainContent != null) {
            if (message != null) {
                messageView.setText(message);
                // Replaces whatever occupies the main frame, such as the progress indicator after
                // onError.
                mainContent.removeAllViews();
                mainContent.addView(messageView);
            } else {
                titleArea.setVisibility(View.GONE);
            }
        }
    }

    private void setMainContent(View view) {
        if (mainContent != null) {
            mainContent.removeAllViews();
            mainContent.addView(view);
        }
    }

    /**
     * Wires the layout's own buttons instead of AlertDialog's built-in ones. Only the negative and
     * positive positions are allowed. Empty or null text hides the button, and a new click
     * listener replaces the previous one. The wrapper passes this dialog and which to the
     * listener, as AlertDialog does.
     */
    @Override
    public void setButton(final int which, CharSequence text,
            final OnClickListener listener) {
        if (which == BUTTON_NEGATIVE || which == BUTTON_POSITIVE) {

            LinearLayout btnContainer = (LinearLayout) findViewById(
                    getResId("ll_btns_container"));
            Button negBtn = (Button) findViewById(getResId("btn_negative"));
            Button posBtn = (Button) findViewById(getResId("btn_positive"));
            Button btnView = null;

            if (which == BUTTON_NEGATIVE)
                btnView = negBtn;
            else if (which == BUTTON_POSITIVE)
                btnView = posBtn;

            if (btnContainer != null && btnView != null) {
                // TextUtils.isEmpty is true for both null and an empty string.
                final boolean shouldShow = !TextUtils.isEmpty(text);
                if (shouldShow) {
                    btnContainer.setVisibility(View.VISIBLE);
                    btnView.setText(text);
                    btnView.setVisibility(View.VISIBLE);
                    btnView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onClick(UpgradeDialog.this, which);
                        }
                    });
                } else {
                    btnView.setVisibility(View.GONE);
                }
            }
            // The container is hidden only when both buttons were found and neither is visible.
            if (negBtn != null && negBtn.getVisibility() != View.VISIBLE &&
                    posBtn != null && posBtn.getVisibility() != View.VISIBLE
                    && btnContainer != null) {
                btnContainer.setVisibility(View.GONE);
            }
        } else {
            throw new IllegalArgumentException("The buttong with no " + which
                    + " is not support.");
        }
    }

    /**
     * Codes are mapped as follows: 7 installs the stored apk, 8 downloads for a first install, and
     * 9 downloads to upgrade. Any other code is logged, with the names left null and no positive
     * listener.
     */
    public void showResult(IabResult result) {
        show();
        final int type = result.getCode();
        String title, content, listenerText;
        DialogInterface.OnClickListener listener = null;
        if (type == 7) {
            title = "m4399_rec_iab_install_title";
            content = "m4399_rec_iab_apk_not_installed";
            listenerText = "m4399_rec_iab_intall_now";
            listener = installListener;
        } else if (type == 9) {
            title = "m4399_rec_iab_upgrade_title";
            content = "m4399_rec_iab_apk_version_outdate";
            listenerText = "m4399_rec_iab_upgrade_now";
            listener = upgradeListener;
        } else if (type == 8) {
            title = "m4399_rec_iab_install_title";
            content = "m4399_rec_iab_apk_not_installed";
            listenerText = "m4399_rec_iab_intall_now";
            listener = upgradeListener;
        } else {
            FtnnLog.e("", "Unknown circunstance: " + type);
            title = null;
            content = null;
            listenerText = null;
        }
        setTitle(getString(title));
        setMessage(getString(content));
        // Cancel only dismisses the dialog; the upgrader's callback is not told.
        setButton(BUTTON_NEGATIVE, getString("m4399_rec_iab_cancel_upgrade"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        setButton(BUTTON_POSITIVE, getString(listenerText), listener);
    }

    public void showDownloading() {
        // Hides the title and puts the progress indicator in place of the message.
        setTitle(null);
        setMainContent(indicatorView);
        setButton(BUTTON_NEGATIVE, getString("m4399_rec_iab_cancel_upgrade"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        upgrader.cancel();
                        dialog.dismiss();
                    }
                });
        // Null text hides the positive button while downloading.
        setButton(BUTTON_POSITIVE, null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
    }

    public void updateProgress(int received, int total) {
        // A total of 0 or -1 means the size is unknown; long math keeps a large download's share.
        int percentage = total > 0 ? (int) (received * 100L / total) : 0;
        FtnnLog.v("", percentage);
        // Clamped so that a received count above total cannot push the bar past 100.
        percentage = percentage <= 100 ? percentage : 100;
        setPercentageText(percentage);
        setProgressValue(percentage);
    }

    public void onDownloadComplete() {
        dismiss();
        // install launches the system installer and reports code 0 to the upgrader's callback.
        upgrader.install();
    }

    public void onError(String error) {
        // The dialog stays open, and Retry calls download again, which first recreates the file
        // and then returns the dialog to the progress view.
        setTitle(getString("m4399_rec_iab_error_title"));
        setMessage(error);
        setButton(BUTTON_NEGATIVE, getString("m4399_rec_iab_close_dialog"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        setButton(BUTTON_POSITIVE, getString("m4399_rec_iab_retry_download"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        upgrader.retry();
                    }
                });
    }

    private void setPercentageText(int percentage) {
        if (percentageView != null) {
            // The percentage resource is formatted with Locale.CHINA and given a single integer
            // argument.
            String percentageRes = String.format(Locale.CHINA,
                    getString("m4399_rec_iab_download_percentage"),
                    percentage);
            percentageView.setText(percentageRes);
        }
    }

    private void setProgressValue(int percentage) {
        if (progressBar != null) {
            progressBar.setProgress(percentage);
        }
    }

    /**
     * Looks up string and id resources by name through FtnnRes, so layout and resource names must
     * match those used here.
     */
    private String getString(String name) {
        return FtnnRes
                .RStringStr(name);
    }

    private int getResId(String resName) {
        return FtnnRes.RId(resName);
    }
}

/*
 * A download-progress dialog for a game update. setUpdateInfo builds the title, a single cancel
 * button and cancelability, then appends a progress item below the message. startProgress resets
 * the counters and starts a one-second timer; each tick sends message 0 to mHandler, which redraws
 * the bar, size and speed, then copies downloadedBytes into lastBytes. The downloader only calls
 * updateProgress to store counts. The required call order is setUpdateInfo, startProgress,
 * updateProgress repeatedly, then stopProgress.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.m4399.operate.model.GameUpgradeInfo;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 补丁或完整包下载对话框。
 * <p>
 * 
 * 支持查看下载进度。
 * 
 */
public class DownloadDialog extends CommonDialog {
	ProgressBar progressBar;
	private View progressView;
	private String sizeText;
	private long totalBytes;
	private AtomicLong downloadedBytes;
	private AtomicLong lastBytes;
	private Timer timer;

	/**
	 * 下载进度刷新监听
	 */
	private TimerTask progressTask = new TimerTask() {
		@Override
		public void run() {
			mHandler.sendEmptyMessage(0);
		}
	};

	/**
	 * Handler(Callback) binds to the looper of the thread that creates the dialog, so the view
	 * updates run there rather than on the timer thread.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 0) {
				refreshProgress();
				// Copying the count after each refresh makes the next speed reading the bytes
				// downloaded during the last second.
				lastBytes.set(downloadedBytes.get());
			}
			return false;
		}
	});

	public DownloadDialog(Context context) {
		super(context);
		setCanceledOnTouchOutside(false);
	}

	/**
	 * 设置更新信息并初始化界面。
	 * <p>
	 * 
	 * <b>注意：</b>调用此方法后才可以访问 contentView，否则 contentView 为空导致 NPE
	 * 
	 * @param updateInfo 游戏的升级信息
	 */
	public void setUpdateInfo(GameUpgradeInfo updateInfo) {
		show(buildDialogData(updateInfo));
		LinearLayout contentContainer = (LinearLayout) contentView.findViewById(FtnnRes
				.RId("dialog_content"));
		int resID = FtnnRes.RLayout("m4399_ope_dialog_downloading_item");
		progressView = LayoutInflater.from(mContext).inflate(resID, null);
		contentContainer.addView(progressView);
	}

	private DialogData buildDialogData(GameUpgradeInfo updateInfo) {
		if (updateInfo.isPatch()) {
			sizeText = updateInfo.getPatchSize();
			// 进度条 total 长度刷新时必须用到，故需要预先换算单位
			totalBytes = (long) (Double.valueOf(sizeText) * 1024 * 1024);
		} else {
			totalBytes = updateInfo.getSizeByte();
			sizeText = updateInfo.getSize();
		}

		String title = FtnnRes.RStringStr("m4399_ope_dialog_update_title");
		String message = FtnnRes.RStringStr("m4399_ope_dialog_downloding_msg");
		String cancelStr = FtnnRes.RStringStr("m4399_ope_cancel");

		DialogData dialogData = new DialogData();
		dialogData.buttons = new String[] { cancelStr };
		// A compulsory download is not dismissed with back.
		dialogData.cancelable = !updateInfo.isCompel();
		dialogData.message = message;
		dialogData.title = String.format(title, updateInfo.getVersion());
		return dialogData;
	}

	/**
	 * 开始显示下载进度，每秒刷新一次
	 */
	public void startProgress() {
		// The counters are created here, so updateProgress must not be called before
		// startProgress.
		lastBytes = new AtomicLong(0);
		downloadedBytes = new AtomicLong(0);
		updateSpeedText();
		updateSizeText();

		progressBar = (ProgressBar) progressView.findViewById(FtnnRes.RId("dialog_progress_bar"));
		progressBar.setMax(100);
		updateProgressBar();

		timer = new Timer();
		// The first refresh happens one second after start, then once every second.
		timer.schedule(progressTask, 1000, 1000);
	}

	/**
	 * 更新下载进度。
	 * <p>
	 * 进度刷新算法在此方法中完成，而将刷新动作委托给异步。
	 * 
	 * @param downloadedSizeByte 当前下载的字节数
	 */
	public void updateProgress(long downloadedSizeByte) {
		// Seeding lastBytes with the first reported count keeps bytes already present out of the
		// first speed reading. For example, a first report of 5 MB would otherwise show 5120 KB/s.
		if (lastBytes.get() == 0)
			lastBytes.set(downloadedSizeByte);
		downloadedBytes.set(downloadedSizeByte);
	}

	/**
	 * 停止刷新进度，并关闭对话框。
	 */
	public void stopProgress() {
		// The timer is nulled after cancelling, so this is meant to be called once, after
		// startProgress.
		timer.cancel();
		timer = null;
		dismiss();
	}

	/**
	 * Back, or a dismiss without stopProgress, closes the dialog too: the refresh timer ends here.
	 */
	@Override
	protected void onStop() {
		if (timer != null)
			timer.cancel();
	}

	/**
	 * 刷新图标进度、大小进度和速度信息
	 */
	private void refreshProgress() {
		updateProgressBar();
		updateSizeText();
		updateSpeedText();
	}

	private void updateProgressBar() {
		progressBar = (ProgressBar) progressView.findViewById(FtnnRes.RId("dialog_progress_bar"));
		// Integer percent; for example, 1,310,720 of 2,621,440 bytes gives 50. totalBytes must be
		// non-zero.
		progressBar.setProgress((int) (downloadedBytes.longValue() * 100 / totalBytes));
	}

	private void updateSizeText() {
		TextView tv = (TextView) progressView.findViewById(FtnnRes.RId("tv_download_size"));
		// Locale.US keeps a dot as the decimal mark; for example, 1,310,720 bytes with size "2.5"
		// shows "1.25M/2.5M".
		tv.setText(String.format(Locale.US, "%.2fM/%sM", downloadedBytes.doubleValue() / 1024 / 1024,
				sizeText));
	}

	private void updateSpeedText() {
		// Because ticks are one second apart, the byte difference divided by 1024 is in KB/s. For
		// example, 3,145,728 − 2,097,152 gives 1024.
		double speedKB = (downloadedBytes.doubleValue() - lastBytes.doubleValue()) / 1024;
		TextView tv = (TextView) progressView.findViewById(FtnnRes.RId("tv_download_status"));
		tv.setText(String.format("%.0f KB/s", speedKB));
	}

	public interface RetryListener {
		void onRetry();
	}

	public void showRetry(final RetryListener retryListener) {
		leftButton.setVisibility(View.GONE);
		leftListener = null;

		// A retry action is installed only while the right button is hidden, as in the
		// single-button layout with a left listener. A visible right button keeps its existing
		// handler.
		if (rightButton.getVisibility() == View.GONE) {
			rightButton.setVisibility(View.VISIBLE);
			rightButton.setText(FtnnRes.RStringStr("m4399_ope_retry"));
			rightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					FtnnLog.d("DialogLoading", "onPositive btn click in Loading dialog");
					retryListener.onRetry();
				}
			});
		}
	}
}

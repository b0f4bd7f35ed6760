/*
 * Walks a connected recorder through an automatic event-video download. The constructor starts the
 * chain: prepareAutoDownload shows a loading dialog and asks DvrStatus to prepare, then loadRemote
 * fetches the remote events and keeps those MediaDataAccess reports as new. If any are new,
 * showEventList lets the user pick some, and downloadEvents downloads them behind a progress
 * dialog. Each branch that ends the flow, whether success, skip, empty result or failure, calls
 * finishWithSuccessOnUiThread on the activity. The loading dialog field is shared by the steps,
 * and its show and dismiss are posted with runOnUiThread.
 */
package app.dorvera.connect;

import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.quarero.app.common.connect.ConnectingActivity;
import com.quarero.app.common.medialist.beans.MediaItem;
import com.quarero.dcdz.R;

import core.media.app.module.medialist.data.MediaDataAccess;
import core.media.app.module.medialist.data.TaskHandle;
import app.recorder.client.device.media.access.RemoteEventCallback;
import dvr.kit.device.core.common.DvrStatus;
import core.media.kit.dialog.DownloadProgressDialog;
import core.media.kit.dialog.LoadingDialog;
import dvr.kit.base.event.TachographCommands;
import dvr.kit.base.event.report.TachographSender;
import common.util.ToastUtils;

import java.util.Collections;
import java.util.List;

public class EventAutoDownloader {

    /**
     * Owner of every dialog and string lookup here; each ending path finishes it.
     */
    public ConnectingActivity activity;  //activity
    public Handler handler;  //handler
    public LoadingDialog loadingDialog;  //对话框

    //构造函数
    public EventAutoDownloader(ConnectingActivity activity) {
        this.activity = activity;
        // Created on the constructing thread and passed to the download and remote-event
        // callbacks.
        this.handler = new Handler();
        // Starts the whole flow immediately, so constructing an instance is enough to begin.
        prepareAutoDownload();  //自动下载
    }

    //显示事件列表
    public final void showEventList(List<MediaItem> eventList) {
        // Sorts the caller's list in place by MediaItem's natural ordering before it is shown.
        Collections.sort(eventList);
        EventSelectDialog dialog = new EventSelectDialog(activity, eventList, new EventSelectDialog.OnEventActionListener() {
            @Override
            public void onSkip() {
                activity.finishWithSuccessOnUiThread();
            }

            @Override
            public void onDownload(List<MediaItem> items) {
                downloadEvents(items);  //下载事件
            }
        });
        dialog.show();
    }

    //下载事件
    public final void downloadEvents(List<MediaItem> eventList) {
        // Null or empty selection: tells the user there is no event video and ends the flow, with
        // no download started.
        if (eventList == null || eventList.size() == 0) {
            showToast(getStringRes(R.string.no_event_video));
            dismissDialog();
            activity.finishWithSuccessOnUiThread();
            return;
        }
        MediaDataAccess dataAccess = MediaDataAccess.getInstance();
        if (dataAccess == null) {
            Log.d("EventAutoDownloader", "MediaDataAccess is gone!");
            dismissDialog();
            activity.finishWithSuccessOnUiThread();
            return;
        }

        // A one-element array because the anonymous listeners can only capture effectively final
        // locals; the cancel click sets it and onFailed reads it to choose the message.
        final boolean[] cancelled = {false};
        dataAccess.downloadMedia(eventList, true, new MediaDataAccess.MediaDownloadCallback(handler) {
            // Created in onStarted; the later callbacks use it and assume onStarted came first.
            public DownloadProgressDialog dialog;

            @Override
            public void onStarted(List<MediaItem> mediaItemList, final TaskHandle handle) {
                dialog = new DownloadProgressDialog(activity, getStringRes(R.string.downloading_files));
                // Not cancelable, so the cancel button is the only way for the user to stop the
                // download.
                dialog.setCancelable(false);
                dialog.setCancelButton(new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Cancelling sets the flag, stops the task, changes the message to
                        // "canceling" and sends the cancel command to the recorder.
                        cancelled[0] = true;  //取消
                        handle.cancel();
                        dialog.setMessage(R.string.canceling);
                        TachographSender.send(TachographCommands.T_E_WIFI_TACHOGRAPH_DOWNLOAD_CANCEL);
                    }
                });
                dialog.setProgress(0);
                dialog.show();
            }

            @Override
            public void onItemStarted(MediaItem remoteEvent, List<MediaItem> mediaItemList) {
                // Index is zero-based, so the third of five items shows as 3 of 5; an item missing
                // from the list gives -1 and shows as 0.
                int index = mediaItemList.indexOf(remoteEvent);
                dialog.setMessage(getStringFormatted(R.string.downloading_files_, (index + 1), mediaItemList.size()));
                dialog.setProgress(0);
            }

            @Override
            public void onProgress(long downloadSize, long totalSize) {
                // Float math gives whole percentages, e.g. 512 of 2048 bytes gives 25; 0 of 0
                // gives NaN, which casts to 0.
                int percent = (int) (downloadSize * 100.0f / totalSize);
                dialog.setProgress(percent);
            }

            @Override
            public void onSucceeded(List<MediaItem> mediaItemList) {
                showToast(getStringRes(R.string.event_video_download_succeed));
                activity.finishWithSuccessOnUiThread();
            }

            @Override
            public void onFailed(List<MediaItem> failedItemList, List<MediaItem> doneItemList,String msg) {
                // When the user cancelled, the canceled message is shown in place of the task's
                // message; either way the activity is finished afterwards.
                if(doneItemList.size() == 0){
                    if(cancelled[0]){
                        showToast(getStringRes(R.string.download_canceled));
                    } else {
                        showToast(msg);
                    }
                } else {
                    if(cancelled[0]){
                        showToast(getStringRes(R.string.download_canceled));
                    } else {
                        showToast(msg);
                    }
                }
                activity.finishWithSuccessOnUiThread();
            }

            @Override
            public void onFinished() {
                // Closes the loading dialog and then the progress dialog; an exception thrown
                // while dismissing the progress dialog is ignored so cleanup always finishes.
                dismissDialog();
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Returns "" while the activity is null or finishing, so late callbacks do not read resources
     * from a closing activity.
     */
    public final String getStringRes(int strId) {
        if (activity != null && !activity.isFinishing()) {
            return activity.getString(strId);
        }
        return "";
    }

    /**
     * Same guard as getStringRes, with args filling the format placeholders of the resource.
     */
    public final String getStringFormatted(int strId, Object... args) {
        if (activity != null && !activity.isFinishing()) {
            return activity.getString(strId, args);
        }
        return "";
    }

    //自动下载
    public final void prepareAutoDownload() {
        showLoadingDialog();
        DvrStatus.getInstance().prepareAutoDownload(new DvrStatus.PrepareCallback() {
            @Override
            public void onSuccess() {
                Log.d("EventAutoDownloader", "prepareAutoDownload onSuccess");
                loadRemote();  //远程加载
            }

            @Override
            public void onFailed(String errMsg) {
                Log.d("EventAutoDownloader", "prepareAutoDownload onFailure:" + errMsg);
                // An empty error message is not shown, but the flow still ends.
                if (!TextUtils.isEmpty(errMsg)) {
                    showToast(errMsg);
                }
                dismissDialog();
                activity.finishWithSuccessOnUiThread();
            }
        });
    }

    //加载远程
    public final void loadRemote() {
        DvrStatus.getInstance().loadRemoteEvents(new RemoteEventCallback(handler) {
            @Override
            public void onActionSucceed(List<MediaItem> remoteEventList) {
                Log.d("EventAutoDownloader", "loadRemote::onActionSucceed:" + remoteEventList.size());
                // The loading dialog closes before the list or finish, since both branches below
                // end the loading phase.
                dismissDialog();
                MediaDataAccess dataAccess = MediaDataAccess.getInstance();
                if (dataAccess == null) {
                    Log.d("EventAutoDownloader", "MediaDataAccess is gone!");
                    activity.finishWithSuccessOnUiThread();
                    return;
                }
                // Only items MediaDataAccess reports as new are offered; if there are none, the
                // flow ends without a dialog.
                List<MediaItem> newEventList = dataAccess.getNewItems(remoteEventList, true);
                Log.d("EventAutoDownloader", "Total Event:" + remoteEventList.size() + ", new Event:" + newEventList.size());
                if (newEventList.size() > 0) {
                    showEventList(newEventList);
                } else {
                    activity.finishWithSuccessOnUiThread();
                }
            }

            @Override
            public void onActionFailed(String errMsg) {
                // Any failure to list events shows a fixed message, not errMsg.
                showToast(getStringRes(R.string.can_not_get_event_video));
                dismissDialog();
                activity.finishWithSuccessOnUiThread();
            }
        });
    }

    //显示对话框
    public final void showLoadingDialog() {
        // Posted with runOnUiThread so callers need not be on the UI thread; nothing is shown once
        // the activity is finishing.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                if (loadingDialog == null) {
                    // Created lazily once and reused by later calls.
                    loadingDialog = new LoadingDialog(activity);
                }
                // Dismissing first lets a repeated call reuse the same dialog instance rather than
                // stacking another.
                loadingDialog.dismiss();
                loadingDialog.show();
            }
        });
    }

    public final void dismissDialog() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only dismisses a dialog that exists and is showing; exceptions from
                    // dismissing are ignored.
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    //提示
    public void showToast(String title) {
        ToastUtils.show(title);
    }

}

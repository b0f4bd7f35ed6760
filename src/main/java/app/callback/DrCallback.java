/*
 * Adapts the generic DVR device interface in DvrStatus.DeviceCallback to one camera. Connection
 * state goes to DeviceConnector and device commands go to CameraApi. Most flows first put the
 * camera into a required mode through ensureMode0, ensureMode1 or ensureMode2, which call
 * switchCameraMode only when the camera is not already in that mode. The next command is then
 * chained from the success callback. Starting and stopping recording hand off to ModeOneCallback
 * and ModeZeroCallback, which also update the channel count in DeviceConnector. Remote file
 * listing filters the device's list into unlocked videos, locked videos or photos, and the media
 * screens are opened after choosing a tab layout.
 */
package app.callback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.quarero.app.common.medialist.MediaListActivity;
import com.quarero.app.common.medialist.beans.MediaItem;
import com.quarero.app.novatek_bszy_dcdz.eyes.setting.activity.SettingsActivity;
import com.quarero.dcdz.R;

import app.config.CameraProvider;
import app.config.DefaultConfig;
import app.device.connect.CameraApi;
import app.device.connect.DeviceConnector;
import app.ui.tabs.ModeTabsBasic;
import app.ui.tabs.ModeTabsEvent;
import app.ui.tabs.ModeTabsNormal;
import dvr.kit.device.core.common.DvrStatus;
import base.media.load.FileLoadCallback;
import base.media.tabs.MediaTabConfig;
import base.net.protocol.HeartbeatScheduler;
import base.net.protocol.ProtocolHelper;
import base.net.protocol.result.CheckResult;
import base.net.protocol.result.FileListResult;
import base.net.protocol.result.RemoteFile;
import common.camera.CameraInfo;
import common.util.AppHolder;
import common.util.ToastUtils;
import app.kit.base.util.WifiHelper;
import text.escape.EscapeDecoder;

import java.util.ArrayList;
import java.util.List;

public class DrCallback extends DvrStatus.DeviceCallback {

    @Override
    public int deleteFile(String fileName, int cameraId) {
        // Uses the synchronous form of the call, whose result is returned directly; success maps
        // to 1 and anything else to -1.
        return CameraApi.deleteFile(fileName, ProtocolHelper.sync()).isSuccess() ? 1 : -1;
    }

    @Override
    public void loadEventFiles(FileLoadCallback fileLoadCallback) {
        // Event files are the locked videos, which is type 1 in loadRemoteFiles.
        loadRemoteFiles(1, fileLoadCallback);
    }

    @Override
    public void loadRemoteFiles(final int type, final FileLoadCallback fileLoadCallback) {
        // onStart fires before the request, and every path below ends with onFinish, including
        // errors and unsuccessful replies.
        fileLoadCallback.onStart();
        Log.d("DrCallbackImpl", "loadRemoteFiles, type:" + type);
        CameraApi.loadFileList(type,
                new ProtocolHelper<FileListResult>() {
                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        fileLoadCallback.onError(errorMsg);
                        fileLoadCallback.onFinish();
                    }

                    @Override
                    public void onSuccess(FileListResult entity) {
                        // When the reply is not a success, onLoaded is skipped and only onFinish
                        // runs, so the caller receives neither a list nor an error message.
                        if (entity.isSuccess()) {
                            //Get the list
                            List<MediaItem> mediaItemList = new ArrayList<>();

                            for (RemoteFile fileItem : entity.files) {
                                // Type 0 keeps unlocked videos, 1 keeps locked videos and 3 keeps
                                // photos; any other type matches nothing and yields an empty list.
                                // Example: with one locked video and one photo on the device, type
                                // 1 yields just the video.
                                switch (type) {
                                    case 0:
                                        //just normal video
                                        if (!fileItem.isPhoto() && !fileItem.isLocked()) {
                                            mediaItemList.add(fileItem.toMediaItem());
                                        }
                                        break;
                                    case 1:
                                        //just locked
                                        if (!fileItem.isPhoto() && fileItem.isLocked()) {
                                            mediaItemList.add(fileItem.toMediaItem());
                                        }
                                        break;
                                    case 3:
                                        //just picture
                                        if (fileItem.isPhoto()) {
                                            mediaItemList.add(fileItem.toMediaItem());
                                        }
                                        break;
                                }
                            }
                            fileLoadCallback.onLoaded(mediaItemList);
                        }
                        fileLoadCallback.onFinish();
                    }
                });
    }

    @Override
    public void prepareSwitchStorage(final DvrStatus.PrepareCallback callback) {
        // Proceeds only while auto event video is on; otherwise it fails at once with a null
        // reason, on the caller's thread.
        if (DeviceConnector.isAutoEventVideoOn()) {
            // The steps use the synchronous API, so they run in order on a new thread: stop
            // recording, switch storage to "1", then ensure mode 2. The first failure ends the
            // chain, and the callback may be invoked off the calling thread.
            new Thread() {
                @Override
                public void run() {
                    if (CameraApi.stopRecord(ProtocolHelper.sync()).isSuccess()) {
                        //Switch Memory Card
                        if (CameraApi.switchStorage("1", ProtocolHelper.sync()).isSuccess()) {
                            ensureMode2(new DvrStatus.PrepareCallback() {
                                @Override
                                public void onFailed(String reason) {
                                    // The reason from the mode switch is replaced by a fixed
                                    // message.
                                    callback.onFailed("Switch Mode Faled");
                                }

                                @Override
                                public void onSuccess() {
                                    callback.onSuccess();
                                }
                            });
                        } else {
                            callback.onFailed("Switch Storage failed");
                        }
                    } else {
                        callback.onFailed("Stop video record failed");
                    }
                }
            }.start();

        } else {
            callback.onFailed(null);
        }
    }

    @Override
    public boolean supportsRemoteFiles() {
        return true;
    }

    @Override
    public void resetState() {
        SessionState.clear();
    }

    @Override
    public void saveCredentials() {
        DeviceConnector.saveCredentials();
    }

    @Override
    public String getIdentifier() {
        return DefaultConfig.identifier;
    }

    @Override
    public void setDeviceIp(String url) {
        // The value is kept only once deviceInfo is set; before that it is dropped.
        if (null != DeviceConnector.deviceInfo) {
            DeviceConnector.soundIndicator = url;
        }
    }

    @Override
    public void connect() {
        DeviceConnector.connect();
    }

    @Override
    public boolean isAvailable() {
        return DeviceConnector.isAvailable();
    }

    @Override
    public void stopHeartbeat() {
        HeartbeatScheduler.stop();
    }

    @Override
    public void startHeartbeat() {
        HeartbeatScheduler.start(new HeartbeatScheduler.Task() {
            @Override
            public void run() {
                // Each scheduled tick sends one heartbeat synchronously and starts a summary
                // string for the optional debug toast.
                CheckResult checkResult = CameraApi.heartbeat(ProtocolHelper.sync());
                String info = "3016:\n" + checkResult.summary();
                if (!checkResult.isSuccess()) {
                    //if the heartbeat is failed, just disconnected when state is other than -1000
                    if (checkResult.code == -1000) {
                        try {
                            if (!TextUtils.isEmpty(checkResult.message)
                                    && checkResult.message.contains("Machine is not on the network")) {
                                boolean acquired = WifiHelper.getInstance().rebindNetwork();
                                Log.d("DrCallbackImpl", "RebindWifiNetwork:" + acquired);
                                info += "\n>>Rebind Wi-Fi：" + (acquired ? "OK" : "Failed") + "<<";
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Log.d("DrCallbackImpl", "Heartbeat network error. ignore");
                    } else {
                        //disconnected
                        Log.d("DrCallbackImpl", "Heartbeat error. disconnect:" + checkResult.code);
                        disconnect();
                    }
                }

                // The toast, holding the summary plus the rebind outcome when one was tried,
                // appears only while debug info is enabled.
                if (DvrStatus.getInstance().showDebugInfo) {
                    ToastUtils.show(info);
                }
            }
        });
    }

    @Override
    public String getDvrIp() {
        return DeviceConnector.dvrIp;
    }

    @Override
    public void disconnect() {
        DeviceConnector.disconnect();
    }

    @Override
    public boolean isFeatureEnabled() {
        return DefaultConfig.featureEnabled;
    }

    public final void resetRecordState(final DvrStatus.PrepareCallback callback) {
        // onFinish always follows the outcome. A failure is reported with a null reason instead of
        // the switch error.
        ensureMode1(new DvrStatus.PrepareCallback() {
            @Override
            public void onFailed(String reason) {
                //ignore the exception
                callback.onFailed(null);
                callback.onFinish();
            }

            @Override
            public void onSuccess() {
                callback.onSuccess();
                callback.onFinish();
            }
        });
    }

    @Override
    public void sendTrigger(DvrStatus.PrepareCallback callback) {
        // The trigger reply is ignored, and the mode-1 switch starts without waiting for it.
        CameraApi.sendTrigger(ProtocolHelper.noop());
        ensureMode1(callback);
    }

    public final void finishStopRecord(final DvrStatus.PrepareCallback callback) {
        // Whether the format succeeds or fails, resetRecordState returns the camera to mode 1. The
        // callback's result therefore reflects that switch, not the format.
        CameraApi.format(new ProtocolHelper<CheckResult>() {
            @Override
            public void onError(int errorCode, String errorMsg) {
                resetRecordState(callback);
            }

            @Override
            public void onSuccess(CheckResult result) {
                resetRecordState(callback);
            }
        });
    }

    public final void switchCameraMode(int cameraMode, final DvrStatus.PrepareCallback prepare) {
        CameraApi.setMode(cameraMode,
                new ProtocolHelper<CheckResult>() {

                    @Override
                    public void onSuccess(CheckResult result) {
                        // The new mode is recorded only after the device acknowledges it; on
                        // error, connectionMode is left unchanged.
                        DeviceConnector.connectionMode = cameraMode;
                        prepare.onSuccess();
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        prepare.onFailed(errorMsg);
                    }
                });
    }

    @Override
    public DvrStatus.SettingsStatus getSettingsStatus() {
        return DeviceConnector.settingsStatus;
    }

    @Override
    public void requestModeTwo(final DvrStatus.PrepareCallback callback) {
        ensureMode2(new DvrStatus.PrepareCallback() {
            @Override
            public void onFailed(String reason) {
                // Failures are also shown as a toast before being passed on with the original
                // reason.
                ToastUtils.show("Switch Mode fialed, Try again latter!");
                callback.onFailed(reason);
            }

            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
        });
    }

    @Override
    public void resumeRecord() {
        // Only onSuccess is overridden, so recording restarts only once mode 1 is reached, and the
        // start reply is ignored.
        ensureMode1(new DvrStatus.PrepareCallback() {
            @Override
            public void onSuccess() {
                CameraApi.startRecord(ProtocolHelper.noop());
            }
        });
    }

    @Override
    public void stopRecord(DvrStatus.PrepareCallback callback) {
        // Stopping also goes through mode 1 first. ModeZeroCallback then stops recording and, on
        // success, sets the channel count to 0.
        ensureMode1(new ModeZeroCallback(callback));
    }

    @Override
    public void startRecord(DvrStatus.PrepareCallback callback) {
        // After mode 1 is ensured, ModeOneCallback starts recording and sets the channel count to
        // 1 once the start is acknowledged.
        ensureMode1(new ModeOneCallback(callback));
    }

    @Override
    public String getSettingKey(int id) {
        // Maps command IDs to setting keys, and ConfigRequester sends the same IDs. For example,
        // setRecordMode sends 2012, which maps to "record_mode". Unknown IDs such as 3010 return
        // null.
        switch (id) {
            case 9001:
                return "adas";
            case 6001:
                return "parking_mode";
            case 8071:
                return "park_gsensor";
            case 8084:
                return "voice";
            case 8085:
                return "auto_event_video";
            case 8083:
                return "video_encode";
            case 6002:
                return "detect_battery";
            case 8203:
                return "switch_storeage";

            case 2011:
                return "gsensor";
            case 2004:
                return "wdr";
            case 2008:
                return "timestamp";
            case 2002:
                return "video_resolution";
            case 1002:
                return "photo_resolution";
            case 2003:
                return "looping_video";
            case 2007:
                return "sound_indicator";
            case 2012:
                return "record_mode";
            default:
                return null;
        }
    }

    @Override
    public void takePhoto() {
        CameraApi.takePhoto(ProtocolHelper.noop());
    }

    @Override
    public String decodeText(String str) {
        // Side effect: isChecking records whether the last string began with a literal backslash
        // followed by "u". Only such strings go through EscapeDecoder; the rest are returned
        // unchanged.
        DeviceConnector.isChecking = str.startsWith("\\u");
        return DeviceConnector.isChecking ? EscapeDecoder.decode(str) : str;
    }

    @Override
    public void switchChannel(final DvrStatus.PrepareCallback callback) {
        // nextChannelId() is read when the request is built, and the reply only signals success or
        // carries the error message.
        CameraApi.switchChannel(DeviceConnector.nextChannelId(), new ProtocolHelper<CheckResult>() {
            @Override
            public void onError(int errorCode, String errorMsg) {
                callback.onFailed(errorMsg);
            }

            @Override
            public void onSuccess(CheckResult result) {
                callback.onSuccess();
            }
        });
    }

    @Override
    public CameraInfo getCamera(String id) {
        // Returns the secondary camera for every id.
        return CameraProvider.secondary();
    }

    @Override
    public boolean supportsSettings() {
        return true;
    }

    @Override
    public CameraInfo getPrimaryCamera() {
        return CameraProvider.primary();
    }

    @Override
    public void resetCrossLine() {
        DeviceConnector.resetCrossLine();
    }

    public void ensureMode1(DvrStatus.PrepareCallback callback) {
        // If the camera is already in mode 1, onSuccess runs at once on the calling thread with no
        // device request; otherwise the result waits on switchCameraMode. ensureMode0 and
        // ensureMode2 follow the same pattern.
        if (DeviceConnector.isModeOne()) {
            callback.onSuccess();
        } else {
            switchCameraMode(1, callback);
        }
    }

    public void ensureMode0(DvrStatus.PrepareCallback callback) {
        if (DeviceConnector.isModeZero()) {
            callback.onSuccess();
        } else {
            switchCameraMode(0, callback);
        }
    }

    public void ensureMode2(DvrStatus.PrepareCallback callback) {
        if (DeviceConnector.isModeTwo()) {
            callback.onSuccess();
        } else {
            switchCameraMode(2, callback);
        }
    }

    @Override
    public boolean isConnected() {
        return DeviceConnector.isConnected();
    }

    @Override
    public boolean isConnecting() {
        return DeviceConnector.isConnecting();
    }

    @Override
    public boolean isDisconnected() {
        return DeviceConnector.isDisconnected();
    }

    @Override
    public boolean isDisconnecting() {
        return DeviceConnector.isDisconnecting();
    }

    @Override
    public boolean isMultiChannel() {
        return DeviceConnector.multiChannel;
    }

    @Override
    public boolean hasChannels() {
        return DeviceConnector.hasChannels();
    }

    @Override
    public boolean setChannelCount(int count) {
        return DeviceConnector.setChannelCount(count);
    }

    @Override
    public void formatStorage(DvrStatus.PrepareCallback callback) {
        // Refused while hasChannels() is true, with a localized message and without onStart or
        // onFinish. Otherwise the sequence is onStart, switch to mode 0, format, and then back to
        // mode 1 through finishStopRecord, which ends with onFinish.
        if (DeviceConnector.hasChannels()) {
            callback.onFailed(AppHolder.getContext().getString(R.string.stop_record_first));
        } else {
            callback.onStart();
            ensureMode0(new DvrStatus.PrepareCallback() {
                @Override
                public void onFailed(String reason) {
                    // A failed switch to mode 0 ends the flow here, so onFinish must be called
                    // explicitly.
                    callback.onFailed(reason);
                    callback.onFinish();
                }

                @Override
                public void onSuccess() {
                    finishStopRecord(callback);
                }
            });
        }
    }

    @Override
    public void setStorage(int mode, DvrStatus.PrepareCallback callback) {
        // Only mode 1 selects storage "1"; every other value, such as 2, sends "0".
        String code = mode == 1 ? "1" : "0";
        CameraApi.switchStorage(code, new ProtocolHelper<CheckResult>() {
            @Override
            public void onError(int errorCode, String errorMsg) {
                callback.onFailed(errorMsg);
            }

            @Override
            public void onSuccess(CheckResult result) {
                callback.onSuccess();
            }
        });
    }

    @Override
    public void openSettings(Activity activity) {
        activity.startActivity(new Intent(activity, SettingsActivity.class));
    }

    @Override
    public void openRemoteMedia(Context context) {
        Intent intent = new Intent(context, MediaListActivity.class);
        // A null status leaves whichever MediaTabConfig was set before. A status of 0 selects the
        // two-tab basic layout, and any other value selects the event layout with its extra event
        // tab.
        Integer settingTabStatus = getSettingTabStatus();
        if (null != settingTabStatus) {
            if (settingTabStatus == 0) {
                MediaTabConfig.setCurrent(new ModeTabsBasic());
            } else {
                MediaTabConfig.setCurrent(new ModeTabsEvent());
            }
        }
        intent.putExtra("goto_page", 0);
        intent.putExtra("local_mode", false);
        context.startActivity(intent);
    }

    @Override
    public void openLocalMedia(Context context) {
        // Local browsing always uses the three-tab normal layout and opens with local_mode set to
        // true.
        MediaTabConfig.setCurrent(new ModeTabsNormal());
        Intent intent = new Intent(context, MediaListActivity.class);
        intent.putExtra("goto_page", 0);
        intent.putExtra("local_mode", true);
        context.startActivity(intent);
    }

    @Override
    public boolean isNetBridgeEnabled() {
        return DeviceConnector.netBridgeEnabled;
    }

    @Override
    public String getDeviceName() {
        return DeviceConnector.getDeviceName();
    }

    @Override
    public boolean needsManualPairing() {
        return false;
    }

    @Override
    public boolean canBrowseMedia() {
        // Browsing is blocked under the same hasChannels() condition that refuses formatStorage
        // and canChangeSettings.
        return !DeviceConnector.hasChannels();
    }

    @Override
    public boolean canChangeSettings() {
        return !DeviceConnector.hasChannels();
    }
}

/*
 * Device settings screen for a connected camera. It shows each setting's current value, lets the
 * user pick a new one, sends it through one ConfigRequester, and redraws from values cached in
 * DeviceConnector's static fields. A tap goes through onClick to a show...Dialog method, which
 * lists display labels for a setting key, maps the chosen position to the matching raw value,
 * shows a loading indicator and sends the request with a ConfigCallback. The callback moves to the
 * UI thread, hides loading, lets its onSuccess override write the value into DeviceConnector, then
 * calls refreshUi, so a row changes only after the device accepts the change. Format, factory
 * reset and Wi-Fi changes go through confirmation dialogs, and reset and Wi-Fi changes end in a
 * notice that disconnects from the device.
 */
package com.quarero.app.novatek_bszy_dcdz.eyes.setting.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.quarero.dcdz.R;

import android.widget.Toast;
import lib.dvr.common.util.ClickUtils;
import lib.dvr.device.base.app.BaseDeviceActivity;
import dvr.kit.device.core.common.DvrStatus;
import base.net.protocol.ProtocolHelper;
import base.net.protocol.result.CheckResult;
import app.ui.config.ConfigRequester;
import app.device.connect.DeviceConnector;

import java.util.List;

public class SettingsActivity extends BaseDeviceActivity {

    /**
     * One requester serves every setting change on this screen. Each call gets a fresh
     * ConfigCallback, so the outcome of a request is handled by its own callback object rather
     * than by shared state here.
     */
    public ConfigRequester configRequester = new ConfigRequester();

    /**
     * Value TextViews assigned in bindViews. refreshUi writes into them, and each dialog reads its
     * row's current text to preselect an option, so bindViews has to run before either of those.
     */
    public TextView wifiSsidNow, videoResolutionView, photoResolutionView, gsensorView, parkGsensorView, parkingModeView,
            recordLoopView, detectBatteryView, soundIndicatorView, wdrView, adasView, voiceView, eventVideoView,
            crossLinesView, autoRecordView, moveObserveView, videoEncodeView, timeWatermarkView, versionView;

    // 各设置项的标题文字
    public String videoResolutionTitle, photoResolutionTitle, gsensorTitle, parkGsensorTitle, parkingModeTitle,
            recordLoopTitle, detectBatteryTitle, soundIndicatorTitle, wdrTitle, adasTitle, voiceTitle, eventVideoTitle,
            crossLinesTitle, timeWatermarkTitle, videoEncodeTitle;

    /**
     * 隐藏设备功能不支持的参数卡片
     */
    public final void hideUnsupportedItems() {
        // Only these seven rows depend on the device capability; every other row stays visible
        // whatever the device reports. Each feature id here is the same key that row's dialog uses
        // for its options, and rl_auto_record is tied to "record_mode".
        hideViewIfUnsupported(R.id.rl_parking_mode, "parking_mode");
        hideViewIfUnsupported(R.id.rl_detect_battery, "detect_battery");
        hideViewIfUnsupported(R.id.rl_adas, "adas");
        hideViewIfUnsupported(R.id.rl_voice, "voice");
        hideViewIfUnsupported(R.id.rl_auto_record, "record_mode");
        hideViewIfUnsupported(R.id.rl_video_encode, "video_encode");
        hideViewIfUnsupported(R.id.rl_event_video, "auto_event_video");
    }

    /**
     * Precondition: DeviceConnector.deviceInfo and its capability are non-null. Rows are only ever set
     * to GONE, never shown again, so a row stays hidden for the life of this activity.
     */
    public final void hideViewIfUnsupported(int viewId, String featureId) {
        // findViewById searches this activity's content view, so every id passed in must belong to
        // the settings_novatek_dcdz_activity layout. A supported feature leaves the row's
        // visibility untouched rather than setting it visible.
        if (!DeviceConnector.deviceInfo.capability.isSupported(featureId)) {
            findViewById(viewId).setVisibility(View.GONE);
        }
    }

    /**
     * Must run after setContentView, because before that findViewById finds nothing and every
     * field would stay null. The rows passed here are the 22 that onClick handles, each with its
     * own case.
     */
    public final void bindViews() {
        setOnClickListeners(findViewById(R.id.rl_sync_time), findViewById(R.id.rl_video_Resolution), findViewById(R.id.rl_photo_Resolution),
                findViewById(R.id.rl_gsensor), findViewById(R.id.rl_parking_mode), findViewById(R.id.rl_record_loop),
                findViewById(R.id.rl_detect_battery), findViewById(R.id.rl_sound_indicator), findViewById(R.id.rl_wdr),
                findViewById(R.id.rl_time_watermark), findViewById(R.id.rl_adas), findViewById(R.id.rl_voice),
                findViewById(R.id.rl_event_video), findViewById(R.id.rl_cross_lines), findViewById(R.id.rl_video_encode),
                findViewById(R.id.rl_wifi_ssid), findViewById(R.id.rl_wifi_pwd), findViewById(R.id.rl_park_gsensor),
                findViewById(R.id.rl_auto_record), findViewById(R.id.rl_move_observe), findViewById(R.id.rl_format),
                findViewById(R.id.rl_factory_reset));

        // 文本值书写
        wifiSsidNow = findViewById(R.id.tv_wifi_ssid_now);
        videoResolutionView = findViewById(R.id.tv_video_Resolution);
        photoResolutionView = findViewById(R.id.tv_photo_Resolution);
        recordLoopView = findViewById(R.id.tv_record_loop);
        gsensorView = findViewById(R.id.tv_gsensor);
        videoEncodeView = findViewById(R.id.tv_video_encode);
        detectBatteryView = findViewById(R.id.tv_detect_battery);
        parkingModeView = findViewById(R.id.tv_parking_mode);
        parkGsensorView = findViewById(R.id.tv_park_gsensor);
        soundIndicatorView = findViewById(R.id.tv_sound_indicator);
        wdrView = findViewById(R.id.tv_wdr);
        adasView = findViewById(R.id.tv_adas);
        voiceView = findViewById(R.id.tv_voice);
        eventVideoView = findViewById(R.id.tv_event_video);
        crossLinesView = findViewById(R.id.tv_cross_lines);
        autoRecordView = findViewById(R.id.tv_auto_record);
        moveObserveView = findViewById(R.id.tv_move_observe);
        timeWatermarkView = findViewById(R.id.tv_time_watermark);
        // The version view only receives text; no row for it is passed to setOnClickListeners
        // above, so it has no dialog.
        versionView = findViewById(R.id.tv_version);
    }

    @Override
    public void onClick(View view) {
        // When ClickUtils.isFastClick() returns true, the tap is dropped before any dialog opens
        // or any request is sent.
        if (ClickUtils.isFastClick())
            return;
        // Dispatches by row id. Each row registered in bindViews has a case, and any other id
        // falls through the switch and does nothing.
        switch (view.getId()) {
            case R.id.rl_sync_time:
                syncTime();
                break;
            case R.id.rl_video_Resolution:
                showVideoResolutionDialog();
                break;
            case R.id.rl_photo_Resolution:
                showPhotoResolutionDialog();
                break;
            case R.id.rl_gsensor:
                showGsensorDialog();
                break;
            case R.id.rl_park_gsensor:
                showParkGsensorDialog();
                break;
            case R.id.rl_parking_mode:
                showParkingModeDialog();
                break;
            case R.id.rl_record_loop:
                showLoopRecordDialog();
                break;
            case R.id.rl_detect_battery:
                showDetectBatteryDialog();
                break;
            case R.id.rl_sound_indicator:
                showSoundIndicatorDialog();
                break;
            case R.id.rl_wdr:
                showWdrDialog();
                break;
            case R.id.rl_adas:
                showAdasDialog();
                break;
            case R.id.rl_voice:
                showVoiceDialog();
                break;
            case R.id.rl_event_video:
                showEventVideoDialog();
                break;
            case R.id.rl_cross_lines:
                showCrossLinesDialog();
                break;
            case R.id.rl_auto_record:
                showRecordModeDialog();
                break;
            case R.id.rl_move_observe:
                showMoveObserveDialog();
                break;
            case R.id.rl_wifi_ssid:
                showWifiSsidDialog();
                break;
            case R.id.rl_wifi_pwd:
                showWifiPwdDialog();
                break;
            case R.id.rl_time_watermark:
                showTimeWatermarkDialog();
                break;
            case R.id.rl_video_encode:
                showVideoEncodeDialog();
                break;
            case R.id.rl_format:
                showFormatDialog();
                break;
            case R.id.rl_factory_reset:
                showResetDialog();
                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Layout and view lookups come before super.onCreate. If the base activity calls back into
        // refreshUi or another override while it starts, the TextView fields are already set;
        // moving bindViews after super.onCreate would leave them null at that point.
        setContentView(R.layout.settings_novatek_dcdz_activity);
        bindViews();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Public, taking one View, which is the signature a layout's android:onClick attribute calls.
     * It routes to the same back handling as the system back button.
     */
    public void clickBack(View view) {
        onBackPressed();
    }

    /*
      Novatek 参数设置弹窗列表
     */

    /**
     * 系统同步时间
     */
    public final void syncTime() {
        // Uses a plain ConfigCallback, so the user gets a success or failure toast. No
        // DeviceConnector field is written, so the following refreshUi redraws the same values.
        showLoading();
        configRequester.syncTime(new ConfigCallback());
    }

    /**
     * 视频分辨率
     */
    public final void showVideoResolutionDialog() {
        // Display labels for the key. An empty list means there is nothing to offer, so no dialog
        // opens and no request is sent.
        List<String> formats = getOptionLabels("video_resolution");
        if (formats.size() == 0)
            return;
        // Preselects by matching the row's current text against the labels. Text that matches no
        // label gives -1 from indexOf.
        int selectedIndex = formats.indexOf(videoResolutionView.getText().toString());

        // The title cached by refreshUi wins. It is null before the first refreshUi, or whenever
        // the config had no title, and then the string resource is used.
        String title = (videoResolutionTitle == null ? getString(R.string.setting_video) : videoResolutionTitle);
        showSingleChoiceDialog(title, formats, selectedIndex, new BaseDeviceActivity.OnItemSelectedListener() {

            @Override
            public void onItemSelected(final DialogInterface dialog, int which) {
                // Raw values are fetched only on selection and indexed by the same position as the
                // labels, so the two lists must share order and length. For example, picking the
                // second label sends the second value. A value list shorter than the label list
                // makes get throw.
                final List<String> formatInner = getOptionValues("video_resolution");
                // With no value list, nothing is sent and no loading is shown, but the chooser
                // still closes below.
                if (formatInner != null) {
                    showLoading();
                    final String format = formatInner.get(which);
                    // (true, true) gives a success toast plus the code-specific error messages of
                    // onError. The default callback used by most other rows shows only the generic
                    // failure toast.
                    configRequester.setVideoResolution(format, new ConfigCallback(true, true) {
                        @Override
                        public void onSuccess() {
                            // Runs on the UI thread from successRunnable, before refreshUi, so the
                            // row redraws with this value. On failure the field keeps its old
                            // value.
                            DeviceConnector.videoResolution = format;
                        }
                    });
                }
                // Closes the chooser right away; the loading indicator covers the wait for the
                // device's reply.
                dialog.dismiss();

            }
        });
    }

    /**
     * 照片分辨率
     */
    public final void showPhotoResolutionDialog() {
        List<String> formats = getOptionLabels("photo_resolution");
        if (formats.size() == 0)
            return;
        int selectedIndex = formats.indexOf(photoResolutionView.getText().toString());

        String title = (photoResolutionTitle == null ? getString(R.string.setting_photo_novatek) : photoResolutionTitle);
        showSingleChoiceDialog(title, formats, selectedIndex, new BaseDeviceActivity.OnItemSelectedListener() {

            @Override
            public void onItemSelected(final DialogInterface dialog, int which) {
                final List<String> formatInner = getOptionValues("photo_resolution");
                if (formatInner != null) {
                    showLoading();
                    final String format = formatInner.get(which);
                    // Default callback: any error shows only the generic set_fail toast, unlike
                    // the video resolution row.
                    configRequester.setPhotoResolution(format, new ConfigCallback() {
                        @Override
                        public void onSuccess() {
                            // This is the field refreshUi maps back to a label for the photo row,
                            // so writing it here makes the new choice show after the redraw.
                            DeviceConnector.photoResolution = format;
                        }
                    });
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * 重力感应
     */
    public final void showGsensorDialog() {
        List<String> formats = getOptionLabels("gsensor");
        if (formats.size() == 0)
            return;
        int selectedIndex = formats.indexOf(gsensorView.getText().toString());

        // Same label-to-value pattern as the video resolution row, keyed by "gsensor".
        String title = (gsensorTitle == null ? getString(R.string.setting_gsensor_novatek) : gsensorTitle);
        showSingleChoiceDialog(title, formats, selectedIndex, new BaseDeviceActivity.OnItemSelectedListener() {

            @Override
            public void onItemSelected(final DialogInterface dialog, int which) {
                final List<String> formatInner = getOptionValues("gsensor");
                if (formatInner != null) {
                    showLoading();
                    final String format = formatInner.get(which);
                    configRequester.setGsensor(format, new ConfigCallback() {
                        @Override
                        public void onSuccess() {
                            // Updates the cached value read back by refreshUi for the gsensor row.
                            DeviceConnector.gsensor = format;
                        }
                    });
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * 停车重力感应
     */
    public final void showParkGsensorDialog() {
        List<String> formats = getOptionLabels("park_gsensor");
        if (formats.size() == 0)
            return;
        int selectedIndex = formats.indexOf(parkGsensorView.getText().toString());

        // The parking G-sensor row has its own key and its own DeviceConnector field, separate
        // from the driving gsensor above.
        String title = (parkGsensorTitle == null ? getString(R.string.setting_park_gsensor_novatek) : parkGsensorTitle);
        showSingleChoiceDialog(title, formats, selectedIndex, new BaseDeviceActivity.OnItemSelectedListener() {

            @Override
            public void onItemSelected(final DialogInterface dialog, int which) {
                final List<String> formatInner = getOptionValues("park_gsensor");
                if (formatInner != null) {
                    showLoading();
                    final String format = formatInner.get(which);
                    configRequester.setParkGsensor(format, new ConfigCallback() {
                        @Override
                        public void onSuccess() {
                            // Writes parkGsensor only; the gsensor field is left as it was.
                            DeviceConnector.parkGsensor = format;
                        }
                    });
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * 停车录影模式
     */
    public final void showParkingModeDialog() {
        // This row can be hidden by hideUnsupportedItems, in which case it cannot be tapped and
        // this dialog does not open.
        List<String> formats = getOptionLabels("parking_mode");
        if (formats.size() == 0)
            return;
        int selectedIndex = formats.indexOf(parkingModeView.getText().toString());

        String title = (parkingModeTitle == null ? getString(R.string.setting_parking_mode) : parkingModeTitle);
        showSingleChoiceDialog(title, formats, selectedIndex, new BaseDeviceActivity.OnItemSelectedListener() {

            @Override
            public void onItemSelected(final DialogInterface dialog, int which) {
                final List<String> formatInner = getOptionValues("parking_mode");
                if (formatInner != null) {
                    showLoading();
                    final String format = formatInner.get(which);
                    configRequester.setParkingMode(format, new ConfigCallback() {
                        @Override
                        public void onSuccess() {
                            DeviceConnector.parkingMode = format;
                        }
                    });
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * 循环录影
     */
    public final void showLoopRecordDialog() {
        // The key is "looping_video", while the view and title fields use the recordLoop names;
        // refreshUi reads the same key for this row.
        List<String> formats = getOptionLabels("looping_video");
        if (formats.size() == 0)
            return;
        int selectedIndex = formats.indexOf(recordLoopView.getText().toString());

        String title = (recordLoopTitle == null ? getString(R.string.setting_record_loop_novatek) : recordLoopTitle);
        showSingleChoiceDialog(title, formats, selectedIndex, new BaseDeviceActivity.OnItemSelectedListener() {

            @Override
            public void onItemSelected(final DialogInterface dialog, int which) {
                final List<String> formatInner = getOptionValues("looping_video");
                if (formatInner != null) {
                    showLoading();
                    final String format = formatInner.get(which);
                    configRequester.setLoopingVideo(format, new ConfigCallback() {
                        @Override
                        public void onSuccess() {
                            // Stored under loopingVideo, the field refreshUi passes with
                            // "looping_video" to getOptionLabel.
                            DeviceConnector.loopingVideo = format;
                        }
                    });
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * 外电侦测
     */
    public final void showDetectBatteryDialog() {
        // Another capability-gated row: it is hidden when "detect_battery" is not supported.
        List<String> formats = getOptionLabels("detect_battery");
        if (formats.size() == 0)
            return;
        int selectedIndex = formats.indexOf(detectBatteryView.getText().toString());

        String title = (detectBatteryTitle == null ? getString(R.string.setting_detect_battery) : detectBatteryTitle);
        showSingleChoiceDialog(title, formats, selectedIndex, new BaseDeviceActivity.OnItemSelectedListener() {

            @Override
            public void onItemSelected(final DialogInterface dialog, int which) {
                final List<String> formatInner = getOptionValues("detect_battery");
                if (formatInner != null) {
                    showLoading();
                    final String format = formatInner.get(which);
                    configRequester.setDetectBattery(format, new ConfigCallback() {
                        @Override
                        public void onSuccess() {
                            DeviceConnector.detectBattery = format;
                        }
                    });
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * 声音提示
     */
    public final void showSoundIndicatorDialog() {
        // Keyed by "sound_indicator"; it is a separate setting from the "voice" row below.
        List<String> formats = getOptionLabels("sound_indicator");
        if (formats.size() == 0)
            return;
        int selectedIndex = formats.indexOf(soundIndicatorView.getText().toString());

        String title = (soundIndicatorTitle == null ? getString(R.string.setting_sound_indicator) : soundIndicatorTitle);
        showSingleChoiceDialog(title, formats, selectedIndex, new BaseDeviceActivity.OnItemSelectedListener() {

            @Override
            public void onItemSelected(final DialogInterface dialog, int which) {
                final List<String> formatInner = getOptionValues("sound_indicator");
                if (formatInner != null) {
                    showLoading();
                    final String format = formatInner.get(which);
                    configRequester.setSoundIndicator(format, new ConfigCallback() {
                        @Override
                        public void onSuccess() {
                            DeviceConnector.soundIndicator = format;
                        }
                    });
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * 宽动态
     */
    public final void showWdrDialog() {
        // Same pattern, keyed by "wdr", with a default callback that shows success and failure
        // toasts.
        List<String> formats = getOptionLabels("wdr");
        if (formats.size() == 0)
            return;
        int selectedIndex = formats.indexOf(wdrView.getText().toString());

        String title = (wdrTitle == null ? getString(R.string.setting_wdr) : wdrTitle);
        showSingleChoiceDialog(title, formats, selectedIndex, new BaseDeviceActivity.OnItemSelectedListener() {

            @Override
            public void onItemSelected(final DialogInterface dialog, int which) {
                final List<String> formatInner = getOptionValues("wdr");
                if (formatInner != null) {
                    showLoading();
                    final String format = formatInner.get(which);
                    configRequester.setWdr(format, new ConfigCallback() {
                        @Override
                        public void onSuccess() {
                            DeviceConnector.wdr = format;
                        }
                    });
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * ADAS
     */
    public final void showAdasDialog() {
        // The ADAS row is capability-gated and, like video resolution and video encode, uses the
        // detailed error callback.
        List<String> formats = getOptionLabels("adas");
        if (formats.size() == 0)
            return;
        int selectedIndex = formats.indexOf(adasView.getText().toString());

        String title = (adasTitle == null ? getString(R.string.setting_item_adas) : adasTitle);
        showSingleChoiceDialog(title, formats, selectedIndex, new BaseDeviceActivity.OnItemSelectedListener() {

            @Override
            public void onItemSelected(final DialogInterface dialog, int which) {
                final List<String> formatInner = getOptionValues("adas");
                if (formatInner != null) {
                    showLoading();
                    final String format = formatInner.get(which);
                    // A failure here shows the code-specific message from onError rather than the
                    // generic toast.
                    configRequester.setAdasEnabled(format, new ConfigCallback(true, true) {
                        @Override
                        public void onSuccess() {
                            DeviceConnector.adas = format;
                        }
                    });
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * 提示音
     */
    public final void showVoiceDialog() {
        // Keyed by "voice"; the row is hidden when that feature is not supported.
        List<String> formats = getOptionLabels("voice");
        if (formats.size() == 0)
            return;
        int selectedIndex = formats.indexOf(voiceView.getText().toString());

        String title = (voiceTitle == null ? getString(R.string.setting_item_voice) : voiceTitle);
        showSingleChoiceDialog(title, formats, selectedIndex, new BaseDeviceActivity.OnItemSelectedListener() {

            @Override
            public void onItemSelected(final DialogInterface dialog, int which) {
                final List<String> formatInner = getOptionValues("voice");
                if (formatInner != null) {
                    showLoading();
                    final String format = formatInner.get(which);
                    configRequester.setVoice(format, new ConfigCallback() {
                        @Override
                        public void onSuccess() {
                            DeviceConnector.voice = format;
                        }
                    });
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * 事件录影
     */
    public final void showEventVideoDialog() {
        // The key is "auto_event_video" for both the labels and the capability check that can hide
        // this row.
        List<String> formats = getOptionLabels("auto_event_video");
        if (formats.size() == 0)
            return;
        int selectedIndex = formats.indexOf(eventVideoView.getText().toString());

        String title = (eventVideoTitle == null ? getString(R.string.setting_item_event_video) : eventVideoTitle);
        showSingleChoiceDialog(title, formats, selectedIndex, new BaseDeviceActivity.OnItemSelectedListener() {

            @Override
            public void onItemSelected(final DialogInterface dialog, int which) {
                final List<String> formatInner = getOptionValues("auto_event_video");
                if (formatInner != null) {
                    showLoading();
                    final String format = formatInner.get(which);
                    configRequester.setAutoEventVideo(format, new ConfigCallback() {
                        @Override
                        public void onSuccess() {
                            DeviceConnector.autoEventVideo = format;
                        }
                    });
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * 移动侦测
     */
    public final void showMoveObserveDialog() {
        List<String> formats = getOptionLabels("move_observe");
        if (formats.size() == 0)
            return;
        int selectedIndex = formats.indexOf(moveObserveView.getText().toString());

        // Fixed title with no cached override, because refreshUi stores no title for this row.
        String title = getString(R.string.setting_motion_detect);
        showSingleChoiceDialog(title, formats, selectedIndex, new BaseDeviceActivity.OnItemSelectedListener() {

            @Override
            public void onItemSelected(final DialogInterface dialog, int which) {
                final List<String> formatInner = getOptionValues("move_observe");
                if (formatInner != null) {
                    showLoading();
                    final String format = formatInner.get(which);
                    configRequester.setMoveObserve(format, new ConfigCallback() {
                        @Override
                        public void onSuccess() {
                            // The written value is the one refreshUi shows through
                            // getOptionLabel("move_observe", ...).
                            DeviceConnector.moveObserve = format;
                        }
                    });
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * 录影模式
     */
    public final void showRecordModeDialog() {
        List<String> formats = getOptionLabels("record_mode");
        if (formats.size() == 0)
            return;
        int selectedIndex = formats.indexOf(autoRecordView.getText().toString());

        // Like the motion row, the title always comes from a string resource; refreshUi caches
        // none for "record_mode".
        String title = getString(R.string.setting_auto_record);
        showSingleChoiceDialog(title, formats, selectedIndex, new BaseDeviceActivity.OnItemSelectedListener() {

            @Override
            public void onItemSelected(final DialogInterface dialog, int which) {
                final List<String> formatInner = getOptionValues("record_mode");
                if (formatInner != null) {
                    showLoading();
                    final String format = formatInner.get(which);
                    configRequester.setRecordMode(format, new ConfigCallback() {
                        @Override
                        public void onSuccess() {
                            DeviceConnector.recordMode = format;
                        }
                    });
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * 辅助线
     */
    public final void showCrossLinesDialog() {
        List<String> formats = getOptionLabels("cross_lines");
        if (formats.size() == 0)
            return;
        int selectedIndex = formats.indexOf(crossLinesView.getText().toString());

        String title = (crossLinesTitle == null ? getString(R.string.setting_item_cross_lines) : crossLinesTitle);
        showSingleChoiceDialog(title, formats, selectedIndex, new BaseDeviceActivity.OnItemSelectedListener() {

            @Override
            public void onItemSelected(final DialogInterface dialog, int which) {
                final List<String> formatInner = getOptionValues("cross_lines");
                if (formatInner != null) {
                    showLoading();
                    final String format = formatInner.get(which);
                    configRequester.setCrossLines(format, new ConfigCallback() {
                        @Override
                        public void onSuccess() {
                            // The DeviceConnector field is crossLine, singular, while the key is
                            // "cross_lines"; refreshUi reads the same field.
                            DeviceConnector.crossLine = format;
                        }
                    });
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * 时间水印
     */
    public final void showTimeWatermarkDialog() {
        // The time watermark row uses the "timestamp" key for labels, values and its title.
        List<String> formats = getOptionLabels("timestamp");
        if (formats.size() == 0)
            return;
        int selectedIndex = formats.indexOf(timeWatermarkView.getText().toString());

        String title = (timeWatermarkTitle == null ? getString(R.string.setting_time_watermark) : timeWatermarkTitle);
        showSingleChoiceDialog(title, formats, selectedIndex, new BaseDeviceActivity.OnItemSelectedListener() {

            @Override
            public void onItemSelected(final DialogInterface dialog, int which) {
                final List<String> formatInner = getOptionValues("timestamp");
                if (formatInner != null) {
                    showLoading();
                    final String format = formatInner.get(which);
                    configRequester.setTimestamp(format, new ConfigCallback() {
                        @Override
                        public void onSuccess() {
                            // Stored in DeviceConnector.timestamp, the field refreshUi reads for
                            // the watermark row.
                            DeviceConnector.timestamp = format;
                        }
                    });
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * 视频编码，选择值为 "1" 时先弹出 H.265 提示
     */
    public final void showVideoEncodeDialog() {
        List<String> formats = getOptionLabels("video_encode");
        if (formats.size() == 0)
            return;
        int selectedIndex = formats.indexOf(videoEncodeView.getText().toString());

        String title = (videoEncodeTitle == null ? getString(R.string.setting_video_encode) : videoEncodeTitle);
        showSingleChoiceDialog(title, formats, selectedIndex, new BaseDeviceActivity.OnItemSelectedListener() {

            @Override
            public void onItemSelected(final DialogInterface dialog, int which) {
                final List<String> formatInner = getOptionValues("video_encode");
                if (formatInner != null) {
                    // Unlike the other rows, loading is not shown here yet; in the "1" branch it
                    // starts only after the user confirms the note.
                    final String format = formatInner.get(which);
                    // Only the raw value "1" needs a second confirmation with the H.265 note. Any
                    // other value is sent at once in the else branch.
                    if ("1".equals(format)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                        builder.setMessage(R.string.video_encode_h265_note);
                        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel sends nothing, so DeviceConnector.videoEncode and the
                                // row's label stay as they were.
                                dialog.dismiss();
                            }
                        });
                        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {


                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showLoading();
                                // Same callback as the direct branch, so both paths end with the
                                // same toast, field write and redraw.
                                configRequester.setVideoEncode(format, new ConfigCallback(true, true) {

                                    @Override
                                    public void onSuccess() {
                                        DeviceConnector.videoEncode = format;
                                    }
                                });
                                dialog.dismiss();
                            }
                        });
                        // This note opens while the chooser is still showing, and the chooser is
                        // then dismissed at the end of onItemSelected. The note keeps its own
                        // reference to format, so it does not need the chooser.
                        builder.create().show();
                    } else {
                        showLoading();
                        configRequester.setVideoEncode(format, new ConfigCallback(true, true) {

                            @Override
                            public void onSuccess() {
                                DeviceConnector.videoEncode = format;
                            }
                        });
                    }
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * 选择要格式化的存储卡，并格式化
     */
    public final void showFormatDialog() {

        // With eMMC support the user first picks a target; otherwise the chooser is skipped.
        if (DvrStatus.getInstance().supportsEmmc()) {
            // The position in this array becomes the value sent, so reordering these three strings
            // changes which storage is formatted.
            String[] items = new String[]{
                    getString(R.string.sdcard),
                    getString(R.string.emmc),
                    getString(R.string.sdcard_emmc)
            };
            new AlertDialog.Builder(this)
                    .setTitle(R.string.choose_card_to_format)
                    .setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Example: tapping the third item (which = 2) passes "3" to the
                            // confirmation.
                            dialog.dismiss();
                            // The camera numbers them from 1, the memory card being 1 as below.
                            showFormatConfirm(String.valueOf(which + 1));
                        }
                    }).setCancelable(true).show();
        } else {
            // Without eMMC, the confirmation opens directly with the memory card value.
            showFormatConfirm("1");
        }
    }

    /**
     * Nothing is sent until OK is pressed; Cancel only closes. value reaches formatStorage
     * unchanged.
     */
    public final void showFormatConfirm(final String value) {
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
        builder.setMessage(R.string.setting_format_message);
        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showLoading();
                // Default callback: success or failure toast only. No DeviceConnector field
                // changes, so refreshUi redraws the same values.
                configRequester.formatStorage(value, new ConfigCallback());
            }
        });
        builder.create().show();
    }

    /**
     * 显示复位警告
     */
    public final void showResetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
        builder.setMessage(R.string.setting_reset_message);
        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                showLoading();
                // showResult false silences both the success and the generic failure toasts. With
                // showErrorDetail false, an error only hides loading and redraws, and success is
                // reported through the reconnect notice instead.
                configRequester.factoryReset(new ConfigCallback(false) {

                    @Override
                    public void onSuccess() {
                        // Called from successRunnable after hideLoading and before refreshUi, so
                        // this notice is built on the UI thread.
                        showResetNotice(true);
                    }
                });
                // The warning closes as soon as the request is sent; the loading indicator stays
                // until the reply arrives.
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    public final void showWifiSsidDialog() {
        // Prefilled with the SSID the row currently shows, which refreshUi took from
        // DeviceConnector.ssid.
        showEditDialog(getString(R.string.setting_wifi_ssid_novatek), wifiSsidNow.getText().toString(), getString(R.string.setting_wifi_ssid_hit),
                new OnInputListener() {

                    @Override
                    public void onInput(DialogInterface dialog, String name) {
                        dialog.dismiss();
                        showLoading();
                        // The success override writes nothing to DeviceConnector.ssid, so
                        // refreshUi keeps showing the old SSID. The notice then leads to a
                        // disconnect.
                        configRequester.setWifiSsid(name, new ConfigCallback() {

                            @Override
                            public void onSuccess() {
                                showResetNotice(false);
                            }
                        });
                    }

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                });
    }

    public final void showWifiPwdDialog() {
        // Unlike the SSID dialog, no current value is passed in; the user types the new password.
        showInputDialog(getString(R.string.setting_wifi_pwd_novatek), getString(R.string.setting_input_new_pwd),
                new OnInputListener() {

                    @Override
                    public void onInput(DialogInterface dialog, String password) {
                        dialog.dismiss();
                        showLoading();
                        // On success the same Wi-Fi notice as the SSID change opens. A failure
                        // shows the generic toast and leaves the user connected.
                        configRequester.setWifiPassword(password, new ConfigCallback() {

                            @Override
                            public void onSuccess() {
                                showResetNotice(false);
                            }
                        });
                    }

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * reset true picks the factory-reset message and false the Wi-Fi message; both lead to the
     * same disconnect.
     */
    public final void showResetNotice(boolean reset) {
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
        builder.setMessage(reset ? R.string.setting_reset_reconnect_notice : R.string.setting_wifi_reconnect_notice);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showLoading();
                // Sends one check request, and both outcomes disconnect and hide loading. Neither
                // the CheckResult nor the error code is examined.
                configRequester.check(new ProtocolHelper<CheckResult>() {
                    @Override
                    public void onError(int code, String msg) {
                        DeviceConnector.disconnect();
                        hideLoading();
                    }

                    @Override
                    public void onSuccess(CheckResult result) {
                        DeviceConnector.disconnect();
                        hideLoading();
                    }
                });
            }
        });
        Dialog dialog = builder.create();
        // Not cancelable, so back and outside taps cannot dismiss it. OK is the only way out, and
        // it always ends in a disconnect.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * TextUtils.isEmpty is true for both null and "", so a setting without a configured title
     * keeps the label from the layout.
     */
    public final void setTextIfPresent(int viewId, String s) {
        if (TextUtils.isEmpty(s))
            return;
        TextView view = findViewById(viewId);
        view.setText(s);
    }


    /**
     * Redraws every row from the values cached in DeviceConnector. It runs after each set request,
     * whether it succeeded or failed. Titles are cached in the *Title fields so the dialogs can
     * reuse them; a null title makes a dialog use its string resource instead.
     */
    @Override
    public void refreshUi() {

        // Skipped while the activity is finishing or before any device info exists. Everything
        // below dereferences DeviceConnector.deviceInfo.
        if (isFinishing()) {
            return;
        }
        if (DeviceConnector.deviceInfo == null) {
            return;
        }

        // 检测状态下，将设备能力应用到设置项配置
        if (DeviceConnector.isChecking && DeviceConnector.deviceInfo.capability != null) {
            // Done ahead of the getTitle calls below on the same settingConfig, and only while
            // DeviceConnector reports a check in progress.
            settingConfig.setCapability(DeviceConnector.deviceInfo.capability);
        }
        // 隐藏设备功能不支持的参数卡片
        hideUnsupportedItems();

        // Each row below reads its DeviceConnector field, and the matching dialog's onSuccess
        // writes that same field.
        wifiSsidNow.setText(DeviceConnector.ssid);

        // Pattern for each row: cache the title for the dialog, show it if non-empty, then map the
        // stored raw value to its display label. The dialog later finds that same label text in
        // its list to preselect it.
        videoResolutionTitle = settingConfig.getTitle("video_resolution");
        setTextIfPresent(R.id.tv_video_resolution_title, videoResolutionTitle);
        videoResolutionView.setText(getOptionLabel("video_resolution", DeviceConnector.videoResolution));

        photoResolutionTitle = settingConfig.getTitle("photo_resolution");
        setTextIfPresent(R.id.tv_photo_resolution_title, photoResolutionTitle);
        photoResolutionView.setText(getOptionLabel("photo_resolution", DeviceConnector.photoResolution));

        gsensorTitle = settingConfig.getTitle("gsensor");
        setTextIfPresent(R.id.tv_gsensor_title, gsensorTitle);
        gsensorView.setText(getOptionLabel("gsensor", DeviceConnector.gsensor));

        parkGsensorTitle = settingConfig.getTitle("park_gsensor");
        setTextIfPresent(R.id.tv_park_gsensor_title, parkGsensorTitle);
        parkGsensorView.setText(getOptionLabel("park_gsensor", DeviceConnector.parkGsensor));

        parkingModeTitle = settingConfig.getTitle("parking_mode");
        setTextIfPresent(R.id.tv_parking_mode_title, parkingModeTitle);
        parkingModeView.setText(getOptionLabel("parking_mode", DeviceConnector.parkingMode));

        recordLoopTitle = settingConfig.getTitle("looping_video");
        // This row and the next two use *_label view ids rather than *_title.
        setTextIfPresent(R.id.tv_record_loop_label, recordLoopTitle);
        recordLoopView.setText(getOptionLabel("looping_video", DeviceConnector.loopingVideo));

        detectBatteryTitle = settingConfig.getTitle("detect_battery");
        setTextIfPresent(R.id.tv_detect_battery_label, detectBatteryTitle);
        detectBatteryView.setText(getOptionLabel("detect_battery", DeviceConnector.detectBattery));

        soundIndicatorTitle = settingConfig.getTitle("sound_indicator");
        setTextIfPresent(R.id.tv_sound_indicator_label, soundIndicatorTitle);
        soundIndicatorView.setText(getOptionLabel("sound_indicator", DeviceConnector.soundIndicator));

        wdrTitle = settingConfig.getTitle("wdr");
        setTextIfPresent(R.id.tv_wdr_title, wdrTitle);
        wdrView.setText(getOptionLabel("wdr", DeviceConnector.wdr));

        adasTitle = settingConfig.getTitle("adas");
        setTextIfPresent(R.id.tv_adas_title, adasTitle);
        adasView.setText(getOptionLabel("adas", DeviceConnector.adas));

        voiceTitle = settingConfig.getTitle("voice");
        setTextIfPresent(R.id.tv_voice_title, voiceTitle);
        voiceView.setText(getOptionLabel("voice", DeviceConnector.voice));


        // The event video row reads autoEventVideo, the field its dialog writes on success.
        eventVideoTitle = settingConfig.getTitle("auto_event_video");
        setTextIfPresent(R.id.tv_event_video_title, eventVideoTitle);
        eventVideoView.setText(getOptionLabel("auto_event_video", DeviceConnector.autoEventVideo));

        crossLinesTitle = settingConfig.getTitle("cross_lines");
        setTextIfPresent(R.id.tv_cross_lines_title, crossLinesTitle);
        // Reads DeviceConnector.crossLine, matching the field written by the cross lines dialog.
        crossLinesView.setText(getOptionLabel("cross_lines", DeviceConnector.crossLine));

        timeWatermarkTitle = settingConfig.getTitle("timestamp");
        setTextIfPresent(R.id.tv_time_watermark_title, timeWatermarkTitle);
        timeWatermarkView.setText(getOptionLabel("timestamp", DeviceConnector.timestamp));

        videoEncodeTitle = settingConfig.getTitle("video_encode");
        setTextIfPresent(R.id.tv_video_encode_title, videoEncodeTitle);
        // Redrawn even when the H.265 note was cancelled, and it still shows the unchanged stored
        // value.
        videoEncodeView.setText(getOptionLabel("video_encode", DeviceConnector.videoEncode));

        // The version row shows the firmware version as-is, not mapped through an option label.
        versionView.setText(DeviceConnector.firmwareVersion);


        // These last two rows cache no title; their dialogs always use fixed string resources.
        autoRecordView.setText(getOptionLabel("record_mode", DeviceConnector.recordMode));

        moveObserveView.setText(getOptionLabel("move_observe", DeviceConnector.moveObserve));

    }

    /**
     * Turns a protocol reply into UI work. Both outcomes are posted to the UI thread, where
     * loading is hidden, the subclass hook runs and refreshUi redraws. showResult controls the
     * success and generic failure toasts, and showErrorDetail switches errors to a code-specific
     * long toast.
     */
    public class ConfigCallback extends ProtocolHelper<CheckResult> {

        /**
         * Belongs to one callback instance. Each request builds a new callback, so this only
         * tracks messages from that one request.
         */
        public Toast messageToast;
        /**
         * Defaults from the no-argument constructor: toasts on both outcomes, with the generic
         * failure text.
         */
        public boolean showResult = true;
        public boolean showErrorDetail = false;

        public ConfigCallback() {
        }

        /**
         * Called with false by factory reset, which silences both toasts.
         */
        public ConfigCallback(boolean showResult) {
            this.showResult = showResult;
        }

        public ConfigCallback(boolean showResult, boolean showErrorDetail) {
            this.showResult = showResult;
            this.showErrorDetail = showErrorDetail;
        }

        @Override
        public void onError(int error, String msg) {
            // Without detail, every error code gets the same failRunnable handling.
            if (!showErrorDetail) {
                runOnUiThread(failRunnable);
                return;
            }
            final String message;
            // Only these four codes have their own message; any other, such as -1, falls back to
            // set_fail. Example: -110 with showErrorDetail true shows R.string.dvr_msg_110.
            switch (error) {
                case -112:
                    message = getString(R.string.dvr_msg_112);
                    break;
                case -111:
                    message = getString(R.string.dvr_msg_111);
                    break;
                case -110:
                    message = getString(R.string.dvr_msg_110);
                    break;
                case -109:
                    message = getString(R.string.dvr_msg_109);
                    break;
                default:
                    message = getString(R.string.set_fail);
                    break;
            }

            // The same steps as failRunnable, except that the message is always shown as a long
            // toast, whatever showResult is.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    hideLoading();
                    onFailed();
                    refreshUi();
                    showMessage(message);
                }
            });
        }

        @Override
        public void onSuccess(CheckResult result) {
            // The CheckResult is not read; any success reply is treated as the device accepting
            // the change.
            runOnUiThread(successRunnable);
        }

        /**
         * Order matters here: onSuccess writes the new value into DeviceConnector, and refreshUi then
         * reads DeviceConnector to redraw the labels. If the two were swapped, the label would keep
         * showing the old value.
         */
        public Runnable successRunnable = new Runnable() {

            @Override
            public void run() {
                hideLoading();
                onSuccess();
                refreshUi();
                // With showResult false, as for factory reset, this toast is skipped and the
                // notice opened by onSuccess is the only feedback.
                if (showResult)
                    showToast(getString(R.string.set_success));
            }
        };

        /**
         * On failure, DeviceConnector is left unchanged, so refreshUi puts the label back to the
         * device's last known value.
         */
        public Runnable failRunnable = new Runnable() {

            @Override
            public void run() {
                hideLoading();
                onFailed();
                refreshUi();
                // Shown only when showErrorDetail is false, because the detailed path returns its
                // own message instead of using this runnable.
                if (showResult)
                    showToast(getString(R.string.set_fail));
            }
        };

        public final void showMessage(String msg) {
            // Cancels this instance's earlier message so two long toasts from one callback do not
            // queue. Toasts from other requests are not affected.
            if (messageToast != null)
                messageToast.cancel();
            messageToast = Toast.makeText(SettingsActivity.this, msg, Toast.LENGTH_LONG);
            messageToast.show();
        }

        /**
         * Override to copy the sent value into DeviceConnector. It runs on the UI thread before
         * refreshUi.
         */
        public void onSuccess() {
        }

        /**
         * Runs on the UI thread before refreshUi on either failure path. No callback in this class
         * overrides it, so it does nothing here.
         */
        public void onFailed() {
        }

    }

}

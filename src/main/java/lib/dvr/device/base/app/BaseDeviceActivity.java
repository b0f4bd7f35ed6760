package lib.dvr.device.base.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.quarero.dcdz.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.device.connect.DeviceConnector;
import core.media.kit.dialog.LoadingDialog;
import dvr.kit.device.core.common.BaseActivity;
import dvr.kit.device.core.common.DvrStatus;

/**
 * Base of the camera's settings screens: waits until the camera's settings are loaded, then asks
 * the screen to draw them (refreshUi), and offers the option lists and dialogs the rows use.
 * onCreate sets no content: the screen sets its own before calling it.
 */
public abstract class BaseDeviceActivity extends BaseActivity implements View.OnClickListener {

    public interface OnItemSelectedListener {
        void onItemSelected(DialogInterface dialog, int which);
    }

    public interface OnInputListener {
        void onInput(DialogInterface dialog, String text);

        void onCancel(DialogInterface dialog);
    }

    public SettingConfig settingConfig = new SettingConfig();
    public LoadingDialog loadingDialog;
    public Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Checks the loading state of the camera's settings: waits while loading, draws when done.
     */
    public final Runnable settingsCheck = new Runnable() {
        @Override
        public void run() {
            switch (DvrStatus.getInstance().getCallback().getSettingsStatus()) {
                case SETTINGS_STATUS_ING:
                    showLoading();
                    handler.postDelayed(this, 500);
                    break;
                case SETTINGS_STATUS_DONE:
                    hideLoading();
                    settingConfig.load(DeviceConnector.deviceInfo.commandData);
                    refreshUi();
                    break;
                default:
                    hideLoading();
                    showToast(getString(R.string.settings_load_failed));
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settingsCheck.run();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(settingsCheck);
        hideLoading();
        super.onDestroy();
    }

    /**
     * Draws the rows from the camera's current values.
     */
    public abstract void refreshUi();

    public void setOnClickListeners(View... views) {
        for (View view : views) {
            view.setOnClickListener(this);
        }
    }

    /**
     * Option labels of a key: from the camera's menu, else from the key's string-array resource.
     */
    public List<String> getOptionLabels(String key) {
        SettingConfig.Item item = settingConfig.getItem(key);
        if (item != null) {
            return new ArrayList<>(item.labels);
        }
        int res = getArrayRes(key, true);
        return res == 0 ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(getResources().getStringArray(res)));
    }

    /**
     * Option values of a key, in the order of its labels; null when the key has none.
     */
    public List<String> getOptionValues(String key) {
        SettingConfig.Item item = settingConfig.getItem(key);
        if (item != null) {
            return new ArrayList<>(item.values);
        }
        int res = getArrayRes(key, false);
        return res == 0 ? null : new ArrayList<>(Arrays.asList(getResources().getStringArray(res)));
    }

    /**
     * The label of a value; the value itself when no option has it.
     */
    public String getOptionLabel(String key, String value) {
        List<String> values = getOptionValues(key);
        int index = values == null ? -1 : values.indexOf(value);
        return index < 0 ? value : getOptionLabels(key).get(index);
    }

    /**
     * The string arrays of the keys the camera's menu does not carry.
     */
    public static int getArrayRes(String key, boolean labels) {
        switch (key) {
            case "move_observe":
                return labels ? R.array.move_observe_labels : R.array.move_observe_values;
            case "record_mode":
                return labels ? R.array.record_mode_labels : R.array.record_mode_values;
            case "cross_lines":
                return labels ? R.array.cross_lines_labels : R.array.cross_lines_values;
            default:
                return 0;
        }
    }

    public void showSingleChoiceDialog(String title, List<String> items, int selected, final OnItemSelectedListener listener) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setSingleChoiceItems(items.toArray(new String[0]), selected, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onItemSelected(dialog, which);
                    }
                })
                .show();
    }

    /**
     * A text input that starts with the given text.
     */
    public void showEditDialog(String title, String text, String hint, final OnInputListener listener) {
        final EditText input = new EditText(this);
        input.setText(text);
        input.setHint(hint);
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(input)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onInput(dialog, input.getText().toString());
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onCancel(dialog);
                    }
                })
                .show();
    }

    /**
     * A text input that starts empty.
     */
    public void showInputDialog(String title, String hint, OnInputListener listener) {
        showEditDialog(title, null, hint, listener);
    }

    public void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}

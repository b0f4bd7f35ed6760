/*
 * Shows device storage totals, the DVR storage use and a storage notification setting.
 * loadStorageInfo reads these on a worker thread and posts the results to the main thread through
 * the Handler created in onCreate. It runs on every onResume and again after the notify option
 * changes. clickConfig opens a radio dialog, and the chosen option comes back through a
 * StorageOptionListener.
 */
package com.quarero.app.common.helper;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quarero.dcdz.R;

import dvr.kit.device.core.common.BaseActivity;
import core.dashcam.lib.widget.RadioDialog;
import common.util.ToastUtils;
import dvr.kit.base.util.StorageUtils;

import java.io.File;
import java.util.List;

public class StorageActivity extends BaseActivity {
    public Handler handler;
    public TextView totalText, freeText;
    public TextView drText;
    public TextView notifyText;

    /**
     * Receives the dialog together with the checked id, so the callback can dismiss it itself.
     */
    public abstract class StorageOptionListener {
        public abstract void onOptionSelected(DialogInterface dialog, int checkedId);
    }

    /**
     * The selected index marks the radio that starts checked. Each check change is forwarded to
     * the listener with the dialog.
     */
    public void showStorageOptionDialog(String title, List<String> options, int selected, final StorageOptionListener listener) {
        final RadioDialog dialog = new RadioDialog(this, title, options, selected);
        dialog.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                listener.onOptionSelected(dialog, checkedId);
            }
        });
        dialog.show();
    }

    /**
     * Each read falls back to "0KB" on its own when it throws, so a failing external storage query
     * does not blank the DVR size. Results are copied into finals for the posted Runnable, which
     * needs the handler set up in onCreate.
     */
    public final void loadStorageInfo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String totalSize = "0KB";
                String freeSize = "0KB";
                try {
                    // Total and free bytes of the external storage directory, formatted by
                    // StorageUtils.formatSize.
                    File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
                    totalSize = StorageUtils.formatSize(dir.getTotalSpace());
                    freeSize = StorageUtils.formatSize(dir.getFreeSpace());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String drSize = "0KB";
                try {
                    drSize = StorageUtils.getDrSize();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final String notifyValue = StorageUtils.getNotifyText();
                final String drValue = drSize;
                final String totalValue = totalSize;
                final String freeValue = freeSize;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        totalText.setText(totalValue);
                        freeText.setText(freeValue);
                        drText.setText(drValue);
                        notifyText.setText(notifyValue);
                    }
                });
            }
        }).start();
    }

    public void clickBack(View view) {
        onBackPressed();
    }

    public void clickConfig(View view) {
        showStorageOptionDialog(getString(R.string.storage_notify), StorageUtils.notifyOptions, StorageUtils.getNotifyIndex(), new StorageOptionListener() {
            @Override
            public void onOptionSelected(DialogInterface dialog, int checkedId) {
                dialog.dismiss();
                // A checkedId of -1 means no radio is checked and only produces a toast. Any other
                // id is stored as the notify index, and the screen reloads to show the new text.
                if (checkedId != -1) {
                    StorageUtils.setNotifyIndex(checkedId);
                    loadStorageInfo();
                    return;
                }
                ToastUtils.show("Invalid");
            }
        });
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_storage);
        // Created on the main thread, so Runnables posted from the worker thread update the views
        // on the UI thread.
        this.handler = new Handler();
        this.totalText = (TextView) findViewById(R.id.storage_total_tx);
        this.freeText = (TextView) findViewById(R.id.storage_free_tx);
        this.drText = (TextView) findViewById(R.id.storage_dr_tx);
        this.notifyText = (TextView) findViewById(R.id.storage_notify_tx);
    }

    @Override
    public void onResume() {
        super.onResume();
        loadStorageInfo();
    }
}

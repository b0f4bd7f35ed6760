/*
 * Settings screen that shows cache size and storage figures and lets the user clear the cache or
 * open the storage reminder screen. onCreate binds the views, stores the activity as context and
 * creates the Handler. onResume and clickCleanCache then do their slow work on plain worker
 * threads and post view updates back through that Handler. The Handler and context must therefore
 * be set in onCreate before either worker runs, which the lifecycle order guarantees.
 */
package com.quarero.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.quarero.app.common.helper.StorageActivity;
import com.quarero.dcdz.R;

import dvr.kit.base.event.TachographCommands;
import dvr.kit.base.event.report.TachographSender;
import dvr.kit.base.util.CacheUtils;
import dvr.kit.base.util.ServiceHelper;
import dvr.kit.base.util.ServiceHelperTwo;
import dvr.kit.base.util.StorageUtils;
import dvr.kit.device.core.common.BaseActivity;
import dvr.kit.device.core.common.DvrStatus;

public class SettingActivity extends BaseActivity {
    /**
     * Kept so the worker threads and their posted runnables can reach the activity.
     */
    public Context context;
    public TextView cacheSizeText;
    public TextView storageNotifyText;
    public Handler handler;

    public void clickBack(View view) {
        onBackPressed();
    }

    /**
     * Both helper services are stopped and the CLEAR_CACHE command is sent before the worker
     * thread starts deleting.
     */
    public void clickCleanCache(View view) {
        ServiceHelper.getInstance().stopService(this);

        ServiceHelperTwo.getInstance().stopService(this);

        TachographSender.send(TachographCommands.CLEAR_CACHE);

        new Thread(new Runnable() {
            @Override
            public void run() {
                CacheUtils.clearCache(context);
                // Views may only be touched on the main thread, so the toast and label update are
                // posted through the Handler.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, getString(R.string.clean_cache_success), Toast.LENGTH_LONG).show();
                        // The label is set to a fixed "0KB" instead of measuring the cache again.
                        cacheSizeText.setText("0KB");
                    }
                });
            }
        }).start();
    }

    public void clickStorageReminder(View view) {
        startActivity(new Intent(this, StorageActivity.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        context = this;
        cacheSizeText = findViewById(R.id.cache_size_tx);
        storageNotifyText = findViewById(R.id.storage_notify_tx);
        TextView versionTv = findViewById(R.id.version);
        versionTv.setText("2.0.230413");
        versionTv.setLongClickable(true);
        versionTv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A long press on the version label opens the device debug panel. Returning false
                // leaves the long click unconsumed.
                DvrStatus.getInstance().showDebugPanel();
                return false;
            }
        });
        // A Handler built with no Looper binds to the calling thread's Looper, which is the main
        // thread here. That is what lets the worker threads post UI work to it.
        handler = new Handler();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sizes are measured again on each resume, so they reflect a cache clean or storage change
        // made on another screen.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String cacheSize;
                // Each measurement falls back to "0KB" independently, so a failure reading the
                // cache size still lets the free space show.
                try {
                    cacheSize = CacheUtils.getCacheSize(context);
                } catch (Exception e) {
                    e.printStackTrace();
                    cacheSize = "0KB";
                }

                String freeSpace;
                try {
                    freeSpace = StorageUtils.getFreeSize();
                } catch (Exception e) {
                    e.printStackTrace();
                    freeSpace = "0KB";
                }

                // Final copies are needed because the anonymous Runnable can only capture
                // effectively final locals.
                final String finalCacheSize = cacheSize;
                final String finalFreeSpace = freeSpace;
                final String totalSpace = StorageUtils.getTotalSize();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        cacheSizeText.setText(finalCacheSize);
                        int mode = StorageUtils.getDisplayMode();
                        // mode 0 shows the total only, otherwise "free/total"
                        if(mode == 0) {
                            storageNotifyText.setText(totalSpace);
                        }
                        else {
                            // For example, free "12GB" and total "64GB" display as "12GB/64GB".
                            storageNotifyText.setText(finalFreeSpace + "/" + totalSpace);
                        }
                    }
                });
            }
        }).start();
    }
}

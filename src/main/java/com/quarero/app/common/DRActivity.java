/*
 * Main hub screen reached after permissions. It routes to settings, the Wi-Fi connect screen and
 * media, and warns once about low storage. onCreate refuses to run when AppConfig has an empty
 * code. Otherwise it sets up the layout, applies system settings, wires a debug long press and
 * starts a StorageCheckThread. Leaving through Back disconnects a connected or connecting recorder
 * before finishing, and onDestroy always releases DvrStatus.
 */
package com.quarero.app.common;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.quarero.app.SettingActivity;
import com.quarero.app.common.connect.ConnectActivity;
import com.quarero.app.common.helper.StorageActivity;
import com.quarero.dcdz.R;

import dvr.kit.base.util.StorageUtils;
import dvr.kit.base.util.SystemUtils;
import dvr.kit.device.core.common.AppConfig;
import dvr.kit.device.core.common.BaseActivity;
import dvr.kit.device.core.common.DvrStatus;

public class DRActivity extends BaseActivity {

  public ImageView logo;
  public StorageCheckThread storageCheckThread;

  /**
   * Any earlier thread is only flagged as cancelled, not stopped. Its storage query still runs,
   * but its dialog is suppressed by the flag check on the UI thread.
   */
  public final void startStorageCheck() {
    if (storageCheckThread != null) {
      storageCheckThread.cancel();
    }
    storageCheckThread = new StorageCheckThread();
    storageCheckThread.start();
  }

  public void clickBack(View view) {
    onBackPressed();
  }

  public void clickAppSettings(View view) {
    startActivity(new Intent(this, SettingActivity.class));
  }

  public void clickWiFi(View view) {
    startActivity(new Intent(this, ConnectActivity.class));
  }

  public void clickMedia(View view) {
    DvrStatus.getInstance().openMedia(this);
  }

  @Override
  public void onBackPressed() {
    // Back is routed through the disconnect step rather than just finishing.
    exitWithCleanup();
  }

  public final void exitWithCleanup() {
    // A device that is still connecting is disconnected too, so no half-open link outlives this
    // screen.
    if (DvrStatus.getInstance().isConnected() || DvrStatus.getInstance().isConnecting()) {
      DvrStatus.getInstance().disconnect();
    }
    finish();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // An empty or null code finishes before any layout is set. The logo stays null and no storage
    // check starts, but onDestroy still runs and releases DvrStatus.
    if (TextUtils.isEmpty(AppConfig.getCode())) {
      Log.d("DRActivity", "code() is empty, run in error stage");
      finish();
      return;
    }
    setContentViewWithColor(R.layout.activity_dr, 0xFF0B1820);
    SystemUtils.applySystemSettings();

    logo = findViewById(R.id.logo);
    logo.setLongClickable(true);
    logo.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        DvrStatus.getInstance().showDebugPanel();
        // Returning false leaves the long click unconsumed.
        return false;
      }
    });

    startStorageCheck();
  }

  /**
   * An inner, non-static class so it can call runOnUiThread, isFinishing and startActivity on the
   * enclosing activity.
   */
  public class StorageCheckThread extends Thread {
    public boolean cancelled = false;

    public void cancel() {
      cancelled = true;
    }

    @Override
    public void run() {
      // The storage query runs off the main thread. No dialog is scheduled when storage is not
      // low.
      if (!StorageUtils.hasLowStorage()) {
        return;
      }

      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // This is rechecked at display time, because the activity may have started finishing or
          // a newer check may have replaced this thread since the query.
          if (isFinishing() || cancelled) {
            return;
          }

          final AlertDialog.Builder builder = new AlertDialog.Builder(DRActivity.this);
          builder.setMessage(R.string.stroage_clean_note);
          builder.setNegativeButton(R.string.settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
              startActivity(new Intent(DRActivity.this, StorageActivity.class));
            }
          });
          // A null listener means the button simply dismisses the dialog.
          builder.setPositiveButton(R.string.got_it, null);
          builder.show();
        }
      });
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Release runs on every destroy, including the early finish for an empty code.
    DvrStatus.getInstance().release();
  }
}

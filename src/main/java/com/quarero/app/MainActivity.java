/*
 * Gates entry to DRActivity on storage and location permissions. onCreate runs checkPermissions,
 * and when PermissionHelper reports every permission granted, startDrActivity records a Tracker
 * event, opens DRActivity and closes this screen. Otherwise the activity stays open until
 * onRequestPermissionsResult or onActivityResult arrives with REQUEST_CODE, and each of these
 * either re-checks, proceeds or finishes.
 */
package com.quarero.app;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.quarero.app.common.DRActivity;
import com.quarero.dcdz.R;

import dvr.kit.base.permission.PermissionHelper;
import dvr.kit.device.stats.Tracker;

import java.util.List;

public class MainActivity extends AppCompatActivity {

    public static final String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
    };

    private static final int REQUEST_CODE = 101;

    /**
     * 获取进入目标界面相关权限
     */
    public void checkPermissions() {
        // A false result leaves this screen open. The flow then continues only through the two
        // result callbacks below.
        boolean hasAllPermissions = PermissionHelper.checkAndRequest(this, REQUEST_CODE, PERMISSIONS);
        if(hasAllPermissions) {
            startDrActivity();
        }
    }

    public final void startDrActivity() {
        Tracker.track();
        startActivity(new Intent(this, DRActivity.class));
        // Finishing here keeps Back in DRActivity from returning to this permission screen.
        finish();
    }
    


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        checkPermissions();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for REQUEST_CODE re-run the check. Other request codes are ignored.
        if(requestCode == REQUEST_CODE) {
            checkPermissions();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.handleResult(this, null,requestCode, permissions, grantResults, new PermissionHelper.PermissionCallback() {
            @Override
            public void onResult(int requestCode, List<String> deniedList, boolean permanentlyDenied) {
                if(requestCode == REQUEST_CODE) {
                    // Only a permanent denial closes the screen. Any other outcome, including a
                    // denial that could be asked again, still moves on to DRActivity.
                    if(permanentlyDenied) {
                        finish();
                    }
                    else {
                        startDrActivity();
                    }
                }
            }
        });
    }
}

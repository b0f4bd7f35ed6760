/*
 * Starts MainActivity under Robolectric and checks its permission gate. It asks for every
 * permission in MainActivity.PERMISSIONS, then opens DRActivity and finishes when all are granted
 * or when storage is refused but may be asked again. When storage is refused for good it only
 * finishes.
 */
package com.quarero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.quarero.app.common.DRActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** App start: the permission gate in front of the home screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts with nothing granted and answers the request: location granted, storage denied. */
    private MainActivity answer(boolean storageRationale) {
        // The rationale flag tells the screen whether storage can be asked again; false after a
        // denial reads as a permanent denial.
        for (String storage : new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}) {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .setShouldShowRequestPermissionRationale(storage, storageRationale);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Nothing is granted yet, so every permission is requested in one go.
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertEquals(MainActivity.PERMISSIONS.length, asked.length);
        // the system's permission screen, not the home screen
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivity().getAction());
        int[] results = new int[asked.length];
        for (int i = 0; i < asked.length; i++) {
            results[i] = asked[i].contains("STORAGE") ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
        }
        main.onRequestPermissionsResult(101, asked, results);
        assertTrue(main.isFinishing());
        return main;
    }

    @Test
    public void allGrantedOpensHomeAndFinishes() {
        // With all granted beforehand the first started activity is home, not the system
        // permission screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MainActivity.PERMISSIONS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(DRActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void permanentDenialFinishesWithoutHome() {
        assertNull(shadowOf(answer(false)).getNextStartedActivity());
    }

    @Test
    public void partialDenialStillEnters() {
        // With the rationale still available the denial is not permanent, so home opens anyway.
        MainActivity main = answer(true);
        assertEquals(DRActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}

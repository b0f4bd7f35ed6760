package dvr.kit.base.permission;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions: asks for the missing ones and reads the answer back.
 */
public class PermissionHelper {

    public interface PermissionCallback {
        void onResult(int requestCode, List<String> deniedList, boolean permanentlyDenied);
    }

    /**
     * Returns true when every permission is already granted; otherwise asks for the missing ones
     * (the answer arrives in onRequestPermissionsResult) and returns false.
     */
    public static boolean checkAndRequest(Activity activity, int requestCode, String[] permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
        return false;
    }

    /**
     * Collects the denied permissions of a request. A denial is permanent when the system would no
     * longer show a rationale for it ("don't ask again"). The rationale is asked of the fragment
     * that made the request, or of the activity when fragment is null.
     */
    public static void handleResult(Activity activity, Fragment fragment, int requestCode, String[] permissions,
                                    int[] grantResults, PermissionCallback callback) {
        List<String> denied = new ArrayList<>();
        boolean permanentlyDenied = false;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                continue;
            }
            denied.add(permissions[i]);
            boolean rationale = fragment != null
                    ? fragment.shouldShowRequestPermissionRationale(permissions[i])
                    : ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i]);
            if (!rationale) {
                permanentlyDenied = true;
            }
        }
        callback.onResult(requestCode, denied, permanentlyDenied);
    }
}

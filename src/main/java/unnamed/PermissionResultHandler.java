/*
 * Sits between PermissionRequester and its callback: the permissions arrive as an intent extra,
 * the callback through the static pending field, and pending is cleared before the activity
 * finishes.
 */
package unnamed;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * A see-through activity that requests the permissions PermissionRequester hands it and answers
 * the waiting callback: true only when every one was granted.
 */
public final class PermissionResultHandler extends Activity {
    public interface PermissionCallback {
        void onPermissionResult(boolean isGranted);
    }

    static final String EXTRA_PERMISSIONS = "permissions";
    /**
     * PermissionRequester sets this before starting the activity, and it is read and cleared once,
     * so a second result finds null and answers nobody.
     */
    static volatile PermissionCallback pending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestPermissions(getIntent().getStringArrayExtra(EXTRA_PERMISSIONS), 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults counts as denied, and [0, -1] gives false too.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        PermissionCallback callback = pending;
        pending = null;
        if (callback != null) {
            callback.onPermissionResult(granted);
        }
        finish();
    }
}

package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Asks the user for runtime permissions. When all are held already the callback gets true at
 * once; otherwise PermissionResultHandler shows the system's request and answers the callback.
 */
public final class PermissionRequester {
    public static void request(Context context, String[] permissions, PermissionResultHandler.PermissionCallback callback) {
        boolean granted = true;
        for (String permission : permissions) {
            granted &= PermissionUtil.check(context, permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            callback.onPermissionResult(true);
            return;
        }
        PermissionResultHandler.pending = callback;
        context.startActivity(new Intent(context, PermissionResultHandler.class)
                .putExtra(PermissionResultHandler.EXTRA_PERMISSIONS, permissions)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}

/*
 * Wraps Context.checkSelfPermission so PermissionRequester can test each permission.
 */
package unnamed;

import android.content.Context;

public final class PermissionUtil {
    /** PackageManager.PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1). */
    public static int check(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}

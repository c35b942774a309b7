package unnamed;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

/**
 * Facts about this app on the device: its permissions and its signature.
 */
public final class DeviceUtil {
    /** The application context, kept by init for the SDK's later calls. */
    public static volatile Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static boolean hasReadPhoneStatePermission(Context context) {
        return PermissionUtil.check(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The app's first signing certificate as hex characters, or "" when the package has none.
     */
    public static String getPackageSignature(Context context) {
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            return signatures == null || signatures.length == 0 ? "" : signatures[0].toCharsString();
        } catch (PackageManager.NameNotFoundException e) {
            EsimLogger.error("DeviceUtil", "getPackageSignature", e);
            return "";
        }
    }

    /**
     * Keeps the first six and the last four digits for the log, e.g. 8985200012345678901 becomes
     * 898520*********8901.
     */
    public static String maskIccid(String iccid) {
        return iccid.substring(0, 6) + "*".repeat(iccid.length() - 10) + iccid.substring(iccid.length() - 4);
    }
}

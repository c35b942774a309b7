package unnamed;

import android.app.Activity;
import android.provider.Settings;

/**
 * The device facts the page gets when its launch extras leave them out.
 */
public final class DeviceInfoUtil {
    /** The device's ANDROID_ID, or "" when it has none. */
    public static String udid(Activity activity) {
        String id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /** The UI's language as a BCP 47 tag, e.g. "en-US". */
    public static String language(Activity activity) {
        return activity.getResources().getConfiguration().getLocales().get(0).toLanguageTag();
    }

    /** A bar height in pixels as the page's CSS pixels (dp); -1, unknown, stays -1. */
    public static int barHeight(Activity activity, int rawHeight) {
        if (rawHeight < 0) {
            return rawHeight;
        }
        return Math.round(rawHeight / activity.getResources().getDisplayMetrics().density);
    }
}

package unnamed;

import android.util.Log;

/**
 * The page bridge's log, under the SDK's tag prefix.
 */
public final class RtLog {
    public static String formatTag(String tag) {
        return EsimLogger.tag(tag);
    }

    public static void info(String tag, String msg) {
        Log.i(formatTag(tag), msg);
    }

    public static void error(String msg) {
        Log.e(formatTag("RtLog"), msg);
    }
}

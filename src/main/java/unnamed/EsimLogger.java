package unnamed;

import android.util.Log;

/**
 * The SDK's log. Every tag gets the "EasyESIM_" prefix; debug lines are written only while the
 * log mode that EsimManager.setLogMode sets is on.
 */
public final class EsimLogger {
    public static volatile boolean logMode = false;

    public static String tag(String name) {
        return "EasyESIM_" + name;
    }

    public static void info(String tag, String msg) {
        Log.i(tag(tag), msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag(tag), msg);
    }

    public static void error(String tag, String msg, Throwable e) {
        Log.e(tag(tag), msg, e);
    }

    public static void debug(String tag, String msg) {
        if (logMode) {
            Log.d(tag(tag), msg);
        }
    }
}

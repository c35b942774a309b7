package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The SDK's entry point, one per app: its EsimController and the eSIM status and log settings.
 * The client credentials for downloads come from the app's manifest meta-data esim.clientId and
 * esim.appKey.
 */
public final class EsimManager {
    static EsimManager instance;

    public final EsimController sdk;

    private EsimManager(Context context) {
        sdk = new EsimController(context);
        try {
            Bundle meta = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (meta != null) {
                DownloadConfig.clientId = meta.getString("esim.clientId");
                DownloadConfig.appKey = meta.getString("esim.appKey");
            }
        } catch (PackageManager.NameNotFoundException e) {
            EsimLogger.error("EsimManager", "meta-data", e);
        }
    }

    public static synchronized EsimManager get(Context context) {
        if (instance == null) {
            instance = new EsimManager(context.getApplicationContext());
        }
        return instance;
    }

    public boolean isSupported() {
        return sdk.isEsimSupported();
    }

    public boolean isEnabled() {
        return sdk.isEsimEnabled();
    }

    public void setLogMode(boolean enable) {
        EsimLogger.logMode = enable;
    }
}

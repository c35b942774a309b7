package unnamed;

import android.content.Context;

/**
 * The SDK's shared settings: one instance, created by the first EsimController, holding the
 * application context.
 */
public final class SettingsStore {
    public static volatile SettingsStore instance;
    public Context context;
}

package unnamed;

import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's embedded (eSIM) subscriptions, and the default-subscription and data settings
 * configureApn makes. Those settings are privileged: a device that refuses one only logs it.
 */
public final class EmbeddedIccidUtil {
    private static final String TAG = "EmbeddedIccidUtil";

    public static void setDefaultDataSubId(Context context, int subId) {
        setDefault(context, "setDefaultDataSubId", subId);
    }

    public static void setDefaultVoiceSubId(Context context, int subId) {
        setDefault(context, "setDefaultVoiceSubId", subId);
    }

    public static void setDefaultSmsSubId(Context context, int subId) {
        setDefault(context, "setDefaultSmsSubId", subId);
    }

    // These setters are not in the public SDK, so they are looked up by name.
    private static void setDefault(Context context, String method, int subId) {
        try {
            SubscriptionManager.class.getMethod(method, int.class)
                    .invoke(context.getSystemService(SubscriptionManager.class), subId);
        } catch (ReflectiveOperationException | RuntimeException e) {
            EsimLogger.error(TAG, method, e);
        }
    }

    public static void setDataEnabled(Context context, int subId) {
        try {
            context.getSystemService(TelephonyManager.class).createForSubscriptionId(subId).setDataEnabled(true);
        } catch (RuntimeException e) {
            EsimLogger.error(TAG, "setDataEnabled", e);
        }
    }

    public static int getDefaultDataSubscriptionId() {
        return SubscriptionManager.getDefaultDataSubscriptionId();
    }

    /** The subscription id of the embedded profile with this ICCID, or -1 when there is none. */
    public static int getSubIdByIccid(Context context, String iccid) {
        ArrayList<SubscriptionInfo> subscriptions = getEmbeddedSubscriptions(context);
        if (subscriptions != null) {
            for (SubscriptionInfo info : subscriptions) {
                if (iccid.equals(info.getIccId())) {
                    return info.getSubscriptionId();
                }
            }
        }
        return SubscriptionManager.INVALID_SUBSCRIPTION_ID;
    }

    /** The active embedded subscription, or null when no eSIM profile is enabled. */
    public static SubscriptionInfo getEnabledSubscription(Context context) {
        List<SubscriptionInfo> active;
        try {
            active = context.getSystemService(SubscriptionManager.class).getActiveSubscriptionInfoList();
        } catch (SecurityException e) {
            EsimLogger.error(TAG, "getActiveSubscriptionInfoList", e);
            return null;
        }
        if (active != null) {
            for (SubscriptionInfo info : active) {
                if (info.isEmbedded()) {
                    return info;
                }
            }
        }
        return null;
    }

    /** Every embedded profile on the eUICC that this app may manage, enabled or not. */
    public static ArrayList<SubscriptionInfo> getEmbeddedSubscriptions(Context context) {
        ArrayList<SubscriptionInfo> embedded = new ArrayList<>();
        List<SubscriptionInfo> all = context.getSystemService(SubscriptionManager.class).getAccessibleSubscriptionInfoList();
        if (all != null) {
            for (SubscriptionInfo info : all) {
                if (info.isEmbedded()) {
                    embedded.add(info);
                }
            }
        }
        return embedded;
    }

    /** The ICCIDs of the embedded profiles, for the page. */
    public static List<String> list(SettingsStore store) {
        List<String> iccids = new ArrayList<>();
        for (SubscriptionInfo info : getEmbeddedSubscriptions(store.context)) {
            iccids.add(info.getIccId());
        }
        return iccids;
    }
}

/*
 * Stand-in for the device's eUICC and its LPA, which Robolectric does not carry out. As the device
 * does, it answers downloadSubscription, switchToSubscription and deleteSubscription through the
 * given PendingIntent with a result code and the euicc extras, and after a download reports the
 * new subscription LOADED with SIM_STATE_CHANGED. An operation that fails with a resolvable error is
 * kept until the user finishes its resolution (resolve): on acceptance it is carried out and its
 * result sent through the callback PendingIntent in the app's fill-in intent. Its profiles live in Robolectric's
 * SubscriptionManager; Subscriptions and Telephony add the privileged default-subscription calls
 * and the card id. Registered in robolectric.properties; install() plays an enabled eUICC.
 */
package standin;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.telephony.euicc.DownloadableSubscription;
import android.telephony.euicc.EuiccManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEuiccManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import static org.robolectric.Shadows.shadowOf;

@Implements(EuiccManager.class)
public class EuiccStandIn extends ShadowEuiccManager {
    private static final String EXTRA = "android.telephony.euicc.extra.EMBEDDED_SUBSCRIPTION_";
    private static final String RESOLVE = "android.service.euicc.action.RESOLVE_DEACTIVATE_SIM";
    private static final List<SubscriptionInfo> profiles = new ArrayList<>();
    private static int nextSubId = 1;
    private static int cardId = 1;
    private static Intent nextError;
    private static int nextErrorResult;
    private static Consumer<PendingIntent> waitingForResolution;

    /**
     * Plays a device with an enabled eUICC: the feature, an EuiccService and the activity that
     * resolves errors, a card and its EID, no profiles.
     */
    public static void install(Application app) {
        profiles.clear();
        nextSubId = 1;
        cardId = 1;
        nextError = null;
        waitingForResolution = null;
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        packageManager.setSystemFeature("android.hardware.telephony.euicc", true);
        ComponentName lpa = new ComponentName("com.android.lpa", "com.android.lpa.EuiccService");
        packageManager.addServiceIfNotPresent(lpa);
        packageManager.addIntentFilterForService(lpa, new IntentFilter("android.service.euicc.EuiccService"));
        IntentFilter resolve = new IntentFilter(RESOLVE);
        resolve.addCategory(Intent.CATEGORY_DEFAULT);
        packageManager.addActivityIfNotPresent(lpa);
        packageManager.addIntentFilterForActivity(lpa, resolve);
        EuiccStandIn euicc = Shadow.extract(app.getSystemService(EuiccManager.class));
        euicc.setIsEnabled(true);
        euicc.setEid("89049032000001000000012345678901");
    }

    /** The card id the device reports; -1 or -2 plays a disabled or missing eUICC. */
    public static void setCardId(int id) {
        cardId = id;
    }

    /** Puts an embedded profile on the card, enabled (in slot 0) or not; returns its subscription id. */
    public static int addProfile(String iccid, boolean enabled) {
        int subId = nextSubId++;
        profiles.add(profile(subId, iccid, enabled ? 0 : -1));
        publish();
        return subId;
    }

    /** The next operation fails with a resolvable error, carrying its resolution intent. */
    public static void failNextResolvable() {
        nextErrorResult = EuiccManager.EMBEDDED_SUBSCRIPTION_RESULT_RESOLVABLE_ERROR;
        nextError = new Intent().putExtra(EuiccManager.EXTRA_EMBEDDED_SUBSCRIPTION_RESOLUTION_INTENT,
                PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                        new Intent(RESOLVE), PendingIntent.FLAG_IMMUTABLE));
    }

    /** The next operation fails with these error and operation codes, their detailed code and the SM-DX codes. */
    public static void failNext(int errorCode, int operationCode, String smdxSubject, String smdxReason) {
        nextErrorResult = EuiccManager.EMBEDDED_SUBSCRIPTION_RESULT_ERROR;
        nextError = new Intent().putExtra(EXTRA + "DETAILED_CODE", operationCode << 24 | errorCode)
                .putExtra(EXTRA + "ERROR_CODE", errorCode)
                .putExtra(EXTRA + "OPERATION_CODE", operationCode)
                .putExtra(EXTRA + "SMDX_SUBJECT_CODE", smdxSubject)
                .putExtra(EXTRA + "SMDX_REASON_CODE", smdxReason);
    }

    /**
     * The user finishes the resolution that the starter activity started: when accepted, the kept
     * operation is carried out and answers through the callback PendingIntent in the fill-in intent;
     * then the resolution activity returns its result to the starter.
     */
    public static void resolve(Activity starter, boolean accepted) {
        ShadowActivity.IntentSenderRequest request = shadowOf(starter).getLastIntentSenderRequest();
        Consumer<PendingIntent> operation = waitingForResolution;
        waitingForResolution = null;
        if (accepted && operation != null) {
            operation.accept(request.fillInIntent.getParcelableExtra(
                    EuiccManager.EXTRA_EMBEDDED_SUBSCRIPTION_RESOLUTION_CALLBACK_INTENT));
        }
        shadowOf(starter).callOnActivityResult(request.requestCode, accepted ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
    }

    @Implementation
    protected void downloadSubscription(DownloadableSubscription subscription, boolean switchAfterDownload, PendingIntent callbackIntent) {
        carryOut(callbackIntent, callback -> download(switchAfterDownload, callback));
    }

    private static void download(boolean switchAfterDownload, PendingIntent callbackIntent) {
        int subId = addProfile(String.format("89852000%011d", nextSubId), false);
        if (switchAfterDownload) {
            enable(subId);
        }
        // The system makes a new eSIM the default data subscription when there is none.
        if (SubscriptionManager.getDefaultDataSubscriptionId() == SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
            ShadowSubscriptionManager.setDefaultDataSubscriptionId(subId);
        }
        send(callbackIntent, EuiccManager.EMBEDDED_SUBSCRIPTION_RESULT_OK, new Intent());
        // The SIM reports LOADED after the result has been handled.
        new Handler(Looper.getMainLooper()).post(() -> RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", "LOADED")
                        .putExtra("subscription", subId).putExtra("slot", 0)));
    }

    @Implementation
    protected void switchToSubscription(int subscriptionId, PendingIntent callbackIntent) {
        carryOut(callbackIntent, callback -> send(callback, enable(subscriptionId) ? EuiccManager.EMBEDDED_SUBSCRIPTION_RESULT_OK
                : EuiccManager.EMBEDDED_SUBSCRIPTION_RESULT_ERROR, new Intent()));
    }

    @Implementation
    protected void deleteSubscription(int subscriptionId, PendingIntent callbackIntent) {
        carryOut(callbackIntent, callback -> {
            boolean deleted = profiles.removeIf(info -> info.getSubscriptionId() == subscriptionId);
            publish();
            send(callback, deleted ? EuiccManager.EMBEDDED_SUBSCRIPTION_RESULT_OK
                    : EuiccManager.EMBEDDED_SUBSCRIPTION_RESULT_ERROR, new Intent());
        });
    }

    private static boolean enable(int subId) {
        boolean known = false;
        for (int i = 0; i < profiles.size(); i++) {
            SubscriptionInfo info = profiles.get(i);
            known |= info.getSubscriptionId() == subId;
            profiles.set(i, profile(info.getSubscriptionId(), info.getIccId(), info.getSubscriptionId() == subId ? 0 : -1));
        }
        publish();
        return known;
    }

    private static SubscriptionInfo profile(int subId, String iccid, int slot) {
        return ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(subId).setIccId(iccid)
                .setSimSlotIndex(slot).setIsEmbedded(true).setDisplayName("eSIM " + subId)
                .setMcc("310").setMnc("260").buildSubscriptionInfo();
    }

    private static void publish() {
        List<SubscriptionInfo> active = new ArrayList<>();
        for (SubscriptionInfo info : profiles) {
            if (info.getSimSlotIndex() != -1) {
                active.add(info);
            }
        }
        ShadowSubscriptionManager subscriptions = Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(SubscriptionManager.class));
        subscriptions.setAccessibleSubscriptionInfoList(new ArrayList<>(profiles));
        subscriptions.setActiveSubscriptionInfoList(active);
    }

    /** Carries out the operation, or answers the error set for it; a resolvable one keeps the operation. */
    private static void carryOut(PendingIntent callbackIntent, Consumer<PendingIntent> operation) {
        Intent error = nextError;
        nextError = null;
        if (error == null) {
            operation.accept(callbackIntent);
            return;
        }
        if (nextErrorResult == EuiccManager.EMBEDDED_SUBSCRIPTION_RESULT_RESOLVABLE_ERROR) {
            waitingForResolution = operation;
        }
        send(callbackIntent, nextErrorResult, error);
    }

    private static void send(PendingIntent callbackIntent, int resultCode, Intent extras) {
        try {
            callbackIntent.send(RuntimeEnvironment.getApplication(), resultCode, extras);
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The privileged default-subscription settings, which Robolectric leaves undone. */
    @Implements(SubscriptionManager.class)
    public static class Subscriptions extends ShadowSubscriptionManager {
        @Implementation
        protected void setDefaultDataSubId(int subId) {
            setDefaultDataSubscriptionId(subId);
        }

        @Implementation
        protected void setDefaultVoiceSubId(int subId) {
            setDefaultVoiceSubscriptionId(subId);
        }

        @Implementation
        protected void setDefaultSmsSubId(int subId) {
            setDefaultSmsSubscriptionId(subId);
        }
    }

    /** The card id of the default eUICC. */
    @Implements(TelephonyManager.class)
    public static class Telephony extends ShadowTelephonyManager {
        @Implementation
        protected int getCardIdForDefaultEuicc() {
            return cardId;
        }
    }
}

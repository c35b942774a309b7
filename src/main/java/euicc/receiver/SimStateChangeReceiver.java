/*
 * Completes an eSIM download when the SIM reports LOADED for a valid subscription and an embedded
 * subscription exists. EuiccResultReceiver.dispatchResult registers this receiver and sets its
 * simStateHandler after a successful download. On LOADED it reports 0 to the download callback,
 * then either configures the APN at once or schedules a repeating SimActivationTask, and finally
 * unregisters itself. IMSI and ABSENT are only logged.
 */
package euicc.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SubscriptionInfo;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import unnamed.BaseTask;
import unnamed.DownloadProfileCallback;
import unnamed.EmbeddedIccidUtil;
import unnamed.EsimController;
import unnamed.EsimLogger;
import unnamed.ExecutorProvider;
import unnamed.SimActivationTask;
import unnamed.SimStateHandler;

public final class SimStateChangeReceiver extends BroadcastReceiver {
    /**
     * Handler holding the download callback and controller; while it is null, LOADED still
     * unregisters the receiver but reports nothing.
     */
    public SimStateHandler simStateHandler;

    @Override
    public final void onReceive(Context context, Intent intent) {
        // The slot comes from the "phone" extra, falling back to "slot", and stays -1 when neither
        // is present; it is only logged and passed to the activation task.
        int slot = intent.getIntExtra(EXTRA_PHONE, -1);
        if (slot == -1) {
            slot = intent.getIntExtra(EXTRA_SLOT, -1);
        }
        int subId = intent.getIntExtra(EXTRA_SUBSCRIPTION, -1);
        String simState = intent.getStringExtra(EXTRA_SIM_STATE);
        EsimLogger.info(TAG, String.format(Locale.ENGLISH,
                "onReceive(slot: %d, subscriptionId: %d, simState: %s)", slot, subId, simState));
        // Broadcasts with a missing (-1) or out-of-range subscription id are ignored, and the
        // receiver stays registered for the next one.
        if (subId < 0 || subId > 2147482647) {
            return;
        }
        switch (simState) {
            case "IMSI": {
                EsimLogger.info(TAG, "onImsi()");
                break;
            }
            case "LOADED": {
                EsimLogger.info(TAG, "onLoaded()");
                SubscriptionInfo embeddedSubscription = EmbeddedIccidUtil.getEnabledSubscription(context);
                // Without an embedded subscription the receiver stays registered and waits for a
                // later LOADED.
                if (embeddedSubscription == null) {
                    EsimLogger.info(TAG, "embeddedSubscription == null");
                } else {
                    // Starts empty, so if getIccId throws the value stays empty; an empty or null
                    // ICCID is only logged and does not stop completion.
                    String iccId = "";
                    try {
                        iccId = embeddedSubscription.getIccId();
                    } catch (Throwable e) {
                        EsimLogger.error(TAG, "onLoaded", e);
                    }
                    if (iccId == null || iccId.isEmpty()) {
                        EsimLogger.info(TAG, "iccid not loaded");
                    }
                    SimStateHandler simStateHandler = this.simStateHandler;
                    if (simStateHandler != null) {
                        DownloadProfileCallback callback = simStateHandler.callback;
                        if (callback == null) {
                            EsimLogger.warn("AndroidEuiccController",
                                    "simStateChangeReceiver onCall: callback == null");
                        } else {
                            // Success is reported before the APN or activation step runs.
                            callback.onResult(0);
                            int defaultDataSubscriptionId = EmbeddedIccidUtil.getDefaultDataSubscriptionId();
                            // Example: if subId is 3 and 3 is also the default data subscription,
                            // the APN is configured right away; otherwise activation is retried in
                            // the background.
                            if (defaultDataSubscriptionId == subId) {
                                EsimLogger.debug("AndroidEuiccController",
                                        "default data subId is current eSIM");
                                EsimController.configureApn(simStateHandler.controller, subId);
                            } else {
                                ExecutorProvider provider = ExecutorProvider.getInstance();
                                BaseTask task = new SimActivationTask(simStateHandler, subId, slot);
                                task.handler = provider.handler;
                                task.runLimit = 10;
                                // The first run starts after 5000 ms, and each later run starts
                                // 5000 ms after the previous one ends, until the future is
                                // cancelled.
                                task.future = provider.scheduler.scheduleWithFixedDelay(task, 5000L, 5000L,
                                        TimeUnit.MILLISECONDS);
                            }
                        }
                    }
                    EsimLogger.info(TAG, "finish");
                    try {
                        // Unregisters after any LOADED with an embedded subscription, whether or
                        // not a callback was present, so one registration completes at most once;
                        // a failure is only logged.
                        context.unregisterReceiver(this);
                    } catch (Exception e) {
                        EsimLogger.error(TAG, "unregisterReceiver", e);
                    }
                }
                break;
            }
            case "ABSENT": {
                EsimLogger.info(TAG, "onAbsent()");
                break;
            }
        }
    }

    /**
     * Keys of the SIM-state broadcast extras; "ss" carries the state string switched on in
     * onReceive.
     */
    private static final String EXTRA_PHONE = "phone";
    private static final String EXTRA_SLOT = "slot";
    private static final String EXTRA_SIM_STATE = "ss";
    private static final String EXTRA_SUBSCRIPTION = "subscription";
    private static final String TAG = "SimStateChangeReceiver";
}

/*
 * Receives the results of eUICC download, switch and delete operations as broadcasts with those
 * three actions, and turns each result into one integer event code for the waiting ActionListener.
 * register must run first to attach the receiver. onReceive either starts a resolution activity
 * for a resolvable error or passes the code to handleResultCode. handleResultCode maps the result,
 * detailed and error codes onto an event code and calls dispatchResult, which routes it to the
 * callback type the listener holds. A successful download is not reported directly; its callback
 * is handed to a SimStateHandler on the controller's SimStateChangeReceiver, and pendingResultCode
 * goes back to -100 after each dispatch.
 */
package euicc.receiver;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.telephony.euicc.EuiccManager;
import android.text.TextUtils;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import unnamed.ActionListener;
import unnamed.BaseTask;
import unnamed.DeleteProfileCallback;
import unnamed.DownloadProfileCallback;
import unnamed.EnableProfileCallback;
import unnamed.EsimController;
import unnamed.EsimLogger;
import unnamed.ExecutorProvider;
import unnamed.ResolutionResultCallback;
import unnamed.ResolutionStarter;
import unnamed.ResultCallback;
import unnamed.ResultRetryTask;
import unnamed.SimStateHandler;

public final class EuiccResultReceiver extends BroadcastReceiver {
    /**
     * Activity used to start the resolution flow. It must be set together with the
     * resolutionIntent field before a resolvable error arrives; otherwise that error is only
     * logged and no result is dispatched.
     */
    public Activity activity;
    /**
     * PendingIntent placed in the callback intent of a resolution so that the resolution's outcome
     * is returned through it. It is not the resolution intent carried by the broadcast, which a
     * local of the same name shadows in onReceive.
     */
    public PendingIntent resolutionIntent;
    /**
     * Listener whose resultCallback receives the event code; while this is null, dispatchResult
     * does nothing at all, not even resetting pendingResultCode.
     */
    public ActionListener callback;
    /**
     * Guards register so the receiver is attached at most once per instance.
     */
    public boolean registered = false;
    /**
     * Set when a resolution activity is started and never cleared in this class, so every later
     * non-resolvable result on this instance is reported as -1.
     */
    public boolean resolutionStarted = false;
    /**
     * -100 means no pending result and is restored by dispatchResult after each dispatch.
     */
    public volatile int pendingResultCode = -100;

    @Override
    public final void onReceive(Context context, Intent intent) {
        // All three actions share one path; any other action falls out of the switch without
        // effect.
        switch (intent.getAction()) {
            case "download_profile":
            case "switch_profile":
            case "delete_profile": {
                // The result code set by the sender of the broadcast, which is the eUICC operation
                // result.
                int resultCode = getResultCode();
                EsimLogger.info(TAG, String.format(Locale.ENGLISH,
                        "eUICC Receiver, resultCode: %1d", resultCode));
                // A resolvable error is never dispatched here; the user must act first, and the
                // outcome comes back later through the callback intent.
                if (resultCode == EuiccManager.EMBEDDED_SUBSCRIPTION_RESULT_RESOLVABLE_ERROR) {
                    String errorMessage = null;
                    // This tests the field resolutionIntent, not the intent carried by the
                    // broadcast.
                    if (activity == null || resolutionIntent == null) {
                        errorMessage = "startResolutionActivity: param == null";
                    } else {
                        // Read from the broadcast; from here on the bare name refers to this
                        // local, and this.resolutionIntent to the field.
                        PendingIntent resolutionIntent = intent.getParcelableExtra(
                                "android.telephony.euicc.extra.EMBEDDED_SUBSCRIPTION_RESOLUTION_INTENT");
                        if (resolutionIntent == null) {
                            errorMessage = "startResolutionActivity: EXTRA_EMBEDDED_SUBSCRIPTION_RESOLUTION_INTENT == null";
                        } else {
                            // Carries the field PendingIntent under the callback-intent extra so
                            // the outcome of the resolution is returned through it.
                            Intent callbackIntent = new Intent();
                            //传递pendingIntent作为结果返回callback
                            callbackIntent.putExtra(
                                    "android.telephony.euicc.extra.EMBEDDED_SUBSCRIPTION_RESOLUTION_CALLBACK_INTENT",
                                    this.resolutionIntent);
                            // Set before the activity starts, so any result broadcast after this
                            // point is reported as -1.
                            this.resolutionStarted = true;
                            EsimLogger.info(TAG, "startResolutionActivity");
                            ResolutionStarter.start(activity, resolutionIntent.getIntentSender(),
                                    callbackIntent, new ResolutionResultCallback(this));
                        }
                    }
                    if (errorMessage != null) {
                        EsimLogger.warn(TAG, errorMessage);
                    }
                    // Leaving the switch here means nothing is dispatched and pendingResultCode
                    // keeps its value.
                    break;
                }
                // after a resolution attempt, or on non-Samsung devices with a pending code of 0, report -1
                if (this.resolutionStarted ||
                        !TextUtils.equals(Build.BRAND.toLowerCase(), "samsung") &&
                                this.pendingResultCode == 0) {
                    // Example: once a resolution has been started, a result of 0 becomes -1, and
                    // handleResultCode dispatches -1 without reading any extras.
                    resultCode = -1;
                }
                handleResultCode(intent, resultCode);
                break;
            }
        }
    }

    /**
     * 通过callback将结果码传递给调用者
     */
    public final void dispatchResult(int eventCode) {
        // With no listener the event code is dropped and pendingResultCode is left unchanged.
        if (this.callback != null) {
            EsimLogger.info(TAG, "EuiccResultCode: " + eventCode);
            ActionListener listener = this.callback;
            ResultCallback resultCallback = listener.resultCallback;
            if (resultCallback == null) {
                EsimLogger.warn("AndroidEuiccController", "setEuiccReceiverCallback onCall: callback == null");
            } else if (resultCallback instanceof DownloadProfileCallback) {
                // Download success is deferred: instead of calling onResult(0), the SIM-state
                // receiver is armed so it can report completion once the SIM reaches LOADED.
                if (eventCode == 0) {
                    EsimController controller = listener.controller;
                    DownloadProfileCallback downloadCallback = (DownloadProfileCallback) resultCallback;
                    EsimLogger.info("SimStateChangeReceiver", "prepare");
                    try {
                        // Registered without flags; a failure is only logged, and the handler
                        // below is attached either way.
                        controller.context.registerReceiver(controller.simStateChangeReceiver,
                                new IntentFilter("android.intent.action.SIM_STATE_CHANGED"));
                    } catch (Exception e) {
                        EsimLogger.error("SimStateChangeReceiver", "registerReceiver", e);
                    }
                    // SimStateChangeReceiver reads the download callback through this handler when
                    // the SIM-state broadcast arrives.
                    controller.simStateChangeReceiver.simStateHandler = new SimStateHandler(controller, downloadCallback);
                } else {
                    resultCallback.onResult(eventCode);
                }
            } else if (resultCallback instanceof EnableProfileCallback) {
                resultCallback.onResult(eventCode);
            } else if (resultCallback instanceof DeleteProfileCallback) {
                resultCallback.onResult(eventCode);
            }
            // Reset only after a dispatch through a non-null listener.
            this.pendingResultCode = -100;
        }
    }

    /**
     * Synchronized so that two concurrent calls cannot both pass the registered check and register
     * twice.
     */
    public final synchronized void register(Context context) {
        EsimLogger.info(TAG, "prepare");
        if (!registered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("download_profile");
            filter.addAction("switch_profile");
            filter.addAction("delete_profile");
            try {
                // From API 33 the receiver is registered as not exported, so broadcasts from other
                // apps are not delivered to it. Older releases take no flag; there the sender must
                // hold a signature permission of this app's own, which keeps other apps out too.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    context.registerReceiver(this, filter,
                            context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
                }
            } catch (Exception e) {
                EsimLogger.error(TAG, "registerReceiver", e);
            }
            // Set even when registration threw, so this method never retries a failed
            // registration.
            registered = true;
        }
    }

    /**
     * Maps a non-resolvable result to one event code. 0 and -1 pass through unchanged, and a zero
     * or missing detailed code gives 13000. From API 30 the error-code extra decides; on older
     * releases the detailed code itself is matched.
     */
    public final void handleResultCode(Intent intent, int resultCode) {
        if (resultCode == 0) {
            dispatchResult(0);
            return;
        }
        if (resultCode == -1) {
            dispatchResult(-1);
            return;
        }
        // A missing extra defaults to 0 and is treated like an empty detail.
        int detailCode = intent.getIntExtra(
                EuiccManager.EXTRA_EMBEDDED_SUBSCRIPTION_DETAILED_CODE, 0);
        EsimLogger.info(TAG, String.format(Locale.ENGLISH,
                "eUICC Receiver, detailCode: %1d", detailCode));
        if (detailCode == 0) {
            dispatchResult(13000);
            return;
        }
        // Fallback value. In the API 30 branch it survives only for the "8.1.1"/"3.8"
        // subject/reason pair, because every other case assigns a value or returns.
        int eventCode = 13013;
        // On API 30 and above the detailed code is only logged and tested against zero; its value
        // is not matched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            int operationCode = intent.getIntExtra(
                    EuiccManager.EXTRA_EMBEDDED_SUBSCRIPTION_OPERATION_CODE, 0);
            int errorCode = intent.getIntExtra(
                    EuiccManager.EXTRA_EMBEDDED_SUBSCRIPTION_ERROR_CODE, 0);
            String smdxSubjectCode = intent.getStringExtra(
                    EuiccManager.EXTRA_EMBEDDED_SUBSCRIPTION_SMDX_SUBJECT_CODE);
            String smdxReasonCode = intent.getStringExtra(
                    EuiccManager.EXTRA_EMBEDDED_SUBSCRIPTION_SMDX_REASON_CODE);
            EsimLogger.info(TAG, String.format(Locale.ENGLISH,
                    "eUICC Receiver, operationCode: %1d, errorCode: %2d, smdxSubjectCode: %3s, smdxReasonCode: %4s",
                    operationCode, errorCode, smdxSubjectCode, smdxReasonCode));
            // Each known error code maps to a fixed event code; 10004 maps to itself.
            switch (errorCode) {
                case EuiccManager.ERROR_CARRIER_LOCKED:
                    eventCode = 12000;
                    break;
                case EuiccManager.ERROR_INVALID_ACTIVATION_CODE:
                    eventCode = 13002;
                    break;
                case EuiccManager.ERROR_INVALID_CONFIRMATION_CODE:
                    eventCode = 13003;
                    break;
                case EuiccManager.ERROR_INCOMPATIBLE_CARRIER:
                    eventCode = 13004;
                    break;
                case EuiccManager.ERROR_EUICC_INSUFFICIENT_MEMORY:
                    eventCode = 10004;
                    break;
                case EuiccManager.ERROR_TIME_OUT:
                    eventCode = 11000;
                    break;
                case EuiccManager.ERROR_EUICC_MISSING:
                    eventCode = 12002;
                    break;
                case EuiccManager.ERROR_UNSUPPORTED_VERSION:
                    eventCode = 12004;
                    break;
                case EuiccManager.ERROR_SIM_MISSING:
                    eventCode = 12003;
                    break;
                case EuiccManager.ERROR_INSTALL_PROFILE:
                    eventCode = 13005;
                    break;
                case EuiccManager.ERROR_DISALLOWED_BY_PPR:
                    eventCode = 13006;
                    break;
                case EuiccManager.ERROR_ADDRESS_MISSING:
                    eventCode = 13007;
                    break;
                case EuiccManager.ERROR_CERTIFICATE_ERROR:
                    eventCode = 13008;
                    break;
                case EuiccManager.ERROR_NO_PROFILES_AVAILABLE:
                    eventCode = 13009;
                    break;
                // Dispatches nothing. It schedules a ResultRetryTask with no delay on the shared
                // scheduler, gives it the worker handler, and leaves pendingResultCode as it is.
                case EuiccManager.ERROR_CONNECTION_ERROR: {
                    ExecutorProvider provider = ExecutorProvider.getInstance();
                    BaseTask task = new ResultRetryTask(this);
                    task.handler = provider.handler;
                    task.future = provider.scheduler.schedule(task, 0L, TimeUnit.MILLISECONDS);
                    return;
                }
                case EuiccManager.ERROR_INVALID_RESPONSE:
                    eventCode = 13010;
                    break;
                case EuiccManager.ERROR_OPERATION_BUSY:
                    eventCode = 11001;
                    break;
                case EuiccManager.ERROR_INVALID_PORT:
                    eventCode = 11002;
                    break;
                default:
                    // Unknown error codes fall back to the operation code. Example: operation 10
                    // with subject "8.2" and reason "1.2" gives 13011, operation 10 with an
                    // unlisted pair gives 13015, and any operation other than 1, 8, 10 or 11 gives
                    // 13016.
                    if (operationCode == EuiccManager.OPERATION_SYSTEM) {
                        eventCode = 11003;
                    } else if (operationCode == EuiccManager.OPERATION_APDU) {
                        eventCode = 11004;
                    } else if (operationCode == EuiccManager.OPERATION_SMDX_SUBJECT_REASON_CODE) {
                        // The constants are compared first, so null subject or reason extras
                        // cannot throw; they fall to 13015.
                        if ("8.1".equals(smdxSubjectCode) && "4.8".equals(smdxReasonCode)) {
                            eventCode = 10004;
                        } else if ("8.1.1".equals(smdxSubjectCode) && "3.8".equals(smdxReasonCode)) {
                            // keeps 13013
                        } else if ("8.2".equals(smdxSubjectCode) && "1.2".equals(smdxReasonCode)) {
                            eventCode = 13011;
                        } else if ("8.2.6".equals(smdxSubjectCode) && "3.8".equals(smdxReasonCode)) {
                            eventCode = 13012;
                        } else if ("8.8.5".equals(smdxSubjectCode) && "6.4".equals(smdxReasonCode)) {
                            eventCode = 13014;
                        } else {
                            eventCode = 13015;
                        }
                    } else if (operationCode == EuiccManager.OPERATION_HTTP) {
                        eventCode = 11005;
                    } else {
                        eventCode = 13016;
                    }
                    break;
            }
            dispatchResult(eventCode);
            return;
        }
        // Older-release path: codes in the first group break to the final 13000, listed codes map
        // directly, and any unlisted non-zero code gives 13016.
        switch (detailCode) {
            // These codes reach the 13000 dispatch at the end of the method.
            case 65539:
            case 667648:
            case 16777216:
            case 168304658:
            case 176316472:
            case 176705636:
                break;
            case 131081:
            case 196611:
            case 33554432:
            case 50341654:
                dispatchResult(12001);
                return;
            // The same zero-delay ResultRetryTask as for error code 10014, with no dispatch.
            case 655362:
            case 83896094:
            case 151004958: {
                ExecutorProvider provider = ExecutorProvider.getInstance();
                BaseTask task = new ResultRetryTask(this);
                task.handler = provider.handler;
                task.future = provider.scheduler.schedule(task, 0L, TimeUnit.MILLISECONDS);
                return;
            }
            case 83886080:
            case 117450521:
                dispatchResult(13005);
                return;
            case 83896084:
                dispatchResult(10004);
                return;
            case 176230456:
                // When the device brand matches, this code joins the 13000 group; on other brands
                // it gives 13013.
                if (TextUtils.equals(Build.BRAND.toLowerCase(), "samsung")) {
                    break;
                }
                dispatchResult(13013);
                return;
            default:
                dispatchResult(13016);
                return;
        }
        // Reached only through a break in the switch above.
        dispatchResult(13000);
    }

    /**
     * Log tag for this class; the callback warnings in dispatchResult use a different tag.
     */
    private static final String TAG = "EuiccBroadcastReceiver";
}

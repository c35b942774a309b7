package unnamed;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.telephony.euicc.DownloadableSubscription;

import euicc.receiver.EuiccResultReceiver;

/**
 * Starts the eUICC download of an activation code the way deleteProfile and enableProfile start
 * their operations: a "download_profile" PendingIntent, the shared result receiver set for this
 * request, then downloadSubscription, switching to the profile once it is downloaded.
 */
public final class DownloadTask extends ActionTask {
    private final EsimController controller;
    private final String orderId;
    private final String ac;
    private final Activity activity;
    private final DownloadProfileCallback callback;
    private final boolean isNeedDelete;

    public DownloadTask(EsimController controller, String orderId, String ac, Activity activity,
                        DownloadProfileCallback callback, boolean isNeedDelete) {
        this.controller = controller;
        this.orderId = orderId;
        this.ac = ac;
        this.activity = activity;
        this.callback = callback;
        this.isNeedDelete = isNeedDelete;
    }

    @Override
    public boolean doAction() {
        Intent i = new Intent("download_profile");
        i.setPackage(activity.getPackageName());
        PendingIntent intent = PendingIntent.getBroadcast(controller.context, (int) SystemClock.uptimeMillis(), i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        EuiccResultReceiver receiver = controller.euiccResultReceiver;
        receiver.activity = activity;
        receiver.resolutionIntent = intent;
        receiver.callback = new ActionListener(controller, callback);
        EsimLogger.info("AndroidEuiccController", "downloadSubscription start[" + orderId + ", " + isNeedDelete + "]");
        // The eUICC takes the code without the "LPA:" prefix of its QR form.
        DownloadableSubscription subscription = DownloadableSubscription.forActivationCode(ac.trim().replace("LPA:", ""));
        controller.euiccManager.downloadSubscription(subscription, true, intent);
        return true;
    }

    @Override
    public void onSuccess() {
        EsimLogger.info("AndroidEuiccController", "downloadSubscription start success");
    }

    @Override
    public void onException(Exception ex) {
        EsimLogger.info("AndroidEuiccController", "downloadSubscription onException: " + ex.getMessage());
    }
}

/*
 * Wraps Android's EuiccManager to download, enable and delete eSIM profiles, and to read the EID,
 * the embedded profile list and the enabled ICCID, reporting outcomes to callbacks as integer
 * codes. Each public operation runs a fixed chain of guards and answers with the code of the first
 * one that fails: callback and activity, API level 28, package signature, input format, eUICC
 * support, then card id. Operations that change the eUICC first register the one shared
 * euiccResultReceiver. They then store the activity, a fresh broadcast PendingIntent and a
 * listener on it, and call EuiccManager from a task queued on ExecutorProvider's executor. Fields
 * are set only by a constructor given a non-null context on API 28 or later, and otherwise stay
 * null. configureApn is static and works through a controller's context and apnHelper.
 */
package unnamed;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.telephony.euicc.EuiccManager;
import android.text.TextUtils;
import android.util.Log;

import model.ProfileInfo;
import euicc.receiver.EuiccResultReceiver;
import euicc.receiver.SimStateChangeReceiver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public final class EsimController {
    /**
     * Holds the application context rather than the one passed in, so an Activity handed to the
     * constructor is not retained; it is null when the constructor returned early.
     */
    public Context context;
    public SettingsStore settingsStore;
    public EuiccManager euiccManager;
    /**
     * Single receiver shared by delete, enable and download; each request overwrites its activity,
     * resolutionIntent and callback fields, so overlapping requests share one receiver.
     */
    public EuiccResultReceiver euiccResultReceiver;
    public SimStateChangeReceiver simStateChangeReceiver;
    public TelephonyManager telephonyManager;
    /**
     * Supplies the ContentResolver, the URIs and the supportsSubId flag that configureApn uses.
     */
    public ApnHelper apnHelper;

    /**
     * DeviceUtil.init runs even when the API level is below 28; the early return that follows
     * leaves every other field null.
     */
    public EsimController(Context c) {
        if (c == null) {
            Log.i("EasyESIM_AndroidEuiccController", "context == null");
            return;
        }
        DeviceUtil.init(c);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            Log.i("EasyESIM_AndroidEuiccController", "not support eSIM before Build.VERSION_CODES.P");
            return;
        }
        this.context = c.getApplicationContext();
        this.euiccManager = (EuiccManager) this.context.getSystemService(Context.EUICC_SERVICE);
        this.telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        this.euiccResultReceiver = new EuiccResultReceiver();
        this.simStateChangeReceiver = new SimStateChangeReceiver();
        // Lazily creates the shared SettingsStore with double-checked locking on
        // SettingsStore.class; every construction then overwrites its context and the global
        // ApiUrls.checkAcUrl.
        if (SettingsStore.instance == null) {
            synchronized (SettingsStore.class) {
                if (SettingsStore.instance == null) {
                    SettingsStore.instance = new SettingsStore();
                }
            }
        }
        SettingsStore store = SettingsStore.instance;
        ApiUrls.checkAcUrl = "https://api.esim-service.example/api/v1/app/profile/checkAc";
        store.context = this.context;
        this.settingsStore = store;
        this.apnHelper = new ApnHelper(c);
    }

    /**
     * Makes subId the default for data, voice and SMS and turns on its data, then ensures an APN
     * row exists and marks it preferred. The configured flag only reaches the debug log, so
     * callers get no result. Each SecurityException from the resolver is logged and handled as if
     * the query, insert or update had found nothing.
     */
    public static void configureApn(EsimController controller, int subId) {
        EmbeddedIccidUtil.setDefaultDataSubId(controller.context, subId);
        EmbeddedIccidUtil.setDefaultVoiceSubId(controller.context, subId);
        EmbeddedIccidUtil.setDefaultSmsSubId(controller.context, subId);
        EmbeddedIccidUtil.setDataEnabled(controller.context, subId);
        ApnHelper apnHelper = controller.apnHelper;
        EsimLogger.debug("ApnUtil", "lookupApn()");
        boolean configured = true;
        Cursor cursor;
        try {
            // Matches on name, apn and numeric together, and only the first matching row's _id is
            // used.
            cursor = apnHelper.resolver.query(ApnHelper.CARRIERS_URI, null, "name = ? AND apn = ? AND numeric = ?",
                    new String[]{"TravelData", "apn", "mccmnc"}, null);
        } catch (SecurityException ex) {
            EsimLogger.error("ApnUtil", "Permission denied", ex);
            cursor = null;
        }
        // -1 means no APN id; a null cursor and an empty result both leave existingId at -1, which
        // sends control into the insert branch.
        short apnId = -1;
        short existingId;
        if (cursor == null) {
            existingId = -1;
        } else {
            if (cursor.moveToFirst()) {
                existingId = cursor.getShort(cursor.getColumnIndex("_id"));
            } else {
                existingId = -1;
            }
            cursor.close();
        }
        if (existingId < 0) {
            // No matching APN yet, so insert one and read back its id
            EsimLogger.debug("ApnUtil", "insertApn()");
            ContentValues values = new ContentValues();
            values.put("name", "TravelData");
            values.put("apn", "apn");
            values.put("numeric", "mccmnc");
            values.put("mcc", "mcc");
            values.put("mnc", "mnc");
            values.put("type", "default");
            Uri uri;
            try {
                // insert returns the new row's Uri or null; the row is then queried back through
                // that Uri only to read its _id for the preferred-APN update.
                uri = apnHelper.resolver.insert(ApnHelper.CARRIERS_URI, values);
            } catch (SecurityException ex) {
                EsimLogger.error("ApnUtil", "Permission denied", ex);
                uri = null;
            }
            if (uri != null) {
                Cursor inserted;
                try {
                    inserted = apnHelper.resolver.query(uri, null, null, null, null);
                } catch (SecurityException ex) {
                    EsimLogger.error("ApnUtil", "Permission denied", ex);
                    inserted = null;
                }
                if (inserted != null) {
                    if (inserted.moveToFirst()) {
                        apnId = inserted.getShort(inserted.getColumnIndex("_id"));
                    }
                    inserted.close();
                }
            }
        } else {
            apnId = existingId;
        }
        // Every path that failed to get an id (denied insert, null Uri, empty re-query) arrives
        // here with apnId still -1 and skips the update.
        if (apnId >= 0) {
            EsimLogger.debug("ApnUtil", "setPreferredApn()");
            ContentValues values = new ContentValues();
            values.put("apn_id", Integer.valueOf(apnId));
            // With supportsSubId the preferred APN is written per subscription, e.g. subId 3
            // targets PREFERRED_APN_URI plus "subId/3"; otherwise the shared preferred-APN URI is
            // updated.
            Uri uri = apnHelper.supportsSubId ? Uri.withAppendedPath(ApnHelper.PREFERRED_APN_URI, "subId/" + subId) : ApnHelper.PREFERRED_APN_URI;
            try {
                // Zero updated rows counts as failure, the same as a denied update.
                if (apnHelper.resolver.update(uri, values, null, null) <= 0) {
                    configured = false;
                }
            } catch (SecurityException ex) {
                EsimLogger.error("ApnUtil", "Permission denied", ex);
                configured = false;
            }
        } else {
            configured = false;
        }
        EsimLogger.debug("ApnUtil", "configureApn(apn: apn, mccMnc: mccmnc, subId: " + subId + ") returns " + configured);
    }

    /**
     * A null callback only logs and returns, since there is nowhere to report. The task itself
     * only logs that deletion started; the final outcome belongs to the ActionListener stored on
     * euiccResultReceiver.
     */
    public final void deleteProfile(Activity a, String iccid, DeleteProfileCallback d) {
        if (d == null) {
            EsimLogger.info("AndroidEuiccController", "deleteProfile: callback == null");
            return;
        }
        if (a == null) {
            EsimLogger.info("AndroidEuiccController", "deleteProfile: activity == null");
            d.onResult(14004);
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            Log.i("EasyESIM_AndroidEuiccController", "deleteProfile: not support eSIM before Build.VERSION_CODES.P");
            d.onResult(14002);
            return;
        }
        if (!verifyPackageSignature()) {
            d.onResult(14009);
            return;
        }
        if (iccid == null || iccid.isEmpty()) {
            EsimLogger.info("ValidationUtil", "Invalid iccid : null");
            d.onResult(14007);
            return;
        }
        // Length is the only format check on the ICCID: an 18-character value gets 14007, while
        // any 19- or 20-character string passes.
        if (iccid.length() != 19 && iccid.length() != 20) {
            EsimLogger.info("ValidationUtil", "Invalid iccid : ".concat(iccid));
            d.onResult(14007);
            return;
        }
        if (!isEsimSupported()) {
            EsimLogger.info("AndroidEuiccController", "deleteProfile: !isESIMSupported()");
            d.onResult(14001);
            return;
        }
        // The card id check runs only above API 28; -1 or -2 stops the operation, with 12001 on
        // devices whose brand is google and 10003 everywhere else.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            int cardId = this.telephonyManager.getCardIdForDefaultEuicc();
            EsimLogger.info("AndroidEuiccController", "deleteProfile cardIdForDefaultEuicc: " + cardId);
            if (cardId == TelephonyManager.UNINITIALIZED_CARD_ID || cardId == TelephonyManager.UNSUPPORTED_CARD_ID) {
                if (TextUtils.equals(Build.BRAND.toLowerCase(), "google")) {
                    EsimLogger.info("AndroidEuiccController", "deleteProfile: euicc is broken");
                    d.onResult(12001);
                    return;
                } else {
                    EsimLogger.info("AndroidEuiccController", "deleteProfile: euicc is disableed");
                    d.onResult(10003);
                    return;
                }
            }
        }
        EsimLogger.info("AndroidEuiccController", String.format(Locale.ENGLISH, "deleteProfile[%s]", DeviceUtil.maskIccid(iccid)));
        // Resolves the ICCID to a subscription id; a value that ErrorCodes.isValidResult rejects
        // gives 10005 and nothing is sent to the eUICC.
        int subId = EmbeddedIccidUtil.getSubIdByIccid(this.context, iccid);
        if (!ErrorCodes.isValidResult(subId)) {
            d.onResult(10005);
            return;
        }
        // The receiver is registered before the task is queued, so it is already registered when
        // deleteSubscription is called.
        this.euiccResultReceiver.register(this.context);
        ExecutorProvider instance = ExecutorProvider.getInstance();
        BaseTask task = new ActionTask() {
            @Override
            public final void onException(Exception ex) {
                EsimLogger.info("AndroidEuiccController", "deleteSubscription onException: " + ex.getMessage());
            }

            @Override
            public final boolean doAction() {
                // setPackage limits the broadcast to the calling activity's package, and the
                // uptime-based request code, truncated to int, keeps each call's PendingIntent
                // separate instead of updating an earlier one.
                Intent i = new Intent("delete_profile");
                i.setPackage(a.getPackageName());
                PendingIntent intent = PendingIntent.getBroadcast(EsimController.this.context, (int) SystemClock.uptimeMillis(), i,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                // Activity, PendingIntent and listener are placed on the shared receiver before
                // deleteSubscription is called; a newer delete, enable or download replaces them.
                EuiccResultReceiver euiccResultReceiver = EsimController.this.euiccResultReceiver;
                ActionListener callback = new ActionListener(EsimController.this, d);
                euiccResultReceiver.activity = a;
                euiccResultReceiver.resolutionIntent = intent;
                euiccResultReceiver.callback = callback;
                EsimLogger.info("AndroidEuiccController", "deleteSubscription start");
                EsimController.this.euiccManager.deleteSubscription(subId, intent);
                return true;
            }

            @Override
            public final void onSuccess() {
                EsimLogger.info("AndroidEuiccController", "deleteSubscription start success");
            }
        };
        // The task receives the provider's dispatcher before it is queued; onSuccess and
        // onException here only log.
        task.dispatcher = instance.dispatcher;
        instance.executor.execute(task);
    }

    /**
     * Checks run in order: orderId, DownloadConfig.clientId and appKey, activity, callback, API
     * level, signature, activation code, eUICC support, network, card id, READ_PHONE_STATE. The
     * first failure is reported and nothing is queued.
     */
    public final void downloadProfile(Activity a, String ac, String orderId, boolean isNeedDelete, DownloadProfileCallback d) {
        if (TextUtils.isEmpty(orderId)) {
            EsimLogger.info("AndroidEuiccController", "downloadProfile: orderId == null");
            if (d != null) {
                d.onResult(14006);
            }
        } else if (!TextUtils.isEmpty(DownloadConfig.clientId) && !TextUtils.isEmpty(DownloadConfig.appKey)) {
            if (a == null) {
                EsimLogger.info("AndroidEuiccController", "downloadProfile: activity == null");
                if (d != null) {
                    d.onResult(14004);
                }
            } else if (d == null) {
                EsimLogger.info("AndroidEuiccController", "downloadProfile: callback == null");
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                Log.i("EasyESIM_AndroidEuiccController", "downloadProfile: not support eSIM before Build.VERSION_CODES.P");
                d.onResult(14002);
            } else if (!verifyPackageSignature()) {
                d.onResult(14009);
            } else {
                if (ac == null) {
                    EsimLogger.info("AndroidEuiccController", "downloadProfile: ac is invalid");
                    d.onResult(14005);
                    return;
                }
                String code = ac;
                // The LPA: prefix is stripped from the trimmed string; without that prefix the
                // untrimmed ac is split as it is.
                if (ac.trim().startsWith("LPA:")) {
                    code = ac.trim().replace("LPA:", "");
                }
                // Activation code format: 1$<SM-DP+ address>$<matching id>
                String[] queryStrings = code.split("\\$");
                // String.split drops trailing empty fields, so "1$X$" yields ["1","X"] and "1$X$Y"
                // yields three fields, while "1" yields one field and is rejected with 14005.
                if (queryStrings.length >= 2) {
                    String matchingId = "";
                    String smdpAddress = "";
                    String activationCode = null;
                    // Two fields pass only when the code ends in '$', which stands for an empty
                    // matching id: "1$X" is rejected, while "1$X$" continues with matchingId "".
                    if (2 == queryStrings.length) {
                        if ('$' != code.charAt(code.length() - 1)) {
                            EsimLogger.info("AndroidEuiccController", "downloadProfile: ac is invalid");
                            d.onResult(14005);
                            return;
                        }
                        matchingId = "";
                    }
                    int i = 0;
                    // Assigns fields by index to activationCode, smdpAddress and matchingId;
                    // fields past index 2 are ignored, so "1$X$Y$Z" uses Y as matching id.
                    while (i < queryStrings.length) {
                        if (i != 0) {
                            if (i != 1) {
                                if (i == 2) {
                                    matchingId = queryStrings[i];
                                }
                            } else {
                                smdpAddress = queryStrings[i];
                            }
                            i++;
                        } else {
                            activationCode = queryStrings[i];
                            i++;
                        }
                    }
                    // Only a first field of exactly "1" together with a non-empty address passes;
                    // an empty matching id is allowed.
                    if (!"1".equals(activationCode) || TextUtils.isEmpty(smdpAddress) || matchingId == null) {
                        EsimLogger.info("AndroidEuiccController", "downloadProfile: ac is invalid");
                        d.onResult(14005);
                        return;
                    }
                    if (!isEsimSupported()) {
                        EsimLogger.info("AndroidEuiccController", "downloadProfile: !isESIMSupported()");
                        d.onResult(14001);
                        return;
                    }
                    // Uses the activity's application context; a null NetworkInfo, a null state or
                    // a disconnected network all give 10000.
                    ConnectivityManager cm = (ConnectivityManager) a.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                    if (networkInfo == null) {
                        EsimLogger.debug("CommonUtil", "networkInfo is null");
                        EsimLogger.info("AndroidEuiccController", "downloadProfile: network unavailable");
                        d.onResult(10000);
                        return;
                    }
                    NetworkInfo.State state = networkInfo.getState();
                    if (state == null) {
                        EsimLogger.debug("CommonUtil", "networkInfo state is null");
                        EsimLogger.info("AndroidEuiccController", "downloadProfile: network unavailable");
                        d.onResult(10000);
                        return;
                    }
                    EsimLogger.debug("CommonUtil", "networkInfo state is " + state.toString());
                    if (!networkInfo.isConnected()) {
                        EsimLogger.info("AndroidEuiccController", "downloadProfile: network unavailable");
                        d.onResult(10000);
                        return;
                    } else {
                        // The same card id rule as in deleteProfile: -1 or -2 gives 12001 on
                        // google-brand devices and 10003 elsewhere.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                            int cardId = this.telephonyManager.getCardIdForDefaultEuicc();
                            EsimLogger.info("AndroidEuiccController", "downloadProfile cardIdForDefaultEuicc: " + cardId);
                            if (cardId == TelephonyManager.UNINITIALIZED_CARD_ID || cardId == TelephonyManager.UNSUPPORTED_CARD_ID) {
                                if (TextUtils.equals(Build.BRAND.toLowerCase(), "google")) {
                                    EsimLogger.info("AndroidEuiccController", "downloadProfile: euicc is broken");
                                    d.onResult(12001);
                                    return;
                                } else {
                                    EsimLogger.info("AndroidEuiccController", "downloadProfile: euicc is disableed");
                                    d.onResult(10003);
                                    return;
                                }
                            }
                        }
                        if (!DeviceUtil.hasReadPhoneStatePermission(this.context)) {
                            EsimLogger.info("AndroidEuiccController", "downloadProfile: no READ_PHONE_STATE permission");
                            d.onResult(14003);
                            return;
                        }
                        EsimLogger.info("AndroidEuiccController", "downloadProfile ac[***, " + isNeedDelete + "]");
                        // The shared receiver is registered before DownloadTask is queued, just as
                        // in delete and enable.
                        this.euiccResultReceiver.register(this.context);
                        ExecutorProvider instance = ExecutorProvider.getInstance();
                        // DownloadTask gets the raw ac, not the parsed fields, along with the
                        // controller, activity, callback, orderId and isNeedDelete.
                        BaseTask task = new DownloadTask(this, orderId, ac, a, d, isNeedDelete);
                        task.dispatcher = instance.dispatcher;
                        instance.executor.execute(task);
                        return;
                    }
                } else {
                    EsimLogger.info("AndroidEuiccController", "downloadProfile: ac is invalid");
                    d.onResult(14005);
                    return;
                }
            }
        } else {
            EsimLogger.info("AndroidEuiccController", "downloadProfile: clientId is null");
            if (d != null) {
                d.onResult(14000);
            }
        }
    }

    /**
     * Runs the same guard chain as deleteProfile, then switches to the subscription for iccid
     * through EuiccManager.switchToSubscription.
     */
    public final void enableProfile(Activity a, String iccid, EnableProfileCallback c) {
        if (c == null) {
            EsimLogger.info("AndroidEuiccController", "enableProfile: callback == null");
            return;
        }
        if (a == null) {
            EsimLogger.info("AndroidEuiccController", "enableProfile: activity == null");
            c.onResult(14004);
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            Log.i("EasyESIM_AndroidEuiccController", "enableProfile: not support eSIM before Build.VERSION_CODES.P");
            c.onResult(14002);
            return;
        }
        if (!verifyPackageSignature()) {
            c.onResult(14009);
            return;
        }
        if (iccid == null || iccid.isEmpty()) {
            EsimLogger.info("ValidationUtil", "Invalid iccid : null");
            c.onResult(14007);
            return;
        }
        if (iccid.length() != 19 && iccid.length() != 20) {
            EsimLogger.info("ValidationUtil", "Invalid iccid : ".concat(iccid));
            c.onResult(14007);
            return;
        }
        if (!isEsimSupported()) {
            EsimLogger.info("AndroidEuiccController", "enableProfile: !isESIMSupported()");
            c.onResult(14001);
            return;
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            int cardId = this.telephonyManager.getCardIdForDefaultEuicc();
            EsimLogger.info("AndroidEuiccController", "enableProfile cardIdForDefaultEuicc: " + cardId);
            if (cardId == TelephonyManager.UNINITIALIZED_CARD_ID || cardId == TelephonyManager.UNSUPPORTED_CARD_ID) {
                if (TextUtils.equals(Build.BRAND.toLowerCase(), "google")) {
                    EsimLogger.info("AndroidEuiccController", "enableProfile: euicc is broken");
                    c.onResult(12001);
                    return;
                } else {
                    EsimLogger.info("AndroidEuiccController", "enableProfile: euicc is disableed");
                    c.onResult(10003);
                    return;
                }
            }
        }
        EsimLogger.info("AndroidEuiccController", String.format(Locale.ENGLISH, "enableProfile[%s]", DeviceUtil.maskIccid(iccid)));
        // If the enabled subscription already has this ICCID, 0 is reported at once and no switch,
        // receiver registration or broadcast takes place.
        SubscriptionInfo enabledSubscription = EmbeddedIccidUtil.getEnabledSubscription(this.context);
        if (enabledSubscription != null && TextUtils.equals(enabledSubscription.getIccId(), iccid)) {
            EsimLogger.info("AndroidEuiccController", "enableProfile: enabledSubscription.getIccId() == iccid");
            c.onResult(0);
            return;
        }
        int subId = EmbeddedIccidUtil.getSubIdByIccid(this.context, iccid);
        if (!ErrorCodes.isValidResult(subId)) {
            c.onResult(10005);
            return;
        }
        this.euiccResultReceiver.register(this.context);
        ExecutorProvider instance = ExecutorProvider.getInstance();
        BaseTask task = new ActionTask() {
            @Override
            public final void onException(Exception ex) {
                EsimLogger.info("AndroidEuiccController", "enableProfile onException: " + ex.getMessage());
            }

            @Override
            public final boolean doAction() {
                // Uses its own action, distinct from delete_profile, with the same package
                // restriction and uptime-based request code.
                Intent i = new Intent("switch_profile");
                i.setPackage(a.getPackageName());
                PendingIntent intent = PendingIntent.getBroadcast(EsimController.this.context, (int) SystemClock.uptimeMillis(), i,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                // As in deleteProfile, these values overwrite whatever an earlier request left on
                // the shared receiver.
                EuiccResultReceiver euiccResultReceiver = EsimController.this.euiccResultReceiver;
                ActionListener callback = new ActionListener(EsimController.this, c);
                euiccResultReceiver.activity = a;
                euiccResultReceiver.resolutionIntent = intent;
                euiccResultReceiver.callback = callback;
                EsimLogger.info("AndroidEuiccController", "enableProfile start");
                EsimController.this.euiccManager.switchToSubscription(subId, intent);
                return true;
            }

            @Override
            public final void onSuccess() {
                EsimLogger.info("AndroidEuiccController", "enableProfile start success");
            }
        };
        task.dispatcher = instance.dispatcher;
        instance.executor.execute(task);
    }

    /**
     * Reads the EID synchronously on the caller's thread. Any exception is logged and swallowed
     * and null becomes "", so on API 28 and above the callback always gets code 0, possibly with
     * an empty EID.
     */
    public final void getEid(EidCallback c) {
        if (c == null) {
            EsimLogger.info("AndroidEuiccController", "getEid: callback == null");
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            Log.i(EsimLogger.tag("AndroidEuiccController"), "not support eSIM before Build.VERSION_CODES.P");
            c.onResult(14002, "");
            return;
        }
        String eid = "";
        try {
            eid = this.euiccManager.getEid();
        } catch (Exception ex) {
            EsimLogger.error("AndroidEuiccController", "getEid", ex);
        }
        if (eid == null) {
            eid = "";
        }
        c.onResult(0, eid);
    }

    /**
     * Reports 14002 below API 28 and 14003 without READ_PHONE_STATE. Otherwise the listing runs on
     * ExecutorProvider's scheduler and ends in 14008 on exception, 0 with null on failure, or 0
     * with the list on success.
     */
    public final void getProfilesInfo(ProfilesCallback c) {
        if (c == null) {
            EsimLogger.info("AndroidEuiccController", "getProfilesInfo: callback == null");
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            Log.i("EasyESIM_AndroidEuiccController", "not support eSIM before Build.VERSION_CODES.P");
            c.onResult(14002, null);
        } else if (!DeviceUtil.hasReadPhoneStatePermission(this.context)) {
            EsimLogger.info("AndroidEuiccController", "getProfilesInfo: no READ_PHONE_STATE permission");
            c.onResult(14003, null);
        } else {
            ExecutorProvider instance = ExecutorProvider.getInstance();
            BaseTask task = new ProfilesTask() {
                @Override
                public final void onException(Exception ex) {
                    EsimLogger.info("AndroidEuiccController", "getProfilesInfo onException");
                    if (c != null) {
                        c.onResult(14008, null);
                    }
                }

                @Override
                public final void onFailure() {
                    EsimLogger.info("AndroidEuiccController", "getProfilesInfo onFailure");
                    if (c != null) {
                        c.onResult(0, null);
                    }
                }

                @Override
                public final void onSuccess(Object o) {
                    List profiles = (List) o;
                    EsimLogger.info("AndroidEuiccController", "getProfilesInfo onSuccess");
                    if (c != null) {
                        c.onResult(0, profiles);
                    }
                }

                @Override
                public final Object doInBackground() {
                    // Returns null below API 28, otherwise a list that is empty when
                    // getEmbeddedSubscriptions returns null or no entries.
                    ArrayList<ProfileInfo> profiles;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        profiles = null;
                    } else {
                        profiles = new ArrayList<>();
                        ArrayList<SubscriptionInfo> subscriptions = EmbeddedIccidUtil.getEmbeddedSubscriptions(EsimController.this.context);
                        if (subscriptions != null) {
                            for (SubscriptionInfo info : subscriptions) {
                                ProfileInfo profile = new ProfileInfo();
                                String iccId;
                                // A failing getIccId turns into "", so one unreadable subscription
                                // does not abort the whole list.
                                try {
                                    iccId = info.getIccId();
                                } catch (Throwable ex) {
                                    EsimLogger.error("AndroidEuiccController", "getIccId", ex);
                                    iccId = "";
                                }
                                profile.iccid = iccId;
                                profile.number = info.getNumber();
                                profile.subscriptionId = info.getSubscriptionId();
                                CharSequence displayName = info.getDisplayName();
                                // displayName keeps ProfileInfo's default when the subscription
                                // has none.
                                if (displayName != null) {
                                    profile.displayName = displayName.toString();
                                }
                                profile.mcc = info.getMcc();
                                profile.mnc = info.getMnc();
                                // inSlot is 1 when the subscription has a slot index and 0 when
                                // the index is -1.
                                profile.inSlot = info.getSimSlotIndex() != SubscriptionManager.INVALID_SIM_SLOT_INDEX ? 1 : 0;
                                profiles.add(profile);
                            }
                        }
                        EsimLogger.info("AndroidEuiccController", "getProfilesInfo size: " + profiles.size());
                    }
                    return profiles;
                }
            };
            task.dispatcher = instance.dispatcher;
            // Scheduled with zero delay, and the returned future is kept on the task.
            task.future = instance.scheduler.schedule(task, 0L, TimeUnit.MILLISECONDS);
        }
    }

    // Compares the nibble-swapped hex form of the app signature with the expected value;
    // an empty expected package name and signature skip the check.
    public final boolean verifyPackageSignature() {
        if (TextUtils.isEmpty("") && TextUtils.isEmpty("")) {
            return true;
        }
        if (!TextUtils.equals("", this.context.getPackageName())) {
            return false;
        }
        // The signature string is taken as UTF-8 bytes, and each byte has its nibbles swapped; the
        // masks keep signed bytes correct, e.g. 0x3A becomes 0xA3 and 0xC5 becomes 0x5C.
        byte[] data = DeviceUtil.getPackageSignature(this.context).getBytes(StandardCharsets.UTF_8);
        byte[] newData = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            newData[i] = (byte) (((data[i] << 4) & 240) | ((data[i] >> 4) & 15));
        }
        // Builds one "0xHH, " entry per byte in upper case; a value under 16 gives a single hex
        // digit, so a 0 is padded in, e.g. 0x07 becomes "0x07, ". The string ends with a trailing
        // ", ".
        StringBuilder sb = new StringBuilder();
        for (int i2 = 0; i2 < newData.length; i2++) {
            sb.append("0x");
            String data_hex_str = Integer.toHexString(newData[i2] & 255);
            if (data_hex_str.length() < 2) {
                sb.append(0);
            }
            sb.append(data_hex_str.toUpperCase());
            sb.append(", ");
        }
        if (TextUtils.equals(sb.toString(), "")) {
            return true;
        }
        return false;
    }

    /**
     * Returns "" when no subscription is enabled, when getIccId throws, or when it returns null,
     * so callers never get null.
     */
    public final String getEnabledEmbeddedIccid() {
        SubscriptionInfo enabledSubscription = EmbeddedIccidUtil.getEnabledSubscription(this.context);
        if (enabledSubscription == null) {
            return "";
        }
        String iccidStr = null;
        try {
            iccidStr = enabledSubscription.getIccId();
        } catch (Throwable ex) {
            EsimLogger.error("AndroidEuiccController", "getEnabledEmbeddedIccid", ex);
        }
        return iccidStr == null ? "" : iccidStr;
    }

    /**
     * Below API 29, eUICC support alone counts as enabled. From API 29 a card id of -1 or -2 means
     * disabled, except on google-brand devices, which are still reported enabled although the
     * profile operations turn that same case into 12001.
     */
    public final boolean isEsimEnabled() {
        if (!isEsimSupported()) {
            EsimLogger.info("AndroidEuiccController", "isESimEnabled: eSIM unsupported");
            return false;
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            int cardId = this.telephonyManager.getCardIdForDefaultEuicc();
            EsimLogger.info("AndroidEuiccController", "isESIMEnabled cardIdForDefaultEuicc: " + cardId);
            if ((cardId != TelephonyManager.UNINITIALIZED_CARD_ID && cardId != TelephonyManager.UNSUPPORTED_CARD_ID) || TextUtils.equals(Build.BRAND.toLowerCase(), "google")) {
                return true;
            }
            EsimLogger.info("AndroidEuiccController", "isESIMEnabled: euicc is disableed");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Requires API 28 or later, a context and EuiccManager from the constructor, a model name not
     * matching both Pixel and 2, the eUICC system feature, and at least one service for the
     * EuiccService action. euiccManager.isEnabled is only logged and never changes the result.
     */
    public final boolean isEsimSupported() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            EsimLogger.warn("AndroidEuiccController", "not support eSIM before Build.VERSION_CODES.P");
            return false;
        } else if (this.context == null) {
            return false;
        } else {
            if (this.euiccManager == null) {
                EsimLogger.warn("AndroidEuiccController", "The EuiccManager is null");
                return false;
            } else if (Build.MODEL.contains("Pixel") && Build.MODEL.contains("2")) {
                return false;
            } else {
                EsimLogger.info("AndroidEuiccController", "euiccManager.isEnabled: " + this.euiccManager.isEnabled());
                boolean hasEuiccSystemFeature;
                if (this.context != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        hasEuiccSystemFeature = this.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY_EUICC);
                    } else {
                        Log.i(EsimLogger.tag("AndroidEuiccController"), "hasEuiccSystemFeature: not support eSIM before Build.VERSION_CODES.P");
                        hasEuiccSystemFeature = false;
                    }
                } else {
                    hasEuiccSystemFeature = false;
                }
                boolean hasEuiccService;
                if (this.context != null) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        Log.i(EsimLogger.tag("AndroidEuiccController"), "hasEuiccService: not support eSIM before Build.VERSION_CODES.P");
                        hasEuiccService = false;
                    } else {
                        // The query flags depend on whether the API level is 29 or higher; either
                        // value goes to queryIntentServices for the EuiccService action.
                        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? PackageManager.MATCH_DIRECT_BOOT_AUTO
                                : PackageManager.MATCH_SYSTEM_ONLY | PackageManager.GET_RESOLVED_FILTER;
                        Intent intent = new Intent("android.service.euicc.EuiccService");
                        List<ResolveInfo> services = this.context.getPackageManager().queryIntentServices(intent, flags);
                        if (services != null) {
                            EsimLogger.info("AndroidEuiccController", "hasEuiccService: " + services.size());
                            // A null list counts as no service; otherwise one resolved service is
                            // enough.
                            hasEuiccService = !services.isEmpty();
                        } else {
                            hasEuiccService = false;
                        }
                    }
                } else {
                    hasEuiccService = false;
                }
                EsimLogger.info("AndroidEuiccController", "hasEuiccSystemFeature: " + hasEuiccSystemFeature);
                EsimLogger.info("AndroidEuiccController", "hasEuiccService: " + hasEuiccService);
                return hasEuiccSystemFeature && hasEuiccService;
            }
        }
    }
}

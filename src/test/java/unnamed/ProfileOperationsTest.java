package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.telephony.euicc.EuiccManager;

import com.lanvelia.Launcher;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSubscriptionManager;

import euicc.receiver.EuiccResultReceiver;
import euicc.receiver.SimStateChangeReceiver;
import standin.EuiccStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileOperationsTest extends PageHarness {
    private static final String ICCID_A = "8985200000000000011";
    private static final String ICCID_B = "8985200000000000029";
    private static final String CODE = "LPA:1$smdp.example.com$MATCHING-ID";

    /**
     * Runs one download with this activation code and order id and expects the given text as the
     * exact argument of downloadProfileCallback.
     */
    private void downloads(String script, String ac, String orderId) throws Exception {
        expect("javascript:downloadProfileCallback(" + script + ")", () -> page.downloadProfile(ac, orderId, false));
    }

    private String preferredApn(int subId) {
        try (Cursor cursor = app.getContentResolver().query(Uri.parse("content://telephony/carriers/preferapn/subId/" + subId), null, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex("name")) : null;
        }
    }

    @Test
    public void downloadAsksForReadPhoneStateThenReportsZeroWhenLoadedAndSetsTheApn() throws Exception {
        // Without the permission, the download starts PermissionResultHandler, which the test
        // builds from the started intent so it can see the permission it requests and feed it the
        // result.
        page.downloadProfile(CODE, "order-1", false);
        Launcher.settle(false);
        Intent prompt = shadowOf(app).getNextStartedActivity();
        Activity handler = Robolectric.buildActivity(PermissionResultHandler.class, prompt).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(handler).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        expect("javascript:downloadProfileCallback(0)", () -> handler.onRequestPermissionsResult(request.requestCode,
                request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED}));
        assertEquals("[\"8985200000000000001\"]", page.getEmbeddedIccidList());
        // Subscription 1 became the data default because none was set when it was downloaded.
        assertEquals(1, android.telephony.SubscriptionManager.getDefaultDataSubscriptionId());
        assertEquals("TravelData", preferredApn(1));
    }

    @Test
    public void refusedReadPhoneStateGives14003() throws Exception {
        page.downloadProfile(CODE, "order-1", false);
        Launcher.settle(false);
        Activity handler = Robolectric.buildActivity(PermissionResultHandler.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(handler).getLastRequestedPermission();
        // The same flow with the request denied answers 14003 instead of going on with the
        // download.
        expect("javascript:downloadProfileCallback(14003)", () -> handler.onRequestPermissionsResult(request.requestCode,
                request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED}));
    }

    @Test
    public void whileAnotherSubscriptionIsDefaultForDataTheActivationTaskWaitsForTheNewOne() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(7);
        downloads("0", CODE, "order-1");
        // After the non-delayed work settles, subscription 1 still has no preferred APN; it is set
        // only once 1 is the data default and the delayed task has run.
        assertNull(preferredApn(1));
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(1);
        Launcher.settle(true); // the task's first run is 5 s after LOADED
        assertEquals("TravelData", preferredApn(1));
    }

    @Test
    public void downloadGuardsAndActivationCodeRules() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // An empty order id gives 14006 even with a well-formed code.
        downloads("14006", CODE, "");
        // Each of these codes breaks one shape rule and gives 14005: a missing third part, a
        // single part, a version other than 1, an empty server address.
        for (String bad : new String[]{"LPA:1$smdp.example.com", "1", "2$smdp.example.com$ID", "1$$ID"}) {
            downloads("14005", bad, "order-1");
        }
        EuiccStandIn.setCardId(-1);
        downloads("10003", CODE, "order-1");
        // The card id is restored so that the next call fails only on the missing network, which
        // gives 10000.
        EuiccStandIn.setCardId(1);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        downloads("10000", CODE, "order-1");
    }

    @Test
    public void aCodeEndingInDollarHasAnEmptyMatchingIdAndAnEuiccErrorIsMapped() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // "1$smdp.example.com$" is accepted with an empty matching id, and no "LPA:" prefix is
        // needed.
        downloads("0", "1$smdp.example.com$", "order-1");
        EuiccStandIn.failNext(10005, 5, null, null);
        downloads("11000", CODE, "order-2");
    }

    @Test
    public void enableProfile() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        EuiccStandIn.addProfile(ICCID_A, true);
        EuiccStandIn.addProfile(ICCID_B, false);
        expect("javascript:enableProfileCallback(0)", () -> page.enableProfile(ICCID_B));
        assertEquals(ICCID_B, page.getEnabledEmbeddedIccid());
        // The pending failure would answer 10005 if the card were asked to switch, so getting 0
        // shows the call for the already enabled profile does not reach the card.
        EuiccStandIn.failNext(10005, 3, null, null); // an already enabled profile is not switched
        expect("javascript:enableProfileCallback(0)", () -> page.enableProfile(ICCID_B));
        expect("javascript:enableProfileCallback(10005)", () -> page.enableProfile("8985200000000000037"));
        // A 15-digit ICCID gives 14007, as an empty one does in the delete test.
        expect("javascript:enableProfileCallback(14007)", () -> page.enableProfile("898520000000000"));
    }

    @Test
    public void deleteProfile() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        EuiccStandIn.addProfile(ICCID_A, true);
        expect("javascript:deleteProfileCallback(0)", () -> page.deleteProfile(ICCID_A));
        // With no profiles left the list is an empty string, not "[]".
        assertEquals("", page.getEmbeddedIccidList());
        // Deleting the same ICCID again gives 10005 now that it is gone.
        expect("javascript:deleteProfileCallback(10005)", () -> page.deleteProfile(ICCID_A));
        expect("javascript:deleteProfileCallback(14007)", () -> page.deleteProfile(""));
    }

    @Test
    public void aResolvableErrorStartsTheResolutionAndTheAcceptedOperationAnswersThePage() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        EuiccStandIn.addProfile(ICCID_A, false);
        EuiccStandIn.addProfile(ICCID_B, false);
        EuiccStandIn.failNextResolvable();
        // A null script means the page gets no callback while the resolution is pending.
        expect(null, () -> page.enableProfile(ICCID_A));
        EuiccResultReceiver receiver = EsimManager.get(app).sdk.euiccResultReceiver;
        assertTrue(receiver.resolutionStarted);
        // The receiver starts ResolutionStarter, which sends the resolution intent with a fill-in
        // intent whose callback extra is the receiver's own resolutionIntent, so the kept
        // operation answers the receiver.
        Activity starter = Robolectric.buildActivity(ResolutionStarter.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ShadowActivity.IntentSenderRequest request = shadowOf(starter).getLastIntentSenderRequest();
        assertNotNull(request.intentSender);
        assertEquals(receiver.resolutionIntent, request.fillInIntent.getParcelableExtra(
                EuiccManager.EXTRA_EMBEDDED_SUBSCRIPTION_RESOLUTION_CALLBACK_INTENT));
        // The user accepts: the outcome is recorded, then the device's result reaches the page as -1.
        expect("javascript:enableProfileCallback(-1)", () -> {
            EuiccStandIn.resolve(starter, true);
            assertEquals(Activity.RESULT_OK, receiver.pendingResultCode);
        });
        // The accepted resolution carried out the kept switch, so A is now the enabled profile.
        assertEquals(ICCID_A, page.getEnabledEmbeddedIccid());
        // Once a resolution has started, later results are reported as -1.
        expect("javascript:enableProfileCallback(-1)", () -> page.enableProfile(ICCID_B));
    }

    @Test
    public void simStateRules() {
        SimStateChangeReceiver receiver = new SimStateChangeReceiver();
        int[] reported = {0};
        receiver.simStateHandler = new SimStateHandler(EsimManager.get(app).sdk, code -> reported[0]++);
        app.registerReceiver(receiver, new android.content.IntentFilter("android.intent.action.SIM_STATE_CHANGED"));
        Intent loaded = new Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", "LOADED");
        // These LOADED broadcasts arrive before any embedded subscription exists, so none reports
        // anything and the receiver stays registered.
        receiver.onReceive(app, new Intent(loaded).putExtra("subscription", -1));
        receiver.onReceive(app, new Intent(loaded).putExtra("subscription", 2147482648));
        receiver.onReceive(app, new Intent(loaded).putExtra("subscription", 1)); // no embedded subscription yet
        assertEquals(0, reported[0]);
        assertEquals(1, shadowOf(app).getReceiversForIntent(loaded).size());
        EuiccStandIn.addProfile(ICCID_A, true);
        // Subscription 1 is now ICCID_A, and the new handler has no callback, so its LOADED
        // broadcast is counted nowhere.
        receiver.simStateHandler = new SimStateHandler(EsimManager.get(app).sdk, null); // no callback: nothing reported
        receiver.onReceive(app, new Intent(loaded).putExtra("subscription", 1));
        assertEquals(0, reported[0]);
        // Once the LOADED subscription is embedded, the receiver is unregistered, so later
        // SIM_STATE_CHANGED broadcasts no longer reach it.
        assertTrue(shadowOf(app).getReceiversForIntent(loaded).isEmpty());
    }
}

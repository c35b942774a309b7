/*
 * Robolectric tests of how EuiccResultReceiver turns an eUICC result into one event code for an
 * enable-profile listener. The map helper feeds handleResultCode the standard
 * embedded-subscription extras, and each test checks the code that reaches codes: by error code,
 * operation code, SM-DX subject and reason, by detailed code before API 30, by sender package
 * before API 33, and for the connection-error retry.
 */
package euicc.receiver;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.lanvelia.Launcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import unnamed.ActionListener;
import unnamed.EnableProfileCallback;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EuiccResultReceiverTest {
    /**
     * Prefix of the EuiccManager embedded-subscription result extras; the suffixes below complete
     * their names.
     */
    private static final String EXTRA = "android.telephony.euicc.extra.EMBEDDED_SUBSCRIPTION_";
    private final EuiccResultReceiver receiver = new EuiccResultReceiver();
    private final List<Integer> codes = new ArrayList<>();
    private final int sdk = Build.VERSION.SDK_INT;

    @Before
    public void listen() {
        // Typing the lambda as EnableProfileCallback tells dispatchResult which operation the
        // codes belong to.
        receiver.callback = new ActionListener(null, (EnableProfileCallback) codes::add);
    }

    @After
    public void restoreSdk() {
        // The tests overwrite SDK_INT, so it is put back to keep later tests on the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    private int map(int resultCode, int detailedCode, int errorCode, int operationCode, String subject, String reason) {
        codes.clear();
        receiver.handleResultCode(new Intent().putExtra(EXTRA + "DETAILED_CODE", detailedCode)
                .putExtra(EXTRA + "ERROR_CODE", errorCode).putExtra(EXTRA + "OPERATION_CODE", operationCode)
                .putExtra(EXTRA + "SMDX_SUBJECT_CODE", subject).putExtra(EXTRA + "SMDX_REASON_CODE", reason), resultCode);
        // Each result must give exactly one code, and pendingResultCode must be back at -100
        // afterwards.
        assertEquals(1, codes.size());
        assertEquals(-100, receiver.pendingResultCode);
        return codes.get(0);
    }

    @Test
    public void errorCodesMapToEventCodes() {
        assertEquals(0, map(0, 5, 10000, 0, null, null));
        // Results 0 and -1 pass through whatever the detail says; only result 2 is mapped.
        assertEquals(-1, map(-1, 5, 10000, 0, null, null));
        assertEquals(13000, map(2, 0, 10000, 0, null, null));
        int[][] cases = {{10000, 12000}, {10001, 13002}, {10002, 13003}, {10003, 13004}, {10004, 10004},
                {10005, 11000}, {10006, 12002}, {10007, 12004}, {10008, 12003}, {10009, 13005}, {10010, 13006},
                {10011, 13007}, {10012, 13008}, {10013, 13009}, {10015, 13010}, {10016, 11001}, {10017, 11002}};
        for (int[] c : cases) {
            // The detailed code packs the operation code above bit 24 and the error code below it,
            // e.g. 7 << 24 | 10000 = 117450512, and the error code picks the event.
            assertEquals(c[1], map(2, 7 << 24 | c[0], c[0], 7, null, null));
        }
    }

    @Test
    public void unknownErrorCodesFallBackToTheOperationCode() {
        // Error code 9 is not in the table, so the operation code decides: 1, 8 and 11 give 11003
        // to 11005, and 3 gives 13016.
        assertEquals(11003, map(2, 1 << 24 | 9, 9, 1, null, null));
        assertEquals(11004, map(2, 8 << 24 | 9, 9, 8, null, null));
        assertEquals(11005, map(2, 11 << 24 | 9, 9, 11, null, null));
        assertEquals(13016, map(2, 3 << 24 | 9, 9, 3, null, null));
        String[][] smdx = {{"8.1", "4.8", "10004"}, {"8.1.1", "3.8", "13013"}, {"8.2", "1.2", "13011"},
                {"8.2.6", "3.8", "13012"}, {"8.8.5", "6.4", "13014"}, {"8.1", "3.8", "13015"}, {null, null, "13015"}};
        for (String[] c : smdx) {
            // Operation 10 turns to the SM-DX subject and reason as a pair: 8.1 gives 10004 with
            // reason 4.8 but 13015 with 3.8, and null with null also gives 13015.
            assertEquals(Integer.parseInt(c[2]), map(2, 10 << 24 | 9, 9, 10, c[0], c[1]));
        }
    }

    @Test
    public void beforeApi30TheDetailedCodeDecides() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        int[][] cases = {{65539, 13000}, {176705636, 13000}, {131081, 12001}, {50341654, 12001},
                {83886080, 13005}, {117450521, 13005}, {83896084, 10004}, {176230456, 13013}, {12345, 13016}};
        for (int[] c : cases) {
            // Error and operation codes are 0 here, as API 28 has no such extras, so the detailed
            // code alone must give each expected event.
            assertEquals(c[1], map(2, c[0], 0, 0, null, null));
        }
        // Like error 10014 in the last test, this detailed code ends in the 10000 retry dispatch.
        retries(new Intent().putExtra(EXTRA + "DETAILED_CODE", 83896094));
    }

    @Test
    public void beforeApi33OnlyThisAppsResultBroadcastsArrive() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        Application app = RuntimeEnvironment.getApplication();
        receiver.register(app);
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(app.getPackageManager()).installPackage(other);
        // A broadcast sent from another package's context must not reach the receiver, while the
        // same action from this app yields 0.
        app.createPackageContext(other.packageName, 0).sendBroadcast(new Intent("switch_profile"));
        Launcher.settle(false);
        assertEquals(List.of(), codes);
        app.sendBroadcast(new Intent("switch_profile"));
        Launcher.settle(false);
        assertEquals(List.of(0), codes);
    }

    @Test
    public void aConnectionErrorEndsInOneDispatchOfTheRetryTask() throws Exception {
        retries(new Intent().putExtra(EXTRA + "DETAILED_CODE", 10014).putExtra(EXTRA + "ERROR_CODE", 10014));
    }

    private void retries(Intent result) throws Exception {
        codes.clear();
        // Result 2 with a connection error must dispatch nothing directly; after settling, codes
        // holds only the single 10000 from ResultRetryTask.
        receiver.handleResultCode(result, 2);
        Launcher.settle(false);
        assertEquals(List.of(10000), codes);
    }
}

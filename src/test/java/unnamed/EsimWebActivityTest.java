/*
 * Robolectric tests of the JavaScript bridge on EsimWebActivity, built on PageHarness, which
 * supplies page, activity, webView, app, open and expect. Each expect pairs a bridge call with the
 * javascript: callback URL it should produce. The tests cover launch extras and their fallbacks,
 * device and app info, bars and theme, eSIM status, profiles, EID, starting activities, back
 * navigation, log mode and toasts.
 */
package unnamed;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.WindowInsetsController;

import com.lanvelia.Launcher;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Executors;

import standin.EuiccStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EsimWebActivityTest extends PageHarness {
    /** A self-signed certificate (CN=a) whose SHA-1 fingerprint is 5d8a45c6…43d4. */
    private static final String CERTIFICATE = "MIIBMTCB2KADAgECAgkA1zLkZ8qLr1EwCgYIKoZIzj0EAwIwDDEKMAgGA1UEAxMBYTAgFw0yNjEyMTYyMzU5NDBaGA8y"
            + "MTI2MTEyMjIzNTk0MFowDDEKMAgGA1UEAxMBYTBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABHhdJfvIbog/bOa9tqdiL0Go4oo0OoP+NwFC"
            + "wU/ljiAhYCkhpQXW9IH0In0ufDGYYzhjL0mkuwOjhWED9PjS5YmjITAfMB0GA1UdDgQWBBTk80ydRo9VNTC5FIuWUN6FJRIl5jAKBggqhkjO"
            + "PQQDAgNIADBFAiAM/LYcx34/RoOPR/kmcHsQesr+tjgEaDMS9u7vtwa0xAIhAOyyZKIJy0sKVKR2Eg0AyLXnuGFw8vaD46CYGdR2P2KH";

    private void launchInfo(String... values) throws Exception {
        // names, calls and the values argument line up by index, e.g. index 1 expects
        // javascript:getUDIDCallback("U-1") from getUDID.
        String[] names = {"Deeplink", "UDID", "Language", "Currency", "LoginHint", "MemberKey"};
        Runnable[] calls = {page::getDeeplink, page::getUDID, page::getLanguage, page::getCurrency, page::getLoginHint, page::getMemberKey};
        for (int i = 0; i < names.length; i++) {
            expect("javascript:get" + names[i] + "Callback(\"" + values[i] + "\")", calls[i]);
        }
    }

    @Test
    public void launchInfoComesFromTheLaunchExtras() throws Exception {
        // open takes key and value pairs that become the launch extras, with url among them.
        open("url", "https://esim.example.com/", "deeplink", "app://plan/1", "udid", "U-1", "language", "fr",
                "currency", "TWD", "loginHint", "a@b.c", "memberKey", "M-9");
        assertEquals("https://esim.example.com/", shadowOf(webView).getLastLoadedUrl());
        launchInfo("app:\\/\\/plan\\/1", "U-1", "fr", "TWD", "a@b.c", "M-9");
    }

    @Test
    public void launchInfoFallsBackWithoutExtras() throws Exception {
        // With no extras given, UDID falls back to ANDROID_ID, language to en-US and the rest to
        // empty strings.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        launchInfo("", "a1b2", "en-US", "", "", "");
    }

    @Test
    public void deviceAndAppInfo() throws Exception {
        expect("javascript:getOsCallback(\"Android\")", page::getOs);
        expect("javascript:getOsVersionCallback(\"" + Build.VERSION.RELEASE + "\")", page::getOsVersion);
        expect("javascript:getModelCallback(\"" + Build.MODEL + "\")", page::getModel);
        expect("javascript:getAppPackageNameCallback(\"com.lanvelia\")", page::getAppPackageName);
        expect("javascript:getAppVersionCallback(\"1.0\")", page::getAppVersion);
        // With no signing info, the signature is empty.
        expect("javascript:getAppSignatureCallback(\"\")", page::getAppSignature);
        SigningInfo signingInfo = new SigningInfo();
        shadowOf(signingInfo).setSignatures(new Signature[]{new Signature(Base64.decode(CERTIFICATE, 0))});
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("com.lanvelia").signingInfo = signingInfo;
        // The signature is reported as lowercase hex without separators, 40 digits.
        expect("javascript:getAppSignatureCallback(\"5d8a45c6a645ba0b7eec9ce04deccbc5218043d4\")", page::getAppSignature);
        expect("javascript:getSdkVersionCallback(\"1.1.1\")", page::getSdkVersion);
    }

    @Test
    public void barsAndTheme() throws Exception {
        expect("javascript:getStatusBarHeightCallback(0)", page::getStatusBarHeight);
        expect("javascript:getNavigationBarHeightCallback(0)", page::getNavigationBarHeight);
        expect("javascript:getUIThemeCallback(0)", page::getUITheme);
        // The night qualifier sets the configuration's night bit, which turns the theme result
        // from 0 to 1.
        RuntimeEnvironment.setQualifiers("+night");
        assertEquals(Configuration.UI_MODE_NIGHT_YES, activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        expect("javascript:getUIThemeCallback(1)", page::getUITheme);
        WindowInsetsController bars = activity.getWindow().getInsetsController();
        // Theme 0 asks for light status bars, that is dark icons; theme 1 clears the appearance.
        page.setStatusBarTheme(0);
        assertEquals(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, bars.getSystemBarsAppearance());
        page.setStatusBarTheme(1);
        assertEquals(0, bars.getSystemBarsAppearance());
        int sdk = Build.VERSION.SDK_INT;
        // Below API 30 the light status bar is expected as SYSTEM_UI_FLAG_LIGHT_STATUS_BAR on the
        // decor view; the call comes from another thread, and the check follows settle.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        try {
            Executors.newSingleThreadExecutor().submit(() -> page.setStatusBarTheme(0)).get(); // the bridge's thread
            Launcher.settle(false);
            assertEquals(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, activity.getWindow().getDecorView().getSystemUiVisibility());
        } finally {
            // This is restored in finally so that a failed assertion does not leave later tests at
            // API 29.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void esimStatusTellsEnabledDisabledAndUnsupported() throws Exception {
        expect("javascript:getESimStatusCallback(10000)", page::getESimStatus);
        // A card id of -1 turns the status from 10000 to 10001, and removing the eUICC feature
        // then gives 10002.
        EuiccStandIn.setCardId(-1);
        expect("javascript:getESimStatusCallback(10001)", page::getESimStatus);
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.telephony.euicc", false);
        expect("javascript:getESimStatusCallback(10002)", page::getESimStatus);
    }

    @Test
    public void profilesWithTwoEmbeddedAndWithNone() throws Exception {
        // Without READ_PHONE_STATE the result is 14003 with null profiles.
        expect("javascript:getProfilesCallback(14003,null)", page::getProfiles);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        expect("javascript:getProfilesCallback(0,[])", page::getProfiles);
        // An empty profile set gives empty strings, not "[]", from both getters.
        assertEquals("", page.getEmbeddedIccidList());
        assertEquals("", page.getEnabledEmbeddedIccid());
        EuiccStandIn.addProfile("8985200000000000011", true);
        EuiccStandIn.addProfile("8985200000000000029", false);
        // Profiles are listed in the order added; the enabled one has inSlot 1 and the other 0.
        expect("javascript:getProfilesCallback(0,[{\"iccid\":\"8985200000000000011\",\"subscriptionId\":1,"
                + "\"displayName\":\"eSIM 1\",\"mcc\":310,\"mnc\":260,\"inSlot\":1},{\"iccid\":\"8985200000000000029\","
                + "\"subscriptionId\":2,\"displayName\":\"eSIM 2\",\"mcc\":310,\"mnc\":260,\"inSlot\":0}])", page::getProfiles);
        assertEquals("[\"8985200000000000011\",\"8985200000000000029\"]", page.getEmbeddedIccidList());
        // The enabled ICCID is the one added with true.
        assertEquals("8985200000000000011", page.getEnabledEmbeddedIccid());
    }

    @Test
    public void eid() throws Exception {
        expect("javascript:getEIDCallback(0, \"89049032000001000000012345678901\")", page::getEid);
    }

    @Test
    public void startActivityWithADeeplinkAnEmptyOneAndOnlyBrowsableTargets() throws Exception {
        // A null action opens the URL with ACTION_VIEW, and 1 reports the start.
        expect("javascript:startActivityCallback(1)", () -> page.startActivity("https://example.com/help", null));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/help", started.getDataString());
        // From here on, an intent that no activity resolves fails to start, so the filter below
        // decides.
        shadowOf(app).checkActivities(true);
        // An empty deeplink and action give 2.
        expect("javascript:startActivityCallback(2)", () -> page.startActivity("", ""));
        ComponentName reset = new ComponentName("com.example.other", "com.example.other.Reset");
        IntentFilter filter = new IntentFilter("com.example.other.RESET");
        filter.addDataScheme("other");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(reset);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(reset, filter);
        // The only match lacks CATEGORY_BROWSABLE, so nothing starts and the result is 0.
        expect("javascript:startActivityCallback(0)", () -> page.startActivity("other://reset", "com.example.other.RESET"));
        // The registered filter is this same object, so adding BROWSABLE makes the next call start
        // it and report 1.
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        expect("javascript:startActivityCallback(1)", () -> page.startActivity("other://reset", "com.example.other.RESET"));
    }

    @Test
    public void goBackLeavesThePageHistoryThenTheActivity() throws Exception {
        shadowOf(webView).setCanGoBack(true);
        // With history, goBack steps the WebView back once and keeps the activity.
        page.goBack();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(webView).setCanGoBack(false);
        page.goBack();
        assertTrue(activity.isFinishing());
        // open without extras relaunches, so finishActivity is checked on an activity that was not
        // already finishing.
        open();
        page.finishActivity();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void logModeTurnsDebugLinesOnAndOff() {
        // setLogMode reaches EsimLogger.logMode, so configureApn's debug lines appear under
        // EasyESIM_ApnUtil.
        page.setLogMode(true);
        EsimController.configureApn(EsimManager.get(app).sdk, 1);
        assertFalse(ShadowLog.getLogsForTag("EasyESIM_ApnUtil").isEmpty());
        page.setLogMode(false);
        // Clearing after the mode is off means any line found next comes from the second call.
        ShadowLog.clear();
        EsimController.configureApn(EsimManager.get(app).sdk, 1);
        assertTrue(ShadowLog.getLogsForTag("EasyESIM_ApnUtil").isEmpty());
    }

    @Test
    public void showToast() throws Exception {
        page.showToast("Profile installed");
        // The toast text is checked after settle.
        Launcher.settle(false);
        assertEquals("Profile installed", ShadowToast.getTextOfLatestToast());
    }
}

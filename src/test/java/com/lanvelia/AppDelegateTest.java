/*
 * Robolectric tests of the React Native module named AppDelegate, reached through the app's
 * registered packages. They check location permission answers, the screenshot flag, stored user
 * info and geofence events, the last two against the objects collected in bus.
 */
package com.lanvelia;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.view.WindowManager;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.ReactApplicationContext;
import com.google.android.gms.location.Geofence;
import com.lanvelia.b.c_2;
import com.lanvelia.b.g_2;
import com.lanvelia.rncallback.MyReactConnect;
import com.lanvelia.rncallback.MyReactPackage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import unnamed.EsimWebActivity;
import unnamed.PermissionResultHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppDelegateTest {
    private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    /**
     * Filled only through the bus::add reference handed over in reactNative; the tests count and
     * cast its entries.
     */
    private final List<Object> bus = new ArrayList<>();
    private final List<Object> answers = new ArrayList<>();
    private Activity activity;
    private MyReactConnect module;
    private ReactApplicationContext reactContext;

    @Before
    public void reactNative() throws Exception {
        // EsimWebActivity serves only as the resumed host activity, whose window setScreenshotFlag
        // changes.
        activity = Robolectric.buildActivity(EsimWebActivity.class).setup().get();
        reactContext = new ReactApplicationContext(app);
        reactContext.onHostResume(activity);
        // getPackages is not public on ReactNativeHost, so reflection with setAccessible reads the
        // app's package list; index 1 must be a MyReactPackage, and its first module is the one
        // under test.
        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        MyReactPackage reactPackage = (MyReactPackage) ((List<?>) getPackages.invoke(app.getReactNativeHost())).get(1);
        module = (MyReactConnect) reactPackage.createNativeModules(reactContext).get(0);
        assertEquals("AppDelegate", module.getName());
        com.lanvelia.c.b.a().b(bus::add);
    }

    private void answerLocationPrompt(int grantResult) throws Exception {
        module.getLocationPermission(args -> answers.add(args[0]));
        Launcher.settle(false);
        // The module's request is expected to start PermissionResultHandler, and building the
        // handler from that intent carries the permissions extra into its onCreate.
        Activity handler = Robolectric.buildActivity(PermissionResultHandler.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(handler).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // Answering directly does not grant the permission, so the next prompt again starts the
        // handler rather than answering true at once.
        handler.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{grantResult});
    }

    @Test
    public void getLocationPermissionAnswersWithTheOutcome() throws Exception {
        answerLocationPrompt(PackageManager.PERMISSION_DENIED);
        answerLocationPrompt(PackageManager.PERMISSION_GRANTED);
        assertEquals(List.of("denied", "granted"), answers);
    }

    @Test
    public void setScreenshotFlagSecuresTheWindowOnlyForFalse() {
        // "false" must set FLAG_SECURE and "true" must clear it.
        module.setScreenshotFlag("false");
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        module.setScreenshotFlag("true");
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        // After onHostDestroy the last call is checked only for not throwing.
        reactContext.onHostDestroy();
        module.setScreenshotFlag("false");
    }

    @Test
    public void setUserInfoIsStoredAndPosted() {
        // Mode 0 is MODE_PRIVATE; the module writes the four values under these keys of user_info.
        SharedPreferences store = app.getSharedPreferences("user_info", 0);
        module.setUserInfo("U1", "R2", "0912345678", "H4");
        assertEquals("U1 R2 0912345678 H4", store.getString("userCode", null) + " " + store.getString("registerNo", null)
                + " " + store.getString("phone", null) + " " + store.getString("houseNo", null));
        // The expected three spaces show that null and empty both end up stored as "", since a
        // missing key would read back as null and print "null".
        module.setUserInfo(null, "", null, "");
        assertEquals("   ", store.getString("userCode", null) + " " + store.getString("registerNo", null)
                + " " + store.getString("phone", null) + " " + store.getString("houseNo", null));
        // Each setUserInfo call adds one entry to bus, and the first should reflect U1.
        assertEquals("U1", ((g_2) bus.get(0)).c);
        assertEquals(2, bus.size());
    }

    @Test
    public void geofenceEnterAndDwellPostOneRecordPerFence() throws Exception {
        Location location = new Location("fused");
        location.setLatitude(25.03);
        location.setLongitude(121.56);
        // An enter with two fences should add two records, home then office.
        app.sendBroadcast(Launcher.geofence(-1, Geofence.GEOFENCE_TRANSITION_ENTER, location, "home", "office"));
        app.sendBroadcast(Launcher.geofence(-1, Geofence.GEOFENCE_TRANSITION_DWELL, location, "park"));
        // The exit, the enter without a location and the last broadcast, with 1000 and transition
        // 0, add nothing, so only three records arrive.
        app.sendBroadcast(Launcher.geofence(-1, Geofence.GEOFENCE_TRANSITION_EXIT, location, "home"));
        app.sendBroadcast(Launcher.geofence(-1, Geofence.GEOFENCE_TRANSITION_ENTER, null, "home"));
        app.sendBroadcast(Launcher.geofence(1000, 0, null));
        Launcher.settle(false);
        assertEquals(3, bus.size());
        // Index 1 should come from office, the second fence of the first broadcast, carrying its
        // coordinates 25.03 and 121.56.
        c_2 office = (c_2) bus.get(1);
        assertEquals("office 25.03 121.56", office.c + " " + office.a + " " + office.b);
        assertEquals("park", ((c_2) bus.get(2)).c);
    }
}

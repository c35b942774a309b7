/*
 * Exposes native calls to React Native JS under the module name "AppDelegate".
 * getLocationPermission keeps the JS callback in a static field and posts a d_2 to b.a().a. The
 * static sendLocationPermission later answers through that stored callback, so it needs a prior
 * getLocationPermission call. setScreenshotFlag toggles FLAG_SECURE on the current activity, and
 * setUserInfo both saves and posts a g_2 built from the JS arguments.
 */
package com.lanvelia.rncallback;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.lanvelia.MainApplication;
import com.lanvelia.b.d_2;
import com.lanvelia.b.g_2;
import com.lanvelia.c.b;

import java.util.Objects;

public class MyReactConnect extends ReactContextBaseJavaModule {

    private final ReactApplicationContext reactContext;

    /**
     * The field is static so the static sendLocationPermission can reach it without a module
     * instance. Each getLocationPermission call replaces it.
     */
    public static Callback smartCallback = null;

    public MyReactConnect(ReactApplicationContext context) {
        super(context);
        this.reactContext = context;
    }


    // 向js发送获取定位权限事件
    public static void sendLocationPermission(String message) {
        // smartCallback starts as null and is set only by getLocationPermission. A React Native
        // Callback may be invoked only once, so each JS request allows a single reply.
        smartCallback.invoke(message);
    }


    @ReactMethod
    public void getLocationPermission(final Callback callback) {
        smartCallback = callback;

        d_2 permissionRequest = new d_2();

        b.a().a(permissionRequest);
    }

    @Override
    public String getName() {
        // JS reaches this module as NativeModules.AppDelegate.
        return "AppDelegate";
    }

    @ReactMethod
    public void setScreenshotFlag(final String flag) {
        // With no activity attached (in background, during a reload) there is no window to change.
        final Activity activity = getCurrentActivity();
        if (activity == null) {
            return;
        }
        // Window flags must be changed on the UI thread, and React methods do not run there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the exact string "false" sets FLAG_SECURE, which blocks screenshots. Any
                // other value, including null, clears it.
                if (Objects.equals(flag, "false")) {
                    activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
                }else{
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                }
            }
        });
    }

    @ReactMethod
    public void setUserInfo(String userCode, String registerNo, String phone, String  houseNo) {
        Log.i("123geo123", "js调用MyReactConnect, setUserInfo");

        g_2 userInfo = new g_2();

        // Null or empty arguments are stored as "", so no g_2 field is null.
        userInfo.c(TextUtils.isEmpty(userCode) ? "" : userCode);
        userInfo.b(TextUtils.isEmpty(registerNo) ? "" : registerNo);
        userInfo.a(TextUtils.isEmpty(phone) ? "" : phone);
        userInfo.d(TextUtils.isEmpty(houseNo) ? "" : houseNo);

        com.lanvelia.e.a.a(MainApplication.b()).a(userInfo);

        b.a().a(userInfo);
    }
}

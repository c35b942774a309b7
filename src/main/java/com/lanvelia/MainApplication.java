/*
 * Gives React Native its packages (the main one and MyReactPackage, which supplies the AppDelegate
 * module). In onCreate it stores the application in a static, so b() can return the context from
 * anywhere, then adds a bus listener. That listener answers each d_2 record by asking for fine
 * location and sending "granted" or "denied" to the scripts. Nothing may call b() before onCreate
 * has run.
 */
package com.lanvelia;

import android.Manifest;
import android.app.Application;
import android.content.Context;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.lanvelia.b.d_2;
import com.lanvelia.c.b;
import com.lanvelia.rncallback.MyReactConnect;
import com.lanvelia.rncallback.MyReactPackage;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import unnamed.PermissionRequester;

public class MainApplication extends Application implements ReactApplication {
    /**
     * Set only in onCreate; until then b() has no application to read.
     */
    private static MainApplication application;

    /**
     * Answers a script's location permission request (d_2) with "granted" or "denied", the
     * outcome of asking for ACCESS_FINE_LOCATION.
     */
    private static final Consumer<Object> LOCATION_PERMISSION = record -> {
        if (record instanceof d_2) {
            // The request runs through the application context from b(), not through any activity.
            PermissionRequester.request(b(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    isGranted -> MyReactConnect.sendLocationPermission(isGranted ? "granted" : "denied"));
        }
    };

    private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            return Arrays.asList(new MainReactPackage(), new MyReactPackage());
        }
    };

    /** The application context. */
    public static Context b() {
        return application.getApplicationContext();
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This is set before the listener is added, because the listener calls b().
        application = this;
        b.a().b(LOCATION_PERMISSION);
    }
}

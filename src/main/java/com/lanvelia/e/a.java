/*
 * Saves a g_2 record in the private SharedPreferences "user_info": c becomes userCode, b becomes
 * registerNo, a becomes phone and d becomes houseNo.
 */
package com.lanvelia.e;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanvelia.b.g_2;

/**
 * The app's store of the user's info, in the SharedPreferences "user_info".
 */
public final class a {
    private final SharedPreferences preferences;

    private a(Context context) {
        this.preferences = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
    }

    public static a a(Context context) {
        return new a(context);
    }

    /**
     * apply writes in the background. A null field removes its key.
     */
    public void a(g_2 userInfo) {
        preferences.edit()
                .putString("userCode", userInfo.c)
                .putString("registerNo", userInfo.b)
                .putString("phone", userInfo.a)
                .putString("houseNo", userInfo.d)
                .apply();
    }
}

package com.lanvelia;

import com.facebook.react.ReactActivity;

/**
 * React Native's screen, running the scripts' component "lanvelia".
 */
public class MainActivity extends ReactActivity {
    @Override
    protected String getMainComponentName() {
        return "lanvelia";
    }
}

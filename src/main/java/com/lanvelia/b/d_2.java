package com.lanvelia.b;

/**
 * A script's request for the location permission; the app answers it through
 * MyReactConnect.sendLocationPermission.
 */
public class d_2 {
}

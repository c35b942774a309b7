package com.lanvelia.b;

/**
 * A geofence hit: latitude (a), longitude (b) and the fence's request id (c).
 */
public class c_2 {
    public double a;
    public double b;
    public String c;

    public void a(double latitude) {
        this.a = latitude;
    }

    public void b(double longitude) {
        this.b = longitude;
    }

    public void a(String requestId) {
        this.c = requestId;
    }
}

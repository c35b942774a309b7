/*
 * Receives geofence broadcasts from Google Play services and turns enter and dwell transitions
 * into c_2 objects. Each one carries a triggering fence's request id plus the latitude and
 * longitude of the event's triggering location, and goes to b.a().a. Error events are logged and
 * dropped.
 */
package com.lanvelia.rncallback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.lanvelia.b.c_2;
import com.lanvelia.c.b;

import java.util.List;

public class GeoFenceBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            GeofencingEvent event = GeofencingEvent.fromIntent(intent);
            // An event with an error has no usable transition or fences, so only its error code is
            // logged.
            if (event.hasError()) {
                Log.e("123geo123", "onReceiver start, error return, errorCode = " + event.getErrorCode());
                return;
            }

            final int transition = event.getGeofenceTransition();

            Log.i("123geo123", "onReceiver start, getGeofenceTransition: " + transition);
            // Exit transitions reach this point, are logged above and then dropped.
            if (transition == Geofence.GEOFENCE_TRANSITION_ENTER ||
                    transition == Geofence.GEOFENCE_TRANSITION_DWELL) {
                //获取触发的围栏
                List<Geofence> triggerList = event.getTriggeringGeofences();
                if (triggerList != null) {
                    for (Geofence fence : triggerList) {
                        c_2 geoInfo = new c_2();

                        // A fence is skipped when the event has no triggering location, so no c_2
                        // is sent for it.
                        if (event.getTriggeringLocation() != null) {
                            Location location = event.getTriggeringLocation();

                            Log.i("123geo123", "onReceiver:" + fence.getRequestId() + ", lat="
                                    + location.getLatitude()+ ", lon=" + location.getLongitude());

                            // Every fence in one event gets its own c_2 with the same location;
                            // only the request id differs.
                            geoInfo.a(location.getLatitude());
                            geoInfo.a(fence.getRequestId());
                            geoInfo.b(location.getLongitude());

                            b.a().a(geoInfo);
                        }
                    }
                }
            }
        }
    }
}

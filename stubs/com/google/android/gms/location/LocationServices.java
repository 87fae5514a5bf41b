// Stand-in for Play services' geofencing (see README).
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

  public static GeofencingClient getGeofencingClient(Context c) {
    return new GeofencingClient(c);
  }
}

// Stand-in for Play services' geofencing (see README): the fences to add.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingRequest {

  final List<Geofence> geofences = new ArrayList<>();

  public static class Builder {
    private final GeofencingRequest r = new GeofencingRequest();

    public Builder addGeofence(Geofence g) { r.geofences.add(g); return this; }

    public GeofencingRequest build() { return r; }
  }
}

// Stand-in for Play services' geofencing (see README): keeps each app's fences by the PendingIntent they
// were added with; sendTransition plays the device, sending that PendingIntent with the transition.
package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class GeofencingClient {

  private static final Map<Context, Map<PendingIntent, List<Geofence>>> APPS = new WeakHashMap<>();
  private final Context app;
  private final Map<PendingIntent, List<Geofence>> fences;

  GeofencingClient(Context c) {
    app = c.getApplicationContext();
    fences = APPS.computeIfAbsent(app, k -> new HashMap<>());
  }

  public void addGeofences(GeofencingRequest request, PendingIntent intent) {
    if (app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      throw new SecurityException("ACCESS_FINE_LOCATION not granted");
    }
    // Appends, so a repeated request id becomes a second fence; Play services replaces a
    // registered fence with the same request id.
    fences.computeIfAbsent(intent, k -> new ArrayList<>()).addAll(request.geofences);
  }

  public void removeGeofences(PendingIntent intent) {
    fences.remove(intent);
  }

  public List<Geofence> getGeofences() {
    List<Geofence> all = new ArrayList<>();
    fences.values().forEach(all::addAll);
    return all;
  }

  public void sendTransition(int transition) throws PendingIntent.CanceledException {
    for (PendingIntent pi : fences.keySet()) {
      pi.send(app, 0, new Intent().putExtra(GeofencingEvent.TRANSITION, transition));
    }
  }
}

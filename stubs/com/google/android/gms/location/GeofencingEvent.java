// Stand-in for Play services' geofencing (see README): the transition read back from the sent intent.
package com.google.android.gms.location;

import android.content.Intent;

public class GeofencingEvent {

  static final String TRANSITION = "com.google.android.gms.location.TRANSITION";
  private final int transition;

  private GeofencingEvent(int transition) {
    this.transition = transition;
  }

  public static GeofencingEvent fromIntent(Intent intent) {
    return intent == null ? null : new GeofencingEvent(intent.getIntExtra(TRANSITION, -1));
  }

  public boolean hasError() {
    return transition == -1; // no transition in the intent
  }

  public int getGeofenceTransition() {
    return transition;
  }
}

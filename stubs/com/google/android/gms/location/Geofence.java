// Stand-in for Play services' geofencing (see README): one circular fence.
package com.google.android.gms.location;

public class Geofence {

  public static final int GEOFENCE_TRANSITION_ENTER = 1;
  public static final int GEOFENCE_TRANSITION_EXIT = 2;
  public static final long NEVER_EXPIRE = -1;

  private String requestId;
  private double latitude, longitude;
  private float radius;
  private long expiration;
  private int transitions;

  public String getRequestId() { return requestId; }
  public double getLatitude() { return latitude; }
  public double getLongitude() { return longitude; }
  public float getRadius() { return radius; }
  public long getExpirationDuration() { return expiration; }
  public int getTransitionTypes() { return transitions; }

  public static class Builder {
    private final Geofence g = new Geofence();

    public Builder setRequestId(String id) { g.requestId = id; return this; }
    public Builder setCircularRegion(double lat, double lng, float radius) {
      g.latitude = lat;
      g.longitude = lng;
      g.radius = radius;
      return this;
    }
    public Builder setExpirationDuration(long millis) { g.expiration = millis; return this; }
    public Builder setTransitionTypes(int types) { g.transitions = types; return this; }
    /**
     * Returns the fence unchecked; Play services' build throws IllegalArgumentException when
     * request id, region, transitions or expiration are unset.
     */
    public Geofence build() { return g; }
  }
}

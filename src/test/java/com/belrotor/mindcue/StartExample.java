/*
 * Prints a walk-through of the plugin instead of asserting. It launches on #pills, takes the route
 * and sets a home fence with startH 0. Then it leaves home and lists each fence, nudge and alarm.
 */
package com.belrotor.mindcue;

import android.app.Notification;

import com.google.android.gms.location.Geofence;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The start (see README), not a test: plays the page and the device through the tests' helpers. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

  @Test
  public void start() throws Exception {
    // Built by hand to reuse LeaveFenceTest's helpers; its fields pick up the application this
    // runner set up.
    LeaveFenceTest t = new LeaveFenceTest();
    t.start("#pills");
    System.out.println("takeRoute -> " + t.call("takeRoute", ""));
    System.out.println("set -> " + t.call("set", "lat:52.37,lng:4.89,startH:0," + LeaveFenceTest.ITEMS));
    for (Geofence g : t.fences.getGeofences()) {
      System.out.println("fence " + g.getRequestId() + " at " + g.getLatitude() + "," + g.getLongitude() + " r=" + g.getRadius() + " m");
    }
    t.send(Geofence.GEOFENCE_TRANSITION_EXIT);
    for (Notification n : t.nudges.getAllNotifications()) {
      System.out.println("nudge: " + n.extras.get(Notification.EXTRA_TITLE) + " / " + n.extras.get(Notification.EXTRA_TEXT)
          + " -> " + LeaveFenceTest.route(n));
    }
    // Date prints in the default time zone.
    for (ScheduledAlarm a : t.alarms()) System.out.println("alarm at " + new Date(a.getTriggerAtMs()));
  }
}

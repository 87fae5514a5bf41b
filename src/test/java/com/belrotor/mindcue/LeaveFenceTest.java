/*
 * Exercises MainActivity's LeaveFence plugin under Robolectric. Tests call it as the page would,
 * through the bridge's call and addListener, and play the device with geofence transitions, fired
 * alarms, a boot broadcast and new intents. Each outcome is read from the plugin's
 * SharedPreferences, the fence list, the shadow AlarmManager's schedule and the shadow
 * NotificationManager. start must come before any call that needs a launch route, since call
 * otherwise starts the activity lazily with none.
 */
package com.belrotor.mindcue;

import static com.google.android.gms.location.Geofence.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class LeaveFenceTest {

  static final String HOME = "lat:52,lng:4.9,", ITEMS = "items:[{title:'Keys',body:'Got keys?'},{title:'Pills',route:'#pills'}]";
  /**
   * Robolectric gives each test a new Application, so prefs, alarms and notifications start empty.
   * The stub client keys fences on the application context, so this client sees the fences the
   * plugin registers.
   */
  final Application app = RuntimeEnvironment.getApplication();
  final SharedPreferences prefs = app.getSharedPreferences("leavefence", 0);
  final GeofencingClient fences = LocationServices.getGeofencingClient(app);
  final ShadowNotificationManager nudges = shadowOf(app.getSystemService(NotificationManager.class));
  ActivityController<MainActivity> started;

  MainActivity start(String route) {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    started = Robolectric.buildActivity(MainActivity.class, launch.putExtra("mc_route", route)).setup();
    return started.get();
  }

  JSObject call(String method, String options) throws Exception {
    // Wraps options in braces, so tests pass bare members such as HOME + ITEMS. The result is what
    // the method resolved, or null if it never resolved.
    return (started == null ? start(null) : started.get()).call("LeaveFence", method, "{" + options + "}");
  }

  void send(Object transitionOrAlarm) throws Exception {
    // An Integer is a geofence transition sent to each registered fence PendingIntent; anything
    // else must be a ScheduledAlarm, whose PendingIntent is fired as AlarmManager would.
    if (transitionOrAlarm instanceof Integer) fences.sendTransition((Integer) transitionOrAlarm);
    else ((ScheduledAlarm) transitionOrAlarm).operation.send();
    // Broadcasts run on the main looper, so without idling the asserts would see the state from
    // before the receiver ran.
    shadowOf(Looper.getMainLooper()).idle();
  }

  List<ScheduledAlarm> alarms() {
    return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
  }

  static String route(Notification n) {
    return shadowOf(n.contentIntent).getSavedIntent().getStringExtra("mc_route");
  }

  static String day(int offset) {
    // %tF gives the yyyy-MM-dd date in the default zone, so day(-1) is yesterday's date, in the
    // form cntDay is stored.
    return String.format("%tF", System.currentTimeMillis() + offset * 86_400_000L);
  }

  @Test
  public void coldStartFromNudgeHoldsRouteForOneTake() throws Exception {
    start("#pills");
    // The first take gives the launch route; the second gets JSON null, because the route is held
    // for one take only.
    assertEquals("#pills", call("takeRoute", "").getString("route"));
    assertEquals("{\"route\":null}", call("takeRoute", "").toString());
  }

  @Test
  public void nudgeTappedWhileRunningSendsRouteEvent() throws Exception {
    List<String> got = new ArrayList<>();
    start(null).addListener("LeaveFence", "route", d -> got.add(d.optString("route")));
    started.newIntent(new Intent(app, MainActivity.class).putExtra("mc_route", "#keys"));
    // onNewIntent notifies listeners synchronously, so the event is already in got when newIntent
    // returns.
    assertEquals(List.of("#keys"), got);
    assertEquals("#keys", call("takeRoute", "").getString("route"));
  }

  @Test
  public void setStoresAndReplacesHomeFenceWithRadiusFloor() throws Exception {
    assertNotNull(call("set", "lat:1,lng:2," + ITEMS));
    assertEquals(150f, fences.getGeofences().get(0).getRadius(), 0);
    call("set", "lat:52.37,lng:4.89,radius:30," + ITEMS);
    assertEquals(1, fences.getGeofences().size());
    var g = fences.getGeofences().get(0);
    // Without a radius the first fence was 150 m, and here 30 is raised to 100. Transition types 3
    // is ENTER (1) | EXIT (2), and -1 is NEVER_EXPIRE. A single fence after two sets means the
    // second replaced the first.
    assertEquals("home 52.37 100.0 3 -1", g.getRequestId() + " " + g.getLatitude() + " " + g.getRadius() + " "
        + g.getTransitionTypes() + " " + g.getExpirationDuration());
    // Options left out are stored as defaults: startH 6, endH 24, n 2.
    assertEquals("6.0 24.0 2", prefs.getFloat("startH", 0) + " " + prefs.getFloat("endH", 0) + " " + prefs.getInt("n", 0));
  }

  @Test
  public void setWithoutLocationPermissionResolvesWithNoFence() throws Exception {
    start(null);
    shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    assertNotNull(call("set", HOME + ITEMS));
    assertTrue(fences.getGeofences().isEmpty());
  }

  @Test
  public void setWithoutPositionClearsEverything() throws Exception {
    call("set", HOME + "n:3," + ITEMS);
    send(GEOFENCE_TRANSITION_EXIT);
    // lat without lng counts as no position, so set clears the stored prefs, the fence and the
    // alarms the exit left.
    assertNotNull(call("set", "lat:52," + ITEMS));
    assertTrue(prefs.getAll().isEmpty() && fences.getGeofences().isEmpty() && alarms().isEmpty());
  }

  @Test
  public void leavingHomeNudgesNowAndSetsTheRestAsAlarms() throws Exception {
    // With startH 0 and endH 24, every hour is inside the nudge window.
    call("set", HOME + "startH:0,n:3," + ITEMS);
    send(GEOFENCE_TRANSITION_EXIT);
    assertTrue(prefs.getBoolean("away", false));
    assertEquals(1, nudges.size());
    assertEquals(2, alarms().size());
    // Rounds the time left up to whole minutes: 89 min 59.5 s gives (5,399,500 + 59,999) / 60,000
    // = 90. Milliseconds spent between scheduling and asserting still read as 90.
    assertEquals(90, (alarms().get(1).getTriggerAtMs() - System.currentTimeMillis() + 59_999) / 60_000);
  }

  @Test
  public void nudgeShowsItemAndOpensMainActivityOnItsRoute() throws Exception {
    call("set", HOME + "startH:0," + ITEMS);
    send(GEOFENCE_TRANSITION_EXIT);
    Notification n = nudges.getNotification(9000);
    // Keys has no route, so its nudge opens #today.
    assertEquals("leave Keys Got keys? #today", n.getChannelId() + " " + n.extras.get(Notification.EXTRA_TITLE) + " "
        + n.extras.get(Notification.EXTRA_BIG_TEXT) + " " + route(n));
    assertEquals(R.mipmap.ic_launcher, n.getSmallIcon().getResId());
    assertEquals(".MainActivity", shadowOf(n.contentIntent).getSavedIntent().getComponent().getShortClassName());
  }

  @Test
  public void alarmWhileAwayNudgesNextAndComingHomeStopsThem() throws Exception {
    call("set", HOME + "startH:0,n:3," + ITEMS);
    send(GEOFENCE_TRANSITION_EXIT);
    ScheduledAlarm alarm = alarms().get(0);
    // The first alarm posts the next item, Pills, as id 9001, while 9000 stays.
    send(alarm);
    assertEquals("#today #pills", route(nudges.getNotification(9000)) + " " + route(nudges.getNotification(9001)));
    send(GEOFENCE_TRANSITION_ENTER);
    assertFalse(prefs.getBoolean("away", true));
    assertTrue(alarms().isEmpty());
    // Firing the cancelled alarm's PendingIntent after coming home adds no notification.
    send(alarm);
    assertEquals(2, nudges.size());
  }

  @Test
  public void bootRegistersFenceFromStoredPrefs() {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    // No activity is started, so only the boot receiver can register this fence.
    prefs.edit().putString("lat", "52").putString("lng", "4.9").putFloat("radius", 250).commit();
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(250f, fences.getGeofences().get(0).getRadius(), 0);
  }

  @Test
  public void outsideHoursNoNudgeAndAlarmsCoverAllNUpToFive() throws Exception {
    // No hour reaches startH 25, so nothing is posted at once and all three nudges become alarms.
    call("set", HOME + "startH:25,n:3," + ITEMS);
    send(GEOFENCE_TRANSITION_EXIT);
    assertEquals(3, alarms().size());
    call("set", HOME + "endH:-1,n:9," + ITEMS);
    send(GEOFENCE_TRANSITION_EXIT);
    // n 9 yields five alarms, not eight, so the count is capped at five and the earlier three are
    // not kept.
    assertEquals(5, alarms().size());
    assertEquals(0, nudges.size());
  }

  @Test
  public void dayCapHoldsUntilANewDay() throws Exception {
    call("set", HOME + "startH:0,n:1," + ITEMS);
    send(GEOFENCE_TRANSITION_EXIT);
    send(GEOFENCE_TRANSITION_EXIT);
    assertEquals(1, prefs.getInt("cnt", 0));
    assertTrue(alarms().isEmpty());
    // Backdating cntDay makes the next exit start a new day's count, stamping today and resetting
    // cnt to 1.
    prefs.edit().putString("cntDay", day(-1)).commit();
    send(GEOFENCE_TRANSITION_EXIT);
    assertEquals(day(0) + " 1", prefs.getString("cntDay", "") + " " + prefs.getInt("cnt", 0));
  }

  @Test
  public void roundRobinSkipsItemsDoneToday() throws Exception {
    String done = "{title:'Keys',doneDay:'" + day(0) + "'}";
    call("set", HOME + "startH:0,items:[" + done + ",{title:'Pills'},{title:'Bag'}]");
    send(GEOFENCE_TRANSITION_EXIT);
    assertEquals("Pills", nudges.getNotification(9000).extras.getString(Notification.EXTRA_TITLE));
    assertEquals(2, prefs.getInt("idx", 0));
    call("set", HOME + "startH:0,items:[" + done + "]");
    // With every item done today, the exit leaves the notification count at one.
    send(GEOFENCE_TRANSITION_EXIT);
    assertEquals(1, nudges.size());
  }
}

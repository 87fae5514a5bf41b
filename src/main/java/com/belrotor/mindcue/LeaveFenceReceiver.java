/*
 * Keeps a home geofence registered from the settings LeaveFencePlugin stores in shared
 * preferences, and turns its transitions into nudges with no JS running. Geofence events, boot
 * completion and its own alarms all arrive at onReceive: exit marks the user away, fires one nudge
 * and schedules at most five more at 45 minute steps, while enter clears the away flag and cancels
 * them. fireNext keeps a per-day count and a rotating item index in the same preferences, so the
 * daily limit and hour window apply on every path that triggers a nudge.
 */
package com.belrotor.mindcue;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

// On EXIT from the home geofence fires a nudge and schedules the remaining same-day
// nudges via AlarmManager (~45 min apart); on ENTER cancels them — all with no JS
// running. The home radius has a 100 m floor.
public class LeaveFenceReceiver extends BroadcastReceiver {

  static final String ALARM = "com.belrotor.mindcue.LEAVE_ALARM";
  private static final int GAP_MIN = 45;

  /**
   * One fixed broadcast intent (request code 7) identifies the fence, so register and unregister
   * address the same registration; it is mutable so the location service can attach the transition
   * data that GeofencingEvent reads.
   */
  private static PendingIntent pending(Context c) {
    Intent i = new Intent(c, LeaveFenceReceiver.class);
    return PendingIntent.getBroadcast(c, 7, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
  }

  // Also called by the plugin when the fence changes.
  static void register(Context c) {
    SharedPreferences p = c.getSharedPreferences(LeaveFencePlugin.PREFS, Context.MODE_PRIVATE);
    String lat = p.getString("lat", null), lng = p.getString("lng", null);
    if (lat == null || lng == null) return;
    // A stored radius below 100 m is raised to 100, e.g. 50 becomes 100; a missing one defaults to
    // 150.
    Geofence g = new Geofence.Builder()
      .setRequestId("home")
      .setCircularRegion(Double.parseDouble(lat), Double.parseDouble(lng), Math.max(100f, p.getFloat("radius", 150f)))
      .setExpirationDuration(Geofence.NEVER_EXPIRE)
      .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
      .build();
    GeofencingRequest req = new GeofencingRequest.Builder()
      .addGeofence(g).build();
    try {
      GeofencingClient gc = LocationServices.getGeofencingClient(c);
      // Removing first makes re-registration replace the earlier fence instead of keeping the old
      // geometry.
      gc.removeGeofences(pending(c));
      gc.addGeofences(req, pending(c));
    } catch (SecurityException ignored) {
      // Location permission not granted — the fence stays unregistered.
    }
  }

  static void unregister(Context c) {
    try { LocationServices.getGeofencingClient(c).removeGeofences(pending(c)); } catch (Exception ignored) {}
    cancelAlarms(c);
  }

  @Override
  public void onReceive(Context c, Intent intent) {
    String act = intent.getAction();
    SharedPreferences p = c.getSharedPreferences(LeaveFencePlugin.PREFS, Context.MODE_PRIVATE);

    if (Intent.ACTION_BOOT_COMPLETED.equals(act)) { register(c); return; }

    // An alarm still pending after returning home does nothing, because enter clears away.
    if (ALARM.equals(act)) {
      if (p.getBoolean("away", false)) fireNext(c, p);
      return;
    }

    GeofencingEvent ev = GeofencingEvent.fromIntent(intent);
    if (ev == null || ev.hasError()) return;
    int t = ev.getGeofenceTransition();
    if (t == Geofence.GEOFENCE_TRANSITION_ENTER) {
      p.edit().putBoolean("away", false).apply();
      cancelAlarms(c); // back home: drop pending nudges
    } else if (t == Geofence.GEOFENCE_TRANSITION_EXIT) {
      p.edit().putBoolean("away", true).apply();
      cancelAlarms(c);
      fireNext(c, p); // first nudge at exit
      // The count already includes the exit nudge when it fired; with n = 2 and nothing earlier
      // today, cnt is now 1, so one alarm follows at 45 min. A zero or negative result schedules
      // none.
      int left = Math.min(5, p.getInt("n", 2) - todayCount(p));
      AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
      for (int i = 1; i <= left; i++) {
        Intent a = new Intent(c, LeaveFenceReceiver.class).setAction(ALARM);
        // Request codes 301 to 305 match the ones cancelAlarms rebuilds, which is how it finds and
        // cancels these alarms.
        PendingIntent pi = PendingIntent.getBroadcast(c, 300 + i, a,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
          System.currentTimeMillis() + i * GAP_MIN * 60_000L, pi);
      }
    }
  }

  private static void cancelAlarms(Context c) {
    AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
    for (int i = 1; i <= 5; i++) {
      Intent a = new Intent(c, LeaveFenceReceiver.class).setAction(ALARM);
      am.cancel(PendingIntent.getBroadcast(c, 300 + i, a,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }
  }

  /**
   * The stored count applies only when cntDay is today's date; otherwise the day has rolled over
   * and the count starts at zero.
   */
  private static int todayCount(SharedPreferences p) {
    return todayIso(Calendar.getInstance()).equals(p.getString("cntDay", "")) ? p.getInt("cnt", 0) : 0;
  }

  private static void fireNext(Context c, SharedPreferences p) {
    Calendar now = Calendar.getInstance();
    // Fractional hour, e.g. 7:30 gives 7.5, checked against the stored window inclusive at both
    // ends.
    float h = now.get(Calendar.HOUR_OF_DAY) + now.get(Calendar.MINUTE) / 60f;
    if (h < p.getFloat("startH", 6f) || h > p.getFloat("endH", 24f)) return;
    String today = todayIso(now);
    int cnt = todayCount(p);
    if (cnt >= p.getInt("n", 2)) return;
    try {
      JSONArray items = new JSONArray(p.getString("items", "[]"));
      if (items.length() == 0) return;
      int idx = p.getInt("idx", 0);
      // Walks items from the saved index, wrapping around, and fires the first one not marked done
      // today; with 3 items, idx 2 and item 2 done, k = 1 picks item 0 and saves idx 1.
      for (int k = 0; k < items.length(); k++) {
        JSONObject it = items.getJSONObject((idx + k) % items.length());
        if (it.optString("doneDay", "").equals(today)) continue; // already done today → skip
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.createNotificationChannel(new NotificationChannel("leave", "Leaving home", NotificationManager.IMPORTANCE_DEFAULT));
        Intent open = new Intent(c, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        open.putExtra("mc_route", it.optString("route", "#today"));
        // Ids derived from cnt give each nudge of the day its own notification and tap intent
        // instead of replacing the previous one.
        PendingIntent tap = PendingIntent.getActivity(c, 100 + cnt, open,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        nm.notify(9000 + cnt, new NotificationCompat.Builder(c, "leave")
          .setSmallIcon(c.getApplicationInfo().icon)
          .setContentTitle(it.getString("title"))
          .setContentText(it.optString("body"))
          .setStyle(new NotificationCompat.BigTextStyle().bigText(it.optString("body")))
          .setContentIntent(tap).setAutoCancel(true).build());
        p.edit().putString("cntDay", today).putInt("cnt", cnt + 1)
          .putInt("idx", (idx + k + 1) % items.length()).apply();
        return;
      }
    } catch (Exception ignored) {}
  }

  /**
   * Locale.US keeps ASCII digits so the string compares equal to stored cntDay and doneDay values;
   * Calendar.MONTH is zero-based, hence the + 1.
   */
  private static String todayIso(Calendar n) {
    return String.format(Locale.US, "%04d-%02d-%02d", n.get(Calendar.YEAR), n.get(Calendar.MONTH) + 1, n.get(Calendar.DAY_OF_MONTH));
  }
}

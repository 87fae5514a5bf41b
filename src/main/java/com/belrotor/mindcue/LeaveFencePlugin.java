package com.belrotor.mindcue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

// Native "leaving home" backstop. The plugin stores the fence geometry + firing
// policy where the BroadcastReceiver can read it with no JS running, (re)registers
// the geofence, and hands a notification tap's route back to the webview so the
// right routine renders. The receiver fires the notifications.
@CapacitorPlugin(name = "LeaveFence")
public class LeaveFencePlugin extends Plugin {

  /**
   * SharedPreferences file shared with LeaveFenceReceiver, which reads the fence from it with no
   * JS running.
   */
  static final String PREFS = "leavefence";
  private String pendingRoute = null;

  @Override
  public void load() {
    // On a cold start from a notification tap, the route arrives on the launch intent and is held
    // until JS calls takeRoute.
    readRoute(getActivity() != null ? getActivity().getIntent() : null);
  }

  // Notification tapped while the app is already running → nudge JS to pick it up.
  @Override
  protected void handleOnNewIntent(Intent intent) {
    super.handleOnNewIntent(intent);
    if (readRoute(intent)) {
      JSObject p = new JSObject();
      p.put("route", pendingRoute);
      notifyListeners("route", p);
    }
  }

  private boolean readRoute(Intent intent) {
    if (intent == null) return false;
    String r = intent.getStringExtra("mc_route");
    if (r == null) return false;
    pendingRoute = r;
    intent.removeExtra("mc_route"); // so a config change doesn't replay it
    return true;
  }

  // Stores + registers the fence when a position and items are given;
  // otherwise clears everything.
  @PluginMethod
  public void set(PluginCall call) {
    Context c = getContext();
    SharedPreferences.Editor e = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
    JSArray items = call.getArray("items");
    Double lat = call.getDouble("lat"), lng = call.getDouble("lng");
    if (lat == null || lng == null || items == null || items.length() == 0) {
      e.clear().apply();
      LeaveFenceReceiver.unregister(c);
      call.resolve();
      return;
    }
    // Stored as strings because SharedPreferences has no double type; register parses them back.
    e.putString("lat", String.valueOf(lat));
    e.putString("lng", String.valueOf(lng));
    e.putFloat("radius", call.getFloat("radius", 150f));
    e.putFloat("startH", call.getFloat("startH", 6f));
    e.putFloat("endH", call.getFloat("endH", 24f));
    e.putInt("n", call.getInt("n", 2));
    e.putString("items", items.toString());
    e.apply();
    // register reads these prefs back, and apply updates the in-memory copy at once, so apply must
    // come first.
    LeaveFenceReceiver.register(c);
    call.resolve();
  }

  @PluginMethod
  public void takeRoute(PluginCall call) {
    JSObject p = new JSObject();
    p.put("route", pendingRoute);
    // One-shot: each route is handed to JS once and then forgotten.
    pendingRoute = null;
    call.resolve(p);
  }
}

// Stand-in for Capacitor's Android runtime (see README): the base of a native plugin.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class Plugin {

  Activity activity;
  final Map<String, List<Consumer<JSObject>>> listeners = new HashMap<>();

  public void load() {}

  protected void handleOnNewIntent(Intent intent) {}

  public Activity getActivity() {
    return activity;
  }

  public Context getContext() {
    return activity;
  }

  /**
   * Calls Java consumers directly and synchronously; Capacitor instead resolves the page's saved
   * addListener calls.
   */
  protected void notifyListeners(String event, JSObject data) {
    for (Consumer<JSObject> l : listeners.getOrDefault(event, List.of())) l.accept(data);
  }
}

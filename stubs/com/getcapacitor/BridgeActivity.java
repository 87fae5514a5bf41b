// Stand-in for Capacitor's Android runtime (see README): the bridge between the page and the plugins,
// with no WebView; the page's side calls in through call and addListener.
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class BridgeActivity extends Activity {

  private final List<Class<? extends Plugin>> registered = new ArrayList<>();
  private final Map<String, Plugin> plugins = new HashMap<>();

  public void registerPlugin(Class<? extends Plugin> plugin) {
    registered.add(plugin);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    for (Class<? extends Plugin> c : registered) {
      try {
        Plugin p = c.getDeclaredConstructor().newInstance();
        p.activity = this;
        plugins.put(c.getAnnotation(CapacitorPlugin.class).name(), p);
        p.load();
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    for (Plugin p : plugins.values()) p.handleOnNewIntent(intent);
  }

  /** The page calls plugin.method(options); returns what the call resolved, or null. */
  public JSObject call(String plugin, String method, String options) throws Exception {
    Plugin p = plugins.get(plugin);
    Method m = p.getClass().getMethod(method, PluginCall.class);
    if (!m.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(method);
    PluginCall call = new PluginCall(new JSObject(options));
    m.invoke(p, call);
    return call.getResult();
  }

  public void addListener(String plugin, String event, Consumer<JSObject> listener) {
    plugins.get(plugin).listeners.computeIfAbsent(event, k -> new ArrayList<>()).add(listener);
  }
}

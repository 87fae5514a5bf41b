// Stand-in for Capacitor's Android runtime (see README): one call from the page, with its options.
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;

public class PluginCall {

  private final JSObject data;
  private JSObject result;

  public PluginCall(JSObject data) {
    this.data = data;
  }

  public JSArray getArray(String key) {
    Object v = data.opt(key);
    try {
      return v instanceof JSONArray ? new JSArray(v.toString()) : null;
    } catch (JSONException e) {
      return null;
    }
  }

  // Any JSON number, 52 and 52.37 alike, or null when absent.
  private Number number(String key) {
    Object v = data.opt(key);
    return v instanceof Number ? (Number) v : null;
  }

  public Double getDouble(String key) {
    Number n = number(key);
    return n == null ? null : n.doubleValue();
  }

  public Float getFloat(String key, Float defaultValue) {
    Number n = number(key);
    return n == null ? defaultValue : n.floatValue();
  }

  public Integer getInt(String key, Integer defaultValue) {
    Number n = number(key);
    return n == null ? defaultValue : n.intValue();
  }

  public void resolve() {
    result = new JSObject();
  }

  public void resolve(JSObject value) {
    result = value;
  }

  public JSObject getResult() {
    return result;
  }
}

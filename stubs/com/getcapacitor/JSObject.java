// Stand-in for Capacitor's Android runtime (see README): a JSON object passed to and from the page.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {

  public JSObject() {}

  public JSObject(String json) throws JSONException {
    super(json);
  }

  // A null value stays as JSON null, so the page reads {key: null}.
  public JSObject put(String key, String value) {
    try {
      super.put(key, value == null ? NULL : value);
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
    return this;
  }
}

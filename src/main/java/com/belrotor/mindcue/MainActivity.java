/*
 * Launches the Capacitor webview activity, registering the leave-fence plugin before the bridge
 * starts so JS can call it.
 */
package com.belrotor.mindcue;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Exact-location "leaving home" backstop (see LeaveFencePlugin).
    registerPlugin(LeaveFencePlugin.class);
    super.onCreate(savedInstanceState);
  }
}

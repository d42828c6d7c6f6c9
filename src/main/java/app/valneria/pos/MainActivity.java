/*
 * Starts the Capacitor bridge activity with the thermal printer plugin registered.
 */
package app.valneria.pos;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Registered before super.onCreate so the bridge it builds includes this plugin.
    registerPlugin(ThermalPrinterPlugin.class);
    super.onCreate(savedInstanceState);
  }
}

/*
 * Checks that the launched activity has ThermalPrinter on its bridge, and that listPaired, with
 * the permission granted but Bluetooth switched off, is rejected with the BLUETOOTH_OFF code.
 */
package app.valneria.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Test;

public class MainActivityTest extends AppTest {
  @Test
  public void startsWithThermalPrinterOnTheBridge() throws Exception {
    assertNotNull(activity.getBridge().getPlugin("ThermalPrinter"));
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    shadowOf(adapter).setEnabled(false);
    assertEquals("BLUETOOTH_OFF", code(call("listPaired", "{}")));
  }
}

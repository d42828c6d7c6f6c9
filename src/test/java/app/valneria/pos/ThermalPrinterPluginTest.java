/*
 * Drives the ThermalPrinter plugin through the page bridge against the shadow printer from
 * AppTest, covering paired-device listing, the permission prompt, printing, socket reuse and
 * reconnection, disconnect, the settings shortcut and cleanup when the activity is destroyed. Each
 * test starts with the permission granted and Bluetooth on. Results are read from answer codes,
 * from the shared list of opened sockets, and from the bytes drained out of every socket into
 * printed.
 */
package app.valneria.pos;

import static app.valneria.pos.AppTest.ShadowPrinterDevice.printed;
import static app.valneria.pos.AppTest.ShadowPrinterDevice.sockets;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Base64;

import java.io.PipedOutputStream;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothDevice;

public class ThermalPrinterPluginTest extends AppTest {
  private static final String PRINTER = "00:11:22:33:44:55";
  /**
   * Two control bytes followed by 100 lines of 13 characters, 1302 bytes in all; tests compare
   * drained output against it byte for byte or by multiples of its length.
   */
  private static final byte[] RECEIPT = ("\u001b@" + "TOTAL 10.000\n".repeat(100)).getBytes();

  /**
   * JUnit runs this after AppTest.launch, so activity and adapter already exist; single tests
   * override the permission or adapter state where a case needs it.
   */
  @Before
  public void bluetoothOn() {
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    shadowOf(adapter).setEnabled(true);
  }

  private JSONObject print(String address, String data) throws Exception {
    return call("print", new JSONObject().put("address", address).put("data", data).toString());
  }

  /**
   * Base64.DEFAULT wraps long output with newlines, so the data option sent here contains line
   * breaks.
   */
  private JSONObject print() throws Exception {
    return print(PRINTER, Base64.encodeToString(RECEIPT, Base64.DEFAULT));
  }

  @Test
  public void listPairedGivesEachPairedDevice() throws Exception {
    BluetoothDevice printer = ShadowBluetoothDevice.newInstance(PRINTER);
    shadowOf(printer).setName("Kasir");
    // Combines the IMAGING major value, 1536, with extra low bits; the expected JSON lists only
    // 1536, so the extra bits must not appear in majorClass.
    shadowOf(printer).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.Major.IMAGING | 0x80));
    // Has no name or class set; the expected entry uses the address as its name and -1 as
    // majorClass.
    BluetoothDevice unnamed = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
    // A LinkedHashSet keeps insertion order, so the expected JSON array can be compared as one
    // string.
    shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(List.of(printer, unnamed)));

    JSONArray devices = call("listPaired", "{}").getJSONObject("data").getJSONArray("devices");
    assertEquals("[{\"name\":\"Kasir\",\"address\":\"00:11:22:33:44:55\",\"majorClass\":1536},"
        + "{\"name\":\"66:77:88:99:AA:BB\",\"address\":\"66:77:88:99:AA:BB\",\"majorClass\":-1}]",
        devices.toString());
  }

  @Test
  public void listPairedAsksForThePermission() throws Exception {
    shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    // First pass answers denied, second granted; the permission is still denied after the first
    // pass, so the second call must prompt again.
    for (int result : new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
      String id = post("listPaired", "{}");
      // The permission request shows up as an activity started for result; await keeps the looper
      // running until it appears.
      IntentForResult request = await(() -> shadowOf(activity).getNextStartedActivityForResult());
      String[] asked = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
      assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH_CONNECT}, asked);
      if (result == PackageManager.PERMISSION_GRANTED) {
        shadowOf(activity.getApplication()).grantPermissions(asked);
      }
      // Delivers the result with the extras the permission dialog returns: the names asked for and
      // one result per name.
      shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
          .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
          .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
      JSONObject answer = answer(id);
      if (result == PackageManager.PERMISSION_DENIED) {
        assertEquals("PERMISSION_DENIED", code(answer));
      } else {
        // No bonded devices were set here, so the granted call lists none.
        assertEquals(0, answer.getJSONObject("data").getJSONArray("devices").length());
      }
    }
  }

  @Test
  public void printSendsTheReceiptOnce() throws Exception {
    assertEquals(null, code(print()));
    assertArrayEquals(RECEIPT, printed.toByteArray());
    assertEquals(1, sockets.size());
  }

  @Test
  public void printRejectsWhatItCannotSend() throws Exception {
    // Missing address, missing data and malformed Base64 are each rejected as BAD_DATA before any
    // socket is opened.
    assertEquals("BAD_DATA", code(call("print", "{\"data\":\"QUJD\"}")));
    assertEquals("BAD_DATA", code(call("print", "{\"address\":\"" + PRINTER + "\"}")));
    assertEquals("BAD_DATA", code(print(PRINTER, "QUJDR")));
    assertEquals(0, sockets.size());
    // This address opens no socket, as the count of 2 after the next print shows, yet it is
    // reported as CONNECT_FAILED rather than BAD_DATA.
    assertEquals("CONNECT_FAILED", code(print("printer", "QUJD")));
    // Every socket opened from here is closed before connecting, so each connection attempt fails.
    ShadowPrinterDevice.refuse = true;
    assertEquals("CONNECT_FAILED", code(print()));
    assertEquals(2, sockets.size()); // secure, then insecure
    shadowOf(adapter).setEnabled(false);
    assertEquals("BLUETOOTH_OFF", code(print()));
  }

  @Test
  public void printDoesNotRetryAWriteOnANewSocket() throws Exception {
    // The write fails on a freshly opened socket; one socket afterwards shows the job is not
    // resent on a second connection.
    ShadowPrinterDevice.brokenWrites = true;
    assertEquals("WRITE_FAILED", code(print()));
    assertEquals(1, sockets.size());
  }

  @Test
  public void printReusesTheKeptSocketAndReconnectsOnceWhenItBroke() throws Exception {
    print();
    print();
    assertEquals(1, sockets.size());
    // An unconnected pipe makes the next write on the kept socket throw; unlike a failure on a
    // fresh socket, this one leads to a second socket and a successful print.
    shadowOf(sockets.get(0)).setOutputStream(new PipedOutputStream());
    assertEquals(null, code(print()));
    assertEquals(2, sockets.size());
    // Three receipts in total, because the failed write added nothing to printed.
    assertEquals(3 * RECEIPT.length, printed.size());
  }

  @Test
  public void disconnectClosesTheKeptSocket() throws Exception {
    // Succeeds even with no socket kept yet.
    assertEquals(null, code(call("disconnect", "{}")));
    print();
    assertEquals(null, code(call("disconnect", "{}")));
    assertFalse(sockets.get(0).isConnected());
    // After disconnect the next print must open a new socket instead of reusing the closed one.
    print();
    assertEquals(2, sockets.size());
  }

  @Test
  public void openBluetoothSettingsStartsThem() throws Exception {
    assertEquals(null, code(call("openBluetoothSettings", "{}")));
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, started.getAction());
    // Only the NEW_TASK bit is checked, so other flags may also be set.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
  }

  @Test
  public void destroyingTheActivityClosesTheKeptSocket() throws Exception {
    print();
    controller.destroy();
    // await keeps running the looper and polls until the kept socket reports disconnected.
    await(() -> sockets.get(0).isConnected() ? null : true);
  }

  @Test
  public void destroyingTheActivityClosesTheSocketOfJobsStillQueued() throws Exception {
    String job = new JSONObject().put("address", PRINTER)
        .put("data", Base64.encodeToString(RECEIPT, Base64.DEFAULT)).toString();
    post("print", job);
    post("print", job);
    CountDownLatch queued = new CountDownLatch(1);
    // The latch opens only once a task posted to the bridge after both print calls has run, so
    // both calls are handed on before the activity is destroyed.
    activity.getBridge().execute(queued::countDown);
    queued.await();
    controller.destroy();
    // Both receipts must still come out in full, and no socket may remain connected afterwards.
    await(() -> printed.size() == 2 * RECEIPT.length
        && sockets.stream().noneMatch(BluetoothSocket::isConnected) ? true : null);
  }
}

package app.valneria.pos;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowWebView;

/**
 * Launches MainActivity as Android does and calls the plugin as the page's native-bridge.js does.
 * The host's parts that Robolectric lacks are supplied here: the device's WebView pieces, and a
 * Bluetooth device that opens a fresh socket per attempt (Robolectric's one static socket cannot
 * reconnect once closed).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppTest.ShadowServiceWorkerController.class, AppTest.ShadowPrinterDevice.class})
public abstract class AppTest {
  protected ActivityController<MainActivity> controller;
  protected MainActivity activity;
  protected BluetoothAdapter adapter;
  private int callbackId;

  @Before
  public void launch() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    ShadowPrinterDevice.sockets.clear();
    ShadowPrinterDevice.printed.reset();
    ShadowPrinterDevice.refuse = ShadowPrinterDevice.brokenWrites = false;
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
  }

  /** Posts a call to the "androidBridge" interface and returns its callbackId. */
  protected String post(String method, String options) {
    String id = String.valueOf(++callbackId);
    WebView webView = activity.getBridge().getWebView();
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
        "{\"callbackId\":\"" + id + "\",\"pluginId\":\"ThermalPrinter\",\"methodName\":\"" + method
            + "\",\"options\":" + options + ",\"type\":\"message\"}");
    return id;
  }

  /** Waits for the answer that the bridge evaluates in the page as window.Capacitor.fromNative(...). */
  protected JSONObject answer(String id) throws Exception {
    return await(() -> {
      String js = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
      return js == null || !js.contains("\"callbackId\":\"" + id + "\"") ? null
          : new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    });
  }

  /** Runs the main looper and lets the printer read until the probe finds something. */
  protected <T> T await(Callable<T> probe) throws Exception {
    for (int i = 0; i < 500; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      ShadowPrinterDevice.drain();
      T found = probe.call();
      if (found != null) return found;
      Thread.sleep(10);
    }
    throw new AssertionError("timed out");
  }

  protected JSONObject call(String method, String options) throws Exception {
    return answer(post(method, options));
  }

  /** The rejection code of an answer, or null where it succeeded. */
  protected static String code(JSONObject answer) throws Exception {
    return answer.getBoolean("success") ? null : answer.getJSONObject("error").getString("code");
  }

  @Implements(ServiceWorkerController.class)
  public static class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }

  /** A paired printer: every socket it opens, and all that their output sinks received. */
  @Implements(BluetoothDevice.class)
  public static class ShadowPrinterDevice extends ShadowBluetoothDevice {
    static final List<BluetoothSocket> sockets = new CopyOnWriteArrayList<>();
    static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /** Sockets opened from now on fail to connect (refuse) or fail on write (brokenWrites). */
    static boolean refuse, brokenWrites;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
      BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
      if (refuse) socket.close();
      if (brokenWrites) shadowOf(socket).setOutputStream(new PipedOutputStream());
      sockets.add(socket);
      return socket;
    }

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
      return createRfcommSocketToServiceRecord(uuid);
    }

    static void drain() throws IOException {
      for (BluetoothSocket socket : sockets) {
        PipedInputStream sink = shadowOf(socket).getOutputStreamSink();
        printed.write(sink.readNBytes(sink.available()));
      }
    }
  }
}

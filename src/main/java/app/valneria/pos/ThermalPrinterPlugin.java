package app.valneria.pos;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * ThermalPrinter — talk directly to a paired (classic Bluetooth) thermal printer
 * over an RFCOMM (Serial Port Profile) socket. This plugin:
 *   - lists the printers already Paired in Settings  -> listPaired
 *   - sends an ESC/POS command buffer (base64)        -> print
 *   - opens Android's Bluetooth settings for pairing  -> openBluetoothSettings
 *   - keeps one RFCOMM socket warm between jobs       -> disconnect
 *
 * On Android 12+ the BLUETOOTH_CONNECT runtime permission is requested before
 * listing paired devices or opening sockets.
 */
@CapacitorPlugin(
    name = "ThermalPrinter",
    permissions = {
        @Permission(
            alias = "bluetooth",
            strings = { Manifest.permission.BLUETOOTH_CONNECT }
        )
    }
)
public class ThermalPrinterPlugin extends Plugin {

    // Standard Serial Port Profile UUID.
    private static final UUID SPP_UUID =
        UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // The payload is streamed in chunks of this size with a brief pause between them.
    private static final int CHUNK = 512;

    // Print and disconnect jobs run one at a time, in submission order. They never race each other
    // over socket, socketAddress and bytesSent.
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    private BluetoothSocket socket;
    private String socketAddress;
    // Number of payload bytes written and flushed by the current writeAll. send reads it to decide
    // whether a retry could duplicate output.
    private int bytesSent;

    /** Below Android 12 no runtime permission is checked; only 12+ needs the prompt. */
    private boolean hasPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        return getPermissionState("bluetooth") == PermissionState.GRANTED;
    }

    private BluetoothAdapter adapter() {
        BluetoothManager bm =
            (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        // A null result means the device has no Bluetooth. Callers reject with NO_BLUETOOTH.
        return bm == null ? null : bm.getAdapter();
    }

    /** List printers that are already Paired in the Android Bluetooth settings. */
    @PluginMethod
    public void listPaired(PluginCall call) {
        if (!hasPermission()) {
            requestPermissionForAlias("bluetooth", call, "listPairedPermission");
            return;
        }
        doListPaired(call);
    }

    @PermissionCallback
    private void listPairedPermission(PluginCall call) {
        if (hasPermission()) {
            doListPaired(call);
        } else {
            // The code and message match print's denial, so JS can treat both alike.
            call.reject("Izin Bluetooth ditolak.", "PERMISSION_DENIED");
        }
    }

    @SuppressLint("MissingPermission") // guarded by hasPermission()
    private void doListPaired(PluginCall call) {
        BluetoothAdapter adapter = adapter();
        if (adapter == null) {
            call.reject("Perangkat ini tidak memiliki Bluetooth.", "NO_BLUETOOTH");
            return;
        }
        if (!adapter.isEnabled()) {
            call.reject("Bluetooth sedang mati.", "BLUETOOTH_OFF");
            return;
        }

        JSArray devices = new JSArray();
        Set<BluetoothDevice> paired = adapter.getBondedDevices();
        if (paired != null) {
            for (BluetoothDevice device : paired) {
                JSObject item = new JSObject();
                String name = device.getName();
                // A device without a name falls back to its address, so every entry has a label.
                item.put("name", name != null ? name : device.getAddress());
                item.put("address", device.getAddress());
                // getBluetoothClass() may be null; -1 marks an unknown class.
                BluetoothClass cls = device.getBluetoothClass();
                item.put("majorClass", cls == null ? -1 : cls.getMajorDeviceClass());
                devices.put(item);
            }
        }

        JSObject ret = new JSObject();
        ret.put("devices", devices);
        call.resolve(ret);
    }

    /** Send an ESC/POS command buffer (base64) to a printer address. */
    @PluginMethod
    public void print(PluginCall call) {
        if (!hasPermission()) {
            requestPermissionForAlias("bluetooth", call, "printPermission");
            return;
        }
        doPrint(call);
    }

    @PermissionCallback
    private void printPermission(PluginCall call) {
        if (hasPermission()) {
            doPrint(call);
        } else {
            call.reject("Izin Bluetooth ditolak.", "PERMISSION_DENIED");
        }
    }

    private void doPrint(PluginCall call) {
        String address = call.getString("address");
        String b64 = call.getString("data");
        if (address == null || b64 == null) {
            call.reject("Data cetak tidak lengkap.", "BAD_DATA");
            return;
        }
        byte[] payload;
        try {
            // Decoding before queuing rejects malformed base64 without touching the socket. An
            // empty data string decodes to zero bytes, which still connects and writes nothing.
            payload = Base64.decode(b64, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            call.reject("Data cetak rusak.", "BAD_DATA");
            return;
        }

        // Connecting and writing block, so they run on the io thread. The call is resolved or
        // rejected from there once send returns.
        io.execute(() -> {
            try {
                send(address, payload);
                call.resolve();
            } catch (PrintException e) {
                // The code is one of NO_BLUETOOTH, BLUETOOTH_OFF, CONNECT_FAILED or WRITE_FAILED.
                call.reject(e.getMessage(), e.code);
            } catch (SecurityException e) {
                // Permission can be revoked between the check and the socket open.
                closeSocket();
                call.reject("Izin Bluetooth ditolak.", "PERMISSION_DENIED");
            } catch (Exception e) {
                closeSocket();
                call.reject("Gagal mencetak: " + e.getMessage(), "WRITE_FAILED");
            }
        });
    }

    /** Connect to the printer (if needed) and stream the payload; retry once on a stale socket. */
    @SuppressLint("MissingPermission") // runs on the io thread after the permission check
    private void send(String address, byte[] payload) throws PrintException {
        // Reuse requires the same address and a connected socket. Every other case closes first,
        // so at most one socket is held.
        boolean reused = socket != null
            && address.equals(socketAddress)
            && socket.isConnected();

        // A socket opened just now is never retried. A write failure on it goes straight to
        // WRITE_FAILED.
        if (!reused) {
            closeSocket();
            connect(address);
        }

        try {
            writeAll(payload);
        } catch (IOException e) {
            closeSocket();
            // Retry once ONLY on a reused socket where nothing has reached the
            // printer yet. If some bytes were already written, re-sending the
            // whole payload would produce a partial receipt followed by a full one.
            if (reused && bytesSent == 0) {
                // If this reconnect fails, connect's CONNECT_FAILED propagates and no further
                // attempt is made.
                connect(address);
                try {
                    writeAll(payload);
                } catch (IOException retry) {
                    closeSocket();
                    throw new PrintException("WRITE_FAILED",
                        "Koneksi terputus saat mencetak. Cetakan mungkin sudah keluar sebagian.");
                }
            } else {
                throw new PrintException("WRITE_FAILED",
                    "Koneksi terputus saat mencetak. Cetakan mungkin sudah keluar sebagian.");
            }
        }
    }

    @SuppressLint("MissingPermission")
    private void connect(String address) throws PrintException {
        BluetoothAdapter adapter = adapter();
        if (adapter == null) {
            throw new PrintException("NO_BLUETOOTH", "Perangkat ini tidak memiliki Bluetooth.");
        }
        if (!adapter.isEnabled()) {
            throw new PrintException("BLUETOOTH_OFF", "Bluetooth sedang mati. Nyalakan Bluetooth lalu coba lagi.");
        }

        BluetoothDevice device;
        try {
            device = adapter.getRemoteDevice(address);
        } catch (IllegalArgumentException e) {
            throw new PrintException("CONNECT_FAILED", "Alamat printer tidak valid.");
        }

        BluetoothSocket s = null;
        try {
            // Secure RFCOMM first; on failure fall back to an insecure channel.
            try {
                s = device.createRfcommSocketToServiceRecord(SPP_UUID);
                s.connect();
            } catch (IOException secureErr) {
                // The failed secure socket is closed before the insecure attempt. If that attempt
                // also fails, the outer catch closes it.
                closeQuietly(s);
                s = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                s.connect();
            }
        } catch (IOException e) {
            closeQuietly(s);
            throw new PrintException("CONNECT_FAILED",
                "Tidak bisa tersambung ke printer. Pastikan printer menyala, kertas terpasang, "
                + "dan tidak sedang tersambung ke HP lain.");
        }

        // These fields are set only after a successful connect. Since send closes before every
        // connect, a failed connect leaves socket null.
        socket = s;
        socketAddress = address;
    }

    private void writeAll(byte[] payload) throws IOException {
        bytesSent = 0;
        OutputStream out = socket.getOutputStream();
        while (bytesSent < payload.length) {
            // Example: a 1300-byte payload goes out as 512, 512 and 276 bytes, with three 15 ms
            // pauses.
            int n = Math.min(CHUNK, payload.length - bytesSent);
            out.write(payload, bytesSent, n);
            out.flush();
            bytesSent += n;
            try {
                Thread.sleep(15); // let the printer buffer drain
            } catch (InterruptedException ie) {
                // The interrupt flag is restored but the loop continues, so the remaining chunks
                // are still sent.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Close the kept-warm socket. */
    @PluginMethod
    public void disconnect(PluginCall call) {
        io.execute(() -> {
            closeSocket();
            call.resolve();
        });
    }

    /** Open Android's Bluetooth settings so the clerk can pair a new printer. */
    @PluginMethod
    public void openBluetoothSettings(PluginCall call) {
        Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
        // Starting an activity from a context that is not an Activity requires NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
        // This resolves as soon as settings open, not when pairing finishes.
        call.resolve();
    }

    // With no socket held, this only clears the fields, so repeated calls are harmless.
    private void closeSocket() {
        closeQuietly(socket);
        socket = null;
        socketAddress = null;
    }

    private static void closeQuietly(BluetoothSocket s) {
        if (s == null) return;
        try {
            s.close();
        } catch (IOException ignored) {
            // already closed / never opened
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Jobs already queued still run and the socket is closed after them, on the io thread;
        // no new jobs are accepted.
        io.execute(this::closeSocket);
        io.shutdown();
    }

    /** Carries a user-facing message + stable code back to the call. */
    private static class PrintException extends Exception {
        private static final long serialVersionUID = 1L;
        /**
         * This is passed as the rejection code. The message is shown to the user.
         */
        final String code;

        PrintException(String code, String message) {
            super(message);
            this.code = code;
        }
    }
}

// Stand-in for the Bluetooth LE shot timer (a device is not rebuilt), over Robolectric's Bluetooth shadows.
// It advertises a named device to the app's running scan. When the app connects it answers as the timer:
// the connection succeeds (unless the app closed it first), service fff0 with fff1 (notify, 2902
// descriptor) and fff2 (write) is discovered, what the app writes to fff2 is kept, the start command is
// answered with a start frame and the reset command with a stop frame, and shot frames can be sent,
// whole or cut across notifications.
package com.fenlaza.aria.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class ShotTimer {
    private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID RX = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID TX = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final byte START = 0x34;
    private static final byte STOP = 0x18;
    private static final byte SHOT = 0x36;

    public final BluetoothDevice device;
    /** What the app wrote to fff2, in order. */
    public final List<byte[]> written = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic rx;
    private boolean subscribed;

    public ShotTimer(String name, String address) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
    }

    /** Advertises the timer to each scan that the app is running. */
    public void advertise() {
        ScanResult result = new ScanResult(device, null, -60, SystemClock.elapsedRealtimeNanos());
        ScanCallback[] scans = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .getScanCallbacks().toArray(new ScanCallback[0]);
        for (ScanCallback scan : scans) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    public BluetoothGatt gatt() {
        return gatt;
    }

    /** A shot frame: f8 f9 36 00 SS CC NN f9 f8. */
    public static byte[] shotFrame(int shot, int seconds, int hundredths) {
        return frame(SHOT, (byte) 0, (byte) seconds, (byte) hundredths, (byte) shot);
    }

    public static byte[] frame(byte... message) {
        byte[] frame = new byte[message.length + 4];
        frame[0] = (byte) 0xf8;
        frame[1] = (byte) 0xf9;
        System.arraycopy(message, 0, frame, 2, message.length);
        frame[frame.length - 2] = (byte) 0xf9;
        frame[frame.length - 1] = (byte) 0xf8;
        return frame;
    }

    /** Sends each part as one notification on fff1, once the app has subscribed. */
    public void notify(byte[]... parts) {
        for (byte[] part : parts) {
            handler.post(() -> {
                if (subscribed) {
                    app.onCharacteristicChanged(gatt, rx, part);
                }
            });
        }
    }

    private void connected(BluetoothGatt gatt) {
        this.gatt = gatt;
        app = shadowOf(gatt).getGattCallback();
        subscribed = false;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        rx = new BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        rx.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIGURATION, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);
        service.addCharacteristic(new BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);
        // The timer's side of the link: it sees what the app writes, and passes the rest on to the app.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                app.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                app.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                subscribed = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                app.onDescriptorWrite(gatt, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                app.onCharacteristicWrite(gatt, characteristic, status);
                if (characteristic.getUuid().equals(TX)) {
                    received(characteristic.getValue().clone());
                }
            }
        });
        // A connection that the app closed before it was made is never made.
        handler.post(() -> {
            if (!shadowOf(gatt).isClosed()) {
                shadowOf(gatt).notifyConnection(device.getAddress());
            }
        });
    }

    private void received(byte[] command) {
        written.add(command);
        if (Arrays.equals(command, frame(START))) {
            notify(frame(START));
        } else if (Arrays.equals(command, frame(STOP))) {
            notify(frame(STOP));
        }
    }
}

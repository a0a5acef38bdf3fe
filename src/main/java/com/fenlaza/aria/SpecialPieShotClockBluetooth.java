/*
 * Connects to a shot clock over Bluetooth LE, sends it start and reset frames, and turns its
 * notifications into listener calls. bluetoothListenToDevice looks the address up in leDevices,
 * scanning first through bluetoothSearch and leDiscovery when it is unknown. It then opens a GATT
 * connection owned by the inner callback class. That callback discovers services, subscribes to
 * the notifying characteristic and passes each notification to parse. parse cuts the byte stream
 * into f8f9 … f9f8 frames and hands each frame body to parseCommand. The fields callback,
 * leDevices, preValue and eventListener are shared between the activity and these callbacks.
 */
package com.fenlaza.aria;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.util.Hex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class SpecialPieShotClockBluetooth extends ImageUploaderActivity {
    /**
     * Receives the collection of found devices on each new scan hit; set by bluetoothSearch and
     * read by leScanCallback.
     */
    private BluetoothSearchResult searchCallback = null;
    private BluetoothLeScanner bluetoothLeScanner = null;
    /**
     * True from the moment leDiscovery starts a scan until bluetoothStopSearch; keeps leDiscovery
     * from starting a second scan.
     */
    private boolean scanning;
    /**
     * Devices seen in the current scan, keyed by address; replaced by an empty map when a scan
     * starts, and read by bluetoothListenToDevice to decide whether a scan is needed first.
     */
    HashMap<String, BluetoothDevice> leDevices = new HashMap<>();
    /**
     * Receives start, stop and hit events from parseCommand; while it is null those events are
     * only logged.
     */
    private BluetoothEventListener eventListener = null;

    SpecialPieShotClockBluetooth() {
        super();
    }

    /**
     * The address argument is not used: the frame goes to whatever device callback is connected
     * to, and callback must be non-null.
     */
    public void bluetoothStartTimer(String deviceAddress) {
        callback.sendStart();
    }

    /**
     * Same as bluetoothStartTimer but with the reset frame; callback must be non-null.
     */
    public void bluetoothResetTimer(String deviceAddress) {
        callback.sendReset();
    }


    /**
     * For an address not seen in the current scan, this starts a scan and returns. The scan
     * callback stops scanning once the address appears and calls this method again, which then
     * finds the device because onScanResult stores it before notifying. With the device known, the
     * older connection is closed and a new callback connects with autoConnect true.
     */
    public void bluetoothListenToDevice(String deviceAddress, BluetoothEventListener eventListener_) {
        BluetoothDevice device = leDevices.get(deviceAddress);
        if (device == null) {
            bluetoothSearch((d) -> {
                for(BluetoothDevice device_ : d.toArray(new BluetoothDevice[]{}) ) {
                    if(device_.getAddress().equals(deviceAddress)) {
                        bluetoothStopSearch();
                        bluetoothListenToDevice(deviceAddress, eventListener_);
                    }
                }
            });
            return;
        }
        eventListener = eventListener_;
        Log.d("Bluetooth", "Connecting to " + deviceAddress + " " + device);
        bluetoothStopListening();
        callback = new SpecialPieShotClockBluetoothGattCallback();
        // gatt is set here from the return value and again in onConnectionStateChange, so
        // sendStart and sendReset have a handle once the link is up.
        callback.gatt = device.connectGatt(this, true, callback);
    }

    /**
     * After this, sendStart and sendReset have no connection to write to until
     * bluetoothListenToDevice runs again.
     */
    public void bluetoothStopListening() {
        if (callback != null) {
            callback.disconnect();
            callback = null;
        }
    }


    /**
     * Clears scanning even when no scanner exists, so a later leDiscovery can still start a scan.
     */
    public void bluetoothStopSearch() {
        scanning = false;
        if (bluetoothLeScanner != null) bluetoothLeScanner.stopScan(leScanCallback);
    }

    /**
     * Collects every listed permission not yet granted and asks for all of them in one request
     * with code 1. When none is missing, discovery starts at once; otherwise
     * onRequestPermissionsResult resumes it.
     */
    protected void bluetoothSearch(BluetoothSearchResult callback) {
        searchCallback = callback;

        ArrayList<String> permissions = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);

        if (ContextCompat.checkSelfPermission(SpecialPieShotClockBluetooth.this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.BLUETOOTH);

        if (ContextCompat.checkSelfPermission(SpecialPieShotClockBluetooth.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.BLUETOOTH_CONNECT);

        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.BLUETOOTH_SCAN);

        if (permissions.size() > 0)
            ActivityCompat.requestPermissions(SpecialPieShotClockBluetooth.this, permissions.toArray(new String[]{}), 1);
        else
            leDiscovery();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is not checked, so any permission result can lead to leDiscovery; its
        // scanning flag keeps a second scan from starting.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // From Android 12 on, scanning without BLUETOOTH_SCAN throws.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED)
            leDiscovery();
    }

    /**
     * Starts at most one scan at a time and gives it a fresh device map, so devices from an
     * earlier scan must be seen again before bluetoothListenToDevice can use them.
     */
    private void leDiscovery() {
        Log.d("Bluetooth", "Scanning... (" + scanning + ")");
        if (!scanning) {
            // A device without Bluetooth has no adapter, and there is no scanner while Bluetooth is off.
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            bluetoothLeScanner = adapter == null ? null : adapter.getBluetoothLeScanner();
            if (bluetoothLeScanner == null) return;
            leDevices = new HashMap<>();
            scanning = true;
            bluetoothLeScanner.startScan(leScanCallback);
        }
    }

    private final ScanCallback leScanCallback = new ScanCallback() {

        // Reports only first sightings: a device already in leDevices is skipped, and each new one
        // calls the search callback with all found devices, not just the new one.
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            BluetoothDevice device = result.getDevice();
            String name = device.getName();

            if (name != null && name.startsWith("")) {
                Log.d("Bluetooth", "Scan result " + name);
                if (!leDevices.containsKey(device.getAddress())) {
                    leDevices.put(device.getAddress(), device);
                    searchCallback.onDevicesFound(leDevices.values());
                }
            }
        }
    };

    /**
     * Holds one GATT connection and drives its setup in order: connection state, then service
     * discovery, then the notification descriptor write, then a first reset frame.
     */
    class SpecialPieShotClockBluetoothGattCallback extends BluetoothGattCallback {

        /**
         * Set both from connectGatt's return value and from each connection-state callback.
         */
        private BluetoothGatt gatt;

        /**
         * Writes the five-byte framed start command (header f8 f9, command byte, footer f9 f8) to
         * characteristic fff2 of service fff0. Both lookups need service discovery to have
         * finished on the connected device.
         */
        public void sendStart() {
            Log.w("BluetoothGattCallback", "Sending start");
            BluetoothGattCharacteristic TXCharacteristic = gatt.getService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")).getCharacteristic(UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"));
            TXCharacteristic.setValue(new byte[]{(byte) 0xf8, (byte) 0xf9, 0x34, (byte) 0xf9, (byte) 0xf8});
            gatt.writeCharacteristic(TXCharacteristic);
        }

        /**
         * Same frame layout as sendStart with command byte 0x18, the byte parseCommand treats as
         * stop when it is received.
         */
        public void sendReset() {
            Log.w("BluetoothGattCallback", "Sending reset");
            BluetoothGattCharacteristic TXCharacteristic = gatt.getService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")).getCharacteristic(UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"));
            TXCharacteristic.setValue(new byte[]{(byte) 0xf8, (byte) 0xf9, 0x18, (byte) 0xf9, (byte) 0xf8});
            gatt.writeCharacteristic(TXCharacteristic);
        }

        /**
         * Closing makes this object unusable, which is why bluetoothListenToDevice creates a new
         * callback for each connection.
         */
        public void disconnect() {
            gatt.disconnect();
            gatt.close();
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            this.gatt = gatt;
            String deviceAddress = gatt.getDevice().getAddress();

            if (status == BluetoothGatt.GATT_SUCCESS) {
                // handle connection state change
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.w("BluetoothGattCallback", "Successfully connected to " + deviceAddress);
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.w("BluetoothGattCallback", "Successfully disconnected from " + deviceAddress);
                    gatt.close();
                }
            } else {
                Log.w("BluetoothGattCallback", "Error " + status + " encountered for " + deviceAddress + " Disconnecting...");
                gatt.close();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            BluetoothGattCharacteristic RXCharacteristic = gatt.getService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")).getCharacteristic(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"));
            BluetoothGattDescriptor descriptor = RXCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
            gatt.setCharacteristicNotification(RXCharacteristic, true);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            super.onCharacteristicChanged(gatt, characteristic, value);
            Log.d("Bluetooth", "onCharacteristicChanged " + Hex.bytesToStringLowercase(value) + " " + value.length);
            parse(value);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            Log.d("Bluetooth", "onCharacteristicWrite = " + characteristic.getUuid());
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            Log.d("Bluetooth", "onDescriptorWrite");
            BluetoothGattCharacteristic TXCharacteristic = gatt.getService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")).getCharacteristic(UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"));
            TXCharacteristic.setValue(new byte[]{(byte) 0xf8, (byte) 0xf9, 0x18, (byte) 0xf9, (byte) 0xf8});
            gatt.writeCharacteristic(TXCharacteristic);
        }


        @Override
        public void onCharacteristicRead(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic, @NonNull byte[] value, int status) {
            super.onCharacteristicRead(gatt, characteristic, value, status);
            Log.d("Bluetooth", "onCharacteristicRead = " + characteristic + " | " + value.length + " | " + Hex.bytesToStringLowercase(value));
        }
    }

    /**
     * The current connection, or null when there is none; replaced by bluetoothListenToDevice and
     * cleared by bluetoothStopListening.
     */
    SpecialPieShotClockBluetoothGattCallback callback = null;

    // Incomplete data kept from the previous notification, prepended to the next one
    private byte[] preValue = new byte[0];

    /**
     * Joins preValue with the new bytes and takes out complete frames one by one. With no header
     * left, at most one byte remains and is kept, so a header split across notifications still
     * matches. With a header but no footer, the frame is rebuilt and kept whole. Example: f8 f9 34
     * f9 gives body 34, no footer, preValue f8f934f9; the next notification f8 completes
     * f8f934f9f8, onStart fires and preValue becomes empty.
     */
    private void parse(byte[] value) {
        Log.d("Bluetooth parser", "Parsing " + Hex.bytesToStringLowercase(value) + " with pre values (from previous parse): " + Hex.bytesToStringLowercase(preValue));
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(joinParts(preValue, value));

            while (bais.available() > 0) {
                if (!findHeader(bais)) {
                    Log.d("Bluetooth parse", "Header not found.");
                    preValue = new byte[bais.available()];
                    bais.read(preValue, 0, bais.available());
                    return;
                }

                ByteArrayOutputStream command = new ByteArrayOutputStream();

                if (!findFooter(bais, command)) {
                    Log.d("Bluetooth parse", "Footer not found.");
                    byte[] reminder = new byte[bais.available()];
                    bais.read(reminder, 0, bais.available());

                    // Puts back the header that findHeader consumed, so the next parse finds the
                    // frame start again.
                    byte[] all = joinParts(Hex.stringToBytes("f8f9"), command.toByteArray());
                    preValue = joinParts(all, reminder);
                    Log.d("Bluetooth parser", "Reminder: " + Hex.bytesToStringLowercase(preValue));

                    return;
                }

                parseCommand(command.toByteArray());
            }

            // Reached only when every byte was used, so nothing carries over.
            preValue = new byte[0];
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns b1 followed by b2 in a new array; the IOException comes only from the OutputStream
     * write signature.
     */
    private byte[] joinParts(byte[] b1, byte[] b2) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(b1);
        baos.write(b2);
        return baos.toByteArray();
    }

    /**
     * Slides a two-byte window one byte at a time: mark, read two, and on a mismatch reset and
     * skip one. Returns true with the stream just past f8 f9; with fewer than two bytes left it
     * returns false and leaves the last byte unread. Example: 00 f8 f9 drops 00 and then matches.
     */
    private boolean findHeader(ByteArrayInputStream bais) {
        Log.d("Bluetooth parser", "Searching for header. Available: " + bais.available());
        while (bais.available() >= 2) {
            bais.mark(2);
            byte[] sequence = new byte[]{(byte) bais.read(), (byte) bais.read()};
            if (Hex.bytesToStringLowercase(sequence).equals("f8f9")) {
                Log.d("Bluetooth parser", "Found header.");
                return true;
            } else {
                Log.d("Bluetooth parser", "Dropping one.");
                bais.reset();
                bais.read();
            }
        }

        return false;
    }

    /**
     * Copies bytes into command until the footer f9 f8 is read; the footer itself is not copied.
     * On false, the final byte, if any, stays unread, so a footer split across notifications can
     * still be joined.
     */
    private boolean findFooter(ByteArrayInputStream bais, ByteArrayOutputStream command) {
        Log.d("Bluetooth parse", "Reading data until footer");
        while (bais.available() >= 2) {
            bais.mark(2);
            byte[] sequence = new byte[]{(byte) bais.read(), (byte) bais.read()};
            if (Hex.bytesToStringLowercase(sequence).equals("f9f8")) {
                Log.d("Bluetooth parser", "Found footer.");
                return true;
            } else {
                bais.reset();
                int aByte = bais.read();
                command.write(aByte);
            }
        }

        return false;
    }


    /**
     * Chooses the event by the first body byte, so the body must hold at least one byte.
     */
    private void parseCommand(byte[] command) {
        Log.d("Bluetooth parser", "Parsing sequence: " + Hex.bytesToStringLowercase(command));

        switch (command[0]) {
            case 0x18:
                //Stop command received
                Log.d("Bluetooth parser", "Stop") ;
                if (eventListener != null) eventListener.onStop();
                break;
            case 0x34:
                //Start command received
                Log.d("Bluetooth parser", "Start");
                if (eventListener != null) eventListener.onStart();
                break;
            case 0x36:
                //Shot received: time and shot number
                byte shot = command[4];
                int decimal = Byte.toUnsignedInt(command[3]);
                int integer = Byte.toUnsignedInt(command[1]) * 16 + Byte.toUnsignedInt(command[2]);
                Log.d("Bluetooth parser", "Shot #" + shot + " time: " + integer + "." + decimal);
                if (eventListener != null)
                    eventListener.onHit(shot, integer, decimal);
                break;
            // Unknown command bytes are logged and dropped; parse goes on with the next frame.
            default:
                Log.w("Bluetooth parser", "Unknown command.");

        }
    }
}

/*
 * Drives the app's Bluetooth bridge the way the page does, by sending JSON messages through
 * Phone.sendAppMessage, while ShotTimer advertises to the scanner shadow and answers the app's
 * GATT connection. Results come back as scripts the app evaluates in the WebView. page() idles the
 * main looper, where ShotTimer posts its connection and notifications, and then reads the last
 * script. pageCalls() counts every such script in the log, because the last script alone cannot
 * tell two equal events in a row apart. Each test begins with start(), which grants the
 * permissions before launch.
 */
package com.fenlaza.aria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.fenlaza.aria.stubs.Phone;
import com.fenlaza.aria.stubs.ShotTimer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    /**
     * Address of the timer that every test listens to; listen() and the timer-start and
     * timer-reset messages name it as deviceId.
     */
    private static final String TIMER = "AA:BB:CC:DD:EE:01";
    /**
     * The app answers a search through window["onDevices"], which the search test unwraps.
     */
    private static final String SEARCH = "{\"src\":\"bluetooth\",\"type\":\"search\",\"params\":{\"callback\":\"onDevices\"}}";
    private MainActivity activity;
    private ShotTimer timer;

    @Before
    public void start() {
        // Granted before launch so a search can scan at once; the permission test below denies one
        // of them to reach the other path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        activity = Phone.launch();
        // Creating the timer registers its connection interceptor on this device, so any GATT
        // connection the app makes to this address is answered by ShotTimer.
        timer = new ShotTimer("Shot timer", TIMER);
    }

    @Test
    public void searchReportsEachNewlyFoundNamedDevice() throws Exception {
        ShotTimer other = new ShotTimer("Other timer", "AA:BB:CC:DD:EE:02");
        send(SEARCH);
        timer.advertise();
        other.advertise();
        // A second advertisement of a device already found adds no page call, so two devices give
        // exactly two calls.
        timer.advertise();
        assertEquals(2, pageCalls());

        // The last call lists every device found so far, not only the newest, so both ids are in
        // it.
        String script = page();
        assertTrue(script.startsWith("window[\"onDevices\"]("));
        // Cuts the JSON argument out of the script, between the first '(' and the last ')'.
        JSONObject result = new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
        assertEquals("search-result", result.getString("type"));
        JSONArray devices = result.getJSONArray("devices");
        Map<String, String> found = new HashMap<>();
        for (int i = 0; i < devices.length(); i++) {
            found.put(devices.getJSONObject(i).getString("id"), devices.getJSONObject(i).getString("name"));
        }
        assertEquals(Map.of(TIMER, "Shot timer", "AA:BB:CC:DD:EE:02", "Other timer"), found);

        send("{\"src\":\"bluetooth\",\"type\":\"stop-search\"}");
        // Stopping the search unregisters the app's scan callback.
        assertTrue(scans().getScanCallbacks().isEmpty());
    }

    @Test
    public void listenTurnsTheTimersFramesIntoPageEvents() {
        send(SEARCH);
        timer.advertise();
        // Listening connects, subscribes to fff1 and first writes the stop frame (0x18); ShotTimer
        // echoes that frame, which the app reports as STANDBY.
        listen();
        assertEquals(event("STANDBY"), page());
        assertArrayEquals(ShotTimer.frame((byte) 0x18), timer.written.get(0));

        // timer-start makes the app write the start frame (0x34), and the echoed start frame
        // becomes a START event.
        send("{\"src\":\"bluetooth\",\"type\":\"timer-start\",\"params\":{\"deviceId\":\"" + TIMER + "\"}}");
        assertEquals(event("START"), page());
        assertArrayEquals(ShotTimer.frame((byte) 0x34), timer.written.get(1));

        // A shot frame carries shot number, seconds and hundredths. Shot 1 at 2 s and 35
        // hundredths arrives as 1,,2350, that is 2 × 1000 + 35 × 10 milliseconds.
        timer.notify(ShotTimer.shotFrame(1, 2, 35));
        assertEquals(event("1,,2350"), page());

        // Each nine-byte shot frame is split into two notifications after 5, 2 and 1 bytes. The
        // app must join the parts into exactly one event each, with the cut as shot number and 4 ×
        // 1000 + 7 × 10 = 4070.
        int calls = pageCalls();
        for (int cut : new int[] {5, 2, 1}) {
            byte[] shot = ShotTimer.shotFrame(cut, 4, 7);
            timer.notify(Arrays.copyOfRange(shot, 0, cut), Arrays.copyOfRange(shot, cut, shot.length));
            assertEquals(event(cut + ",,4070"), page());
        }
        assertEquals(calls + 3, pageCalls());

        // A frame of another type reaches the app but adds no page call, so the last script is
        // still the one from the final cut.
        timer.notify(ShotTimer.frame((byte) 0x22, (byte) 1));
        assertEquals(event("1,,4070"), page());
        assertEquals(calls + 3, pageCalls());

        // timer-reset writes the stop frame, and its echo brings the page back to STANDBY.
        send("{\"src\":\"bluetooth\",\"type\":\"timer-reset\",\"params\":{\"deviceId\":\"" + TIMER + "\"}}");
        assertEquals(event("STANDBY"), page());

        // stop-listening both disconnects and closes the GATT.
        send("{\"src\":\"bluetooth\",\"type\":\"stop-listening\"}");
        assertFalse(shadowOf(timer.gatt()).isConnected());
        assertTrue(shadowOf(timer.gatt()).isClosed());
    }

    @Test
    public void listenToADeviceNotYetFoundSearchesFirst() {
        // Without a prior search, listen starts a scan and makes no connection to a device it has
        // not seen yet.
        listen();
        assertEquals(1, scans().getScanCallbacks().size());
        assertTrue(shadowOf(timer.device).getBluetoothGatts().isEmpty());

        // The advertisement ends that scan, and the connection goes on to the same STANDBY event
        // as a listen after a search.
        timer.advertise();
        assertTrue(scans().getScanCallbacks().isEmpty());
        assertEquals(event("STANDBY"), page());
        assertTrue(shadowOf(timer.gatt()).isConnected());
    }

    @Test
    public void listeningAgainOrStoppingEarlyReleasesTheConnection() {
        send(SEARCH);
        timer.advertise();
        listen();
        // Idles so that ShotTimer's posted connection has run before the GATT is replaced.
        page();
        BluetoothGatt first = timer.gatt();
        // A second listen to the same timer closes the first connection; timer.gatt() then returns
        // the new one.
        listen();
        assertFalse(shadowOf(first).isConnected());
        assertTrue(shadowOf(first).isClosed());

        send("{\"src\":\"bluetooth\",\"type\":\"stop-listening\"}");
        // Idles so that work posted by stop-listening has run before the new GATT is checked.
        page();
        assertFalse(shadowOf(timer.gatt()).isConnected());
        assertTrue(shadowOf(timer.gatt()).isClosed());
    }

    @Test
    public void searchScansOnlyWithBluetoothAndItsPermission() {
        // Only the scan permission is taken away, so the search has to ask for it and wait for the
        // result.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        send(SEARCH);
        String[] asked = {Manifest.permission.BLUETOOTH_SCAN};
        // A denied result starts no scan; the granted result for the same request code then starts
        // exactly one.
        activity.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(scans().getScanCallbacks().isEmpty());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        activity.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(1, scans().getScanCallbacks().size());

        // A phone without Bluetooth: the app starts, and a search finds nothing.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // The new launch sees the unsupported adapter. With no assertions, the test only requires
        // that these messages throw nothing.
        activity = Phone.launch();
        send(SEARCH);
        send("{\"src\":\"bluetooth\",\"type\":\"stop-search\"}");
    }

    /**
     * Asks the app to connect to TIMER and report its events through window["onTimer"], the
     * callback that event() expects.
     */
    private void listen() {
        send("{\"src\":\"bluetooth\",\"type\":\"listen\",\"params\":{\"callback\":\"onTimer\",\"deviceId\":\"" + TIMER + "\"}}");
    }

    private void send(String json) {
        Phone.sendAppMessage(activity, json);
    }

    /**
     * The exact script the app evaluates for a timer event, down to the space after the comma,
     * since page() results are compared as whole strings.
     */
    private static String event(String event) {
        return "window[\"onTimer\"]({\"type\":\"event\", \"event\":\"" + event + "\"});";
    }

    /**
     * Returns the last script even when nothing new was evaluated, so a check after a step that
     * adds no call sees the previous script.
     */
    private String page() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(Phone.webView(activity)).getLastEvaluatedJavascript();
    }

    /** How many page callbacks the app has made (it logs each script that it hands to the page). */
    private int pageCalls() {
        // Logs are kept for the whole test, so the count is cumulative; tests compare it before
        // and after a step.
        shadowOf(Looper.getMainLooper()).idle();
        return (int) ShadowLog.getLogsForTag("Bluetooth").stream().filter(log -> log.msg.startsWith("window[")).count();
    }

    /**
     * Shadow of the default adapter's LE scanner, whose registered callbacks show whether the app
     * is scanning.
     */
    private static ShadowBluetoothLeScanner scans() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
    }
}

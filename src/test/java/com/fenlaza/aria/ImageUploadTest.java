/*
 * Sends the page's image-picker message, answers the gallery intent the app starts with a content
 * URI, and checks what reaches WebServer and the page. The app reads the picked bytes through the
 * content resolver and uploads them. It then evaluates window["onImage"] with the address under
 * which the server stored them, or with null. The upload's answer is handled on the main looper,
 * so pick() idles until a new script appears.
 */
package com.fenlaza.aria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.fenlaza.aria.stubs.Phone;
import com.fenlaza.aria.stubs.WebServer;

import java.io.ByteArrayInputStream;
import java.util.Objects;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ImageUploadTest {
    /**
     * Every pick goes through this message: destUrl is the upload path and onImage the page
     * callback.
     */
    private static final String PICKER = "{\"src\":\"image-picker\",\"params\":{\"callback\":\"onImage\",\"destUrl\":\"/api/images\"}}";
    private MainActivity activity;
    private WebServer server;
    /**
     * Set by the picked stream's close(), which shows that the app closed what it read.
     */
    private boolean closed;

    @Before
    public void start() throws Exception {
        // Started before the app, so it is ready for the first upload; stop() shuts it after each
        // test.
        server = new WebServer();
        activity = Phone.launch();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void pickedImagesAreUploadedAndTheirAddressesReachThePage() {
        // Arbitrary bytes; the test only checks that the server stores them unchanged.
        byte[] image = {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0, 0x00, 0x10, 'J', 'F', 'I', 'F', 0, (byte) 0xff, (byte) 0xd9};
        String first = pick(image);
        assertEquals(1, server.files.size());
        // The stored name is chosen during the upload, so the test reads it back from the server.
        String name = server.files.keySet().iterator().next();
        assertArrayEquals(image, server.files.get(name));
        // The page gets the site's address followed by the stored name.
        assertEquals(page("https://www.aria-app.example/" + name), first);
        assertTrue(closed);

        // A different length gives a different URI, and the new upload becomes a second stored
        // file.
        String second = pick(new byte[] {1, 2, 3});
        assertEquals(2, server.files.size());
        // Removing the first name leaves only the second upload's name for the expected address.
        server.files.remove(name);
        assertEquals(page("https://www.aria-app.example/" + server.files.keySet().iterator().next()), second);
    }

    @Test
    public void anUploadThatTheServerRefusesGivesNull() {
        // An empty file ends with null on the page and nothing stored.
        assertEquals("window[\"onImage\"](null);", pick(new byte[0]));
        assertTrue(server.files.isEmpty());
    }

    @Test
    public void aCancelledPickChangesNothing() {
        // A cancelled result with no data evaluates no script and leaves the page as it was loaded
        // at launch.
        shadowOf(activity).receiveResult(openGallery(), Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(webView()).getLastEvaluatedJavascript());
        assertEquals("https://www.aria-app.example/?mode=app", shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void aPickThatReturnsAfterTheAppWasRecreatedIsDropped() {
        // Built by hand so the same controller can recreate the activity while the gallery request
        // is still open.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Phone.sendAppMessage(activity, PICKER);
        // Request code of the gallery intent started by the first instance.
        int requestCode = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        activity = controller.recreate().get();
        // The new instance receives the result of the old instance's request and must neither
        // upload nor call the page.
        activity.onActivityResult(requestCode, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(webView()).getLastEvaluatedJavascript());
        assertTrue(server.files.isEmpty());
    }

    /** Opens the gallery from the page, picks a file with these bytes and waits for the page's callback. */
    private String pick(byte[] bytes) {
        // The URI ends in the byte count, so picks of different lengths use different URIs.
        Uri uri = Uri.parse("content://media/external/images/media/" + bytes.length);
        // Registers the stream the app will open for that URI, with close() overridden to record
        // that the app closed it.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes) {
            @Override
            public void close() {
                closed = true;
            }
        });
        // Remembered so the wait below ends only when a different script is evaluated; two picks
        // with the same result would time out.
        String before = shadowOf(webView()).getLastEvaluatedJavascript();
        shadowOf(activity).receiveResult(openGallery(), Activity.RESULT_OK, new Intent().setData(uri));
        Phone.idleUntil(() -> !Objects.equals(before, shadowOf(webView()).getLastEvaluatedJavascript()));
        return shadowOf(webView()).getLastEvaluatedJavascript();
    }

    /** Sends the page's image-picker message and returns the gallery intent that the app started. */
    private Intent openGallery() {
        Phone.sendAppMessage(activity, PICKER);
        // Consumes the started intent, so each call sees the request made by its own message.
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        return gallery;
    }

    private static String page(String url) {
        return "window[\"onImage\"](" + JSONObject.quote(url) + ");";
    }

    private WebView webView() {
        return Phone.webView(activity);
    }
}

/*
 * Checks what a launch through Phone sets up: the page URL, the WebView settings, the splash
 * image, the WebView kept hidden until the page finishes, and which links leave the app. It also
 * checks that the mount and push-notification messages are only logged and do not reload the page.
 */
package com.fenlaza.aria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.fenlaza.aria.stubs.Phone;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startOpensThePageAndShowsItOnceLoaded() {
        MainActivity activity = Phone.launch();
        WebView webView = Phone.webView(activity);
        // Launch alone loads the page in app mode, with JavaScript and DOM storage turned on.
        assertEquals("https://www.aria-app.example/?mode=app", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        ImageView splash = activity.findViewById(R.id.imageView);
        int image = shadowOf(splash.getDrawable()).getCreatedFromResId();
        // The splash can be any one of the three drawables, so the test accepts each of them.
        assertTrue(Arrays.asList(R.drawable.splash, R.drawable.splash2, R.drawable.splash3).contains(image));

        // The WebView stays hidden behind the splash until the page has finished loading.
        assertNotEquals(View.VISIBLE, webView.getVisibility());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Robolectric loads no pages, so the test calls the client's onPageFinished itself.
        client.onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, webView.getVisibility());

        // The page stays in the app; a link to another site opens in the browser, away from the bridge.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://www.aria-app.example/results"));
        // true means the app handled the link itself, by starting an ACTION_VIEW intent for it.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.example.com/"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://www.example.com/"), browser.getData());
    }

    @Test
    public void mountAndPushNotificationMessagesAreAcknowledged() {
        MainActivity activity = Phone.launch();
        Phone.sendAppMessage(activity, "{\"src\":\"app\",\"type\":\"did-mount\"}");
        Phone.sendAppMessage(activity, "{\"src\":\"push-notifications\",\"type\":\"yes\"}");
        // Both messages are acknowledged only in the Main log, and the loaded URL shows that the
        // page was not reloaded.
        assertTrue(logged("User mounted."));
        assertTrue(logged("Show push notifications request."));
        assertEquals("https://www.aria-app.example/?mode=app", shadowOf(Phone.webView(activity)).getLastLoadedUrl());
    }

    private static boolean logged(String message) {
        // Matches whole log messages, not prefixes.
        return ShadowLog.getLogsForTag("Main").stream().anyMatch(item -> item.msg.equals(message));
    }
}

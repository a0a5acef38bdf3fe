package com.fenlaza.aria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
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
        assertEquals("https://www.aria-app.example/?mode=app", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        ImageView splash = activity.findViewById(R.id.imageView);
        int image = shadowOf(splash.getDrawable()).getCreatedFromResId();
        assertTrue(Arrays.asList(R.drawable.splash, R.drawable.splash2, R.drawable.splash3).contains(image));

        assertNotEquals(View.VISIBLE, webView.getVisibility());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void mountAndPushNotificationMessagesAreAcknowledged() {
        MainActivity activity = Phone.launch();
        Phone.sendAppMessage(activity, "{\"src\":\"app\",\"type\":\"did-mount\"}");
        Phone.sendAppMessage(activity, "{\"src\":\"push-notifications\",\"type\":\"yes\"}");
        assertTrue(logged("User mounted."));
        assertTrue(logged("Show push notifications request."));
        assertEquals("https://www.aria-app.example/?mode=app", shadowOf(Phone.webView(activity)).getLastLoadedUrl());
    }

    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag("Main").stream().anyMatch(item -> item.msg.equals(message));
    }
}

// Stand-in for the phone that hosts the app, run under Robolectric: it does only the host's part of a
// start, creating Facebook's init provider as Android does from the manifest, then launching MainActivity.
// `mvn -q test -Dtest=Phone` starts the app this way and prints the address of the page it opened.
package com.fenlaza.aria.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.facebook.internal.FacebookInitProvider;
import com.fenlaza.aria.MainActivity;
import com.fenlaza.aria.R;

import java.lang.reflect.Method;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Phone {
    public static MainActivity launch() {
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webview);
    }

    /** Plays the page's part: calls the bridge that the app registered as "Android". */
    public static void sendAppMessage(MainActivity activity, String json) {
        Object bridge = shadowOf(webView(activity)).getJavascriptInterface("Android");
        try {
            Method method = bridge.getClass().getMethod("sendAppMessage", String.class);
            method.setAccessible(true);
            method.invoke(bridge, json);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs the main looper, where the app's network answers arrive, until done holds (at most ten seconds). */
    public static void idleUntil(BooleanSupplier done) {
        for (long end = System.nanoTime() + 10_000_000_000L; !done.getAsBoolean(); LockSupport.parkNanos(10_000_000)) {
            if (System.nanoTime() > end) {
                throw new AssertionError("Timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void start() {
        System.out.println("Page opened: " + shadowOf(webView(launch())).getLastLoadedUrl());
    }
}

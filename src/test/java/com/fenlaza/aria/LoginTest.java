/*
 * Covers the two sign-in flows that page messages start. GoogleSignInService or
 * FacebookLoginService answers the sign-in activity that the app starts. On success, the app
 * reloads its page with accessToken, user and name query parameters, and the first two carry a
 * provider prefix joined by a bar. A cancel or a failed Graph lookup leaves the loaded URL as it
 * was at launch.
 */
package com.fenlaza.aria;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.fenlaza.aria.stubs.FacebookLoginService;
import com.fenlaza.aria.stubs.GoogleSignInService;
import com.fenlaza.aria.stubs.GraphApi;
import com.fenlaza.aria.stubs.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private static final String PAGE = "https://www.aria-app.example/?mode=app";
    private static final String GOOGLE = "{\"src\":\"google-login\",\"type\":\"on-login\"}";
    private static final String FACEBOOK = "{\"src\":\"facebook-login\",\"type\":\"on-login\"}";
    private MainActivity activity;
    private GraphApi graph;

    @Before
    public void start() throws Exception {
        // Started before launch and stopped after each test, so the app's Graph requests reach
        // this server.
        graph = new GraphApi();
        activity = Phone.launch();
    }

    @After
    public void stop() {
        graph.stop();
    }

    @Test
    public void googleSignInReopensThePageForTheUser() throws Exception {
        Phone.sendAppMessage(activity, GOOGLE);
        GoogleSignInService.signIn(activity, "g-token.1", "ana@example.com", "Ana María Lima");
        // Values are percent-encoded as UTF-8: the bar becomes %7C, @ becomes %40, a space becomes
        // %20 and í becomes the two bytes %C3%AD.
        assertEquals(PAGE + "&accessToken=com.google%7Cg-token.1&user=com.google%7Cana%40example.com&name=Ana%20Mar%C3%ADa%20Lima", page());
    }

    @Test
    public void aCancelledGoogleSignInLeavesThePage() {
        Phone.sendAppMessage(activity, GOOGLE);
        GoogleSignInService.cancel(activity);
        assertEquals(PAGE, page());
    }

    @Test
    public void facebookLoginAsksTheGraphAndReopensThePageForTheUser() {
        Phone.sendAppMessage(activity, FACEBOOK);
        graph.tell("EAAtoken1", "1001", "Ana Lima");
        FacebookLoginService.signIn(activity, "EAAtoken1", "1001");
        // The Facebook flow asks the Graph for the user's name over the network, and the answer is
        // handled on the main looper, so the test idles until the URL changes.
        Phone.idleUntil(() -> !page().equals(PAGE));
        assertEquals(PAGE + "&accessToken=com.facebook%7CEAAtoken1&user=com.facebook%7C1001&name=Ana%20Lima", page());
    }

    @Test
    public void aCancelledFacebookLoginOrAnUnknownTokenLeavesThePage() {
        activity.start();
        // cancel() asserts that the next activity started for a result is the Facebook login
        // activity.
        FacebookLoginService.cancel(activity);
        assertEquals(PAGE, page());

        Phone.sendAppMessage(activity, FACEBOOK);
        FacebookLoginService.signIn(activity, "EAAunknown", "1002");
        // An unknown token gets the Graph's 400 answer; with no URL change to wait for, the wait
        // is on the app's error log instead.
        Phone.idleUntil(() -> ShadowLog.getLogsForTag("Facebook login").stream().anyMatch(log -> log.msg.startsWith("Facebook graph error")));
        assertEquals(PAGE, page());
    }

    private String page() {
        // The last URL loaded into the WebView; these flows are checked by the page they reload,
        // not by scripts.
        return shadowOf(Phone.webView(activity)).getLastLoadedUrl();
    }
}

// Stand-in for Facebook Login (a sign-in service is not rebuilt). Under Robolectric the login activity that
// the app starts is recorded, not run: this answers it as Facebook does, with a new access token for a user
// id, or as a login that the user cancelled. The Graph stand-in is told the token's user (GraphApi.tell).
package com.fenlaza.aria.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.login.LoginClient;

import java.util.Date;

public final class FacebookLoginService {
    private FacebookLoginService() {}

    public static void signIn(Activity activity, String token, String userId) {
        Intent started = started(activity);
        LoginClient.Request request = started.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        AccessToken accessToken = new AccessToken(token, request.getApplicationId(), userId, request.getPermissions(),
                null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, new Date(), null);
        LoginClient.Result result = LoginClient.Result.Companion.createTokenResult(request, accessToken);
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("com.facebook.LoginFragment:Result", result));
    }

    public static void cancel(Activity activity) {
        shadowOf(activity).receiveResult(started(activity), Activity.RESULT_CANCELED, null);
    }

    private static Intent started(Activity activity) {
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        if (!started.getComponent().getClassName().equals("com.facebook.FacebookActivity")) {
            throw new AssertionError("Not a Facebook login: " + started);
        }
        return started;
    }
}

// Stand-in for Google's sign-in service (a sign-in service is not rebuilt). Under Robolectric the sign-in
// activity that the app starts is recorded, not run: this answers it as the service does, with an account
// that it is given (id token, email, display name), or as a sign-in that the user cancelled.
package com.fenlaza.aria.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.Status;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GoogleSignInService {
    private GoogleSignInService() {}

    public static void signIn(Activity activity, String idToken, String email, String displayName) throws JSONException {
        JSONObject account = new JSONObject()
                .put("tokenId", idToken)
                .put("email", email)
                .put("displayName", displayName)
                .put("obfuscatedIdentifier", Integer.toHexString(email.hashCode()))
                .put("expirationTime", String.valueOf(System.currentTimeMillis() / 1000 + 3600))
                .put("grantedScopes", new JSONArray().put("profile").put("email").put("openid"));
        answer(activity, Activity.RESULT_OK, new Intent()
                .putExtra("googleSignInAccount", GoogleSignInAccount.zab(account.toString()))
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
    }

    public static void cancel(Activity activity) {
        answer(activity, Activity.RESULT_CANCELED,
                new Intent().putExtra("googleSignInStatus", new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)));
    }

    private static void answer(Activity activity, int resultCode, Intent result) {
        Phone.idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        if (!request.getComponent().getClassName().endsWith(".SignInHubActivity")) {
            throw new AssertionError("Not a Google sign-in: " + request);
        }
        shadowOf(activity).receiveResult(request, resultCode, result);
    }
}

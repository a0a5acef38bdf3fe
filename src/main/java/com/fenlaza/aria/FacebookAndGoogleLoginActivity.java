/*
 * Base activity that signs the user in with Facebook or Google and hands every success to the
 * onLogin hook, which subclasses override. The Facebook path runs from loginToFacebook or start
 * through LoginManager, comes back via onActivityResult into callbackManager, and reaches the
 * registered callback. That callback then fetches id and name from the Graph API on the shared
 * Volley queue. The Google path signs out, launches the sign-in intent through googleLauncher and
 * reads the account from its result. The queue is created in onCreate, stopped in onDestroy and
 * also used by subclasses for their own requests.
 */
package com.fenlaza.aria;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAndGoogleLoginActivity extends AppCompatActivity {
    /**
     * Routes the Facebook login result from onActivityResult to the callback registered in
     * onCreate.
     */
    private CallbackManager callbackManager;
    /**
     * Package-private so subclasses can add their own requests; it exists only from onCreate until
     * onDestroy.
     */
    RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callbackManager = CallbackManager.Factory.create();
        queue = Volley.newRequestQueue(this);
        // The callback must be registered before any login starts, or a finished Facebook login
        // would have no receiver.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    // Holds the token so the Graph response listener, which runs later, can send
                    // it on to onLogin.
                    private String _accesstoken;

                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        _accesstoken = loginResult.getAccessToken().getToken();
                        Log.i("Facebook login", "Success.");

                        // The fields requested here, id and name, are the two that onResponse
                        // reads.
                        String url = "https://graph.facebook.com/me?fields=id,name&access_token=" + _accesstoken;
                        // Request the user's id and name from the Graph API.
                        JsonObjectRequest graphRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                                new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        Log.i("Facebook login", "Graph response: " + response.toString());
                                        try {
                                            // Prefixes tag the provider, e.g. id "123" becomes
                                            // user "com.facebook|123"; a missing field throws
                                            // JSONException, rethrown unchecked.
                                            onLogin("com.facebook|" + _accesstoken, "com.facebook|" + response.getString("id"), response.getString("name"));
                                        } catch (JSONException e) {
                                            throw new RuntimeException(e);
                                        }
                                    }
                                }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // A Graph failure is only logged, so onLogin is not called for
                                // this login.
                                Log.w("Facebook login", "Facebook graph error: " + error.toString());
                            }
                        });

                        // Add the request to the RequestQueue.
                        queue.add(graphRequest);
                    }

                    @Override
                    public void onCancel() {
                        // Cancellation is only logged; nothing else changes.
                        Log.i("Facebook login", "Cancelled");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        // The exception's details are not logged, only the word "Error".
                        Log.i("Facebook login", "Error");
                    }
                });
    }

    @Override
    protected void onDestroy() {
        // Stops the shared queue's dispatchers, so requests still waiting are not processed after
        // the activity is gone.
        queue.stop();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Facebook SDK only learns its login outcome through this forward; without it
        // onSuccess never runs.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Public entry point doing the same as loginToFacebook.
     */
    public void start() {
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile"));
    }

    protected void loginToFacebook() {
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile"));
    }

    protected void loginToGoogle() {
        // Requests email, profile and an ID token; the result handler uses the ID token as the
        // access token and the email as the user.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestProfile()
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .build();
        // Build a GoogleSignInClient with the options specified by gso.
        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        // Clears any earlier Google sign-in first; the completion listener launches the chooser
        // whether signOut succeeded or failed.
        Task<Void> task = mGoogleSignInClient.signOut();
        task.addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                googleLauncher.launch(signInIntent);
            }
        });
    }

    /**
     * Registered in a field initializer, so it exists before the activity starts, as
     * registerForActivityResult requires.
     */
    private final ActivityResultLauncher<Intent> googleLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            // Any result other than RESULT_OK, such as a cancelled chooser, is ignored without
            // logging.
            if (result.getResultCode() == Activity.RESULT_OK) {
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(result.getData());
                try {
                    // Google Sign In was successful
                    GoogleSignInAccount account = task.getResult(ApiException.class);
                    Log.i("Google sign in", "Sign in successful.");
                    onLogin("com.google|" + account.getIdToken(), "com.google|" + account.getEmail(), account.getDisplayName());
                } catch (ApiException e) {
                    // Google Sign In failed
                    Log.w("Google sign in", "Failed with code " + e.getStatusCode());
                }
            }
        }
    });

    /**
     * Empty hook called after either provider succeeds; subclasses override it to use the
     * credentials.
     */
    protected void onLogin(String accesstoken, String user, String name) {

    }
}

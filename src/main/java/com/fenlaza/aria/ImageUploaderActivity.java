/*
 * Adds image upload for the web page. openGallery packs the page's callback name and destination
 * path into a Bundle and launches the gallery contract. The picked image comes back in that
 * Bundle. It is read as base64 and POSTed as JSON on the inherited Volley queue. The page then
 * receives the returned URL, or null on any failure, through window[callback] in the WebView.
 */
package com.fenlaza.aria;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import androidx.activity.result.ActivityResultLauncher;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageUploaderActivity extends FacebookAndGoogleLoginActivity {
    /**
     * The result Bundle holds the inputs plus "result", the picked image URI; null means no usable
     * pick, and then nothing is uploaded or reported.
     */
    ActivityResultLauncher<Bundle> galleryActivityResultLauncher = registerForActivityResult(new OpenGalleryWithCallbackAndURLContract(), bundle -> {
        if (bundle == null) return;
        // Requires a content view with R.id.webview, which a subclass must have set.
        WebView myWebView = findViewById(R.id.webview);
        // Quoting turns the name into a JavaScript string key, e.g. onPick becomes
        // window["onPick"] in the scripts below.
        String callback = JSONObject.quote(bundle.getString("callback"));
        String destUrl = bundle.getString("destUrl");

        // Reads the whole image into memory as base64 before any request is made.
        String base64 = Utils.fileUriToBase64(Uri.parse(bundle.getString("result")), getContentResolver());
            JSONObject file = new JSONObject();
        try {
            // The type is always sent as "jpeg", whatever format was picked.
            file.put("type", "jpeg");
            file.put("base64", base64);
            JSONObject body = new JSONObject();
            body.put("file", file);
            // Upload the image and pass the returned URL to the page callback.
            JsonObjectRequest uploadRequest = new JsonObjectRequest(Request.Method.POST, "https://www.aria-app.example" + destUrl, body,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("Uploading Image", response.toString());
                            try {
                                // The response must carry "url"; if it does not, the catch below
                                // sends null and then rethrows.
                                myWebView.evaluateJavascript("window[" + callback + "](" + JSONObject.quote(response.getString("url")) + ");", null);
                            } catch (JSONException exception) {
                                myWebView.evaluateJavascript("window[" + callback + "](null);", null);
                                throw new RuntimeException(exception);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.w("Uploading Image", error.toString());
                    // Network or HTTP errors also answer the page with null, so its callback
                    // always runs.
                    myWebView.evaluateJavascript("window[" + callback + "](null);", null);
                }
            });

            // Add the request to the RequestQueue.
            queue.add(uploadRequest);
        } catch (JSONException e) {
            // If building the body fails, the page gets null before the exception is rethrown.
            myWebView.evaluateJavascript("window[" + callback + "](null);", null);
            throw new RuntimeException(e);
        }
    });

    /**
     * The keys here must match those read in the launcher callback above.
     */
    protected void openGallery(String callback, String destUrl) {
        Bundle bundle = new Bundle();
        bundle.putString("callback", callback);
        bundle.putString("destUrl", destUrl);
        galleryActivityResultLauncher.launch(bundle);
    }
}

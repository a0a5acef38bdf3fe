/*
 * Main screen: a random splash image and a WebView showing the app site, with any login
 * credentials passed in the query string. The page talks to the app through a bridge named
 * "Android". Its sendAppMessage takes JSON with src, type and params and dispatches to the login,
 * gallery and Bluetooth methods inherited from the superclasses. Answers and device events go back
 * by evaluating window[callback](...) in the page. onLogin stores the credentials and reloads the
 * page through navigate.
 */
package com.fenlaza.aria;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends SpecialPieShotClockBluetooth {
    /**
     * These three stay null until onLogin; navigate adds each to the URL only when it is non-null.
     */
    private String accesstoken = null;
    private String user = null;
    private String name = null;

    /**
     * URLEncoder does form encoding; the replacements turn "+" into "%20" and restore !'()~, e.g.
     * "a b!" gives "a+b%21" and then "a%20b!". On an exception the input is returned as is.
     */
    private static String encodeURI(String value) {
        String encoded = value;
        try {
            encoded = URLEncoder.encode(value, "UTF-8");
            encoded = encoded.replaceAll("\\+", "%20");
            encoded = encoded.replaceAll("%21", "!");
            encoded = encoded.replaceAll("%27", "'");
            encoded = encoded.replaceAll("%28", "(");
            encoded = encoded.replaceAll("%29", ")");
            encoded = encoded.replaceAll("%7E", "~");
        } catch (Exception exception) {

        }
        return encoded;
    }

    private void navigate() {
        WebView myWebView = findViewById(R.id.webview);
        String url;
        // Example: token "x y" with no user or name gives "...?mode=app&accessToken=x%20y"; user
        // and name always follow with "&".
        if (accesstoken != null)
            url = "https://www.aria-app.example/?mode=app&accessToken=" + encodeURI(accesstoken);
        else {
            url = "https://www.aria-app.example/?mode=app";
        }
        if (user != null)
            url += "&user=" + encodeURI(user);
        if (name != null)
            url += "&name=" + encodeURI(name);
        Log.i("Main", "Opening app page");
        myWebView.loadUrl(url);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the findViewById calls here and in the inherited upload callback.
        setContentView(R.layout.activity_main);
        ImageView imageView = findViewById(R.id.imageView);
        int[] images = new int[] {
                R.drawable.splash,
                R.drawable.splash2,
                R.drawable.splash3
        };
        // Math.random is in [0,1), so the index is 0 to 2; e.g. 0.7 times 3 is 2.1, floored to 2.
        imageView.setImageResource(images[(int) Math.floor(Math.random() * images.length)]);

        WebView myWebView = findViewById(R.id.webview);
        // Without JavaScript the page could not call the bridge or run the evaluated callback
        // scripts.
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setDomStorageEnabled(true);

        myWebView.setWebViewClient(new WebViewClient() {
            // Only the app's own site gets the bridge; links to other sites open in the browser.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                // The host must match exactly; returning false keeps the load in the WebView,
                // while any other host opens in an external app.
                if ("www.aria-app.example".equals(uri.getHost()))
                    return false;
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Makes the WebView visible once a page has finished loading.
                myWebView.setVisibility(View.VISIBLE);
                super.onPageFinished(view, url);
            }
        });

        // The page calls this as Android.sendAppMessage(json); @JavascriptInterface methods run on
        // a WebView background thread, not the UI thread.
        myWebView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public boolean sendAppMessage(String json) {
                try {
                    JSONObject obj = new JSONObject(json);
                    Log.i("Main", json);

                    if (obj.getString("src").equals("google-login") && obj.getString("type").equals("on-login")) {
                        Log.i("Main", "Google login requested.");
                        // MainActivity.super is needed inside the anonymous bridge object to reach
                        // the inherited methods.
                        MainActivity.super.loginToGoogle();
                    } else if (obj.getString("src").equals("facebook-login") && obj.getString("type").equals("on-login")) {
                        Log.i("Main", "Facebook login requested.");
                        MainActivity.super.loginToFacebook();
                    } else if (obj.getString("src").equals("app") && obj.getString("type").equals("did-mount")) {
                        // Only logged; there is no further action.
                        Log.i("Main", "User mounted.");
                    } else if (obj.getString("src").equals("push-notifications") && obj.getString("type").equals("yes")) {
                        // Only logged; no notification permission is requested here.
                        Log.i("Main", "Show push notifications request.");
                    } else if (obj.getString("src").equals("image-picker")) {
                        Log.i("Main", "Show image selection.");
                        // params must contain both callback and destUrl, or JSONException is
                        // thrown.
                        String callback = obj.getJSONObject("params").getString("callback");
                        String destUrl = obj.getJSONObject("params").getString("destUrl");
                        MainActivity.super.openGallery(callback, destUrl);
                    } else if (obj.getString("src").equals("bluetooth") && obj.getString("type").equals("search")) {
                        String callback = obj.getJSONObject("params").getString("callback");
                        BluetoothSearchResult searchResult = devices -> {
                            // Builds the JSON by hand; a null device name becomes the string
                            // "null", and the address is inserted without escaping.
                            StringBuilder result = new StringBuilder("{\"type\":\"search-result\", \"devices\":[");
                            for (BluetoothDevice device : devices.toArray(new BluetoothDevice[0])) {
                                // One device gives ...{"name":"X", "id":"A"}, and the trailing
                                // comma is then swapped for "]}", so the text ends }]}; with none
                                // it ends []}.
                                result.append("{\"name\":").append(JSONObject.quote(String.valueOf(device.getName()))).append(", \"id\":\"").append(device.getAddress()).append("\"},");
                            }
                            // Replace the trailing comma with the closing brackets.
                            if (devices.size() > 0)
                                result.reverse().replace(0, 1, "}]").reverse();
                            else
                                result.append("]}");
                            WebView myWebView = findViewById(R.id.webview);
                            // The array is passed as an object literal, so the page receives a
                            // parsed object, not a string.
                            String script = "window[" + JSONObject.quote(callback) + "](" + result + ");";
                            Log.d("Bluetooth", script);
                            myWebView.evaluateJavascript(script, null);
                        };
                        // How often searchResult is called is up to the inherited bluetoothSearch.
                        MainActivity.super.bluetoothSearch(searchResult);
                    } else if (obj.getString("src").equals("bluetooth") && obj.getString("type").equals("stop-search")) {
                        MainActivity.super.bluetoothStopSearch();
                    } else if (obj.getString("src").equals("bluetooth") && obj.getString("type").equals("stop-listening")) {
                        MainActivity.super.bluetoothStopListening();
                    } else if (obj.getString("src").equals("bluetooth") && obj.getString("type").equals("listen")) {
                        String callback = obj.getJSONObject("params").getString("callback");
                        String deviceId = obj.getJSONObject("params").getString("deviceId");
                        // Each device event becomes a message to the page; post queues the script
                        // on the WebView's UI thread, where evaluateJavascript must run.
                        MainActivity.super.bluetoothListenToDevice(deviceId, new BluetoothEventListener() {
                            @Override
                            public void onStart() {
                                String script = "window[" + JSONObject.quote(callback) + "]({\"type\":\"event\", \"event\":\"START\"});";
                                Log.d("Bluetooth", script);
                                myWebView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        myWebView.evaluateJavascript(script, null);
                                    }
                                });
                            }

                            @Override
                            public void onStop() {
                                // A device stop is reported to the page as STANDBY.
                                String script = "window[" + JSONObject.quote(callback) + "]({\"type\":\"event\", \"event\":\"STANDBY\"});";
                                Log.d("Bluetooth", script);
                                myWebView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        myWebView.evaluateJavascript(script, null);
                                    }
                                });
                            }

                            @Override
                            public void onHit(int target, int seconds, int hundredths) {
                                // The time is (seconds*100+hundredths)*10, i.e. milliseconds;
                                // target 2 at 3 s 45 hundredths gives (300+45)*10=3450, so the
                                // event is "2,,3450".
                                String script = "window[" + JSONObject.quote(callback) + "]({\"type\":\"event\", \"event\":\"" + target + ",," + ((seconds * 100 + hundredths) * 10) + "\"});";
                                Log.d("Bluetooth", script);
                                myWebView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        myWebView.evaluateJavascript(script, null);
                                    }
                                });
                            }
                        });
                    } else if (obj.getString("src").equals("bluetooth") && obj.getString("type").equals("timer-start")) {
                        String deviceId = obj.getJSONObject("params").getString("deviceId");
                        // Only deviceId is read from params for the timer commands.
                        MainActivity.super.bluetoothStartTimer(deviceId);
                    } else if (obj.getString("src").equals("bluetooth") && obj.getString("type").equals("timer-reset")) {
                        String deviceId = obj.getJSONObject("params").getString("deviceId");
                        MainActivity.super.bluetoothResetTimer(deviceId);
                    }
                    // Every handled message, known or not, returns false.
                    return false;
                } catch (JSONException err) {
                    // Wrapped unchecked, so a malformed message fails on the bridge thread.
                    throw new RuntimeException(err);
                }
            }
        }, "Android");
        // The first load goes out without credentials; onLogin loads the page again once they
        // exist.
        navigate();
    }

    @Override
    public void onLogin(String accesstoken, String user, String name) {
        // Stores all three and then reloads, so the page sees the new query parameters.
        this.user = user;
        this.name = name;
        this.accesstoken = accesstoken;
        this.navigate();
    }
}

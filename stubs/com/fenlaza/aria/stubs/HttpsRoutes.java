// Part of the stand-ins for the app's servers: sends each https request that the app makes to a host that
// a stand-in serves to that stand-in's loopback port (plain http), through one URL.setURLStreamHandlerFactory.
// The routes live in system properties, which every Robolectric sandbox of the JVM sees.
package com.fenlaza.aria.stubs;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public final class HttpsRoutes {
    private static final String ROUTE = "stubs.https.route.";

    private HttpsRoutes() {}

    public static synchronized void route(String host, int port) {
        if (System.getProperty(ROUTE + "installed") == null) {
            URL.setURLStreamHandlerFactory(protocol -> protocol.equals("https") ? new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    String to = System.getProperty(ROUTE + url.getHost());
                    if (to == null) {
                        throw new ConnectException("No stand-in serves " + url.getHost());
                    }
                    return new URL("http", "127.0.0.1", Integer.parseInt(to), url.getFile()).openConnection();
                }
            } : null);
            System.setProperty(ROUTE + "installed", "true");
        }
        System.setProperty(ROUTE + host, String.valueOf(port));
    }
}

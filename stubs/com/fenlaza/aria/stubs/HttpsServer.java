// Base of the stand-ins for the servers that the app calls over https: each serves plain http on a loopback
// port, and one URL.setURLStreamHandlerFactory sends the app's https requests for its host to that port.
// The routes live in system properties, which every Robolectric sandbox of the JVM sees.
package com.fenlaza.aria.stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public abstract class HttpsServer {
    private static final String ROUTE = "stubs.https.route.";
    private final HttpServer server;

    protected HttpsServer(String host) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        route(host, server.getAddress().getPort());
    }

    public void stop() {
        server.stop(0);
    }

    protected abstract void handle(HttpExchange exchange) throws IOException;

    protected static void respond(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static synchronized void route(String host, int port) {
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

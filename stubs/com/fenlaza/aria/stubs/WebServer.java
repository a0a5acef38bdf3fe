// Stand-in for the app's web server, www.aria-app.example, on a loopback port (HttpsRoutes sends the app's
// https requests for that host here). It takes the image uploads that the app POSTs as
// {"file":{"type":...,"base64":...}}: it decodes the bytes, keeps them under a new name and answers
// {"url": "https://www.aria-app.example/<name>.<type>"}; a body without a file or with bad base64 gets a 400.
package com.fenlaza.aria.stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WebServer {
    public static final String HOST = "www.aria-app.example";
    /** The uploaded files by name. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final HttpServer server;

    public WebServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::upload);
        server.start();
        HttpsRoutes.route(HOST, server.getAddress().getPort());
    }

    public void stop() {
        server.stop(0);
    }

    private void upload(HttpExchange exchange) throws IOException {
        int status = 400;
        String answer;
        try {
            if (!exchange.getRequestMethod().equals("POST")) {
                throw new IllegalArgumentException("only POST takes uploads");
            }
            JSONObject file = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), UTF_8)).getJSONObject("file");
            byte[] bytes = Base64.getDecoder().decode(file.getString("base64").replaceAll("\\s", ""));
            if (bytes.length == 0) {
                throw new IllegalArgumentException("the file is empty");
            }
            String name = UUID.randomUUID() + "." + file.getString("type");
            files.put(name, bytes);
            answer = new JSONObject().put("url", "https://" + HOST + "/" + name).toString();
            status = 200;
        } catch (JSONException | IllegalArgumentException e) {
            answer = "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        byte[] body = answer.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}

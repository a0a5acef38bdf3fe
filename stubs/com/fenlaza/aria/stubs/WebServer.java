// Stand-in for the app's web server, www.aria-app.example, on a loopback port (see HttpsServer). It takes
// the image uploads that the app POSTs as {"file":{"type":...,"base64":...}}: it decodes the bytes, keeps
// them under a new name and answers {"url": "https://www.aria-app.example/<name>.<type>"}; a body without
// a file or with bad base64 gets a 400.
package com.fenlaza.aria.stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WebServer extends HttpsServer {
    public static final String HOST = "www.aria-app.example";
    /** The uploaded files by name. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public WebServer() throws IOException {
        super(HOST);
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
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
            respond(exchange, 200, new JSONObject().put("url", "https://" + HOST + "/" + name).toString());
        } catch (JSONException | IllegalArgumentException e) {
            respond(exchange, 400, "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
        }
    }
}

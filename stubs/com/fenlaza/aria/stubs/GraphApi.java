// Stand-in for Facebook's Graph API, graph.facebook.com, on a loopback port (see HttpsServer):
// GET /me?fields=id,name&access_token=T answers the requested fields of the user that token T was issued
// to (tell), and an unknown token gets Graph's 400 error.
package com.fenlaza.aria.stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphApi extends HttpsServer {
    public static final String HOST = "graph.facebook.com";
    private final Map<String, Map<String, String>> users = new ConcurrentHashMap<>();

    public GraphApi() throws IOException {
        super(HOST);
    }

    /** Tells the Graph that this token was issued to this user. */
    public void tell(String token, String id, String name) {
        users.put(token, Map.of("id", id, "name", name));
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], UTF_8) : "");
        }
        Map<String, String> user = users.get(String.valueOf(query.get("access_token")));
        // Any path but /me gets the invalid-token error in this stub, unlike Graph, which serves
        // other endpoints.
        if (user == null || !exchange.getRequestURI().getPath().endsWith("/me")) {
            respond(exchange, 400, "{\"error\":{\"message\":\"Invalid OAuth access token.\",\"type\":\"OAuthException\",\"code\":190}}");
            return;
        }
        JSONObject answer = new JSONObject();
        try {
            for (String field : query.getOrDefault("fields", "id,name").split(",")) {
                answer.putOpt(field, user.get(field));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        respond(exchange, 200, answer.toString());
    }
}

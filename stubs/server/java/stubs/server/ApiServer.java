// Replacement for the app's API server (BASE_URL + API_VERSION): GET query or POST JSON body in,
// JSON out, computed from the Store. A request naming an unknown or ended login session gets 401.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Routes a path under PREFIX to the Endpoint that the five API classes register in the
 * constructor, passing GET query parameters or the POST JSON body as one object. Endpoints run
 * while holding the Store's lock. A session_id the Store doesn't count as open gives 401, an
 * unknown path 404 and any exception 500, each with a Store.fail body.
 */
public class ApiServer implements HttpHandler {
    public interface Endpoint {
        Object handle(JSONObject request) throws Exception;
    }

    static final String PREFIX = "/EConnect/v1.0/";
    final Map<String, Endpoint> endpoints = new HashMap<>();
    final Store store;

    ApiServer(Store store) {
        this.store = store;
        new AccountApi(this);
        new SessionApi(this);
        new QueueApi(this);
        new BroadcastApi(this);
        new PlanApi(this);
    }

    void on(String path, Endpoint endpoint) {
        endpoints.put(path, endpoint);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Endpoint endpoint = path.startsWith(PREFIX) ? endpoints.get(path.substring(PREFIX.length())) : null;
        int status = 200;
        String body;
        try {
            JSONObject request = "GET".equals(exchange.getRequestMethod())
                    ? query(exchange.getRequestURI().getRawQuery())
                    : new JSONObject(read(exchange.getRequestBody()));
            if (endpoint == null) {
                status = 404;
                body = Store.fail("Not found").toString();
            } else synchronized (store) {
                if (request.has("session_id") && !store.isOpenSession(request.optString("session_id"))) {
                    status = 401;
                    body = Store.fail("Invalid session").toString();
                } else {
                    body = String.valueOf(endpoint.handle(request));
                }
            }
        } catch (Exception e) {
            status = 500;
            body = Store.fail(String.valueOf(e)).toString();
        }
        Servers.log(exchange.getRequestMethod() + " " + path + " -> " + status);
        send(exchange, status, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    static JSONObject query(String raw) throws Exception {
        JSONObject params = new JSONObject();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }

    static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

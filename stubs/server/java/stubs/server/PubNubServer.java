// Replacement for PubNub's HTTP API as pubnub-gson 4.26.1 calls it: subscribe (long poll by timetoken), publish, history, presence (heartbeat, leave).
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PubNubServer implements HttpHandler {
    static final long POLL_MILLIS = 60000;
    /** Every message and presence event, oldest first: c channel, k subscribe key, d payload, i publisher uuid, t timetoken. */
    private final List<JSONObject> messages = new ArrayList<>();
    /** Uuids present on each subscribe key + channel. */
    private final Map<String, Set<String>> present = new HashMap<>();
    private long lastTimetoken;

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getRawPath().split("/");
        int status = 200;
        Object body;
        try {
            JSONObject query = ApiServer.query(exchange.getRequestURI().getRawQuery());
            String uuid = query.optString("uuid");
            // Only PubNub's GET form of publish, with the message in the path, is served here;
            // PubNub's POST form, which carries the message in the body, falls to the 404 branch
            // here.
            if (path.length == 8 && path[1].equals("publish")) {
                long timetoken = publish(path[3], decode(path[5]), uuid, new JSONTokener(decode(path[7])).nextValue());
                body = new JSONArray().put(1).put("Sent").put(String.valueOf(timetoken));
            } else if (path.length == 6 && path[2].equals("subscribe")) {
                // Any subscribe key is accepted here and only separates messages, unlike PubNub,
                // which rejects an unknown key; a channel-group query parameter is ignored, so
                // only channels named in the path are listened to.
                body = subscribe(path[3], Arrays.asList(decode(path[4]).split(",")), uuid, Long.parseLong(query.optString("tt", "0")));
            } else if (path.length == 7 && path[2].equals("history")) {
                body = history(path[4], decode(path[6]), query);
            } else if (path.length == 8 && path[2].equals("presence") && path[7].matches("heartbeat|leave")) {
                for (String channel : decode(path[6]).split(",")) {
                    if (!channel.endsWith("-pnpres")) presence(path[4], channel, uuid, path[7].equals("heartbeat"));
                }
                body = new JSONObject().put("status", 200).put("message", "OK").put("service", "Presence");
            } else {
                status = 404;
                body = new JSONObject().put("status", 404).put("error", true).put("message", "Not Found");
            }
        } catch (Exception e) {
            status = 400;
            body = "{\"status\":400,\"error\":true,\"message\":" + JSONObject.quote(String.valueOf(e)) + "}";
        }
        ApiServer.send(exchange, status, "application/json", String.valueOf(body).getBytes(StandardCharsets.UTF_8));
    }

    private synchronized long publish(String subKey, String channel, String uuid, Object message) throws Exception {
        long timetoken = Math.max(lastTimetoken + 1, System.currentTimeMillis() * 10000);
        lastTimetoken = timetoken;
        messages.add(new JSONObject().put("c", channel).put("k", subKey).put("d", message).put("i", uuid).put("t", timetoken));
        notifyAll();
        if (!channel.endsWith("-pnpres")) Servers.log("PubNub " + channel + " <- " + uuid + ": " + message);
        return timetoken;
    }

    /** Answers at once with the current timetoken when tt is 0, else when messages newer than tt arrive or the poll times out. */
    private synchronized JSONObject subscribe(String subKey, List<String> channels, String uuid, long since) throws Exception {
        for (String channel : channels) {
            if (!channel.endsWith("-pnpres")) presence(subKey, channel, uuid, true);
        }
        JSONArray found = new JSONArray();
        long deadline = System.currentTimeMillis() + POLL_MILLIS;
        while (since != 0 && found.length() == 0 && System.currentTimeMillis() < deadline) {
            for (JSONObject message : messages) {
                if (message.getLong("t") > since && message.getString("k").equals(subKey) && channels.contains(message.getString("c"))) {
                    JSONObject timetoken = new JSONObject().put("t", message.getString("t")).put("r", 1);
                    found.put(new JSONObject().put("a", "0").put("f", 0).put("p", timetoken).put("k", subKey)
                            .put("c", message.getString("c")).put("d", message.get("d")).put("i", message.getString("i")));
                }
            }
            if (found.length() == 0) wait(Math.max(1, deadline - System.currentTimeMillis()));
        }
        lastTimetoken = Math.max(lastTimetoken, System.currentTimeMillis() * 10000);
        return new JSONObject().put("t", new JSONObject().put("t", String.valueOf(lastTimetoken)).put("r", 1)).put("m", found);
    }

    /** The latest count (default 100) messages older than start and not older than end, oldest first; reverse takes the oldest instead. */
    private synchronized JSONArray history(String subKey, String channel, JSONObject query) throws Exception {
        List<JSONObject> matching = new ArrayList<>();
        for (JSONObject message : messages) {
            long timetoken = message.getLong("t");
            if (message.getString("k").equals(subKey) && message.getString("c").equals(channel)
                    && timetoken < Long.parseLong(query.optString("start", "" + Long.MAX_VALUE)) && timetoken >= Long.parseLong(query.optString("end", "0"))) {
                matching.add(message);
            }
        }
        int count = Math.min(matching.size(), query.optInt("count", 100));
        int from = query.optBoolean("reverse") ? 0 : matching.size() - count;
        JSONArray entries = new JSONArray();
        for (JSONObject message : matching.subList(from, from + count)) {
            entries.put(query.optBoolean("include_token") ? new JSONObject().put("message", message.get("d")).put("timetoken", message.getLong("t")) : message.get("d"));
        }
        return new JSONArray().put(entries).put(count == 0 ? 0 : matching.get(from).getLong("t"))
                .put(count == 0 ? 0 : matching.get(from + count - 1).getLong("t"));
    }

    /** Joins or leaves uuid on the channel; a change is published as a presence event on channel-pnpres. */
    private synchronized void presence(String subKey, String channel, String uuid, boolean join) throws Exception {
        Set<String> uuids = present.computeIfAbsent(subKey + "/" + channel, key -> new HashSet<>());
        if (join ? uuids.add(uuid) : uuids.remove(uuid)) {
            publish(subKey, channel + "-pnpres", uuid, new JSONObject().put("action", join ? "join" : "leave").put("uuid", uuid)
                    .put("timestamp", System.currentTimeMillis() / 1000).put("occupancy", uuids.size()));
        }
    }

    private static String decode(String part) throws IOException {
        return URLDecoder.decode(part.replace("+", "%2B"), "UTF-8");
    }
}

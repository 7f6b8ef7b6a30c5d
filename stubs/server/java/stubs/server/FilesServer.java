// Replacement for the app's file hosts (filter files, update descriptors: stubs/server/files, or a "files" row {path, body} of the store), pincode lookup and geocoding (from pincodes.json, places.json there).
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;

public class FilesServer implements HttpHandler {
    static final Path FILES = Paths.get("stubs/server/files");

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String body;
        try {
            if (path.startsWith("/pincode/")) {
                body = pincode(path.substring("/pincode/".length())).toString();
            } else if (path.equals("/maps/api/geocode/json")) {
                body = geocode(ApiServer.query(exchange.getRequestURI().getRawQuery())).toString();
            } else if (Servers.store.find("files", "path", path.substring(1)) != null) {
                body = Servers.store.find("files", "path", path.substring(1)).get("body").toString();
            } else {
                body = read(path.substring(1));
                if (body.startsWith("[")) body = resolveFileUrls(new JSONArray(body), URI.create("http://localhost:" + exchange.getLocalAddress().getPort() + path)).toString();
            }
        } catch (NoSuchFileException e) {
            status = 404;
            body = "{\"error\":\"Not found\"}";
        } catch (Exception e) {
            status = 500;
            body = "{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}";
        }
        Servers.log("GET " + path + " -> " + status);
        ApiServer.send(exchange, status, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    static String read(String name) throws IOException {
        return new String(Files.readAllBytes(FILES.resolve(name)), StandardCharsets.UTF_8).trim();
    }

    /** A listed fileUrl relative to the list (e.g. "education_v1.json") becomes an absolute URL on this server. */
    private static JSONArray resolveFileUrls(JSONArray list, URI base) throws Exception {
        for (int i = 0; i < list.length(); i++) {
            JSONObject entry = list.optJSONObject(i);
            if (entry != null && entry.has("fileUrl")) entry.put("fileUrl", base.resolve(entry.getString("fileUrl")).toString());
        }
        return list;
    }

    /** The post offices of the pincode, in the lookup service's reply shape. */
    private static JSONArray pincode(String pin) throws Exception {
        JSONArray all = new JSONArray(read("pincodes.json"));
        JSONArray offices = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("Pincode").equals(pin)) offices.put(all.getJSONObject(i));
        }
        JSONObject result = new JSONObject().put("Message", offices.length() == 0 ? "No records found" : "Number of pincode(s) found:" + offices.length())
                .put("Status", offices.length() == 0 ? "Error" : "Success").put("PostOffice", offices.length() == 0 ? JSONObject.NULL : offices);
        return new JSONArray().put(result);
    }

    /** latlng=lat,lng gives the nearest place; address=text gives the first place whose address contains the text. */
    private static JSONObject geocode(JSONObject query) throws Exception {
        // Google's Geocoding API can return several results, each with address components, a place
        // id and types; this stub returns at most one result holding only formatted_address and
        // geometry.location, chosen as the place with the smallest squared degree difference for
        // latlng, or the first whose formatted_address contains the address text
        // case-insensitively. A query with neither latlng nor non-blank address gets ZERO_RESULTS
        // here, where Google answers INVALID_REQUEST.
        JSONArray places = new JSONArray(read("places.json"));
        JSONObject found = null;
        double best = Double.MAX_VALUE;
        for (int i = 0; i < places.length() && (found == null || query.has("latlng")); i++) {
            JSONObject place = places.getJSONObject(i);
            if (query.has("latlng")) {
                String[] latLng = query.getString("latlng").split(",");
                double distance = Math.pow(place.getDouble("lat") - Double.parseDouble(latLng[0]), 2) + Math.pow(place.getDouble("lng") - Double.parseDouble(latLng[1]), 2);
                if (distance < best) {
                    best = distance;
                    found = place;
                }
            } else if (!query.optString("address").trim().isEmpty()
                    && place.getString("formatted_address").toLowerCase().contains(query.optString("address").trim().toLowerCase())) {
                found = place;
            }
        }
        JSONArray results = new JSONArray();
        if (found != null) {
            JSONObject location = new JSONObject().put("lat", found.getDouble("lat")).put("lng", found.getDouble("lng"));
            results.put(new JSONObject().put("formatted_address", found.getString("formatted_address")).put("geometry", new JSONObject().put("location", location)));
        }
        return new JSONObject().put("results", results).put("status", found == null ? "ZERO_RESULTS" : "OK");
    }
}

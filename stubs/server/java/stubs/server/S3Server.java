// Replacement for S3 as aws-android-sdk-s3 2.16.13 calls it (path-style): object PUT, multipart upload, and GET of the stored objects.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class S3Server implements HttpHandler {
    /** Objects already "uploaded" before the start (from other programs): SEEDED/bucket/key. */
    static final Path SEEDED = Paths.get("stubs/server/s3");
    /** Objects by "bucket/key". */
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    /** Parts of the open multipart uploads by upload id, then part number. */
    private final Map<String, Map<Integer, byte[]>> uploads = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        String query = String.valueOf(exchange.getRequestURI().getRawQuery());
        String method = exchange.getRequestMethod();
        try {
            JSONObject params = ApiServer.query(query);
            Map<Integer, byte[]> parts = uploads.get(params.optString("uploadId"));
            Path seeded = SEEDED.resolve(name);
            // An upload is answered after a network's delay, as S3's would be: the screens start an
            // upload before they register its transfer listener, and a loopback reply can beat that.
            if (!method.equals("GET")) Thread.sleep(500);
            if (method.equals("GET") && (objects.containsKey(name) || Files.isRegularFile(seeded))) {
                byte[] object = objects.containsKey(name) ? objects.get(name) : Files.readAllBytes(seeded);
                // S3 returns the Content-Type stored with the object at upload, but this stub
                // guesses it from the key's name and ignores the Range header, which S3 honours
                // with a 206 reply.
                String type = URLConnection.guessContentTypeFromName(name);
                ApiServer.send(exchange, 200, type == null ? "application/octet-stream" : type, object);
            } else if (method.equals("PUT") && !params.has("uploadId")) {
                objects.put(name, payload(exchange));
                Servers.log("S3 stored " + name + " (" + objects.get(name).length + " bytes)");
                sendETag(exchange, objects.get(name));
            } else if (method.equals("PUT") && parts != null) {
                byte[] part = payload(exchange);
                parts.put(params.getInt("partNumber"), part);
                sendETag(exchange, part);
            } else if (method.equals("POST") && query.matches("uploads=?")) {
                String uploadId = UUID.randomUUID().toString();
                uploads.put(uploadId, new ConcurrentHashMap<>());
                sendXml(exchange, 200, "<InitiateMultipartUploadResult>" + names(name) + "<UploadId>" + uploadId + "</UploadId></InitiateMultipartUploadResult>");
            } else if (method.equals("POST") && parts != null) {
                uploads.remove(params.getString("uploadId"));
                ByteArrayOutputStream object = new ByteArrayOutputStream();
                // Only the part numbers in the completion body are read here; S3 also checks each
                // listed part's ETag and rejects any part but the last that is under 5 MB.
                Matcher listed = Pattern.compile("<PartNumber>(\\d+)</PartNumber>").matcher(new String(bytes(exchange.getRequestBody()), StandardCharsets.UTF_8));
                while (listed.find()) object.write(parts.get(Integer.parseInt(listed.group(1))));
                objects.put(name, object.toByteArray());
                Servers.log("S3 stored " + name + " (" + object.size() + " bytes in " + parts.size() + " parts)");
                // This ETag is the MD5 of the whole joined object, whereas S3 gives a multipart
                // object the MD5 of its parts' MD5s followed by a dash and the part count.
                sendXml(exchange, 200, "<CompleteMultipartUploadResult><Location>" + exchange.getRequestURI().getPath() + "</Location>" + names(name)
                        + "<ETag>\"" + md5(object.toByteArray()) + "\"</ETag></CompleteMultipartUploadResult>");
            } else if (method.equals("DELETE") && parts != null) {
                uploads.remove(params.getString("uploadId"));
                ApiServer.send(exchange, 204, "application/xml", new byte[0]);
            } else {
                sendXml(exchange, 404, "<Error><Code>" + (params.has("uploadId") ? "NoSuchUpload" : "NoSuchKey") + "</Code><Message>Not found: " + name + "</Message></Error>");
            }
        } catch (Exception e) {
            sendXml(exchange, 400, "<Error><Code>InvalidRequest</Code><Message>" + e + "</Message></Error>");
        }
    }

    /** The request body; an aws-chunked body ("size;chunk-signature=..." lines before each chunk) is decoded. */
    static byte[] payload(HttpExchange exchange) throws IOException {
        byte[] body = bytes(exchange.getRequestBody());
        if (!String.valueOf(exchange.getRequestHeaders().getFirst("x-amz-content-sha256")).startsWith("STREAMING-")) return body;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int at = 0, size = -1; size != 0; ) {
            int lineEnd = at;
            while (body[lineEnd] != '\n') lineEnd++;
            // Each chunk's signature is skipped unread, where S3 checks every one.
            size = Integer.parseInt(new String(body, at, lineEnd - at, StandardCharsets.US_ASCII).split(";")[0].trim(), 16);
            data.write(body, lineEnd + 1, size);
            at = lineEnd + 1 + size + 2;
        }
        return data.toByteArray();
    }

    static byte[] bytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    static String md5(byte[] data) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    private static String names(String name) {
        int slash = name.indexOf('/');
        return "<Bucket>" + name.substring(0, slash) + "</Bucket><Key>" + name.substring(slash + 1) + "</Key>";
    }

    private static void sendETag(HttpExchange exchange, byte[] data) throws Exception {
        exchange.getResponseHeaders().set("ETag", "\"" + md5(data) + "\"");
        ApiServer.send(exchange, 200, "application/xml", new byte[0]);
    }

    private static void sendXml(HttpExchange exchange, int status, String xml) throws IOException {
        ApiServer.send(exchange, status, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes(StandardCharsets.UTF_8));
    }
}

// Replacement servers for the app's outside hosts (API, PubNub, S3, SQS, static files), on loopback only.
// start() runs them in this JVM on free ports and points the app's settings (system properties) at them.
package stubs.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

public class Servers {
    /** What the servers "send" (OTPs and the like) and log, newest last. */
    public static final List<String> LOG = Collections.synchronizedList(new ArrayList<>());
    public static Store store;
    private static ApiServer api;
    private static PubNubServer pubnub;
    private static final List<HttpServer> running = new ArrayList<>();

    /** Starts the servers once per JVM; every call begins the API server anew from the starting data, and PubNub empty. */
    public static synchronized void start() throws IOException {
        store = new Store();
        api = new ApiServer(store);
        pubnub = new PubNubServer();
        if (!running.isEmpty()) return;
        System.setProperty("app.api_url", serve("/", exchange -> api.handle(exchange)) + "EConnect/");
        System.setProperty("app.pubnub_origin", serve("/", exchange -> pubnub.handle(exchange)).replaceAll("^http://|/$", ""));
        System.setProperty("app.s3_url", serve("/", new S3Server()).replaceAll("/$", ""));
        System.setProperty("app.sqs_url", serve("/", new SqsServer()));
        String files = serve("/", new FilesServer());
        for (String key : new String[] {"app.files_url", "app.update_url", "app.pincode_url", "app.geocode_url"}) System.setProperty(key, files);
    }

    /** Starts one handler on a free loopback port; returns its base URL, ending in '/'. */
    static String serve(String path, com.sun.net.httpserver.HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(path, handler);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        running.add(server);
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public static void log(String line) {
        LOG.add(line);
        System.out.println("[stubs] " + line);
    }

    public static void main(String[] args) throws Exception {
        start();
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith("app.")) System.out.println(key + "=" + System.getProperty(key));
        }
        Thread.currentThread().join();
    }
}

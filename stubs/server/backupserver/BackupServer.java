package backupserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the backup REST server, on the JDK's HTTP server. It serves BackupApi's calls under
 * /uid/{uid}/item/{itemno}/..., keeps items and images in memory and hands them back on GET.
 * Start: java stubs/server/backupserver/BackupServer.java [port], 18765 by default.
 */
public class BackupServer {
    private final Map<String, byte[]> items = new ConcurrentHashMap<>();
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private final HttpServer server;

    public BackupServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/uid/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The JSON item last stored for the account and item number, or null. */
    public byte[] getItem(String uid, long itemNo) {
        return items.get(uid + "/" + itemNo);
    }

    /** The image bytes stored for the account and item number, or null. */
    public byte[] getImage(String uid, long itemNo) {
        return images.get(uid + "/" + itemNo);
    }

    private void handle(HttpExchange exchange) throws IOException {
        // path: /uid/{uid}/item/{itemno}/{call}
        String[] parts = exchange.getRequestURI().getPath().split("/");
        int code = 404;
        byte[] body = new byte[0];
        if (parts.length == 6 && parts[3].equals("item")) {
            String key = parts[2] + "/" + parts[4];
            String call = parts[5];
            String method = exchange.getRequestMethod();
            if (method.equals("GET") && call.equals("status")) {
                code = !items.containsKey(key) ? 404 : images.containsKey(key) ? 200 : 420;
            } else if (method.equals("PUT") && call.equals("item")) {
                code = items.put(key, read(exchange.getRequestBody())) == null ? 201 : 200;
            } else if (method.equals("PUT") && call.equals("image")) {
                images.put(key, read(exchange.getRequestBody()));
                code = 201;
            } else if (method.equals("DELETE") && call.equals("delete")) {
                items.remove(key);
                images.remove(key);
                code = 200;
            } else if (method.equals("GET") && (call.equals("item") || call.equals("image"))) {
                body = (call.equals("item") ? items : images).get(key);
                code = body == null ? 404 : 200;
            }
        }
        exchange.sendResponseHeaders(code, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int r;
        while ((r = in.read(buffer)) > 0) {
            out.write(buffer, 0, r);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18765;
        new BackupServer(port).start();
        System.out.println("backup server stand-in on http://127.0.0.1:" + port + "/");
    }
}

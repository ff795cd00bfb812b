// Stand-in for the affirmations web API, which can't be had here: a small HTTP server on 127.0.0.1
// that serves GET /OnePercentBetter/api/AffirmationListForMobile/?pageIndex=N&pageLength=M from
// stubs/api/affirmations.json. useAsProxy() sends the app's fixed http://api.example/... URL here.
package affirmationsapi;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class AffirmationApiServer {

    public static final String PATH = "/OnePercentBetter/api/AffirmationListForMobile/";
    public static final File DATA = new File("stubs/api/affirmations.json");

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final JsonArray affirmations;
    private final HttpServer server;

    public AffirmationApiServer(File data) throws IOException {
        try (Reader reader = Files.newBufferedReader(data.toPath(), StandardCharsets.UTF_8)) {
            affirmations = gson.fromJson(reader, JsonArray.class);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Points the JVM's plain HTTP proxy at this server. */
    public AffirmationApiServer useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
        return this;
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = gson.toJson(page(query(exchange.getRequestURI().getRawQuery()))).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The envelope for one page, or an errorViewModel when pageIndex or pageLength is not a whole number from 1. */
    JsonObject page(Map<String, String> query) {
        JsonObject envelope = new JsonObject();
        int index = positive(query.get("pageIndex"));
        int length = positive(query.get("pageLength"));
        if (index < 1 || length < 1) {
            JsonObject error = new JsonObject();
            error.addProperty("errorCode", 400);
            error.addProperty("errorMessage", "pageIndex and pageLength must be whole numbers from 1");
            envelope.add("data", JsonNull.INSTANCE);
            envelope.add("errorViewModel", error);
            return envelope;
        }
        int total = affirmations.size();
        JsonArray items = new JsonArray();
        for (long i = (long) (index - 1) * length; i < Math.min(total, (long) index * length); i++) {
            items.add(affirmations.get((int) i));
        }
        JsonObject data = new JsonObject();
        data.add("data", items);
        data.addProperty("totalPage", (total + length - 1) / length);
        data.addProperty("currentIndex", index);
        data.addProperty("totalRecords", total);
        envelope.add("data", data);
        envelope.add("errorViewModel", JsonNull.INSTANCE);
        return envelope;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(parts[0], parts.length > 1 ? parts[1] : "");
            }
        }
        return query;
    }

    private static int positive(String value) {
        try {
            return value == null ? -1 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}

/*
 * Stand-in for the Vellezo offerwall ad server, an ad service that can't be had here. It is a small
 * HTTP server on the loopback address that answers the API declared by co.vellezo.offerwall.api.AdApi
 * from what the caller sends (its app_id, uid, click key) and a data file:
 *   {"ttl_seconds": N, "apps": {"<app_id>": [ad, ...]}, "completed": [{"uid": "...", "ad_id": N}]}
 * The caller's app gets its ads as the file gives them, with "completed" set for the ads that the
 * caller's uid has done; taking part gives a new click key and the ad's landing_url; a postback
 * with a known click key marks that ad done for that user. It grants no reward by itself.
 */
package co.vellezo.offerwall.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class OfferwallServerStandIn {

    private final JsonObject data;
    /** click key -> {uid, ad id} */
    private final Map<String, String[]> clicks = new ConcurrentHashMap<>();
    /** "uid/ad id" of the ads done */
    private final Set<String> completed = ConcurrentHashMap.newKeySet();
    private HttpServer server;
    private int port;

    private OfferwallServerStandIn(String dataJson) {
        data = JsonParser.parseString(dataJson).getAsJsonObject();
        if (data.has("completed")) {
            for (JsonElement done : data.getAsJsonArray("completed")) {
                JsonObject entry = done.getAsJsonObject();
                completed.add(entry.get("uid").getAsString() + "/" + entry.get("ad_id").getAsInt());
            }
        }
    }

    /** Starts a server on a free loopback port. */
    public static OfferwallServerStandIn start(String dataJson) throws IOException {
        OfferwallServerStandIn standIn = new OfferwallServerStandIn(dataJson);
        standIn.bind(0);
        return standIn;
    }

    /** The base URL to set as the offerwall server. */
    public String url() {
        return "http://127.0.0.1:" + port + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Starts again on the same port after {@link #stop()}. */
    public void restart() throws IOException {
        bind(port);
    }

    private void bind(int onPort) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), onPort), 0);
        server.createContext("/", this::handle);
        server.start();
        port = server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        String uid = query.getOrDefault("uid", "");
        boolean post = "POST".equals(exchange.getRequestMethod());
        if (!post && path.length == 1 && path[0].equals("ads")) {
            JsonArray ads = new JsonArray();
            for (JsonElement ad : ads(query.get("app_id"))) ads.add(withState(ad.getAsJsonObject(), uid));
            JsonObject list = new JsonObject();
            list.add("ads", ads);
            String expiry = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                    .format(new Date(System.currentTimeMillis() + data.get("ttl_seconds").getAsLong() * 1000));
            exchange.getResponseHeaders().add("X-Expired-At", expiry);
            exchange.getResponseHeaders().add("X-Tooltip-Expired-At", expiry);
            send(exchange, 200, list);
            return;
        }
        if (path.length >= 2 && path[0].equals("ads")) {
            JsonObject ad = find(query.get("app_id"), path[1]);
            if (ad == null) {
                send(exchange, 404, error(304, "Ad not found"));
            } else if (!post && path.length == 2) {
                send(exchange, 200, withState(ad, uid));
            } else if (post && path.length == 3 && path[2].equals("participate")) {
                participate(exchange, ad, uid);
            } else {
                send(exchange, 404, error(404, "Not found"));
            }
            return;
        }
        if (post && path.length == 1 && path[0].equals("postback")) {
            String[] click = clicks.remove(query.getOrDefault("click_key", ""));
            if (click == null) {
                send(exchange, 400, error(404, "Unknown click key"));
            } else {
                completed.add(click[0] + "/" + click[1]);
                send(exchange, 200, error(0, "OK"));
            }
            return;
        }
        send(exchange, 404, error(404, "Not found"));
    }

    private void participate(HttpExchange exchange, JsonObject ad, String uid) throws IOException {
        String adId = ad.get("id").getAsString();
        if (uid.isEmpty()) {
            send(exchange, 401, error(100, "User id required"));
        } else if (completed.contains(uid + "/" + adId)) {
            send(exchange, 400, error(309, "Already participated"));
        } else {
            String clickKey = UUID.randomUUID().toString();
            clicks.put(clickKey, new String[] {uid, adId});
            JsonObject participate = new JsonObject();
            participate.addProperty("click_key", clickKey);
            participate.addProperty("landing_url", ad.get("landing_url").getAsString().replace("{CLICK_KEY}", clickKey));
            send(exchange, 200, participate);
        }
    }

    private JsonArray ads(String appId) {
        JsonObject apps = data.getAsJsonObject("apps");
        return appId != null && apps.has(appId) ? apps.getAsJsonArray(appId) : new JsonArray();
    }

    private JsonObject find(String appId, String id) {
        for (JsonElement ad : ads(appId)) {
            if (ad.getAsJsonObject().get("id").getAsString().equals(id)) return ad.getAsJsonObject();
        }
        return null;
    }

    private JsonObject withState(JsonObject ad, String uid) {
        JsonObject copy = ad.deepCopy();
        copy.addProperty("completed", completed.contains(uid + "/" + ad.get("id").getAsString()) ? 1 : 0);
        return copy;
    }

    private static JsonObject error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        return error;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

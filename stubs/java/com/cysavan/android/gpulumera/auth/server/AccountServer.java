// Stand-in for the app's account server (sign-up, login, user, terms and the purchase of filter
// packs with candy), a sign-in and billing service that is not rebuilt. It is a small HTTP server
// on the loopback interface answering the requests AuthApi sends, from what the caller sent and
// the pack prices in stubs/account-server.json; accounts live in memory. A new account has no
// candy, so a purchase answers "not enough reward" (111) unless a test's own giveCandy call gave
// the user candy: nothing here grants candy, a pack or premium by itself.
package com.cysavan.android.gpulumera.auth.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AccountServer {
    /** The setting AuthApi reads its base URL from. */
    public static final String URL_PROPERTY = "gpulumera.auth.server";
    public static final String DATA_FILE = "stubs/account-server.json";

    private final HttpServer server;
    private final JSONObject prices;
    private final Map<String, JSONObject> users = new ConcurrentHashMap<>();

    private AccountServer(JSONObject prices) throws IOException {
        this.prices = prices;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on a free loopback port and sets the URL setting to point at it. */
    public static AccountServer start() throws IOException, JSONException {
        String data = new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8);
        AccountServer accountServer = new AccountServer(new JSONObject(data).getJSONObject("prices"));
        System.setProperty(URL_PROPERTY, accountServer.getBaseUrl());
        return accountServer;
    }

    public String getBaseUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The account as the server holds it, or null. */
    public JSONObject getUser(String uid) {
        return users.get(uid);
    }

    /** Adds candy to an account; only a test's own call does this. */
    public void giveCandy(String uid, int candy) throws JSONException {
        JSONObject user = users.get(uid);
        user.put("reward", user.getInt("reward") + candy);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String reply;
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            reply = answer(exchange.getRequestURI().getPath().substring(1), request).toString();
        } catch (JSONException e) {
            reply = "{\"code\":500,\"message\":\"bad request\"}";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized JSONObject answer(String path, JSONObject request) throws JSONException {
        String uid = request.optString("uid");
        JSONObject user = users.get(uid);
        if (path.equals("signup")) {
            if (uid.isEmpty()) return error(100, "no uid");
            if (user == null) {
                user = new JSONObject().put("uid", uid).put("reward", 0).put("terms", false)
                        .put("filters", new JSONArray()).put("token", UUID.randomUUID().toString());
                users.put(uid, user);
            }
            // Only what was sent is stored: an email-only sign-up leaves gender and year out.
            user.put("name", request.optString("name"));
            for (String key : new String[]{"email", "gender", "year", "fcm_token"}) {
                if (request.has(key)) user.put(key, request.get(key));
            }
            return ok(user);
        }
        if (user == null) return error(100, "unknown user");
        switch (path) {
            case "login":
                user.put("fcm_token", request.getString("fcm_token"));
                return ok(user);
            case "user":
                return ok(user);
            case "terms":
                user.put("terms", request.getBoolean("terms"));
                return ok(user);
            case "purchase":
                return purchase(user, request.getInt("level"));
            default:
                return error(404, "no such call: " + path);
        }
    }

    private JSONObject purchase(JSONObject user, int level) throws JSONException {
        if (!prices.has(String.valueOf(level))) return error(110, "no such pack");
        JSONArray filters = user.getJSONArray("filters");
        for (int i = 0; i < filters.length(); i++) {
            if (filters.getJSONObject(i).getInt("key") == level) {
                return error(113, "already purchased").put("data", filters);
            }
        }
        int price = prices.getInt(String.valueOf(level));
        int reward = user.getInt("reward");
        if (reward < price) return error(111, "not enough reward");
        user.put("reward", reward - price);
        filters.put(new JSONObject().put("key", level).put("price", price)
                .put("date", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date())));
        return ok(filters);
    }

    private static JSONObject ok(Object data) throws JSONException {
        return new JSONObject().put("code", 0).put("data", data);
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("code", code).put("message", message);
    }
}

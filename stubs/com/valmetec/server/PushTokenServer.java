package com.valmetec.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the push-token API at https://api.example/wp-json/music/v1/app/push-token, which
 * cannot be reached here: a small server on loopback that knows the access tokens it is started
 * with and records each device registration posted by a known account.
 * routeApiHostTo sends the app's https://api.example/... requests to such a server.
 */
public final class PushTokenServer {
    public static final String PATH = "/wp-json/music/v1/app/push-token";
    private static final String PORT_PROPERTY = "api.example.port";

    private final HttpServer server;
    private final Set<String> accessTokens;
    private final Map<String, List<String>> registrations = new ConcurrentHashMap<>();

    private PushTokenServer(int port, String... accessTokens) throws IOException {
        this.accessTokens = new HashSet<>(Arrays.asList(accessTokens));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    /** Starts a server on the loopback port (0 picks a free one) that knows these accounts. */
    public static PushTokenServer start(int port, String... accessTokens) throws IOException {
        return new PushTokenServer(port, accessTokens);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The push tokens registered so far by the account with this access token, oldest first. */
    public List<String> tokensFor(String accessToken) {
        return registrations.getOrDefault(accessToken, new ArrayList<>());
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Routes https://api.example/... to the loopback port, for this whole JVM; other https hosts
     * are unknown, as there is no network here. The port can be changed by a later call.
     */
    public static void routeApiHostTo(int port) {
        System.setProperty(PORT_PROPERTY, Integer.toString(port));
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    if (!"api.example".equals(url.getHost())) throw new UnknownHostException(url.getHost());
                    int target = Integer.parseInt(System.getProperty(PORT_PROPERTY));
                    return new URL("http", "127.0.0.1", target, url.getFile()).openConnection();
                }
            });
        } catch (Error alreadySet) {
            // The factory can be set once per JVM; it reads the port on each connection.
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            respond(exchange);
        } catch (JSONException error) {
            throw new IOException(error);
        } finally {
            exchange.close();
        }
    }

    private void respond(HttpExchange exchange) throws IOException, JSONException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, new JSONObject().put("message", "Only POST is allowed."));
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String account = authorization != null && authorization.startsWith("Bearer ")
                ? authorization.substring(7) : "";
        if (!accessTokens.contains(account)) {
            answer(exchange, 401, new JSONObject().put("message", "Sign in to register this device."));
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject registration;
        try {
            registration = new JSONObject(body);
        } catch (JSONException malformed) {
            registration = new JSONObject();
        }
        String token = registration.optString("token", "");
        if (token.isEmpty()) {
            answer(exchange, 400, new JSONObject().put("error",
                    new JSONObject().put("message", "The request has no push token.")));
            return;
        }
        List<String> tokens = registrations.computeIfAbsent(account, key -> new ArrayList<>());
        synchronized (tokens) {
            tokens.add(token);
        }
        System.out.println("push-token: " + registration.optString("platform") + " device \""
                + registration.optString("device_name") + "\" app " + registration.optString("app_version")
                + " registered " + registration.optString("registration_type") + " " + token.substring(0, Math.min(12, token.length())) + "…");
        answer(exchange, 200, new JSONObject().put("registered", true).put("token", token)
                .put("devices", tokens.size()));
    }

    private static void answer(HttpExchange exchange, int code, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}

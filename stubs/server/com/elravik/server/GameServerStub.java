// Stand-in for the game's login-verification and order servers, which cannot be had here. It
// listens on localhost at the port of the plugin's settings and answers from what was posted.
package com.elravik.server;

import com.elravik.framework.PluginHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class GameServerStub {
    private final AtomicInteger mOrders = new AtomicInteger();
    private HttpServer mServer;

    public void start() throws IOException {
        Hashtable<String, String> settings = PluginHelper.getParamsInfo();
        URL login = new URL(settings.get("LoginCheckUrl"));
        URL order = new URL(settings.get("PayOrderUrl"));
        mServer = HttpServer.create(new InetSocketAddress("localhost", login.getPort()), 0);
        mServer.createContext(login.getPath(), exchange -> answer(exchange, true));
        mServer.createContext(order.getPath(), exchange -> answer(exchange, false));
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    private JSONObject verifyLogin(Map<String, String> fields) throws JSONException {
        String token = fields.get("token");
        if (token == null || token.isEmpty()) {
            return new JSONObject().put("status", "fail")
                    .put("data", new JSONObject().put("error_no", "1001").put("error", "empty token"));
        }
        return new JSONObject().put("status", "ok")
                .put("common", new JSONObject().put("uid", "game_" + fields.get("uid")))
                .put("ext", "verified by " + fields.get("channel"));
    }

    private JSONObject createOrder(Map<String, String> fields) throws JSONException {
        if (fields.get("uid") == null || fields.get("Product_Id") == null || fields.get("Product_Id").isBlank()) {
            return new JSONObject().put("status", "fail");
        }
        return new JSONObject().put("status", "ok").put("data", new JSONObject()
                .put("order_id", "order" + mOrders.incrementAndGet())
                .put("channel_product_id", "gp_" + fields.get("Product_Id")));
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<String, String>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }

    private void answer(HttpExchange exchange, boolean login) throws IOException {
        byte[] body;
        try {
            Map<String, String> fields = form(exchange);
            body = (login ? verifyLogin(fields) : createOrder(fields)).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

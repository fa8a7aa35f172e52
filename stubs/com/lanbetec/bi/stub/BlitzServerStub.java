/*
 * Stand-in for the Blitz analytics server, which can't be had here: an HTTP endpoint on 127.0.0.1
 * that keeps each POSTed batch ({"commonParams": {...}, "events": [...]}) and answers
 * {"status":"ok"}, or 400 for a body that does not parse or lacks those keys. A GET answers the
 * kept batches as a JSON array. Run: main(port), or start(port) / stop() in-process.
 */
package com.lanbetec.bi.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BlitzServerStub {
    private final List<JsonObject> batches = new CopyOnWriteArrayList<>();
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("Blitz server stub listening on 127.0.0.1:" + args[0]);
    }

    public static BlitzServerStub start(int port) throws IOException {
        BlitzServerStub stub = new BlitzServerStub();
        stub.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        stub.server.createContext("/", stub::handle);
        stub.server.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The batches received so far, oldest first. */
    public List<JsonObject> getBatches() {
        return new ArrayList<>(batches);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String reply = "{\"status\":\"ok\"}";
        if ("GET".equals(exchange.getRequestMethod())) {
            JsonArray all = new JsonArray();
            batches.forEach(all::add);
            reply = all.toString();
        } else {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject batch = null;
            try {
                JsonElement parsed = JsonParser.parseString(body);
                batch = parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
            } catch (JsonParseException e) {
                // left null: answered with 400 below
            }
            if (batch != null && batch.has("commonParams") && batch.has("events")) {
                batches.add(batch);
            } else {
                code = 400;
                reply = "{\"status\":\"bad request\"}";
            }
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }
}

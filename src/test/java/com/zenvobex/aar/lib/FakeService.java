/*
 * Wraps the JDK's built-in HttpServer on a loopback port chosen by the system. One handler serves
 * every path: it parses the body as JSON, records the request and its path, and asks the test's
 * Reply for the answer text. The answer always goes back with status 200.
 */
package com.zenvobex.aar.lib;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The sync service as the tests run it on 127.0.0.1: each reply computed by the test from the path and request. */
public class FakeService implements AutoCloseable {
    /**
     * These lists are synchronized because the handler runs on the server's threads while the test
     * reads them.
     */
    public final List<JSONObject> requests = Collections.synchronizedList(new ArrayList<>());
    public final List<String> paths = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;

    public interface Reply {
        String answer(String path, JSONObject request) throws Exception;
    }

    public FakeService(Reply reply) throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String answer;
            try {
                // A body that is not JSON fails here, before anything is recorded, and the answer
                // becomes the Exception text.
                JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                requests.add(request);
                paths.add(exchange.getRequestURI().getPath());
                answer = reply.answer(exchange.getRequestURI().getPath(), request);
            } catch (Exception ex) {
                answer = "Exception: " + ex;
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            // An empty answer is sent with length -1, which HttpServer takes as no body; a length
            // of 0 would mean chunked.
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        // Stops at once, without waiting for open exchanges.
        server.stop(0);
    }
}

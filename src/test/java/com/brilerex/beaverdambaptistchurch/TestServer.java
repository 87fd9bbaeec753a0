/*
 * Answers canned pages over http and https on loopback ports 80 and 443. start clears the page map
 * and the request log, then routes every path on both servers to serve. serve builds a key from
 * the Host header without its port plus the path, logs the key, and answers with the stored bytes
 * or an empty 404. start wipes pages, so tests call it before put and call stop afterwards.
 */
package com.brilerex.beaverdambaptistchurch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

/**
 * The tests' own server, reached through the hosts setting (stubs/hosts): http on port 80 and
 * https on port 443 answer the pages that a test puts in, keyed by host and path, and 404 else.
 */
class TestServer {

    /**
     * Keyed as host plus path, such as "church.example/podcast/feed.xml"; a concurrent map,
     * because server threads read it while tests write to it.
     */
    static final Map<String, byte[]> pages = new ConcurrentHashMap<String, byte[]>();
    /**
     * Every requested key in arrival order, 404s included; tests count entries to see how often a
     * page was fetched.
     */
    static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    static HttpServer http;
    static HttpsServer https;

    static void start() throws Exception {
        pages.clear();
        requests.clear();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        // HTTPS uses the JVM's default SSL context.
        https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));

        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", TestServer::serve);
            // A cached pool keeps a slow handler, such as a streamed feed, from blocking other
            // requests.
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
    }

    static void stop() {
        // stop(0) closes at once, without waiting for exchanges in progress.
        http.stop(0);
        https.stop(0);
    }

    static void put(String page, String body) {
        pages.put(page, body.getBytes());
    }

    static void serve(HttpExchange exchange) throws IOException {
        // The port is stripped so that "church.example:80" and "church.example" map to the same
        // key.
        String page = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "")
                + exchange.getRequestURI().getPath();
        requests.add(page);
        byte[] body = pages.get(page);
        // -1 sends no body for a 404, and a hit sends its exact length.
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }
}

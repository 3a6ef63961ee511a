/*
 * Serves registered pages over HTTP on the loopback interface, on a port the system picks, so
 * tests fetch real URLs without leaving the machine. put stores a content type and body under a
 * request URI, the single handler looks that URI up on every request, and url builds the full
 * address from the bound port.
 */
package com.mirero.news.data.sync;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A local HTTP server on 127.0.0.1 serving the pages a test puts in: path (with query) to body.
 * Unknown paths get 404.
 */
public final class LocalPages {

    private final HttpServer server;
    /**
     * Keyed by the raw request URI, path plus query, so a query string must match exactly; each
     * value is {contentType, body}. A concurrent map, since the server's threads read it while
     * tests write.
     */
    private final Map<String, String[]> pages = new ConcurrentHashMap<>();

    public LocalPages() throws IOException {
        // Port 0 lets the system choose a free port; a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String[] page = pages.get(exchange.getRequestURI().toString());
            // An unknown URI gets a 404 with a plain-text body "not found".
            byte[] body = (page == null ? "not found" : page[1]).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", page == null ? "text/plain" : page[0]);
            // The declared length is the UTF-8 byte count of the body, which differs from its
            // character count for non-ASCII text.
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public LocalPages put(String path, String contentType, String body) {
        // A second put for the same path replaces the first, so a test can change a feed between
        // two syncs.
        pages.put(path, new String[]{contentType, body});
        return this;
    }

    public void stop() {
        server.stop(0);
    }
}

/*
 * Serves one fixed body over HTTP on a loopback port the system picks, and 404 with no body for
 * every other path, so download tests hit a real server. With hold set, each request first waits
 * on release for at most ten seconds and then answers anyway, which holds a download mid-way.
 * Build it, read url(), and call stop() when done to free the port.
 */
package com.bradador.badminton;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** An HTTP server on 127.0.0.1 that serves one file, or 404 for any other path. */
final class TestServer implements HttpHandler {
    final HttpServer server;
    final String path;
    final String contentType;
    final byte[] body;
    /** Counted down by the test to let a held response go. */
    final CountDownLatch release;

    TestServer(String path, String contentType, byte[] body, boolean hold) throws IOException {
        this.path = path;
        this.contentType = contentType;
        this.body = body;
        this.release = new CountDownLatch(hold ? 1 : 0);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void handle(HttpExchange exchange) throws IOException {
        try {
            release.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        boolean found = exchange.getRequestURI().getPath().equals(path);
        if (found) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        // A length of -1 tells HttpServer that no body follows, while 0 would mean a chunked body;
        // a found path sends exactly body.length bytes.
        exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
        OutputStream out = exchange.getResponseBody();
        if (found) {
            out.write(body);
        }
        out.close();
    }

    void stop() {
        server.stop(0);
    }
}

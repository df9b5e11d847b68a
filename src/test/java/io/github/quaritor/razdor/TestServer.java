/*
 * Runs an HTTP server for tests on a free loopback port. The constructor starts it, and url()
 * gives an address on that port. Each request is recorded into the volatile fields and then passed
 * to the test's handler. close() stops the server, and reply and read are helpers for handlers.
 */
package io.github.quaritor.razdor;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * The server side of the HTTP tests, on the loopback address: it answers with the handler a test
 * gives and keeps the last request it received.
 */
final class TestServer implements AutoCloseable {
    private final HttpServer server;
    /**
     * Written on the server's dispatch thread and read by the test thread, hence volatile; each
     * request overwrites the previous request's values.
     */
    volatile String method;
    volatile Headers headers;
    volatile byte[] body;

    TestServer(HttpHandler answer) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            method = exchange.getRequestMethod();
            headers = exchange.getRequestHeaders();
            // The body is drained before the handler runs, so it is recorded even when the handler
            // replies without reading it.
            body = read(exchange.getRequestBody());
            answer.handle(exchange);
        });
        server.start();
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/file";
    }

    /** Answers with a status, a body and header name-value pairs. */
    static void reply(HttpExchange exchange, int status, String body, String... headers) throws IOException {
        // Headers come as name, value pairs; an odd count throws on the missing value.
        for (int i = 0; i < headers.length; i += 2) exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // A length of -1 tells HttpServer there is no body, whereas 0 would announce a chunked
        // body of unknown length.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) > 0) out.write(buffer, 0, count);
        return out.toByteArray();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}

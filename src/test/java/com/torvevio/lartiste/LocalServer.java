/*
 * Runs a real HTTP server inside the test JVM so FileDownloader's success, HTTP error, content
 * type refusal and cancel paths all go over a socket. Every request is counted by path before it
 * is answered, uri builds addresses from the port bound at construction, and stop must be called
 * to release it.
 */
package com.torvevio.lartiste;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * An HTTP server on 127.0.0.1 for the download tests: /NAME.mp3 serves audio/mpeg bytes that
 * tell the name apart, /page.html an HTML page, /slow.mp3 a chunk every 100 ms for 10 s, and
 * anything else 404. It counts the requests of each path.
 */
class LocalServer {

    /**
     * Keyed by path without the leading slash, e.g. a.mp3.
     */
    final Map<String, Integer> requests = new ConcurrentHashMap<String, Integer>();
    private final HttpServer server;

    LocalServer() throws IOException {
        // Port 0 lets the system pick a free port, which uri reads back; backlog 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool of threads lets slow.mp3 stream while other requests are answered.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::answer);
        server.start();
    }

    String uri(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    static byte[] body(String name) {
        // Example: "audio of a.mp3" is 14 characters, so the body is 14000 bytes, and each name
        // gives different bytes.
        return ("audio of " + name).repeat(1000).getBytes();
    }

    private void answer(HttpExchange exchange) throws IOException {
        // "/a.mp3" becomes "a.mp3".
        String name = exchange.getRequestURI().getPath().substring(1);
        requests.merge(name, 1, Integer::sum);
        try (OutputStream out = exchange.getResponseBody()) {
            if (name.equals("page.html")) {
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                // Length 0 selects chunked transfer, so the body may be any length.
                exchange.sendResponseHeaders(200, 0);
                out.write("<html><body>not audio</body></html>".getBytes());
            } else if (name.equals("slow.mp3")) {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // Chunked as well; 100 chunks of 1024 zero bytes, flushed one by one, 100 ms
                // apart.
                exchange.sendResponseHeaders(200, 0);
                for (int i = 0; i < 100; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(100);
                }
            } else if (name.endsWith(".mp3")) {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // A fixed length matching the body written next.
                exchange.sendResponseHeaders(200, body(name).length);
                out.write(body(name));
            } else {
                // Length -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the response ends early when the stream closes.
            Thread.currentThread().interrupt();
        }
    }

    void stop() {
        server.stop(0);
    }
}

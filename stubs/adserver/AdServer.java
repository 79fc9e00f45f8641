// Stand-in for the ad server, which cannot be had here: serves the files of one folder on loopback.
// GET /NAME (the query is ignored) answers 200 with the file NAME, as text/html for .html and
// application/json for .json; a name with no file answers 204 (no ad).
// Run by hand: java stubs/adserver/AdServer.java PORT DIR
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class AdServer implements HttpHandler {
    private final File folder;
    private final HttpServer server;

    private AdServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    /** Starts serving the folder on the given port, 0 for a free one. */
    public static AdServer start(File folder, int port) throws IOException {
        return new AdServer(folder, port);
    }

    /** The URL under which the file of the given name is served. */
    public String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        File file = new File(folder, name);
        if (name.isEmpty() || name.contains("/") || !file.isFile()) {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        String type = name.endsWith(".json") ? "application/json; charset=utf-8"
                : name.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream";
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        AdServer adServer = start(new File(args[1]), Integer.parseInt(args[0]));
        System.out.println("Serving " + args[1] + " at " + adServer.url(""));
    }
}

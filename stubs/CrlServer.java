/*
 * Stand-in for the CA's CRL server (HTTP), which can't be reached here.
 * Answers every GET with the file that the URL's path names under DIR, or 404 when there is none.
 * The request line may hold a path or, as a proxy receives it, an absolute URL, so the verifier
 * reaches it through -proxy localhost -port PORT.
 *
 * Start: java stubs/CrlServer.java PORT DIR
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executors;

public class CrlServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path dir = Paths.get(args[1]).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> answer(exchange, dir));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Serveur CRL sur le port " + port + ", fichiers de " + dir);
    }

    static void answer(HttpExchange exchange, Path dir) throws IOException {
        // getPath() is the path alone, whether the request line held a path or an absolute URL.
        Path file = dir.resolve("." + exchange.getRequestURI().getPath()).normalize();
        byte[] body = null;
        if (exchange.getRequestMethod().equals("GET") && file.startsWith(dir) && Files.isRegularFile(file))
            body = Files.readAllBytes(file);
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " : " + (body == null ? 404 : 200));
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", "application/pkix-crl");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}

/*
 * Stand-in for the servers that the app fetches from and that can't be reached here: the podcast
 * feed and its series images, the newsletter feed, the photo list and the renewal check (the
 * licence stand-in, whose data file always holds the lapse answer). It serves each request from
 * the file stubs/www/<host><path>, over HTTP on port 80 and over HTTPS on port 443 with the
 * self-signed certificate in stubs/stub.p12, given as the JVM's key store; stubs/hosts points the
 * host names at this machine. stubs/start.sh runs it from the project's root.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.net.ssl.SSLContext;

public class StubServer {

    static final Path ROOT = Paths.get("stubs", "www").toAbsolutePath();

    public static void main(String[] args) throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();

        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        http.createContext("/", StubServer::serve);
        http.start();

        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        https.createContext("/", StubServer::serve);
        https.start();

        System.out.println("Stub server answering on ports 80 and 443 from " + ROOT);
    }

    static void serve(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        Path file = ROOT.resolve(host + exchange.getRequestURI().getPath()).normalize();
        boolean found = file.startsWith(ROOT) && Files.isRegularFile(file);
        byte[] body = found ? Files.readAllBytes(file) : ("Not found: " + host + exchange.getRequestURI().getPath()).getBytes("UTF-8");
        System.out.println(exchange.getRequestMethod() + " " + host + exchange.getRequestURI() + " -> " + (found ? 200 : 404));
        exchange.sendResponseHeaders(found ? 200 : 404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

// Stand-in for the service behind the gateway, not part of the gateway's build: it answers every
// request with 200, the request's Content-Type and the request's own body.
// Run: java stubs/EchoBackend.java 8081

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

public class EchoBackend {

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null) {
                exchange.getResponseHeaders().set("Content-Type", contentType);
            }
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }
}

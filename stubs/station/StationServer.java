/*
 * Stand-in for the TV station's API, which can't be had here: an HTTP server on 127.0.0.1, on a free
 * port, that serves the station JSON file it is given at /index.php/jsonapi/v1, reading it on each
 * request, and answers 404 where the file or the path isn't there.
 */
package station;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class StationServer {

    private final HttpServer server;

    public StationServer(Path stationFile) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/index.php/jsonapi/v1")
                    && Files.isRegularFile(stationFile);
            byte[] body = found ? Files.readAllBytes(stationFile) : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    /** For BIMA_API_DN. */
    public String apiBase() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/index.php/";
    }

    public void stop() {
        server.stop(0);
    }
}

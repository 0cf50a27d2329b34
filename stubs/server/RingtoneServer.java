// Stand-in for the app's content server (the real one is not to be had here). It serves the MP3
// files under <dir>/<category>/: GET /ringtones/pop;rock; answers a JSON object keyed by each
// requested category, each an array of {"name", "url"} for that category's files, and
// GET /sounds/<category>/<file> serves a file. Anything else is 404.
// Run: java stubs/server/RingtoneServer.java [port] [dir]   (defaults 8080 and stubs/sounds)
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class RingtoneServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dir = new File(args.length > 1 ? args[1] : "stubs/sounds");
        start(port, dir);
        System.out.println("Serving " + dir + " on http://localhost:" + port + "/");
    }

    public static HttpServer start(int port, final File dir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, dir);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, File dir) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/ringtones/")) {
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/sounds/";
            StringBuilder json = new StringBuilder("{");
            for (String name : path.substring("/ringtones/".length()).split(";")) {
                if (name.isEmpty()) continue;
                if (json.length() > 1) json.append(',');
                json.append(quote(name)).append(":[");
                String[] files = new File(dir, name).list((d, f) -> f.endsWith(".mp3"));
                if (files != null) {
                    Arrays.sort(files);
                    for (int i = 0; i < files.length; i++) {
                        if (i > 0) json.append(',');
                        json.append("{\"name\":").append(quote(files[i].substring(0, files[i].length() - 4)))
                                .append(",\"url\":").append(quote(base + name + "/" + files[i])).append('}');
                    }
                }
                json.append(']');
            }
            send(exchange, 200, "application/json", json.append('}').toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        File file = path.startsWith("/sounds/") ? new File(dir, path.substring("/sounds/".length())) : null;
        if (file != null && file.isFile()) {
            send(exchange, 200, "audio/mpeg", Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

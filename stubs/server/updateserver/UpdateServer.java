/*
 * Stand-in for the web bundle update server, written for this project: not the real server.
 * Serves the files of one folder at GET /web/files/<lowercase SHA-256 hex of the file's bytes>
 * (404 for a hash it lacks) on 127.0.0.1, and prints the page's WebUpdate.install request for that
 * folder. JDK alone: java stubs/server/updateserver/UpdateServer.java FOLDER PORT BUILD VERSION
 */
package updateserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class UpdateServer {

    private final HttpServer http;
    private final Path folder;
    /** Relative path (with "/") to the file's hash, in path order. */
    private final Map<String, String> hashes = new TreeMap<>();

    /** Serves folder on 127.0.0.1:port; port 0 takes a free one. */
    public UpdateServer(final Path folder, final int port) throws IOException {
        this.folder = folder;
        final Map<String, Path> byHash = new TreeMap<>();
        final List<Path> files;
        try (Stream<Path> walk = Files.walk(folder)) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        for (final Path file : files) {
            final String hash = sha256(Files.readAllBytes(file));
            hashes.put(folder.relativize(file).toString().replace('\\', '/'), hash);
            byHash.put(hash, file);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/web/files/", exchange -> {
            final String hash = exchange.getRequestURI().getPath().substring("/web/files/".length());
            final Path file = byHash.get(hash);
            try (OutputStream out = exchange.getResponseBody()) {
                if (file == null || !exchange.getRequestMethod().equals("GET")) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                final byte[] body = Files.readAllBytes(file);
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
                out.write(body);
            }
        });
        http.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** The install request: {build, version, builtAt, baseUrl, files: [{path, hash, size}]}. */
    public String installRequest(final String build, final int version) throws IOException {
        final StringBuilder json = new StringBuilder();
        json.append("{\"build\":").append(quote(build))
                .append(",\"version\":").append(version)
                .append(",\"builtAt\":").append(System.currentTimeMillis())
                .append(",\"baseUrl\":").append(quote(baseUrl()))
                .append(",\"files\":[");
        String comma = "";
        for (final Map.Entry<String, String> e : hashes.entrySet()) {
            json.append(comma).append("{\"path\":").append(quote(e.getKey()))
                    .append(",\"hash\":\"").append(e.getValue())
                    .append("\",\"size\":").append(Files.size(folder.resolve(e.getKey()))).append('}');
            comma = ",";
        }
        return json.append("]}").toString();
    }

    public void stop() {
        http.stop(0);
    }

    private static String quote(final String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private static String sha256(final byte[] bytes) {
        try {
            final StringBuilder hex = new StringBuilder();
            for (final byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(final String[] args) throws IOException {
        if (args.length != 4) {
            System.err.println("usage: UpdateServer FOLDER PORT BUILD VERSION");
            System.exit(2);
        }
        final Path folder = Paths.get(args[0]);
        final UpdateServer server = new UpdateServer(folder, Integer.parseInt(args[1]));
        System.out.println("WebUpdate.install " + server.installRequest(args[2], Integer.parseInt(args[3])));
        System.out.println("serving " + folder + " at " + server.baseUrl() + "/web/files/<sha256>");
    }
}

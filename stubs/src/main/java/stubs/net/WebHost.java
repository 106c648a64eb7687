package stubs.net;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the public web hosts McVPN downloads from: HTTPS on 127.0.0.1:443 and HTTP on :80,
 * told apart by the Host header. Every answer is computed from the data folder:
 * proxies.csv (source,ip,port,countryCode,country,region), geo.csv (ip,countryCode,country,region),
 * flags/(code).png, and failing (lines "source 404" or "source garbage"). Its TLS key is the
 * keystore that -Djavax.net.ssl.trustStore names, which the clients trust.
 */
public final class WebHost {
    public final AtomicInteger requests = new AtomicInteger();
    private final Path data;
    private final List<HttpServer> servers;

    public WebHost(Path data) throws Exception {
        this.data = data;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(System.getProperty("javax.net.ssl.trustStore")))) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        servers = List.of(https, HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50));
        for (HttpServer server : servers) {
            server.createContext("/", this::handle);
            server.start();
        }
    }

    public void close() {
        servers.forEach(server -> server.stop(0));
    }

    private List<String[]> table(String file) throws IOException {
        Path path = data.resolve(file);
        if (!Files.exists(path)) return List.of();
        return Files.readAllLines(path).stream().filter(line -> !line.isBlank() && !line.startsWith("#"))
                .map(line -> line.split(",", -1)).collect(Collectors.toList());
    }

    private List<String[]> proxies(String source, Predicate<String> country) throws IOException {
        return table("proxies.csv").stream().filter(row -> row[0].equals(source) && country.test(row[3])).toList();
    }

    private static JsonElement text(String value) {
        return value.isEmpty() ? JsonNull.INSTANCE : new JsonPrimitive(value);
    }

    private static JsonElement number(String value) {
        return value.matches("\\d+") ? new JsonPrimitive(Integer.parseInt(value)) : new JsonPrimitive(value);
    }

    private static String lines(List<String[]> rows, String newline) {
        return rows.stream().map(row -> row[1] + ":" + row[2] + newline).collect(Collectors.joining());
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        // Only the country query parameter is read; the public list APIs also filter by parameters
        // such as protocol, which have no effect here.
        List<String> asked = query.containsKey("country") ? Arrays.asList(query.get("country").split(",")) : null;
        Predicate<String> country = cc -> asked == null || asked.contains(cc);
        String source = switch (host) {
            case "api.proxyscrape.com" -> path.startsWith("/v3/") ? "proxyscrape-v3" : "proxyscrape";
            case "www.proxy-list.download" -> "proxy-list";
            case "proxylist.geonode.com" -> "geonode";
            case "www.proxyscan.io" -> "proxyscan";
            // Every path on raw.githubusercontent.com gets the same github list, where the real
            // host serves the file that the path names.
            case "raw.githubusercontent.com" -> "github";
            default -> host;
        };
        System.out.println("[WebHost] " + host + exchange.getRequestURI());
        for (String[] failing : table("failing")) {
            String[] words = failing[0].split(" ");
            if (words[0].equals(source)) {
                send(exchange, words[1].equals("404") ? 404 : 200, "}{ not what was asked for");
                return;
            }
        }
        switch (source) {
            case "proxyscrape" -> {
                JsonArray list = new JsonArray();
                for (String[] row : proxies(source, country)) {
                    JsonObject proxy = new JsonObject();
                    proxy.addProperty("ip", row[1]);
                    proxy.add("port", number(row[2]));
                    if (!row[3].isEmpty()) {
                        JsonObject ipData = new JsonObject();
                        ipData.addProperty("country_code", row[3]);
                        ipData.add("country", text(row[4]));
                        proxy.add("ip_data", ipData);
                    }
                    list.add(proxy);
                }
                JsonObject body = new JsonObject();
                body.add("proxies", list);
                send(exchange, 200, body.toString());
            }
            case "proxy-list", "github" -> send(exchange, 200, lines(proxies(source, country), "\r\n"));
            case "proxyscrape-v3" -> send(exchange, 200, lines(proxies(source, country), "\n"));
            case "geonode" -> {
                JsonArray list = new JsonArray();
                for (String[] row : proxies(source, country)) {
                    JsonObject proxy = new JsonObject();
                    proxy.addProperty("ip", row[1]);
                    proxy.addProperty("port", row[2]);
                    proxy.add("country", text(row[3]));
                    proxy.add("region", text(row[5]));
                    list.add(proxy);
                }
                JsonObject body = new JsonObject();
                body.add("data", list);
                send(exchange, 200, body.toString());
            }
            case "proxyscan" -> {
                JsonArray list = new JsonArray();
                for (String[] row : proxies(source, country)) {
                    JsonObject proxy = new JsonObject();
                    proxy.addProperty("Ip", row[1]);
                    proxy.add("Port", number(row[2]));
                    JsonObject location = new JsonObject();
                    location.add("countryCode", text(row[3]));
                    location.add("country", text(row[4]));
                    proxy.add("Location", location);
                    list.add(proxy);
                }
                send(exchange, 200, list.toString());
            }
            case "ip-api.com" -> {
                String ip = path.substring(path.lastIndexOf('/') + 1);
                JsonObject body = new JsonObject();
                // A miss gives only status fail and a hit only these four fields; ip-api.com also
                // returns others, such as the queried address, and a message on failure.
                body.addProperty("status", "fail");
                for (String[] row : table("geo.csv")) {
                    if (row[0].equals(ip)) {
                        body.addProperty("status", "success");
                        body.addProperty("countryCode", row[1]);
                        body.addProperty("country", row[2]);
                        body.addProperty("regionName", row[3]);
                    }
                }
                send(exchange, 200, body.toString());
            }
            case "flagcdn.com" -> {
                // Only the last path segment names the file, so a size folder such as w40 in the
                // path is ignored, where flagcdn.com serves a different image size per folder.
                Path flag = data.resolve("flags").resolve(path.substring(path.lastIndexOf('/') + 1));
                if (Files.isRegularFile(flag)) send(exchange, 200, Files.readAllBytes(flag));
                else send(exchange, 404, "Not Found");
            }
            case "example.com" -> send(exchange, 200, "<html><body>Stand-in example page</body></html>");
            default -> send(exchange, 404, "Not Found");
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Starts the web host and the SOCKS5 stand-ins listed in (data)/socks5.txt, until killed. */
    public static void main(String[] args) throws Exception {
        Path data = Path.of(args[0]);
        new WebHost(data);
        Socks5Server.startAll(data.resolve("socks5.txt"));
        System.out.println("[WebHost] stand-in web host and SOCKS5 servers are up");
    }
}

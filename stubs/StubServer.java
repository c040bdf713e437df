/*
 * Stand-in for the servers that the launcher talks to and that can't be had here: the update server (/osig) and
 * the site's sign-in service (/wp-json/vrapi/login). It is not those servers: it serves a data folder that its
 * caller gives, one folder a build type t (S, G or T):
 *   DATA/t/version     the player's version that the server holds
 *   DATA/t/player.apk  the player's APK, prepared for each device that asks (cmd=apk) and then sent (cmd=dwl)
 *   DATA/accounts      sign-in accounts, one a line: name password state [role]
 * Run: java stubs/StubServer.java PORT DATA
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class StubServer {

    public static HttpServer start(int port, File data) throws IOException {
        File prepared = Files.createTempDirectory("osig").toFile();
        Map<String, Future<File>> tasks = new ConcurrentHashMap<>();
        ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r);
            thread.setDaemon(true);
            return thread;
        });

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/osig", exchange -> {
            Map<String, String> query = query(exchange);
            File dir = new File(data, String.valueOf(query.get("t")));
            File version = new File(dir, "version");
            if (!version.isFile()) {
                send(exchange, 404, new byte[0]);
                return;
            }
            String ver = Files.readString(version.toPath()).trim();
            // one prepared file a device, build type and version
            String key = query.get("t") + "_" + query.get("id") + "_" + ver;

            switch (String.valueOf(query.get("cmd"))) {
                case "ver":
                    send(exchange, 200, json("version", ver));
                    break;
                case "apk": {
                    Future<File> task = tasks.computeIfAbsent(key, k -> worker.submit(() ->
                            Files.copy(new File(dir, "player.apk").toPath(), new File(prepared, k + ".apk").toPath())
                                    .toFile()));
                    send(exchange, 200, json("status", task.isDone() ? "present" : "preparing"));
                    break;
                }
                case "dwl": {
                    Future<File> task = tasks.get(key);
                    if (task == null || !task.isDone()) {
                        send(exchange, 404, new byte[0]);
                        break;
                    }
                    try {
                        send(exchange, 200, Files.readAllBytes(task.get().toPath()));
                    } catch (Exception e) {
                        send(exchange, 500, new byte[0]);
                    }
                    break;
                }
                default:
                    send(exchange, 400, new byte[0]);
            }
        });

        server.createContext("/wp-json/vrapi/login", exchange -> {
            Map<String, String> query = query(exchange);
            File accounts = new File(data, "accounts");
            String reply = "{\"status_code\": 1}";
            for (String line : accounts.isFile() ? Files.readAllLines(accounts.toPath()) : List.<String>of()) {
                String[] account = line.trim().split("\\s+");
                if (account.length >= 3 && account[0].equals(query.get("n")) && account[1].equals(query.get("p")))
                    reply = "{\"status_code\": " + Integer.parseInt(account[2])
                            + (account.length > 3 ? ", \"role\": " + Integer.parseInt(account[3]) : "") + "}";
            }
            send(exchange, 200, reply.getBytes(StandardCharsets.UTF_8));
        });

        server.start();
        return server;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> map = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static byte[] json(String name, String value) {
        String quoted = value.replace("\\", "\\\\").replace("\"", "\\\"");
        return ("{\"" + name + "\": \"" + quoted + "\"}").getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Stand-in serving " + args[1] + " on http://127.0.0.1:" + server.getAddress().getPort());
    }
}

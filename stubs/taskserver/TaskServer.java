/*
 * Stand-in for the SDK maker's task server, which can't be had here. It serves the channels in
 * channels.txt beside it (one a line: code, login URL, success URL), creates tasks, redirects a
 * task's crawl URL to the https://taskid URL that ends the crawl, and keeps and prints the logs
 * the SDK uploads. Start it by hand with `java stubs/taskserver/TaskServer.java [port]` from the
 * project's folder; the example and the tests start it in-process on a free loopback port.
 */
package taskserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class TaskServer {
    private final HttpServer server;
    private final Map<String, String[]> channels = new HashMap<>();
    private final Set<String> tasks = ConcurrentHashMap.newKeySet();
    public final List<String> logs = new CopyOnWriteArrayList<>();

    public TaskServer(int port) throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs/taskserver/channels.txt"), StandardCharsets.UTF_8)) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 3) {
                channels.put(fields[0], fields);
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/channel", exchange -> {
            String[] channel = channels.get(param(exchange.getRequestURI().getRawQuery(), "channel_code"));
            if (channel == null) {
                send(exchange, 404, "{}");
            } else {
                send(exchange, 200, "{\"login_url\":\"" + channel[1] + "\",\"success_url\":\"" + channel[2] + "\"}");
            }
        });
        server.createContext("/task", exchange -> {
            if (!channels.containsKey(param(body(exchange), "channel_code"))) {
                send(exchange, 404, "{}");
                return;
            }
            String taskId = UUID.randomUUID().toString().substring(0, 8);
            tasks.add(taskId);
            send(exchange, 200, "{\"task_id\":\"" + taskId + "\",\"crawl_url\":\"" + url() + "/crawl?task_id=" + taskId + "\"}");
        });
        server.createContext("/crawl", exchange -> {
            String taskId = param(exchange.getRequestURI().getRawQuery(), "task_id");
            if (!tasks.contains(taskId)) {
                send(exchange, 404, "{}");
                return;
            }
            exchange.getResponseHeaders().set("Location", "https://taskid?code=0&task_id=" + taskId);
            send(exchange, 302, "");
        });
        server.createContext("/log", exchange -> {
            String log = body(exchange);
            logs.add(log);
            System.out.println("task server got log: " + log);
            send(exchange, 200, "{}");
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static String param(String query, String name) throws IOException {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2 && keyValue[0].equals(name)) {
                return URLDecoder.decode(keyValue[1], "UTF-8");
            }
        }
        return null;
    }

    private static String body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        TaskServer server = new TaskServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("task server on " + server.url());
    }
}

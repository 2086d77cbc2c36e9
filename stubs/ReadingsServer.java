/*
 * Stand-in for the readings server, which can't be had here: a small working replacement written from the
 * app's calls (RegisterService and UpLoadImage), on the JDK's HTTP server alone.
 *   java stubs/ReadingsServer.java [port] [folder]
 * starts it on this machine (port 8080 and folder "readings" by default); the app is pointed at it with the
 * system property meterReading.server=http://localhost:PORT. Tests start it in their own JVM.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class ReadingsServer {
    // device_uuid -> the device_key issued for it
    private final Map<String, String> keys = new ConcurrentHashMap<>();
    // The readings received, each its form fields with the photo's file name under file_data
    public final List<Map<String, String>> readings = new CopyOnWriteArrayList<>();
    private final File folder;
    private final HttpServer server;

    public ReadingsServer(int port, File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/register/android", this::register);
        server.createContext("/meter/photo/upload", this::upload);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 1 ? args[1] : "readings");
        ReadingsServer server = new ReadingsServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080, folder);
        System.out.println("Readings server stand-in on http://localhost:" + server.getPort() + ", photos in " + folder);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // POST /register/android, form field device_uuid: the same id always gets the same key
    private void register(HttpExchange exchange) throws IOException {
        String uuid = null;
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2 && URLDecoder.decode(nameValue[0], UTF_8).equals("device_uuid")) {
                uuid = URLDecoder.decode(nameValue[1], UTF_8);
            }
        }
        if (uuid == null || uuid.isEmpty()) {
            answer(exchange, 400, "{\"error\": \"device_uuid is required\"}");
            return;
        }
        String key = keys.computeIfAbsent(uuid, id -> UUID.randomUUID().toString());
        answer(exchange, 200, "{\"device_key\": \"" + key + "\"}");
    }

    // POST /meter/photo/upload, multipart/form-data
    private void upload(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int boundary = type == null ? -1 : type.indexOf("boundary=");
        if (boundary < 0) {
            answer(exchange, 400, "{\"error\": \"multipart/form-data is required\"}");
            return;
        }
        // ISO-8859-1 maps each byte to one char, so the photo's bytes come back unchanged
        String body = new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1);
        Map<String, String> fields = new LinkedHashMap<>();
        byte[] photo = null;
        for (String part : body.split(Pattern.quote("--" + type.substring(boundary + 9)))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0) continue;
            String headers = part.substring(0, headersEnd);
            byte[] content = part.substring(headersEnd + 4, part.length() - 2).getBytes(ISO_8859_1);
            String fileName = attribute(headers, "filename");
            if (fileName != null) {
                photo = content;
                fields.put(attribute(headers, "name"), fileName);
            } else {
                fields.put(attribute(headers, "name"), new String(content, UTF_8));
            }
        }
        for (String needed : new String[]{"email", "device_key", "app_key", "file_data"}) {
            if (fields.get(needed) == null || fields.get(needed).isEmpty()) {
                answer(exchange, 400, "{\"error\": \"" + needed + " is required\"}");
                return;
            }
        }
        if (!keys.containsValue(fields.get("device_key"))) {
            answer(exchange, 403, "{\"error\": \"unknown device_key\"}");
            return;
        }
        File file = new File(folder, new File(fields.get("file_data")).getName());
        Files.write(file.toPath(), photo);
        readings.add(fields);
        System.out.println("reading " + fields + " saved to " + file);
        answer(exchange, 200, "{\"status\": \"ok\"}");
    }

    private static String attribute(String headers, String name) {
        Matcher matcher = Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(headers);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

// Stand-in (not the real service): Cloudinary's upload API on localhost, for runs and tests.
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Cloudinary's unsigned upload API, on localhost: POST {cloud}/image/upload takes the
 * multipart parts "file" and "upload_preset", keeps the file and answers JSON whose secure_url
 * serves the same bytes back.
 */
public final class CloudinaryStandIn {

    private final HttpServer server;
    private final Map<String, byte[]> files = new HashMap<>();

    public CloudinaryStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Base URL for the app's cloudinary.url setting. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (ex.getRequestMethod().equals("GET") && files.containsKey(path)) {
            send(ex, 200, "image/jpeg", files.get(path));
        } else if (ex.getRequestMethod().equals("POST") && path.endsWith("/image/upload")) {
            upload(ex, path.substring(1, path.length() - "/image/upload".length()));
        } else {
            send(ex, 404, "application/json", error("Resource not found"));
        }
    }

    private void upload(HttpExchange ex, String cloud) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) {
            send(ex, 400, "application/json", error("Missing required parameter - file"));
            return;
        }
        byte[] body = ex.getRequestBody().readAllBytes();
        byte[] delimiter = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (next < 0 || headersEnd < 0 || headersEnd > next) break;
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            int nameAt = headers.indexOf("name=\"");
            if (nameAt >= 0) {
                String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
                parts.put(name, Arrays.copyOfRange(body, headersEnd + 4, next - 2));
            }
            start = next;
        }
        // Any upload_preset value is accepted here, whereas Cloudinary rejects a preset that is
        // not defined for the cloud.
        if (!parts.containsKey("upload_preset")) {
            send(ex, 400, "application/json", error("Upload preset must be specified when using unsigned upload"));
        } else if (!parts.containsKey("file") || parts.get("file").length == 0) {
            send(ex, 400, "application/json", error("Missing required parameter - file"));
        } else {
            String publicId = UUID.randomUUID().toString();
            // Any cloud name in the path is accepted, unlike Cloudinary, which rejects an unknown
            // cloud; stored files live only in this object's memory.
            String filePath = "/" + cloud + "/image/upload/" + publicId + ".jpg";
            files.put(filePath, parts.get("file"));
            JsonObject json = new JsonObject();
            json.addProperty("public_id", publicId);
            json.addProperty("bytes", parts.get("file").length);
            // Format is always jpg, and the bytes are served back as image/jpeg, whatever was
            // sent; Cloudinary reports the format it detects.
            json.addProperty("format", "jpg");
            // This secure_url is plain http on localhost, while Cloudinary gives an https address.
            json.addProperty("secure_url", baseUrl() + filePath.substring(1));
            send(ex, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static byte[] error(String message) {
        JsonObject inner = new JsonObject();
        inner.addProperty("message", message);
        JsonObject e = new JsonObject();
        e.add("error", inner);
        return e.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}

// Stand-in for the Google Drive server, which cannot be had here: a small local HTTP server answering the Drive v3 requests the app's Drive client sends (files list, create by resumable upload, get, get with alt=media, delete), keeping the real bytes in memory.
package com.belrodex.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

/**
 * Files are kept in memory with the id, name, parents, size and creation time the server gave them.
 * Start it with {@link #start(int)} and point the app's DRIVE_ROOT_URL setting at {@link #rootUrl()}.
 */
public final class DriveServerStandIn {

    private static final class DriveFile {
        String id;
        String name;
        String mimeType;
        List<String> parents = new ArrayList<>();
        long createdTime;
        byte[] content = new byte[0];
    }

    private final Gson gson = new Gson();
    private final Map<String, DriveFile> files = new LinkedHashMap<>();
    /** Resumable uploads started but not yet whole, by upload id, with the bytes received so far. */
    private final Map<String, DriveFile> uploads = new HashMap<>();
    private final HttpServer server;

    private DriveServerStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Port 0 takes a free one. */
    public static DriveServerStandIn start(int port) throws IOException {
        return new DriveServerStandIn(port);
    }

    public String rootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
        String method = ex.getRequestMethod();
        byte[] body = readBody(ex);
        String fileId = path.startsWith("/drive/v3/files/") ? path.substring(16)
                : path.startsWith("/download/drive/v3/files/") ? path.substring(25) : null;

        if (method.equals("GET") && path.equals("/drive/v3/files")) {
            // "spaces" names where to look: the app data folder or the user's Drive.
            boolean appData = "appDataFolder".equals(query.get("spaces"));
            List<JsonObject> list = new ArrayList<>();
            for (DriveFile f : files.values())
                if (f.parents.contains("appDataFolder") == appData)
                    list.add(metadata(f));
            JsonObject result = new JsonObject();
            result.addProperty("kind", "drive#fileList");
            result.add("files", gson.toJsonTree(list));
            send(ex, 200, result);
        } else if (method.equals("POST") && path.equals("/upload/drive/v3/files")
                && "resumable".equals(query.get("uploadType"))) {
            // The metadata comes first; the content follows in a PUT to the Location given back.
            DriveFile f = gson.fromJson(new String(body, StandardCharsets.UTF_8), DriveFile.class);
            String uploadId = UUID.randomUUID().toString();
            uploads.put(uploadId, f);
            ex.getResponseHeaders().set("Location", rootUrl() + "upload/drive/v3/files?uploadType=resumable&upload_id=" + uploadId);
            send(ex, 200, null);
        } else if (method.equals("PUT") && path.equals("/upload/drive/v3/files") && uploads.containsKey(query.get("upload_id"))) {
            // A large file comes in parts, each with "Content-Range: bytes first-last/total" ("*/total"
            // when empty, total "*" while unknown); the client waits for 308 and the kept Range after each.
            DriveFile f = uploads.get(query.get("upload_id"));
            String range = ex.getRequestHeaders().getFirst("Content-Range");
            int first = range == null || range.startsWith("bytes */") ? f.content.length
                    : Integer.parseInt(range.substring(6, range.indexOf('-')));
            f.content = Arrays.copyOf(f.content, first + body.length);
            System.arraycopy(body, 0, f.content, first, body.length);
            String total = range == null ? String.valueOf(f.content.length) : range.substring(range.indexOf('/') + 1);
            if (total.equals("*") || Long.parseLong(total) > f.content.length) {
                if (f.content.length > 0)
                    ex.getResponseHeaders().set("Range", "bytes=0-" + (f.content.length - 1));
                send(ex, 308, null);
                return;
            }
            uploads.remove(query.get("upload_id"));
            f.id = UUID.randomUUID().toString().replace("-", "");
            f.createdTime = System.currentTimeMillis();
            if (f.mimeType == null) f.mimeType = "application/octet-stream";
            if (f.parents == null || f.parents.isEmpty()) f.parents = new ArrayList<>(List.of("root"));
            files.put(f.id, f);
            send(ex, 200, metadata(f));
        } else if (fileId != null && !files.containsKey(fileId)) {
            JsonObject error = new JsonObject();
            error.addProperty("code", 404);
            error.addProperty("message", "File not found: " + fileId + ".");
            JsonObject result = new JsonObject();
            result.add("error", error);
            send(ex, 404, result);
        } else if (fileId != null && method.equals("GET") && "media".equals(query.get("alt"))) {
            byte[] content = files.get(fileId).content;
            ex.getResponseHeaders().set("Content-Type", files.get(fileId).mimeType);
            ex.sendResponseHeaders(200, content.length == 0 ? -1 : content.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(content);
            }
        } else if (fileId != null && method.equals("GET")) {
            send(ex, 200, metadata(files.get(fileId)));
        } else if (fileId != null && method.equals("DELETE")) {
            files.remove(fileId);
            ex.sendResponseHeaders(204, -1);
            ex.close();
        } else {
            JsonObject error = new JsonObject();
            error.addProperty("code", 400);
            error.addProperty("message", "Not served by the stand-in: " + method + " " + path);
            JsonObject result = new JsonObject();
            result.add("error", error);
            send(ex, 400, result);
        }
    }

    private JsonObject metadata(DriveFile f) {
        JsonObject o = new JsonObject();
        o.addProperty("kind", "drive#file");
        o.addProperty("id", f.id);
        o.addProperty("name", f.name);
        o.addProperty("mimeType", f.mimeType);
        o.add("parents", gson.toJsonTree(f.parents));
        // Drive sends 64-bit numbers as strings.
        o.addProperty("size", String.valueOf(f.content.length));
        o.addProperty("createdTime", Instant.ofEpochMilli(f.createdTime).toString());
        return o;
    }

    private static void send(HttpExchange ex, int status, JsonObject json) throws IOException {
        if (json == null) {
            ex.sendResponseHeaders(status, -1);
            ex.close();
            return;
        }
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readBody(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        // The client gzips request bodies unless told not to.
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding")))
            in = new GZIPInputStream(in);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }
}

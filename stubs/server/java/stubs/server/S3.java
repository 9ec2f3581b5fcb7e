/*
 * Stand-in, not product code: part of the app's local test server (stubs/server). A path-style
 * object store for the AWS SDK's plain object calls: PUT, GET (with Range), HEAD and DELETE of
 * /<bucket>/<key>, plus PUT/HEAD of a bucket. Bytes are kept in memory with their Content-Type and
 * x-amz-meta-* headers; the ETag is the quoted MD5 of the bytes, as the SDK checks. Bodies sent with
 * aws-chunked signing are decoded. Multipart uploads are not offered.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class S3 {
    static final class Obj {
        byte[] data;
        String type;
        String etag;
        long modified;
        Map<String, String> meta = new LinkedHashMap<>();
    }

    private final Map<String, Map<String, Obj>> buckets = new TreeMap<>();

    S3() {
        clear();
    }

    synchronized void clear() {
        buckets.clear();
        buckets.put("zworkforce", new TreeMap<>());
        buckets.put("example-bucket", new TreeMap<>());
    }

    /** Object requests: the first path segment is a known bucket, or any PUT of /<bucket>/<key>. */
    synchronized boolean handles(String method, List<String> segs) {
        if (segs.isEmpty() || segs.get(0).equals("seed")) return false;
        return buckets.containsKey(segs.get(0)) || ("PUT".equals(method) && segs.size() >= 2);
    }

    void handle(HttpExchange ex, byte[] body) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        int slash = path.indexOf('/');
        String bucket = slash < 0 ? path : path.substring(0, slash);
        String key = slash < 0 ? "" : path.substring(slash + 1);
        String method = ex.getRequestMethod();
        ex.getResponseHeaders().set("x-amz-request-id", Store.randomHex(8));
        synchronized (this) {
            if (key.isEmpty()) {
                if ("PUT".equals(method)) buckets.putIfAbsent(bucket, new TreeMap<>());
                if ("PUT".equals(method) || "HEAD".equals(method)) { StandInServer.send(ex, 200, null, null); return; }
                error(ex, 501, "NotImplemented", "Only object requests are offered.", bucket);
                return;
            }
            Map<String, Obj> objects = buckets.computeIfAbsent(bucket, b -> new TreeMap<>());
            if ("PUT".equals(method)) {
                if (ex.getRequestURI().getRawQuery() != null && ex.getRequestURI().getRawQuery().contains("uploadId")) {
                    error(ex, 501, "NotImplemented", "Multipart uploads are not offered.", key);
                    return;
                }
                Obj o = new Obj();
                String sha = ex.getRequestHeaders().getFirst("x-amz-content-sha256");
                String enc = ex.getRequestHeaders().getFirst("Content-Encoding");
                boolean chunked = (sha != null && sha.startsWith("STREAMING-")) || (enc != null && enc.contains("aws-chunked"));
                o.data = chunked ? unchunk(body) : body;
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                o.type = type == null ? "binary/octet-stream" : type;
                o.etag = "\"" + md5(o.data) + "\"";
                o.modified = System.currentTimeMillis();
                for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
                    if (h.getKey().toLowerCase().startsWith("x-amz-meta-")) o.meta.put(h.getKey().toLowerCase(), h.getValue().get(0));
                }
                objects.put(key, o);
                ex.getResponseHeaders().set("ETag", o.etag);
                StandInServer.send(ex, 200, null, null);
                return;
            }
            Obj o = objects.get(key);
            if ("DELETE".equals(method)) {
                objects.remove(key);
                StandInServer.send(ex, 204, null, null);
                return;
            }
            if (!"GET".equals(method) && !"HEAD".equals(method)) {
                error(ex, 405, "MethodNotAllowed", "The method is not allowed here.", key);
                return;
            }
            if (o == null) {
                error(ex, 404, "NoSuchKey", "The specified key does not exist.", key);
                return;
            }
            byte[] data = o.data;
            int code = 200;
            String range = ex.getRequestHeaders().getFirst("Range");
            if (range != null && range.startsWith("bytes=") && data.length > 0) {
                String[] p = range.substring(6).split("-", -1);
                long from = p[0].isEmpty() ? Math.max(0, data.length - Long.parseLong(p[1])) : Long.parseLong(p[0]);
                long to = p[0].isEmpty() || p[1].isEmpty() ? data.length - 1 : Math.min(Long.parseLong(p[1]), data.length - 1);
                if (from >= data.length || from > to) {
                    error(ex, 416, "InvalidRange", "The requested range is not satisfiable.", key);
                    return;
                }
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
                data = Arrays.copyOfRange(data, (int) from, (int) to + 1);
                code = 206;
            }
            ex.getResponseHeaders().set("ETag", o.etag);
            ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            ex.getResponseHeaders().set("Last-Modified",
                    DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(o.modified).atZone(ZoneOffset.UTC)));
            for (Map.Entry<String, String> m : o.meta.entrySet()) ex.getResponseHeaders().set(m.getKey(), m.getValue());
            if ("HEAD".equals(method)) ex.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
            StandInServer.send(ex, code, o.type, data);
        }
    }

    /** The object stored under this key in any bucket, or whose key ends with "/" + key. */
    synchronized Obj findByKey(String key) {
        if (Json.blank(key)) return null;
        for (Map<String, Obj> objects : buckets.values()) {
            if (objects.containsKey(key)) return objects.get(key);
        }
        for (Map<String, Obj> objects : buckets.values()) {
            for (Map.Entry<String, Obj> e : objects.entrySet()) if (e.getKey().endsWith("/" + key)) return e.getValue();
        }
        return null;
    }

    synchronized List<Object> listing() {
        List<Object> out = new ArrayList<>();
        for (Map.Entry<String, Map<String, Obj>> b : buckets.entrySet()) {
            for (Map.Entry<String, Obj> e : b.getValue().entrySet()) {
                out.add(Json.obj("bucket", b.getKey(), "key", e.getKey(), "size", (long) e.getValue().data.length,
                        "contentType", e.getValue().type, "etag", e.getValue().etag));
            }
        }
        return out;
    }

    private static void error(HttpExchange ex, int code, String s3Code, String message, String resource) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + s3Code + "</Code><Message>" + message
                + "</Message><Resource>" + resource.replace("&", "&amp;").replace("<", "&lt;") + "</Resource><RequestId>"
                + Store.randomHex(8) + "</RequestId></Error>";
        StandInServer.send(ex, code, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    /** Decodes "hex-size;chunk-signature=...\r\n<bytes>\r\n" chunks up to the zero-size one. */
    static byte[] unchunk(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int p = 0;
        while (p < in.length) {
            int eol = p;
            while (eol + 1 < in.length && !(in[eol] == '\r' && in[eol + 1] == '\n')) eol++;
            String head = new String(in, p, eol - p, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(head.split(";")[0].trim(), 16);
            p = eol + 2;
            if (size == 0) break;
            out.write(in, p, Math.min(size, in.length - p));
            p += size + 2;
        }
        return out.toByteArray();
    }

    static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

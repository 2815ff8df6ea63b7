// Stand-in for the app's own HTTP backend, which can't be had here. Runs on the JDK's
// com.sun.net.httpserver, loopback only, and serves the JSON endpoints (Backend.java), the images
// it stored, placeholder images (/img/<name>.png), small HTML pages, /appupdate/updateMsg.xml and
// /requestAddress.json. Data: seed.txt beside this folder.
// In-process: Server s = Server.start(0); ... s.baseUrl() ... s.stop();
// Alone: java com.wellano.stub.server.Server [port, default 8090] [seed file]
package com.wellano.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class Server {
    private final HttpServer http;
    private final ExecutorService pool;
    private final Backend backend;

    private Server(int port, Backend backend) throws IOException {
        this.backend = backend;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend-stand-in"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", ex -> {
            try {
                serve(ex);
            } catch (Exception e) {
                e.printStackTrace();
                send(ex, 200, "application/json;charset=utf-8", Backend.fail("服务器错误：" + e));
            } finally {
                ex.close();
            }
        });
        http.start();
    }

    /** Starts on the port (0 = a free one) with the seed found by seedFile(). */
    public static Server start(int port) { return start(port, null); }

    /** Starts on the port (0 = a free one) with the given seed file (null = the default one). */
    public static Server start(int port, String seedFile) {
        try (InputStream in = seedFile != null ? new FileInputStream(seedFile) : openSeed()) {
            return new Server(port, new Backend(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The seed: system property stub.seed, else seed.txt on the class path beside this class, else stubs/server/seed.txt in the working folder or a parent of it. */
    static InputStream openSeed() throws IOException {
        if (System.getProperty("stub.seed") != null) return new FileInputStream(System.getProperty("stub.seed"));
        InputStream in = Server.class.getResourceAsStream("seed.txt");
        if (in != null) return in;
        for (File d = new File("").getAbsoluteFile(); d != null; d = d.getParentFile())
            if (new File(d, "stubs/server/seed.txt").isFile()) return new FileInputStream(new File(d, "stubs/server/seed.txt"));
        throw new IOException("seed.txt of the backend stand-in not found (set -Dstub.seed=<file>)");
    }

    public int getPort() { return http.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + getPort(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        Server s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090, args.length > 1 ? args[1] : null);
        System.out.println(s.baseUrl());
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), host = ex.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : "127.0.0.1:" + getPort());
        Backend.Req q = new Backend.Req(path);
        form(ex.getRequestURI().getRawQuery(), q);
        byte[] body = readAll(ex.getRequestBody());
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (type.startsWith("multipart/form-data") && m.find()) multipart(body, m.group(1), q);
        else form(new String(body, StandardCharsets.UTF_8), q);
        for (String c : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>()))
            for (String part : c.split(";"))
                if (part.trim().startsWith("SESSION=")) q.sessions.add(part.trim().substring(8));

        String text = null, mime = "application/json;charset=utf-8";
        byte[] bytes = null;
        synchronized (backend) {
            if (path.equals("/requestAddress.json")) text = backend.addresses();
            else if (path.endsWith(".json")) {
                text = backend.handle(q);
                if (text == null) text = Backend.fail("没有该接口：" + path);
            } else if (path.equals("/appupdate/updateMsg.xml")) {
                text = backend.updateXml();
                mime = "text/xml;charset=utf-8";
            } else if (path.endsWith(".html")) {
                text = backend.page(q);
                mime = "text/html;charset=utf-8";
            } else if (path.matches("/files/\\d+\\.\\w+")) {
                int i = Integer.parseInt(path.substring(7, path.indexOf('.'))) - 1;
                if (i < backend.files.size()) { bytes = backend.files.get(i); mime = backend.fileTypes.get(i); }
            } else if (path.matches("/img/[\\w-]+\\.png")) {
                bytes = png(path);
                mime = "image/png";
            }
        }
        if (q.newSession != null) ex.getResponseHeaders().add("Set-Cookie", "SESSION=" + q.newSession + "; Path=/");
        if (text != null) send(ex, 200, mime, text.replace("{base}", base));
        else if (bytes != null) send(ex, 200, mime, bytes);
        else send(ex, 404, "text/plain", "not found: " + path);
    }

    private static void send(HttpExchange ex, int code, String mime, String text) throws IOException {
        send(ex, code, mime, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String mime, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", mime);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Adds the pairs of an application/x-www-form-urlencoded text (or query) to the request. */
    private static void form(String text, Backend.Req q) throws IOException {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int e = pair.indexOf('=');
            String k = URLDecoder.decode(e < 0 ? pair : pair.substring(0, e), "UTF-8");
            q.params.computeIfAbsent(k, x -> new ArrayList<>()).add(e < 0 ? "" : URLDecoder.decode(pair.substring(e + 1), "UTF-8"));
        }
    }

    /** Adds the fields of a multipart/form-data body to the request; its (first) file becomes q.file. */
    private static void multipart(byte[] b, String boundary, Backend.Req q) {
        byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        for (int i = indexOf(b, sep, 0), next; i >= 0; i = next) {
            next = indexOf(b, sep, i + sep.length);
            int head = indexOf(b, blank, i);
            if (next < 0 || head < 0 || head > next) break;
            String headers = new String(b, i + sep.length, head - i - sep.length, StandardCharsets.UTF_8);
            byte[] value = Arrays.copyOfRange(b, head + 4, Math.max(head + 4, next - 2));
            Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(headers);
            if (headers.contains("filename=")) { if (q.file == null) q.file = value; }
            else if (name.find()) q.params.computeIfAbsent(name.group(1), x -> new ArrayList<>()).add(new String(value, StandardCharsets.UTF_8));
        }
    }

    private static int indexOf(byte[] b, byte[] what, int from) {
        outer:
        for (int i = Math.max(0, from); i <= b.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (b[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** A striped placeholder PNG, its colour taken from the name (seed images: banners, faces, photos). */
    static byte[] png(String name) throws IOException {
        int w = 240, h = 160, c = name.hashCode() & 0x7f7f7f | 0x303030, light = c + 0x404040;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            for (int y = 0; y < h; y++) {
                z.write(0);
                for (int x = 0; x < w; x++) {
                    int rgb = (x + y) / 24 % 2 == 0 ? c : light;
                    z.write(new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(out);
        o.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(o, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[] {8, 2, 0, 0, 0}).array());
        chunk(o, "IDAT", raw.toByteArray());
        chunk(o, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(DataOutputStream o, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        o.writeInt(data.length);
        o.write(t);
        o.write(data);
        o.writeInt((int) crc.getValue());
    }
}

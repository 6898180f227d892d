/*
 * Stand-in for the app's backend, which can't be had here. It listens on 127.0.0.1 only, takes the
 * one form field "req" that XApp posts (via util.HttpUtils) and answers from the in-memory state in
 * Backend, loaded from data.json. It also serves the pictures, the video, the web pages and the update
 * package that the data names, so nothing leaves this machine. Start it with BackendServer.start(port) in a test, or from main.
 */
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

public class BackendServer {

    /** The one address the app posts to; Conf.SERVER_URL is set to url(). */
    public static final String API_PATH = "/szpaper/api";
    private static final String DATA = "backend/data.json";

    private final HttpServer http;
    private final Backend backend;

    private BackendServer(HttpServer http, Backend backend) {
        this.http = http;
        this.backend = backend;
    }

    /** Starts a server on 127.0.0.1 at the given port, 0 for a free one. */
    public static BackendServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        String base = "http://127.0.0.1:" + http.getAddress().getPort();
        final BackendServer server = new BackendServer(http, new Backend(loadData().replace("${server}", base)));
        http.createContext(API_PATH, server::api);
        http.createContext("/img/", server::picture);
        http.createContext("/video/", server::video);
        http.createContext("/page/", server::page);
        http.createContext("/download/", server::download);
        http.start();
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + getPort() + API_PATH;
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in listening at " + server.url());
    }

    /** data.json from the classpath, else from the source tree (the working directory is the project). */
    private static String loadData() throws IOException {
        InputStream in = BackendServer.class.getClassLoader().getResourceAsStream(DATA);
        if (in != null) {
            try {
                return new String(readAll(in), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        }
        Path file = Paths.get("stubs/server", DATA);
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    private void api(HttpExchange ex) throws IOException {
        String req = null;
        for (String pair : new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && "req".equals(URLDecoder.decode(pair.substring(0, eq), "UTF-8"))) {
                req = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            }
        }
        JSONObject json = null;
        try {
            json = req == null ? null : JSON.parseObject(req);
        } catch (RuntimeException e) {
            // not JSON: answered as a bad request below
        }
        if (json == null || json.getJSONObject("header") == null) {
            reply(ex, 400, "text/plain", "expected a form field req holding {header, body}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JSONObject answer;
        synchronized (backend) {
            answer = backend.handle(json);
        }
        reply(ex, 200, "application/json; charset=UTF-8", answer.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    /** Any /img/<name>.png: a solid square whose colour follows the name, so pictures tell apart. */
    private void picture(HttpExchange ex) throws IOException {
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(ex.getRequestURI().getPath().hashCode() | 0x404040).getRGB();
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        reply(ex, 200, "image/png", png.toByteArray());
    }

    /** /page/<articleId>: the article as a web page (its source link and the side menu open these). */
    private void page(HttpExchange ex) throws IOException {
        String html;
        synchronized (backend) {
            html = backend.webPage(ex.getRequestURI().getPath().substring("/page/".length()));
        }
        if (html == null) reply(ex, 404, "text/plain", "no such page".getBytes(StandardCharsets.UTF_8));
        else reply(ex, 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** Any /video/<name>.mp4: a placeholder holding only an MP4 file-type box. */
    private void video(HttpExchange ex) throws IOException {
        byte[] ftyp = {0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0};
        reply(ex, 200, "video/mp4", ftyp);
    }

    /** Any /download/<name>: a placeholder install package of 32 KB, for the app's update download. */
    private void download(HttpExchange ex) throws IOException {
        reply(ex, 200, "application/vnd.android.package-archive", new byte[32 * 1024]);
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) {
            buf.write(chunk, 0, n);
        }
        return buf.toByteArray();
    }
}

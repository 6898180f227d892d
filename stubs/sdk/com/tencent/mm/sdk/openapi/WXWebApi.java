// Stand-in for WeChat's sign-in web API (https://api.weixin.qq.com/sns/...), which can't be reached
// here: an in-memory server on 127.0.0.1 that trades the login codes of this SDK stand-in for an
// access token and an openid, and answers the user's profile for them.
package com.tencent.mm.sdk.openapi;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A code is good once. Its openid is derived from the app and device it was issued to, so the same
 * user signs in again under the same openid. A code or token it never issued gets WeChat's error
 * JSON (errcode, errmsg).
 */
public class WXWebApi {
    public static final String HOST = "api.weixin.qq.com";
    /** Code to the app and device it was issued to. */
    private static final Map<String, String> codes = new ConcurrentHashMap<>();
    /** Access token to its openid. */
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();
    private static HttpServer server;

    /** A one-time login code for the user, as the WeChat app gets it from WeChat's server. */
    static String issueCode(String user) {
        String code = WXAPIFactory.digest(user + ":" + System.nanoTime());
        codes.put(code, user);
        return code;
    }

    /** Serves the API on 127.0.0.1 (once) and has this JVM's https requests for HOST go to it. */
    public static synchronized void start() throws IOException {
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/sns/", WXWebApi::answer);
        server.start();
        final String local = "http://127.0.0.1:" + server.getAddress().getPort();
        final URL outside = new URL("https://" + HOST + "/"); // made before the factory: it keeps the JDK's handler
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                return (HOST.equals(u.getHost()) ? new URL(local + u.getFile())
                        : new URL(outside, u.toExternalForm())).openConnection();
            }
        });
    }

    private static void answer(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String kv : query == null ? new String[0] : query.split("&")) {
            String[] p = kv.split("=", 2);
            q.put(URLDecoder.decode(p[0], "UTF-8"), p.length > 1 ? URLDecoder.decode(p[1], "UTF-8") : "");
        }
        boolean info = ex.getRequestURI().getPath().equals("/sns/userinfo");
        // Codes here stay good until used and are traded without the appid, secret or grant_type
        // that WeChat checks.
        String user = info ? null : codes.remove(String.valueOf(q.get("code")));
        String openid = info ? tokens.get(String.valueOf(q.get("access_token"))) : null;
        Map<String, Object> out = new LinkedHashMap<>();
        if (user != null) {
            String token = WXAPIFactory.digest("token:" + q.get("code"));
            openid = WXAPIFactory.digest("openid:" + user);
            // Tokens here never expire, though 7200 seconds is reported; WeChat's stop working
            // after that time.
            tokens.put(token, openid);
            out.put("access_token", token);
            out.put("expires_in", 7200);
            out.put("openid", openid);
        } else if (openid != null && openid.equals(q.get("openid"))) {
            out.put("openid", openid);
            out.put("nickname", "微信用户" + openid.substring(0, 4));
            out.put("sex", 1);
            out.put("headimgurl", "");
        } else {
            out.put("errcode", info ? 40014 : 40029);
            out.put("errmsg", info ? "invalid access_token" : "invalid code");
        }
        byte[] body = JSON.toJSONString(out).getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}

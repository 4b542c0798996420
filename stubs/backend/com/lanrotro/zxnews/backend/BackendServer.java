/*
 * Stand-in for the zxnews backend server: one in-memory HTTP server answering for every host name the app
 * uses (main API "?m=&a=", subscription API "/mobile/interface/...", the HTML pages its WebViews load and
 * the images), with the API that the app's own calls use. The app reaches it through the JVM proxy
 * settings http.proxyHost=127.0.0.1 / http.proxyPort=port(), and its https calls through https.proxyHost=127.0.0.1 /
 * https.proxyPort=tunnelPort(): a CONNECT tunnel to the same answers over TLS, with a certificate for the app's
 * https host names that keytool makes once in target/ (tls() trusts it). State lives in memory, fresh per start(), seeded
 * from stubs/backend/seed.json (read relative to the working directory: run from the project root).
 * Seeded users (password 123456): 338291 张小新, mobile 13800138000 (a live/chat moderator); 770726 李编辑,
 * mobile 13900139000 (also a moderator id); 500123 王读者, mobile 13700137000.
 * No SMS: m=user&a=check_mobile makes a random 6-digit code for the mobile, prints it on the console and
 * smsCode(mobile) returns it; m=user&a=reg and m=user&a=user_mobile_edit accept only that code.
 * Start by hand: java -cp <test classpath> com.lanrotro.zxnews.backend.BackendServer [port]  (default 8080).
 */
package com.lanrotro.zxnews.backend;

import static com.lanrotro.zxnews.backend.Api.o;

import com.lanrotro.zxnews.backend.Data.Article;
import com.lanrotro.zxnews.backend.Data.BigData;
import com.lanrotro.zxnews.backend.Data.Comment;
import com.lanrotro.zxnews.backend.Data.News;
import com.lanrotro.zxnews.backend.Data.Pic;
import com.lanrotro.zxnews.backend.Data.Topic;
import com.lanrotro.zxnews.backend.Data.User;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class BackendServer {
    private static final Pattern SUB_COMMENTS = Pattern.compile("/mobile/comment/index/id/(\\d+)/?");
    private static final Pattern IMAGE = Pattern.compile("(?i).*\\.(png|jpe?g|gif)");
    private static final Pattern PAGE = Pattern.compile("/(tu/|live/|promo/|ad/|special/|bigdata/)?(\\d+)(\\.html|/comment\\.html)");

    private static final String TLS_HOSTS = "api.news.example,api.news.m.example,api.feedhost.example,news-api.example,"
            + "api.app.example,app.newsportal.example,api.chatroom.example,dingyue.example";
    private static SSLContext tls;

    private final HttpServer http;
    private final HttpsServer https;
    private final ServerSocket tunnel;
    private final List<String> cleartext = Collections.synchronizedList(new ArrayList<>());
    private final ExecutorService pool;
    private final Data data = new Data();
    private final Api api = new Api(data);

    private BackendServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        https.setExecutor(pool);
        https.createContext("/", this::handle);
        https.start();
        tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        pool.execute(this::tunnel);
    }

    /** TLS with the stand-in's own certificate, made by keytool on first use; the app's side trusts it. */
    public static synchronized SSLContext tls() {
        if (tls != null) return tls;
        try {
            File store = new File("target/backend-tls.p12");
            if (!store.exists() && new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "backend", "-alias", "backend",
                    "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=backend stand-in",
                    "-ext", "SAN=dns:" + TLS_HOSTS.replace(",", ",dns:")).inheritIO().start().waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                ks.load(in, "backend".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "backend".toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            return tls = context;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public int tunnelPort() {
        return tunnel.getLocalPort();
    }

    /** The requests that carried a password or the login token over plain http. */
    public List<String> cleartext() {
        return new ArrayList<>(cleartext);
    }

    // CONNECT host:443 → 读完请求头，回 200，之后双向转发到 https 端口
    private void tunnel() {
        while (!tunnel.isClosed()) {
            try {
                Socket client = tunnel.accept();
                pool.execute(() -> {
                    try (Socket c = client; Socket s = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort())) {
                        InputStream in = c.getInputStream();
                        for (int n = 0, b; n < 4 && (b = in.read()) >= 0; ) n = b == '\r' || b == '\n' ? n + 1 : 0;
                        c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                        pool.execute(() -> pipe(s, c));
                        pipe(c, s);
                    } catch (IOException ignored) {
                    }
                });
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }

    // 在 127.0.0.1 的空闲端口上启动
    public static BackendServer start() {
        try {
            return new BackendServer(0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    // check_mobile 为该手机号发出的短信验证码，没有则为 null
    public String smsCode(String mobile) {
        synchronized (data) {
            return data.smsCodes.get(mobile);
        }
    }

    /** Publishes a newer client version: the version check then answers "new". */
    public void release(String version) {
        synchronized (data) {
            data.release.put("version", version);
        }
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
        try {
            tunnel.close();
        } catch (IOException ignored) {
        }
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        BackendServer server = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("zxnews backend stand-in on 127.0.0.1:" + server.port() + ", https tunnel on " + server.tunnelPort());
        Thread.currentThread().join();
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        byte[] body;
        String type;
        int code = 200;
        try {
            URI uri = ex.getRequestURI(); // 经代理时为绝对地址
            String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
            String host = uri.getHost() != null ? uri.getHost() : String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":.*", "");
            boolean post = "POST".equalsIgnoreCase(ex.getRequestMethod());
            Map<String, String> p = new HashMap<>();
            form(uri.getRawQuery(), p);
            if (post) form(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), p);
            if (!(ex instanceof HttpsExchange) && (p.containsKey("password") || p.containsKey("tokey"))) cleartext.add(String.valueOf(uri));
            Object r;
            synchronized (data) {
                r = route(host, path, p, post);
            }
            if (r instanceof byte[]) {
                body = (byte[]) r;
                type = body.length > 1 && (body[0] & 0xff) == 0xff ? "image/jpeg" : "image/png";
            } else if (r instanceof String) {
                body = ((String) r).getBytes(StandardCharsets.UTF_8);
                type = "text/html; charset=utf-8";
            } else {
                body = JSONObject.wrap(r).toString().getBytes(StandardCharsets.UTF_8);
                type = "application/json; charset=utf-8";
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            code = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            type = "text/plain; charset=utf-8";
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    // 未上传的图片地址：160x120 的纯色 PNG，颜色随地址而定，相邻的图片分得开
    private static byte[] picture(String path) {
        BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        int color = Color.HSBtoRGB((path.hashCode() & 0xffff) / 65536f, 0.4f, 0.9f);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) image.setRGB(x, y, color);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    // 合并 query 与 urlencoded 表单参数（UTF-8）
    private static void form(String s, Map<String, String> p) {
        if (s == null) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            p.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return s;
        }
    }

    // 按路径和参数分派，主机名只用来区分 "/" 页面
    private Object route(String host, String path, Map<String, String> p, boolean post) {
        if (path.startsWith("/mobile/interface/")) {
            String[] seg = path.substring("/mobile/interface/".length()).split("/");
            for (int k = 1; k + 1 < seg.length; k += 2) p.put(decode(seg[k]), decode(seg[k + 1]));
            return api.sub(seg[0], p);
        }
        Matcher m = SUB_COMMENTS.matcher(path);
        if (m.matches()) return commentsPage(true, Integer.parseInt(m.group(1)));
        if ("mobile".equals(p.get("m")) && "News".equals(p.get("c")) && "details".equals(p.get("a"))) {
            return articlePage(Api.i(p, "id", 0), p);
        }
        if (p.containsKey("m")) return api.main(p.get("m"), p.get("a"), p, post);
        if (IMAGE.matcher(path).matches()) {
            byte[] upload = data.uploads.get(path);
            return upload != null ? upload : picture(path);
        }
        return page(host, path, p);
    }

    // ---- HTML 页面（WebView 加载） ----

    private String page(String host, String path, Map<String, String> p) {
        Matcher m = PAGE.matcher(path);
        if (m.matches()) {
            String kind = m.group(1) == null ? "" : m.group(1);
            int id = Integer.parseInt(m.group(2));
            Topic t = data.topics.get(id);
            BigData b = data.bigData.get(id);
            News n = data.news.get(id);
            if (m.group(3).startsWith("/")) return commentsPage(false, id);
            if (kind.equals("special/") && t != null) {
                t.click++;
                return story(t.title, t.topic, Collections.singletonList(t.pic), 0, id, 0, t.url, p);
            }
            if (kind.equals("bigdata/") && b != null) return story(b.title, b.intro, Collections.singletonList(b.pic), 0, id, 0, b.url, p);
            if (kind.matches("|tu/|live/|promo/|ad/") && n != null) {
                n.clickCnt++;
                List<String> pics = new ArrayList<>();
                for (Pic x : n.pics) pics.add(x.url);
                if (pics.isEmpty() && !n.pic.isEmpty()) pics.add(n.pic);
                return story(n.title, n.intro, pics, data.commentCount(false, id), id, n.showType == 1 ? 1 : 0, n.url, p);
            }
            return html("页面不存在", "<p>该内容已删除</p>", null);
        }
        if (path.startsWith("/jifenguize")) {
            StringBuilder sb = new StringBuilder("<ul>");
            for (int k = 0; k < Data.SCORE_TYPES.length; k++) {
                sb.append("<li>").append(Data.SCORE_NAMES[k]).append("：每次").append(Data.SCORE_STEP[k])
                        .append("分，每日上限").append(Data.SCORE_LIMIT[k]).append("分</li>");
            }
            return html("积分规则", sb.append("</ul>").toString(), null);
        }
        if (host.startsWith("app.newsportal.")) {
            if (path.startsWith("/game")) return html("小游戏", "<p>休闲小游戏，敬请期待。</p>", null);
            User u = data.users.get(Api.i(p, "uid", 0));
            boolean in = u != null && u.tokey != null && u.tokey.equals(p.get("tokey"));
            return html("发现", (in ? "<p>" + esc(u.truename) + "，您的积分：" + u.points + "</p>" : "<p>登录后可用积分兑换礼品</p>")
                    + "<p><a href=\"/game\">小游戏</a></p><p>" + link("兑换记录", o("type", "exchange_record")) + "</p>", null);
        }
        if (host.startsWith("gonggao.")) {
            return html("站内公告", "<p>中兴新闻客户端新版上线，欢迎体验订阅号与积分商城。</p><p>积分规则调整通知：每日登录可得5积分。</p>", null);
        }
        return html("中兴新闻", "<p>" + esc(host + path) + "</p>", null);
    }

    // P1 新闻、专题、大数据正文：带 ruid 时计阅读积分，并把评论数和分享信息报给 App
    private String story(String title, String intro, List<String> pics, int count, int id, int showType, String url, Map<String, String> p) {
        StringBuilder sb = new StringBuilder("<p>" + esc(intro) + "</p>");
        for (String x : pics) sb.append("<p><img src=\"").append(x).append("\" width=\"100%\"></p>");
        User u = data.users.get(Api.i(p, "ruid", 0));
        return html(title, sb.append("<p>评论 ").append(count).append("</p>").toString(), o("pinglun", count, "news_id", id,
                "show_type", showType, "score_status", u == null ? o("status", "fail", "msg", "未登录") : data.award(u, "readNews"),
                "title", title, "intro", intro, "pic", pics.isEmpty() ? "" : pics.get(0), "url", url));
    }

    // P4 订阅文章
    private String articlePage(int id, Map<String, String> p) {
        Article ar = data.articles.get(id);
        if (ar == null) return html("页面不存在", "<p>该文章已删除</p>", null);
        ar.click++;
        int count = data.commentCount(true, id);
        String thumb = ar.thumb.isEmpty() ? "" : "<p><img src=\"" + ar.thumb + "\" width=\"100%\"></p>";
        return html(ar.title, "<p>" + esc(data.accounts.get(ar.subId).name + " " + ar.date()) + "</p>" + thumb + "<p>" + esc(ar.content)
                        + "</p><p>阅读 " + ar.click + " · 评论 " + count + "</p><p>" + link("我的兑换记录", o("type", "exchange_record")) + "</p>",
                o("type", "info", "pinglun", count, "news_id", ar.id, "show_type", 3, "title", ar.title, "intro", ar.content,
                        "pic", ar.thumb, "url", ar.url()));
    }

    // P2/P3 评论页：楼层嵌套，复制/回复/打开作者主页 通过 local_obj.sendMessage
    private String commentsPage(boolean sub, int target) {
        String title = sub ? (data.articles.containsKey(target) ? data.articles.get(target).title : "")
                : (data.news.containsKey(target) ? data.news.get(target).title : "");
        StringBuilder sb = new StringBuilder();
        for (Comment c : Data.newest(data.comments.values(), c -> c.sub == sub && c.target == target && c.parentId == 0)) thread(sb, c);
        if (sb.length() == 0) sb.append("<p>暂无评论，快来抢沙发吧</p>");
        return html("评论：" + title, sb.toString(), null);
    }

    private void thread(StringBuilder sb, Comment c) {
        User u = data.users.get(c.authorId);
        sb.append("<div style=\"margin-left:12px;border-left:1px solid #ccc;padding-left:6px\"><p>")
                .append(link(u.truename, o("type", "2", "url", u.homesite()))).append(" ").append(c.date()).append("</p><p>")
                .append(esc(c.content)).append("</p><p>").append(link("回复", o("type", "1", "parent_id", c.id))).append(" ")
                .append(link("复制", o("type", "0", "data", c.content))).append("</p>");
        for (Comment r : data.comments.values()) {
            if (r.parentId == c.id) thread(sb, r);
        }
        sb.append("</div>");
    }

    private static String link(String text, Map<String, Object> msg) {
        return "<a href=\"javascript:void(0)\" onclick=\"" + esc("send(" + JSONObject.quote(new JSONObject(msg).toString()) + ")") + "\">" + esc(text) + "</a>";
    }

    private static String html(String title, String body, Map<String, Object> msg) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
                + esc(title) + "</title><script>function send(s){if(window.local_obj)window.local_obj.sendMessage(s);}</script></head><body><h2>"
                + esc(title) + "</h2>" + body
                + (msg == null ? "" : "<script>send(" + JSONObject.quote(new JSONObject(msg).toString()) + ");</script>") + "</body></html>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }
}

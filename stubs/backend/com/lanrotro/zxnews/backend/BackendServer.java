/*
 * Stand-in for the zxnews backend server: one in-memory HTTP server answering for every host name the app
 * uses (main API "?m=&a=", subscription API "/mobile/interface/...", the HTML pages its WebViews load and
 * the images), as specified in /work/shared/gaps/backend-api.md. The app reaches it through the JVM proxy
 * settings http.proxyHost=127.0.0.1 / http.proxyPort=port(). State lives in memory, fresh per start().
 * Seeded user: mobile 13800138000, password 123456 (user_id 338291, a live/chat moderator).
 * SMS code for registration and mobile change: 666666 (after m=user&a=check_mobile for that mobile).
 */
package com.lanrotro.zxnews.backend;

import static com.lanrotro.zxnews.backend.Json.o;

import com.lanrotro.zxnews.backend.Data.Account;
import com.lanrotro.zxnews.backend.Data.Article;
import com.lanrotro.zxnews.backend.Data.BigData;
import com.lanrotro.zxnews.backend.Data.Comment;
import com.lanrotro.zxnews.backend.Data.Gift;
import com.lanrotro.zxnews.backend.Data.News;
import com.lanrotro.zxnews.backend.Data.Pic;
import com.lanrotro.zxnews.backend.Data.Topic;
import com.lanrotro.zxnews.backend.Data.User;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class BackendServer {
    private static final Pattern SUB_COMMENTS = Pattern.compile("/mobile/comment/index/id/(\\d+)/?");
    private static final Pattern IMAGE = Pattern.compile("(?i).*\\.(png|jpe?g|gif)");
    private static final Pattern PAGE = Pattern.compile("/(tu/|live/|promo/|ad/|special/|bigdata/|user/|yaoqing/|gift/|mobile/subscribe/index/id/)?(\\d+)(\\.html|/comment\\.html|/.*)?");

    private final HttpServer http;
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

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        BackendServer server = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("zxnews backend stand-in on 127.0.0.1:" + server.port());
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
                body = Json.write(r).getBytes(StandardCharsets.UTF_8);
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

    // 按路径和参数分派（backend-api.md §1），主机名只用来区分 "/" 页面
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
            return upload != null ? upload : png(path.hashCode());
        }
        return page(host, path, p);
    }

    // ---- HTML 页面（WebView 加载） ----

    private String page(String host, String path, Map<String, String> p) {
        Matcher m = PAGE.matcher(path);
        if (m.matches()) {
            String kind = m.group(1) == null ? "" : m.group(1), tail = m.group(3) == null ? "" : m.group(3);
            int id = Integer.parseInt(m.group(2));
            if (kind.matches("|tu/|live/|promo/|ad/") && tail.equals(".html")) return newsPage(id, p);
            if (kind.isEmpty() && tail.equals("/comment.html")) return commentsPage(false, id);
            if (kind.equals("special/") && data.topics.containsKey(id)) {
                Topic t = data.topics.get(id);
                t.click++;
                return html(t.title, "<p>" + esc(t.topic) + "</p><img src=\"" + t.pic + "\" width=\"100%\">",
                        o("pinglun", 0, "news_id", t.id, "show_type", 0, "score_status", readScore(p), "title", t.title,
                                "intro", t.topic, "pic", t.pic, "url", t.url));
            }
            if (kind.equals("bigdata/") && data.bigData.containsKey(id)) {
                BigData b = data.bigData.get(id);
                return html(b.title, "<p>" + esc(b.intro) + "</p><img src=\"" + b.pic + "\" width=\"100%\">",
                        o("pinglun", 0, "news_id", b.id, "show_type", 0, "score_status", readScore(p), "title", b.title,
                                "intro", b.intro, "pic", b.pic, "url", b.url));
            }
            if ((kind.equals("user/") || kind.equals("yaoqing/")) && data.users.containsKey(id)) {
                User u = data.users.get(id);
                return kind.equals("user/")
                        ? html(u.truename + "的主页", "<img src=\"" + u.icon + "\" width=\"80\"><p>" + esc(u.jobCorp + " " + u.designation)
                        + "</p><p>" + esc(u.bbsIntro) + "</p>", null)
                        : html("邀请注册", "<p>" + esc(u.truename) + "邀请您加入中兴新闻，注册即得积分。</p>", null);
            }
            if (kind.equals("gift/") && data.gifts.containsKey(id)) {
                Gift g = data.gifts.get(id);
                return html(g.name, "<p>兑换积分：" + g.score + "</p><p>兑换时间：" + g.date() + "</p>", null);
            }
            if (kind.startsWith("mobile/") && data.accounts.containsKey(id)) {
                Account a = data.accounts.get(id);
                return html(a.name, "<p>" + esc(a.subtitle) + "</p><p>订阅人数：" + a.count() + "</p>", null);
            }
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

    // P1 新闻正文：带 ruid 时计阅读积分，并回报评论数等
    private String newsPage(int id, Map<String, String> p) {
        News n = data.news.get(id);
        if (n == null) return html("页面不存在", "<p>该新闻已删除</p>", null);
        n.clickCnt++;
        int count = data.commentCount(false, id);
        StringBuilder sb = new StringBuilder("<p>" + esc(n.intro) + "</p>");
        for (Pic x : n.pics) sb.append("<p><img src=\"").append(x.url).append("\" width=\"100%\"></p>");
        if (n.pics.isEmpty() && !n.pic.isEmpty()) sb.append("<p><img src=\"").append(n.pic).append("\" width=\"100%\"></p>");
        sb.append("<p>阅读 ").append(n.clickCnt).append(" · 评论 ").append(count).append("</p>");
        return html(n.title, sb.toString(), o("pinglun", count, "news_id", n.id, "show_type", n.showType == 1 ? 1 : 0,
                "score_status", readScore(p), "title", n.title, "intro", n.intro, "pic", n.pic, "url", n.url));
    }

    private Map<String, Object> readScore(Map<String, String> p) {
        User u = data.users.get(Api.i(p, "ruid", 0));
        return u == null ? o("status", "fail", "msg", "未登录") : data.award(u, "readNews");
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
        for (Comment c : Data.newest(data.comments.values())) {
            if (c.sub == sub && c.target == target && c.parentId == 0) thread(sb, c);
        }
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
        return "<a href=\"javascript:void(0)\" onclick=\"" + esc("send(" + Json.write(Json.write(msg)) + ")") + "\">" + esc(text) + "</a>";
    }

    private static String html(String title, String body, Map<String, Object> msg) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
                + esc(title) + "</title><script>function send(s){if(window.local_obj)window.local_obj.sendMessage(s);}</script></head><body><h2>"
                + esc(title) + "</h2>" + body
                + (msg == null ? "" : "<script>send(" + Json.write(Json.write(msg)) + ");</script>") + "</body></html>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    // ---- 图片：按路径生成的 160x120 PNG（上传的图片原样返回） ----

    private static byte[] png(int seed) {
        int w = 160, h = 120, r = 60 + (seed & 0x7f), g = 60 + ((seed >> 8) & 0x7f), b = 60 + ((seed >> 16) & 0x7f);
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                for (int y = 0; y < h; y++) {
                    z.write(0); // 行过滤：None
                    boolean band = y > h / 3 && y < h * 2 / 3;
                    for (int x = 0; x < w; x++) {
                        z.write(band ? 255 - r / 3 : r);
                        z.write(band ? 255 - g / 3 : g);
                        z.write(band ? 255 - b / 3 : b);
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(out);
            o.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(o, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).array());
            chunk(o, "IDAT", raw.toByteArray());
            chunk(o, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void chunk(DataOutputStream o, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        o.writeInt(data.length);
        o.write(t);
        o.write(data);
        o.writeInt((int) crc.getValue());
    }
}

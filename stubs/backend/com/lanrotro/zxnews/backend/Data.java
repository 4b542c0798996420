// Part of the backend stand-in: its in-memory data, seeded from seed.json.
package com.lanrotro.zxnews.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

// 后端的全部内存状态和写操作，种子数据读自 seed.json；调用方持有本对象的锁
final class Data {
    static final Path SEED = Paths.get("stubs/backend/seed.json"); // 相对项目根目录
    static final String SITE = "http://news.site.example/";
    static final String IMG_HOST = "http://img.news.example";
    static final String IMG = IMG_HOST + "/pic/";
    static final String DINGYUE = "https://dingyue.example/";
    // App 里可删除直播和聊天内容的用户
    static final Set<Integer> MODERATORS = new HashSet<>(Arrays.asList(338291, 770726, 774259, 800594, 855142, 804458));
    static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    // 积分类型：每次加分 / 每日上限
    static final String[] SCORE_TYPES = {"userLogin", "shareNews", "RegTuiJia", "commentNews", "readNews", "dingyue"};
    static final String[] SCORE_NAMES = {"每日登录", "分享新闻", "推荐注册", "评论新闻", "阅读新闻", "订阅"};
    static final int[] SCORE_STEP = {5, 5, 20, 2, 1, 2};
    static final int[] SCORE_LIMIT = {5, 20, 100, 10, 10, 10};

    static class Item {
        int id;
        LocalDateTime time;
        String date() {
            return FMT.format(time);
        }
    }

    static final class User extends Item {
        String mobile, password, truename, tokey, icon;
        String designation = "", systemTitle = "", bbsIntro = "", email = "", qq = "", weixin = "", weibo = "";
        String jobCorp = "", jobIdentity = "", province = "", city = "";
        int sex, jobStatusId, companyId, points, unreadFollow;
        boolean mysite;
        String scoreDay = "";
        final Map<String, Integer> today = new HashMap<>();
        String homesite() {
            return SITE + "user/" + id;
        }
    }

    static final class Pic {
        int id;
        String url, title, intro;
    }

    // 新闻（show_type 0..6），banner=true 的只进轮播 pic_list
    static final class News extends Item {
        int cid, showType, clickCnt, views;
        String title, intro, pic, url;
        boolean banner;
        final List<Pic> pics = new ArrayList<>();
    }

    // 评论：sub=false 新闻评论（target=news_id），sub=true 订阅文章评论（target=文章 id）
    static final class Comment extends Item {
        boolean sub;
        int target, showType, parentId, authorId;
        String content;
    }

    static final class Topic extends Item {
        String title, topic, url, pic;
        int click;
    }

    static final class BigData extends Item {
        int cid;
        String title, pic, intro, url, type;
        final List<Pic> pics = new ArrayList<>();
    }

    static final class LivePost extends Item {
        int cid, userId;
        String content, pic;
    }

    static final class Chat extends Item {
        int cid, uid;
        String content;
    }

    // 动态；create_news 的 userId 是订阅号 id
    static final class Dynamic extends Item {
        int userId, dtypeId, commentId;
        String dtype, dtitle, dtext, url, img, comment = "";
        final Set<Integer> lauds = new LinkedHashSet<>();
    }

    static final class Account extends Item {
        int typeId, baseCount;
        String typeName, name, subtitle, icon, banner;
        final Set<Integer> subscribers = new LinkedHashSet<>();
        int count() {
            return baseCount + subscribers.size();
        }
    }

    static final class Article extends Item {
        int subId, click;
        String title, content, thumb;
        boolean top;
        String url() {
            return DINGYUE + "?m=mobile&c=News&a=details&id=" + id;
        }
    }

    static final class Gift extends Item {
        int userId, score;
        String name, address;
    }

    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<Integer, String> channels = new LinkedHashMap<>();
    final Map<Integer, News> news = new LinkedHashMap<>();
    final Map<Integer, Comment> comments = new LinkedHashMap<>();
    final Map<Integer, Topic> topics = new LinkedHashMap<>();
    final Map<Integer, String> bdCategories = new LinkedHashMap<>();
    final Map<Integer, BigData> bigData = new LinkedHashMap<>();
    final Map<Integer, LivePost> livePosts = new LinkedHashMap<>();
    final Map<Integer, Chat> chats = new LinkedHashMap<>();
    final Map<Integer, Dynamic> dynamics = new LinkedHashMap<>();
    final Map<Integer, Account> accounts = new LinkedHashMap<>();
    final Map<Integer, Article> articles = new LinkedHashMap<>();
    final Map<Integer, Gift> gifts = new LinkedHashMap<>();
    final List<String> feedback = new ArrayList<>();
    final Map<String, byte[]> uploads = new HashMap<>();        // 路径 -> 图片字节
    final Map<String, String> smsSessions = new HashMap<>();    // 手机号 -> session_id
    final Map<String, String> smsCodes = new HashMap<>();       // 手机号 -> 短信验证码
    final Map<Integer, String> companies = new LinkedHashMap<>();
    final Map<Integer, String> identities = new LinkedHashMap<>();
    final Map<Integer, String> provinces = new LinkedHashMap<>();
    final Map<Integer, String> cities = new LinkedHashMap<>();  // city_id = province_id * 100 + n
    List<Object> welcome;
    String about;
    // 最新发布的客户端版本：version、url、title、content
    Map<String, Object> release;
    private int seq = 100000;

    static LocalDateTime now() {
        return LocalDateTime.now().withSecond(0).withNano(0);
    }

    private static LocalDateTime ago(int minutes) {
        return now().minusMinutes(minutes);
    }

    private <T extends Item> T add(Map<Integer, T> map, T item, int id, LocalDateTime time) {
        item.id = id > 0 ? id : ++seq;
        item.time = time;
        map.put(item.id, item);
        return item;
    }

    // 满足 keep 的，最新的在前
    static <T extends Item> List<T> newest(Collection<T> items, Predicate<T> keep) {
        List<T> l = new ArrayList<>();
        for (T t : items) {
            if (keep.test(t)) l.add(t);
        }
        l.sort(Comparator.comparing((T t) -> t.time).thenComparingInt(t -> t.id).reversed());
        return l;
    }

    // ---- 写操作 ----

    User addUser(int id, String mobile, String password, String truename) {
        User u = add(users, new User(), id, now());
        u.mobile = mobile;
        u.password = password;
        u.truename = truename;
        u.icon = IMG + "avatar" + u.id + ".png";
        return u;
    }

    User userByMobile(String mobile) {
        for (User u : users.values()) {
            if (u.mobile.equals(mobile)) return u;
        }
        return null;
    }

    Comment addComment(int id, boolean sub, int target, int showType, int parentId, int authorId, String content, LocalDateTime time) {
        Comment c = add(comments, new Comment(), id, time);
        c.sub = sub;
        c.target = target;
        c.showType = showType;
        c.parentId = parentId;
        c.authorId = authorId;
        c.content = content;
        Comment parent = comments.get(parentId);
        if (parent != null && parent.authorId != authorId && users.containsKey(parent.authorId)) {
            users.get(parent.authorId).unreadFollow++;
        }
        if (parentId == 0) { // 顶层评论产生一条动态
            Dynamic d = addDynamic(authorId, sub ? "comment_dingyue" : showType == 1 ? "comment_tu_news" : "comment_news", target,
                    targetTitle(c), targetTitle(c), targetUrl(c), sub ? articles.get(target).thumb : news.get(target).pic, time);
            d.comment = content;
            d.commentId = c.id;
        }
        return c;
    }

    String targetTitle(Comment c) {
        return c.sub ? articles.get(c.target).title : news.get(c.target).title;
    }

    String targetUrl(Comment c) {
        return c.sub ? articles.get(c.target).url() : news.get(c.target).url;
    }

    int commentCount(boolean sub, int target) {
        return newest(comments.values(), c -> c.sub == sub && c.target == target).size();
    }

    // c 是否在以 rootId 为根的回复链中
    boolean inThread(Comment c, int rootId) {
        while (c != null && c.parentId != 0) {
            if (c.parentId == rootId) return true;
            c = comments.get(c.parentId);
        }
        return false;
    }

    Dynamic addDynamic(int userId, String dtype, int dtypeId, String dtitle, String dtext, String url, String img, LocalDateTime time) {
        Dynamic d = add(dynamics, new Dynamic(), 0, time);
        d.userId = userId;
        d.dtype = dtype;
        d.dtypeId = dtypeId;
        d.dtitle = dtitle;
        d.dtext = dtext;
        d.url = url;
        d.img = img;
        return d;
    }

    void setJob(User u, boolean corp, int jobId) {
        u.jobStatusId = corp ? 1 : 2;
        if (corp) {
            u.companyId = jobId;
            u.jobCorp = companies.get(jobId);
        } else {
            u.jobIdentity = identities.get(jobId);
        }
    }

    void setLocation(User u, int provinceId, int cityId) {
        u.province = provinces.get(provinceId);
        u.city = cities.get(cityId);
    }

    void subscribe(Account a, User u, LocalDateTime time) {
        a.subscribers.add(u.id);
        addDynamic(u.id, "dingyue", a.id, a.name, "订阅了「" + a.name + "」", "", a.icon, time);
    }

    LivePost addLivePost(int cid, int userId, String content, String pic, LocalDateTime time) {
        LivePost l = add(livePosts, new LivePost(), 0, time);
        l.cid = cid;
        l.userId = userId;
        l.content = content;
        l.pic = pic;
        return l;
    }

    Chat addChat(int cid, int uid, String content, LocalDateTime time) {
        Chat c = add(chats, new Chat(), 0, time);
        c.cid = cid;
        c.uid = uid;
        c.content = content;
        return c;
    }

    String saveUpload(byte[] bytes) {
        String path = "/upload/" + (++seq) + ".jpg";
        uploads.put(path, bytes);
        return IMG_HOST + path;
    }

    // 按类型加积分，返回 score_status
    Map<String, Object> award(User u, String type) {
        int i = Arrays.asList(SCORE_TYPES).indexOf(type);
        String day = LocalDate.now().toString();
        if (!day.equals(u.scoreDay)) {
            u.scoreDay = day;
            u.today.clear();
        }
        int got = u.today.getOrDefault(type, 0);
        if (got >= SCORE_LIMIT[i]) {
            return Api.o("status", "fail", "msg", "今日" + SCORE_NAMES[i] + "积分已达上限");
        }
        int step = Math.min(SCORE_STEP[i], SCORE_LIMIT[i] - got);
        u.today.put(type, got + step);
        u.points += step;
        return Api.o("status", "success", "msg", SCORE_NAMES[i] + "，积分+" + step);
    }

    int todayScore(User u, String type) {
        return LocalDate.now().toString().equals(u.scoreDay) ? u.today.getOrDefault(type, 0) : 0;
    }

    // ---- 种子数据（seed.json） ----

    Data() {
        Map<String, Object> s;
        try {
            s = map(plain(new JSONObject(new String(Files.readAllBytes(SEED), StandardCharsets.UTF_8))));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("seed data " + SEED.toAbsolutePath(), e);
        }
        List<Object> l = list(s, "companies");
        for (int i = 0; i < l.size(); i++) companies.put(i + 1, (String) l.get(i));
        l = list(s, "identities");
        for (int i = 0; i < l.size(); i++) identities.put(i + 1, (String) l.get(i));
        l = list(s, "regions");
        for (int i = 0; i < l.size(); i++) {
            List<Object> r = list(l.get(i));
            provinces.put(i + 1, (String) r.get(0));
            for (int j = 1; j < r.size(); j++) cities.put((i + 1) * 100 + j, (String) r.get(j));
        }
        for (Map<String, Object> r : rows(s, "users")) {
            User u = addUser(num(r, "id"), str(r, "mobile"), str(r, "password"), str(r, "truename"));
            if (r.containsKey("company")) setJob(u, true, num(r, "company"));
            if (r.containsKey("identity")) setJob(u, false, num(r, "identity"));
            if (r.containsKey("province")) setLocation(u, num(r, "province"), num(r, "city"));
            u.sex = num(r, "sex");
            u.designation = str(r, "designation");
            u.systemTitle = str(r, "system_title");
            u.bbsIntro = str(r, "bbs_intro");
            u.email = str(r, "email");
            u.mysite = Boolean.TRUE.equals(r.get("vip"));
            u.points = num(r, "points");
        }
        welcome = list(s, "welcome");
        about = str(s, "about");
        release = map(s.get("release"));

        // 频道新闻：第 k 条（k=1 最新）id = 频道*1000+k，类型按 news_types 循环；轮播 id = 频道*1000+91..
        List<Object> headings = list(s, "headings"), prefix = list(s, "title_prefix");
        List<Object> types = list(s, "news_types"), bannerTypes = list(s, "banner_types");
        List<Map<String, Object>> ch = rows(s, "channels");
        for (int ci = 0; ci < ch.size(); ci++) {
            int cid = ci + 1;
            String name = str(ch.get(ci), "name");
            channels.put(cid, name);
            for (int b = 0; b < bannerTypes.size(); b++) {
                int t = ((Number) bannerTypes.get(b)).intValue();
                News n = addNews(cid * 1000 + 91 + b, cid, t, name + "头条：" + headings.get((b + 2) % headings.size()), ago(30 + b));
                n.banner = true;
                if (t == 1) n.url = ""; // 轮播图集走原生图集页
            }
            for (int k = 0; k < num(ch.get(ci), "news"); k++) {
                int t = ((Number) types.get(k % types.size())).intValue();
                News n = addNews(cid * 1000 + k + 1, cid, t, prefix.get(t) + name + headings.get(k % headings.size()) + "（" + (k + 1) + "）",
                        ago(k * 47 + ci * 7 + 60));
                if (t == 1 && k % 4 == 1) n.url = ""; // 部分图集走原生图集页
            }
        }
        for (Map<String, Object> r : rows(s, "lives")) {
            News n = addNews(num(r, "id"), num(r, "channel"), 2, str(r, "title"), ago(num(r, "ago")));
            for (Map<String, Object> x : rows(r, "posts")) {
                addLivePost(n.id, num(x, "user"), str(x, "content"), img(str(x, "pic")), ago(num(x, "ago")));
            }
            for (Map<String, Object> x : rows(r, "chat")) addChat(n.id, num(x, "user"), str(x, "content"), ago(num(x, "ago")));
        }
        for (int k = num(s, "topics"); k >= 1; k--) {
            String h = (String) headings.get(k % headings.size());
            Topic t = add(topics, new Topic(), k, ago(k * 300));
            t.title = "专题：" + h + "系列之" + k;
            t.topic = "围绕" + h + "的系列报道。";
            t.url = SITE + "special/" + t.id + ".html";
            t.pic = IMG + "special" + t.id + ".png";
            t.click = 100 + k * 13;
        }
        // 大数据：第 k 条 id = 分类*100+k，前 news 条为 news，其余为 book（book_pages 页）
        for (Map<String, Object> r : rows(s, "bigdata")) {
            int cid = num(r, "id");
            String title = str(r, "title");
            bdCategories.put(cid, title);
            for (int k = 1; k <= num(r, "items"); k++) {
                BigData b = add(bigData, new BigData(), cid * 100 + k, ago(k * 500 + cid));
                b.cid = cid;
                b.type = k <= num(r, "news") ? "news" : "book";
                b.title = title + ("book".equals(b.type) ? "《行业观察" + k + "》" : "：第" + k + "期");
                b.pic = IMG + "bd" + b.id + ".png";
                b.intro = title + "简介 " + k;
                b.url = SITE + "bigdata/" + b.id + ".html";
                if ("news".equals(b.type)) b.pics.add(pic(b.pic, "默认标题", "默认文字"));
                for (int j = 1; "book".equals(b.type) && j <= num(s, "book_pages"); j++) {
                    b.pics.add(pic(IMG + "bd" + b.id + "_" + j + ".png", j == 1 ? "封面" : "默认标题", j == 1 ? "默认文字" : "第" + j + "页"));
                }
            }
        }
        // 订阅号：第 k 篇（k=1 最新）id = 订阅号*100+k，最新两篇为推荐阅读
        for (Map<String, Object> r : rows(s, "accounts")) {
            Account a = add(accounts, new Account(), num(r, "id"), ago(100000));
            a.typeId = num(r, "type");
            a.typeName = str(r, "type_name");
            a.name = str(r, "name");
            a.subtitle = str(r, "subtitle");
            a.icon = IMG + "sub" + a.id + ".png";
            a.banner = IMG + "subbanner" + a.id + ".png";
            a.baseCount = num(r, "readers");
            for (int k = num(r, "articles"); k >= 1; k--) {
                String h = (String) headings.get(k % headings.size());
                Article ar = add(articles, new Article(), a.id * 100 + k, ago(k * 180 + a.id * 11));
                ar.subId = a.id;
                ar.title = a.name + "：" + h + "第" + k + "篇";
                ar.content = a.subtitle + "。本期内容摘要 " + k + "。";
                ar.thumb = k % 3 == 0 ? "" : IMG + "art" + ar.id + ".png";
                ar.click = 50 + k * 7;
                ar.top = k <= 2;
            }
            for (Object uid : list(r, "subscribed_by")) a.subscribers.add(((Number) uid).intValue());
        }
        // 动态、评论（顶层评论自带动态）、带动态的订阅、兑换记录
        for (Map<String, Object> r : rows(s, "feed")) {
            Article ar = articles.get(num(r, "article"));
            Dynamic d = ar != null ? addDynamic(ar.subId, "create_news", ar.id, ar.title, ar.content, ar.url(), ar.thumb, ar.time)
                    : addDynamic(num(r, "user"), str(r, "dtype"), 0, str(r, "title"), str(r, "text"), str(r, "url"), img(str(r, "img")), ago(num(r, "ago")));
            for (Object uid : list(r, "lauds")) d.lauds.add(((Number) uid).intValue());
        }
        for (Map<String, Object> r : rows(s, "comments")) {
            boolean sub = r.containsKey("article");
            int target = num(r, sub ? "article" : "news");
            Comment c = addComment(num(r, "id"), sub, target, sub ? 3 : news.get(target).showType == 1 ? 1 : 0, num(r, "parent"),
                    num(r, "user"), str(r, "content"), ago(num(r, "ago")));
            for (Object uid : list(r, "lauds")) dynamicOfComment(c.id).lauds.add(((Number) uid).intValue());
        }
        for (Map<String, Object> r : rows(s, "subscriptions")) {
            subscribe(accounts.get(num(r, "account")), users.get(num(r, "user")), ago(num(r, "ago")));
        }
        for (Map<String, Object> r : rows(s, "gifts")) {
            Gift g = add(gifts, new Gift(), num(r, "id"), ago(num(r, "ago")));
            g.userId = num(r, "user");
            g.name = str(r, "name");
            g.score = num(r, "score");
            g.address = str(r, "address");
        }
    }

    // org.json 读出的值：对象 -> LinkedHashMap，数组 -> ArrayList
    private static Object plain(Object v) {
        if (v instanceof JSONArray) {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) v).length(); i++) l.add(plain(((JSONArray) v).opt(i)));
            return l;
        }
        if (!(v instanceof JSONObject)) return v;
        Map<String, Object> m = new LinkedHashMap<>();
        for (Iterator<String> k = ((JSONObject) v).keys(); k.hasNext(); ) {
            String key = k.next();
            m.put(key, plain(((JSONObject) v).opt(key)));
        }
        return m;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object v) {
        return (Map<String, Object>) v;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object v) {
        return v == null ? Collections.emptyList() : (List<Object>) v;
    }

    private static List<Object> list(Map<String, Object> m, String k) {
        return list(m.get(k));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rows(Map<String, Object> m, String k) {
        return (List<Map<String, Object>>) (List<?>) list(m, k);
    }

    private static int num(Map<String, Object> m, String k) {
        Object v = m.get(k);
        return v == null ? 0 : ((Number) v).intValue();
    }

    private static String str(Map<String, Object> m, String k) {
        Object v = m.get(k);
        return v == null ? "" : (String) v;
    }

    private static String img(String name) {
        return name.isEmpty() ? "" : IMG + name;
    }

    private News addNews(int id, int cid, int type, String title, LocalDateTime time) {
        News n = add(news, new News(), id, time);
        n.cid = cid;
        n.showType = type;
        n.title = title;
        n.intro = title + "。摘要：详情请点击查看。";
        n.pic = type == 6 ? "" : IMG + "n" + n.id + ".png";
        String[] dirs = {"", "tu/", "live/", "promo/"};
        n.url = SITE + (type < dirs.length ? dirs[type] : "ad/") + n.id + ".html";
        n.clickCnt = 100 + n.id % 97;
        n.views = 10 + n.id % 31;
        if (type == 1 || type == 4) {
            for (int j = 1; j <= 4; j++) {
                n.pics.add(pic(IMG + "n" + n.id + "_" + j + ".png", j == 2 ? "默认标题" : "图" + j, j == 2 ? "默认文字" : title + " 图" + j));
            }
        }
        return n;
    }

    private Pic pic(String url, String title, String intro) {
        Pic p = new Pic();
        p.id = ++seq;
        p.url = url;
        p.title = title;
        p.intro = intro;
        return p;
    }

    Dynamic dynamicOfComment(int commentId) {
        for (Dynamic d : dynamics.values()) {
            if (d.commentId == commentId && d.dtype.startsWith("comment_")) return d;
        }
        return null;
    }
}

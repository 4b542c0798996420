package com.lanrotro.zxnews.backend;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// 后端的全部内存状态、种子数据和写操作；调用方持有本对象的锁
final class Data {
    static final String SITE = "http://news.site.example/";
    static final String IMG_HOST = "http://img.news.example";
    static final String IMG = IMG_HOST + "/pic/";
    static final String DINGYUE = "http://dingyue.example/";
    // 固定短信验证码（注册、换绑手机）
    static final String SMS_CODE = "666666";
    // 种子用户：手机号 13800138000，密码 123456（user_id 338291，属于可删除直播/聊天的管理员）
    static final int SEED_USER = 338291;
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
        int sex, jobStatusId, companyId, jobIdentityId, provinceId, cityId, points, unreadFollow;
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
    final Map<Integer, String> companies = new LinkedHashMap<>();
    final Map<Integer, String> identities = new LinkedHashMap<>();
    final Map<Integer, String> provinces = new LinkedHashMap<>();
    final Map<Integer, String> cities = new LinkedHashMap<>();  // city_id = province_id * 100 + n
    private int seq = 1000;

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

    // 最新的在前
    static <T extends Item> List<T> newest(Collection<T> items) {
        List<T> l = new ArrayList<>(items);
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

    Comment addComment(boolean sub, int target, int showType, int parentId, int authorId, String content, LocalDateTime time) {
        Comment c = add(comments, new Comment(), 0, time);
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
            Dynamic d = add(dynamics, new Dynamic(), 0, time);
            d.userId = authorId;
            d.dtype = sub ? "comment_dingyue" : (showType == 1 ? "comment_tu_news" : "comment_news");
            d.dtypeId = target;
            d.dtitle = targetTitle(c);
            d.dtext = d.dtitle;
            d.url = targetUrl(c);
            d.img = sub ? articles.get(target).thumb : news.get(target).pic;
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
        int n = 0;
        for (Comment c : comments.values()) {
            if (c.sub == sub && c.target == target) n++;
        }
        return n;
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
            return Json.o("status", "fail", "msg", "今日" + SCORE_NAMES[i] + "积分已达上限");
        }
        int step = Math.min(SCORE_STEP[i], SCORE_LIMIT[i] - got);
        u.today.put(type, got + step);
        u.points += step;
        return Json.o("status", "success", "msg", SCORE_NAMES[i] + "，积分+" + step);
    }

    int todayScore(User u, String type) {
        return LocalDate.now().toString().equals(u.scoreDay) ? u.today.getOrDefault(type, 0) : 0;
    }

    // ---- 种子数据 ----

    Data() {
        String[] corp = {"中兴通讯", "新华书店", "长城汽车", "华夏银行", "蓝天科技"};
        for (int i = 0; i < corp.length; i++) companies.put(i + 1, corp[i]);
        String[] ident = {"家属", "合作伙伴", "校友", "其他"};
        for (int i = 0; i < ident.length; i++) identities.put(i + 1, ident[i]);
        String[][] region = {{"北京", "东城区", "西城区", "海淀区"}, {"上海", "黄浦区", "浦东新区"},
                {"广东", "广州", "深圳", "珠海"}, {"浙江", "杭州", "宁波"}, {"四川", "成都", "绵阳"}};
        for (int i = 0; i < region.length; i++) {
            provinces.put(i + 1, region[i][0]);
            for (int j = 1; j < region[i].length; j++) cities.put((i + 1) * 100 + j, region[i][j]);
        }

        User me = addUser(SEED_USER, "13800138000", "123456", "张小新");
        me.jobStatusId = 1;
        me.companyId = 1;
        me.jobCorp = companies.get(1);
        me.provinceId = 3;
        me.province = "广东";
        me.cityId = 302;
        me.city = "深圳";
        me.designation = "记者";
        me.systemTitle = "主任记者";
        me.bbsIntro = "关注通信行业。";
        me.email = "zhangxx@mail.example";
        me.mysite = true;
        me.points = 860;
        User editor = addUser(770726, "13900139000", "123456", "李编辑");
        editor.jobStatusId = 1;
        editor.companyId = 2;
        editor.jobCorp = companies.get(2);
        User reader = addUser(500123, "13700137000", "123456", "王读者");
        reader.jobStatusId = 2;
        reader.jobIdentityId = 3;
        reader.jobIdentity = identities.get(3);
        reader.sex = 1;

        String[] ch = {"推荐", "要闻", "财经", "科技", "体育", "娱乐", "汽车", "房产", "教育", "健康", "旅游", "军事"};
        String[] topicsOf = {"政策解读", "一线观察", "深度报道", "数据速览", "现场直击", "专家访谈", "热点追踪", "图说新闻", "评论", "简讯"};
        int[] types = {0, 1, 0, 4, 0, 5, 0, 3, 0, 6, 0, 1};
        for (int ci = 0; ci < ch.length; ci++) {
            int cid = ci + 1;
            channels.put(cid, ch[ci]);
            for (int b = 0; b < 3; b++) { // 轮播：文章、外链、图集
                News n = addNews(cid, b == 0 ? 0 : b == 1 ? 3 : 1, ch[ci] + "头条：" + topicsOf[b + 2], ago(30 + b));
                n.banner = true;
                if (b == 2) n.url = "";
            }
            int count = cid == 1 ? 26 : 8;
            for (int k = count - 1; k >= 0; k--) {
                int t = types[k % types.length];
                String prefix = t == 4 ? "推广：" : t == 5 ? "广告：" : t == 6 ? "广告：" : t == 3 ? "专题：" : "";
                News n = addNews(cid, t, prefix + ch[ci] + topicsOf[k % topicsOf.length] + "（" + (k + 1) + "）", ago(k * 47 + ci * 7 + 60));
                if (t == 1 && k % 4 == 1) n.url = ""; // 部分图集走原生图集页
            }
        }
        for (int live = 34; live <= 35; live++) {
            News n = new News();
            add(news, n, live, ago(live == 34 ? 20 : 300));
            n.cid = live == 34 ? 1 : 2;
            n.showType = 2;
            n.title = live == 34 ? "直播：中兴新闻客户端发布会" : "直播：年度行业峰会";
            n.intro = "图文直播进行中";
            n.pic = IMG + "live" + live + ".png";
            n.url = SITE + "live/" + live + ".html";
        }
        for (int k = 24; k >= 1; k--) {
            Topic t = add(topics, new Topic(), 0, ago(k * 300));
            t.title = "专题：" + topicsOf[k % topicsOf.length] + "系列之" + k;
            t.topic = "围绕" + topicsOf[k % topicsOf.length] + "的系列报道。";
            t.url = SITE + "special/" + t.id + ".html";
            t.pic = IMG + "special" + t.id + ".png";
            t.click = 100 + k * 13;
        }
        bdCategories.put(67, "行业报告");
        bdCategories.put(68, "数据新闻");
        bdCategories.put(74, "电子书");
        int[][] bdPlan = {{67, 22, 0}, {68, 8, 0}, {74, 12, 2}}; // cid, 数量, 其中 news 条数（其余为 book）
        for (int[] plan : bdPlan) {
            for (int k = plan[1]; k >= 1; k--) {
                BigData b = add(bigData, new BigData(), 0, ago(k * 500 + plan[0]));
                b.cid = plan[0];
                b.type = plan[0] == 74 && k > plan[2] ? "book" : "news";
                b.title = bdCategories.get(plan[0]) + ("book".equals(b.type) ? "《行业观察" + k + "》" : "：第" + k + "期");
                b.pic = IMG + "bd" + b.id + ".png";
                b.intro = bdCategories.get(plan[0]) + "简介 " + k;
                b.url = SITE + "bigdata/" + b.id + ".html";
                if ("book".equals(b.type)) {
                    for (int j = 1; j <= 4; j++) b.pics.add(pic(IMG + "bd" + b.id + "_" + j + ".png", j == 1 ? "封面" : "默认标题", j == 1 ? "默认文字" : "第" + j + "页"));
                }
            }
        }

        String[][] acc = {{"1", "媒体", "中兴新闻", "企业新闻第一时间发布"}, {"1", "媒体", "科技前沿", "每天一篇科技解读"},
                {"2", "企业", "蓝天科技", "蓝天科技官方订阅号"}, {"2", "企业", "华夏银行", "理财与服务资讯"},
                {"3", "个人", "老王说财经", "用大白话讲财经"}, {"3", "个人", "旅行日记", "走走看看"}};
        for (int i = 0; i < acc.length; i++) {
            Account a = add(accounts, new Account(), i + 1, ago(100000));
            a.typeId = Integer.parseInt(acc[i][0]);
            a.typeName = acc[i][1];
            a.name = acc[i][2];
            a.subtitle = acc[i][3];
            a.icon = IMG + "sub" + a.id + ".png";
            a.banner = IMG + "subbanner" + a.id + ".png";
            a.baseCount = 1200 - i * 150;
            int count = i == 0 ? 25 : 4;
            for (int k = count; k >= 1; k--) {
                Article ar = add(articles, new Article(), 0, ago(k * 180 + i * 11));
                ar.subId = a.id;
                ar.title = a.name + "：" + topicsOf[k % topicsOf.length] + "第" + k + "篇";
                ar.content = a.subtitle + "。本期内容摘要 " + k + "。";
                ar.thumb = k % 3 == 0 ? "" : IMG + "art" + ar.id + ".png";
                ar.click = 50 + k * 7;
                ar.top = k <= 2;
            }
        }
        accounts.get(1).subscribers.add(SEED_USER);
        accounts.get(3).subscribers.add(SEED_USER);
        accounts.get(1).subscribers.add(editor.id);

        // 直播与聊天室
        addLivePost(34, editor.id, "发布会即将开始，请大家关注。", "", ago(18));
        addLivePost(34, editor.id, "嘉宾入场。", IMG + "livepic1.png", ago(15));
        addLivePost(34, me.id, "新版客户端支持订阅号和积分。", "", ago(10));
        addLivePost(35, editor.id, "峰会开幕。", IMG + "livepic2.png", ago(290));
        addChat(34, reader.id, "期待新版本！", ago(16));
        addChat(34, editor.id, "欢迎大家提问。", ago(14));
        addChat(34, me.id, "直播画面很清楚。", ago(12));

        // 动态与评论（按时间顺序）
        Dynamic vip = addDynamic(editor.id, "vip", 0, "VIP会员", "成为了中兴新闻VIP会员", SITE + "vip/" + editor.id, "", ago(400));
        vip.lauds.add(reader.id);
        for (int sid = 2; sid >= 1; sid--) {
            Article latest = newest(articlesOf(sid)).get(0);
            addDynamic(sid, "create_news", latest.id, latest.title, latest.content, latest.url(), latest.thumb, latest.time);
        }
        List<News> headlines = newest(newsOf(1, false));
        News n0 = first(headlines, 0), n1 = first(headlines, 1);
        addComment(false, n0.id, 0, 0, reader.id, "这篇报道很及时。", ago(9));
        Comment mine = addComment(false, n0.id, 0, 0, me.id, "数据很详实，点赞！", ago(8));
        addComment(false, n0.id, 0, mine.id, editor.id, "谢谢支持，后续还有跟进报道。", ago(7));
        dynamicOfComment(mine.id).lauds.add(editor.id);
        addComment(false, n1.id, 1, 0, editor.id, "图片拍得真好。", ago(6));
        Article a1 = newest(articlesOf(1)).get(0);
        addComment(true, a1.id, 0, 0, reader.id, "支持中兴新闻！", ago(5));
        subscribe(accounts.get(2), reader, ago(4));

        String[][] gift = {{"保温杯", "300", "2000"}, {"充电宝", "500", "1000"}, {"电影票", "200", "300"}};
        for (String[] g : gift) {
            Gift r = add(gifts, new Gift(), 0, ago(Integer.parseInt(g[2])));
            r.userId = SEED_USER;
            r.name = g[0];
            r.score = Integer.parseInt(g[1]);
            r.address = "广东省深圳市南山区科技园";
        }
    }

    private News addNews(int cid, int type, String title, LocalDateTime time) {
        News n = add(news, new News(), 0, time);
        n.cid = cid;
        n.showType = type;
        n.title = title;
        n.intro = title + "。摘要：详情请点击查看。";
        n.pic = type == 6 ? "" : IMG + "n" + n.id + ".png";
        n.url = type == 0 ? SITE + n.id + ".html" : type == 1 ? SITE + "tu/" + n.id + ".html"
                : type == 3 ? SITE + "promo/" + n.id + ".html" : SITE + "ad/" + n.id + ".html";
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

    private static News first(List<News> l, int type) {
        for (News n : l) {
            if (n.showType == type) return n;
        }
        return null;
    }

    // 频道新闻（banner=true 取轮播，否则取列表）
    List<News> newsOf(int cid, boolean banner) {
        List<News> l = new ArrayList<>();
        for (News n : news.values()) {
            if (n.cid == cid && n.banner == banner) l.add(n);
        }
        return l;
    }

    List<Article> articlesOf(int sid) {
        List<Article> l = new ArrayList<>();
        for (Article a : articles.values()) {
            if (a.subId == sid) l.add(a);
        }
        return l;
    }

    Dynamic dynamicOfComment(int commentId) {
        for (Dynamic d : dynamics.values()) {
            if (d.commentId == commentId && d.dtype.startsWith("comment_")) return d;
        }
        return null;
    }
}

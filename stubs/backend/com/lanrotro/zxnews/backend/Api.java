// Part of the backend stand-in: the JSON API's answers.
package com.lanrotro.zxnews.backend;

import com.lanrotro.zxnews.backend.Data.Account;
import com.lanrotro.zxnews.backend.Data.Article;
import com.lanrotro.zxnews.backend.Data.BigData;
import com.lanrotro.zxnews.backend.Data.Chat;
import com.lanrotro.zxnews.backend.Data.Comment;
import com.lanrotro.zxnews.backend.Data.Dynamic;
import com.lanrotro.zxnews.backend.Data.Gift;
import com.lanrotro.zxnews.backend.Data.LivePost;
import com.lanrotro.zxnews.backend.Data.News;
import com.lanrotro.zxnews.backend.Data.Pic;
import com.lanrotro.zxnews.backend.Data.Topic;
import com.lanrotro.zxnews.backend.Data.User;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// JSON 接口：主接口 ?m=&a= 和订阅接口 /mobile/interface/<action>
final class Api {
    private static final SecureRandom RANDOM = new SecureRandom();
    private final Data d;

    Api(Data d) {
        this.d = d;
    }

    // ---- 小工具 ----

    // o("k1", v1, "k2", v2, ...) 按顺序构造对象
    static Map<String, Object> o(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static List<Object> list() {
        return new ArrayList<>();
    }

    static String s(Map<String, String> p, String k) {
        String v = p.get(k);
        return v == null ? "" : v.trim();
    }

    static int i(Map<String, String> p, String k, int def) {
        try {
            return Integer.parseInt(s(p, k));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static Map<String, Object> ok(String msg) {
        return o("status", "success", "msg", msg);
    }

    private static Map<String, Object> fail(String msg) {
        return o("status", "fail", "msg", msg);
    }

    private static Map<String, Object> fail(String msg, int code) {
        return o("status", "fail", "msg", msg, "code", code);
    }

    static String token() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    // p 从 1 开始，num 缺省 20；越界返回空页
    static <T> List<T> page(List<T> all, Map<String, String> p) {
        int pg = Math.max(1, i(p, "p", 1));
        int num = i(p, "num", 20);
        if (num <= 0) num = 20;
        long from = (long) (pg - 1) * num;
        if (from >= all.size()) return Collections.emptyList();
        return all.subList((int) from, (int) Math.min(all.size(), from + num));
    }

    private User user(Map<String, String> p, String key) {
        return d.users.get(i(p, key, 0));
    }

    // 校验 tokey；失败返回 null
    private User authed(Map<String, String> p, String key) {
        User u = user(p, key);
        return u != null && u.tokey != null && u.tokey.equals(s(p, "tokey")) ? u : null;
    }

    private static final String RELOGIN = "登录已失效，请重新登录";

    // ---- 主接口 ----

    Object main(String m, String a, Map<String, String> p, boolean post) {
        switch (m + "/" + (a == null ? "" : a)) {
            case "login/": return login(p);
            case "user/check_mobile": return checkMobile(p);
            case "user/reg": return reg(p);
            case "user/company_list": return pairs(d.companies, "id", "title");
            case "user/identity_list": return pairs(d.identities, "id", "title");
            case "user/logout": {
                User u = user(p, "user_id");
                if (u != null) u.tokey = null;
                return ok("已退出登录");
            }
            case "user/user_detail": {
                User u = post ? authed(p, "user_id") : user(p, "user_id");
                if (u == null) return post ? fail(RELOGIN, 101) : fail("用户不存在");
                return detail(u);
            }
            case "user/user_contact": {
                User u = user(p, "user_id");
                if (u == null) return fail("用户不存在");
                return o("status", "success", "mobile", u.mobile, "email", u.email, "qq", u.qq, "weixin", u.weixin, "weibo", u.weibo);
            }
            case "user/update_info": return updateInfo(p);
            case "user/update_job_corp":
            case "user/update_job_identity": return updateJob(p, a.endsWith("corp"));
            case "user/province": return pairs(d.provinces, "province_id", "topic");
            case "user/city": {
                Map<Integer, String> cities = new LinkedHashMap<>(d.cities);
                cities.keySet().removeIf(id -> id / 100 != i(p, "province_id", -1)); // city_id = province_id * 100 + n
                return pairs(cities, "city_id", "topic");
            }
            case "user/location": {
                User u = authed(p, "user_id");
                if (u == null) return fail(RELOGIN, 101);
                int pid = i(p, "province_id", 0), cid = i(p, "city_id", 0);
                if (!d.provinces.containsKey(pid) || !d.cities.containsKey(cid) || cid / 100 != pid) return fail("地区选择有误");
                d.setLocation(u, pid, cid);
                return ok("修改成功");
            }
            case "user/user_mobile_edit": return mobileEdit(p);
            case "user/update_pass": return updatePass(p);
            case "user/get_invited_content": {
                User u = authed(p, "user_id");
                if (u == null) return fail(RELOGIN, 101);
                return o("status", "success", "data", o("title", "邀请好友加入中兴新闻",
                        "content", u.truename + "邀请您使用中兴新闻客户端，注册即得积分。",
                        "invited_url", Data.SITE + "yaoqing/" + u.id, "score", 20));
            }

            case "index/welcome": return d.welcome;
            case "index/about": return o("content", d.about);
            case "index/feedback": {
                if (s(p, "content").isEmpty()) return fail("反馈内容不能为空");
                d.feedback.add(s(p, "content"));
                return ok("感谢您的反馈");
            }
            case "index/version": {
                Map<String, Object> r = d.release;
                if (r.get("version").equals(s(p, "version"))) return o("status", "latest", "url", "", "msg", "已是最新版本");
                return o("status", "new", "url", r.get("url"), "title", r.get("title"), "content", r.get("content"), "msg", "发现新版本");
            }
            case "index/upload_icon_byte":
            case "index/upload_photo_byte": {
                User u = authed(p, "user_id");
                if (u == null) return fail(RELOGIN, 101);
                byte[] img = image(p.get("file"));
                if (img == null) return fail("图片格式错误", 102);
                String url = d.saveUpload(img);
                if (a.equals("upload_photo_byte")) return o("status", "success", "msg", "上传成功", "path", url);
                u.icon = url;
                return ok("头像上传成功");
            }

            case "news/category": return pairs(d.channels, "class_id", "class_name");
            case "news/category_news_list": {
                int cid = i(p, "cid", 0);
                List<Object> banners = list(), items = list();
                if (i(p, "p", 1) <= 1) {
                    for (News n : Data.newest(d.news.values(), n -> n.cid == cid && n.banner)) banners.add(newsItem(n));
                }
                for (News n : page(Data.newest(d.news.values(), n -> n.cid == cid && !n.banner), p)) items.add(newsItem(n));
                return o("pic_list", banners, "news_list", items);
            }
            case "news/picnews_list": {
                List<Object> l = list();
                for (News n : page(Data.newest(d.news.values(), n -> n.showType == 1 && !n.banner), p)) {
                    l.add(o("news_id", n.id, "title", n.title, "pic", n.pic, "url", n.url, "intro", n.intro,
                            "replys", "" + d.commentCount(false, n.id), "nums", n.pics.size(), "views", "" + n.views, "show_type", 1));
                }
                return o("data", l);
            }
            case "news/picnews": {
                News n = d.news.get(i(p, "news_id", 0));
                if (n == null || n.pics.isEmpty()) return fail("图集不存在");
                return gallery(n.title, n.intro, n.pics, n.id);
            }
            case "news/bigdata_images": {
                BigData b = d.bigData.get(i(p, "news_id", 0));
                if (b == null) return fail("图集不存在");
                return gallery(b.title, b.intro, b.pics, 0);
            }
            case "news/update_pic_views": {
                News n = d.news.get(i(p, "news_id", 0));
                if (n == null) return fail("新闻不存在");
                n.views++;
                return o("status", "success");
            }
            case "news/special": {
                List<Object> l = list();
                for (Topic t : page(Data.newest(d.topics.values(), t -> true), p)) {
                    l.add(o("special_id", t.id, "title", t.title, "topic", t.topic, "url", t.url, "click_cnt", "" + t.click,
                            "added_date", t.date(), "pic", t.pic));
                }
                return o("data", l);
            }
            case "news/bigdata_category": return pairs(d.bdCategories, "class_id", "title");
            case "news/bigdata_list": {
                int cid = i(p, "cid", 0);
                List<Object> l = list();
                for (BigData b : page(Data.newest(d.bigData.values(), b -> b.cid == cid), p)) {
                    l.add(o("news_id", b.id, "title", b.title, "pic", b.pic, "added_date", b.date(), "intro", b.intro, "url", b.url, "type", b.type));
                }
                return o("data", l);
            }
            case "news/comment": return newsComment(p);
            case "news/my_comment":
            case "news/my_follow": {
                int uid = i(p, "user_id", 0);
                boolean mine = a.equals("my_comment");
                List<Object> l = list();
                for (Comment c : page(Data.newest(d.comments.values(), c -> mine ? c.authorId == uid
                        : d.comments.containsKey(c.parentId) && d.comments.get(c.parentId).authorId == uid && c.authorId != uid), p)) {
                    l.add(commentRow(c));
                }
                return o("data", l);
            }
            case "news/count_unread_follow": {
                User u = user(p, "user_id");
                return u == null ? fail("用户不存在") : o("status", "success", "count", u.unreadFollow);
            }
            case "news/read_follow": {
                User u = user(p, "user_id");
                if (u == null) return fail("用户不存在");
                u.unreadFollow = 0;
                return o("status", "success");
            }

            case "live/live_list": {
                int cid = i(p, "cid", 0);
                News live = d.news.get(cid);
                List<Object> l = list();
                for (LivePost x : page(Data.newest(d.livePosts.values(), x -> x.cid == cid), p)) {
                    User u = d.users.get(x.userId);
                    l.add(o("id", x.id, "add_time", x.date(), "content", x.content, "pic", x.pic, "user_id", "" + u.id,
                            "domain", u.homesite(), "icon", u.icon, "truename", u.truename));
                }
                return o("live_category", o("add_time", live == null ? "" : live.date(), "id", cid), "live_list", l);
            }
            case "live/add_live_info": {
                User u = user(p, "user_id");
                News live = d.news.get(i(p, "cid", 0));
                if (u == null) return fail("请先登录");
                if (live == null || live.showType != 2) return fail("直播不存在");
                if (s(p, "content").isEmpty() && s(p, "pic").isEmpty()) return fail("内容不能为空");
                d.addLivePost(live.id, u.id, s(p, "content"), s(p, "pic"), Data.now());
                return ok("发布成功");
            }
            case "live/del_live_info": {
                LivePost l = d.livePosts.get(i(p, "id", 0));
                if (l == null) return fail("直播内容不存在");
                if (!mayDelete(p, l.userId)) return fail("无权删除");
                d.livePosts.remove(l.id);
                return ok("删除成功");
            }
            case "live/comment_list": {
                int cid = i(p, "cid", 0);
                List<Object> l = list();
                for (Chat c : page(Data.newest(d.chats.values(), c -> c.cid == cid), p)) {
                    User u = d.users.get(c.uid);
                    l.add(o("comment_id", c.id, "cid", c.cid, "uid", c.uid, "content", c.content, "add_time", c.date(),
                            "icon", u.icon, "url", u.homesite()));
                }
                return o("list", l);
            }
            case "live/comment": {
                User u = user(p, "user_id");
                News live = d.news.get(i(p, "cid", 0));
                if (u == null) return fail("请先登录");
                if (live == null || live.showType != 2) return fail("直播不存在");
                if (s(p, "content").isEmpty()) return fail("内容不能为空");
                d.addChat(live.id, u.id, s(p, "content"), Data.now());
                return ok("发送成功");
            }
            case "live/del_comment": {
                Chat c = d.chats.get(i(p, "id", 0));
                if (c == null) return fail("评论不存在");
                if (!mayDelete(p, c.uid)) return fail("无权删除");
                d.chats.remove(c.id);
                return ok("删除成功");
            }

            case "user_dynamic/dynamic_list": {
                User viewer = user(p, "user_id");
                List<Object> l = list();
                for (Dynamic x : page(Data.newest(d.dynamics.values(), x -> true), p)) l.add(dynamicItem(x, viewer));
                return o("status", "success", "data", l);
            }
            case "user_dynamic/laud":
            case "user_dynamic/cancel_laud": {
                User u = user(p, "user_id");
                Dynamic x = d.dynamics.get(i(p, "dynamic_id", 0));
                if (u == null) return fail("请先登录");
                if (x == null) return fail("动态不存在");
                boolean laud = a.equals("laud");
                if (x.lauds.contains(u.id) == laud) return fail(laud ? "您已赞过" : "您还没有赞过");
                if (laud) x.lauds.add(u.id); else x.lauds.remove(u.id);
                return ok(laud ? "点赞成功" : "已取消赞");
            }

            case "Score/count_list": {
                User u = user(p, "user_id");
                if (u == null) return fail("用户不存在");
                Map<String, Object> data = o();
                for (int k = 0; k < Data.SCORE_TYPES.length; k++) {
                    data.put(Data.SCORE_TYPES[k], o("toplimit", Data.SCORE_LIMIT[k], "score", d.todayScore(u, Data.SCORE_TYPES[k])));
                }
                return o("status", "success", "data", data);
            }
            case "NewsGift/record": {
                User u = authed(p, "uid");
                if (u == null) return fail(RELOGIN, 101);
                List<Gift> mine = Data.newest(d.gifts.values(), g -> g.userId == u.id);
                int used = 0;
                for (Gift g : mine) used += g.score;
                List<Object> l = list();
                for (Gift g : page(mine, p)) {
                    l.add(o("id", g.id, "gift_name", g.name, "create_time", g.date(), "score", "" + g.score));
                }
                return o("status", "success", "data", o("now_score", "" + u.points, "used_score", "" + used, "user_icon", u.icon, "recode_list", l));
            }
            case "NewsGift/record_detail": {
                User u = authed(p, "uid");
                if (u == null) return fail(RELOGIN, 101);
                Gift g = d.gifts.get(i(p, "id", 0));
                if (g == null || g.userId != u.id) return fail("兑换记录不存在");
                List<Object> info = list();
                info.add(o("key", "兑换编号", "value", "DH" + g.id));
                info.add(o("key", "收货人", "value", u.truename));
                info.add(o("key", "联系电话", "value", u.mobile));
                info.add(o("key", "收货地址", "value", g.address));
                info.add(o("key", "状态", "value", "已发货"));
                return o("status", "success", "data", o("gift_name", g.name, "create_time", g.date(), "score", "" + g.score,
                        "url", "https://app.newsportal.example/gift/" + g.id, "info_list", info));
            }
            default:
                return fail("未知接口");
        }
    }

    private Map<String, Object> login(Map<String, String> p) {
        User u = d.userByMobile(s(p, "username"));
        if (u == null || !u.password.equals(p.get("password"))) return fail("用户名或密码错误");
        if (u.tokey == null) u.tokey = token();
        Map<String, Object> r = o("status", "success", "user_id", "" + u.id, "username", u.mobile, "tokey", u.tokey,
                "truename", u.truename, "icon", u.icon, "homesite", u.homesite(), "is_mysite", u.mysite ? "1" : "0",
                "xingxiaourl", u.homesite() + "/xingxiao", "zhaoshangurl", u.homesite() + "/zhaoshang", "wmpurl", u.homesite() + "/wmp",
                "province", u.province, "city", u.city, "job_corp", u.jobCorp);
        r.put("score_status", d.award(u, "userLogin"));
        return r;
    }

    private Map<String, Object> checkMobile(Map<String, String> p) {
        String mobile = s(p, "mobile");
        if (!mobile.matches("1\\d{10}")) return o("status", "fail", "msg", "手机号码格式不正确", "session_id", "");
        if (d.userByMobile(mobile) != null) return o("status", "fail", "msg", "该手机号已注册", "session_id", "");
        String session = token(), code = String.format("%06d", RANDOM.nextInt(1000000));
        d.smsSessions.put(mobile, session);
        d.smsCodes.put(mobile, code);
        System.out.println("[backend] SMS code for " + mobile + ": " + code);
        return o("status", "success", "msg", "验证码已发送", "session_id", session);
    }

    private Map<String, Object> reg(Map<String, String> p) {
        String mobile = s(p, "mobile"), truename = s(p, "truename"), password = p.get("password");
        if (mobile.isEmpty() || truename.isEmpty() || password == null || password.isEmpty()) return fail("请填写完整的注册信息");
        if (d.userByMobile(mobile) != null) return fail("该手机号已注册");
        if (!s(p, "captcha").equals(d.smsCodes.get(mobile))) return fail("验证码错误");
        boolean corp = p.containsKey("job_corp_id");
        int jobId = i(p, corp ? "job_corp_id" : "job_identity_id", 0);
        if (!(corp ? d.companies : d.identities).containsKey(jobId)) return fail("请选择工作状态");
        User u = d.addUser(0, mobile, password, truename);
        d.setJob(u, corp, jobId);
        d.smsCodes.remove(mobile);
        return ok("注册成功");
    }

    private static List<Object> pairs(Map<Integer, String> m, String idKey, String nameKey) {
        List<Object> l = list();
        for (Map.Entry<Integer, String> e : m.entrySet()) l.add(o(idKey, e.getKey(), nameKey, e.getValue()));
        return l;
    }

    private Map<String, Object> detail(User u) {
        return o("status", "success", "user_id", u.id, "username", u.mobile, "truename", u.truename, "sex", u.sex, "mobile", u.mobile,
                "job_status", u.jobStatusId == 1 ? "在职" : u.jobStatusId == 2 ? "关系户" : "", "job_corp", u.jobCorp,
                "author", Data.MODERATORS.contains(u.id) ? 1 : 0, "icon", u.icon, "designation", u.designation,
                "system_title", u.systemTitle, "date", u.time.toLocalDate().toString(), "province", u.province, "city", u.city,
                "company_id", u.companyId, "level", u.mysite ? "VIP会员" : "普通会员", "bbs_intro", u.bbsIntro,
                "company_name", u.jobCorp, "job_status_id", u.jobStatusId, "job_identity", u.jobIdentity,
                "yaoqing_url", Data.SITE + "yaoqing/" + u.id);
    }

    private Map<String, Object> updateInfo(Map<String, String> p) {
        User u = authed(p, "user_id");
        if (u == null) return fail(RELOGIN, 101);
        String v = s(p, "value");
        switch (s(p, "field")) {
            case "truename":
                if (v.isEmpty()) return fail("姓名不能为空");
                u.truename = v;
                break;
            case "sex":
                if (!v.equals("0") && !v.equals("1")) return fail("性别有误");
                u.sex = Integer.parseInt(v);
                break;
            case "designation": u.designation = v; break;
            case "system_title": u.systemTitle = v; break;
            case "bbs_intro": u.bbsIntro = v; break;
            case "email": u.email = v; break;
            case "qq": u.qq = v; break;
            case "weixin": u.weixin = v; break;
            case "weibo": u.weibo = v; break;
            default: return fail("不支持修改该项");
        }
        return ok("修改成功");
    }

    private Map<String, Object> updateJob(Map<String, String> p, boolean corp) {
        User u = authed(p, "user_id");
        if (u == null) return fail(RELOGIN, 101);
        int jobId = i(p, corp ? "job_corp_id" : "job_identity_id", 0);
        if (!(corp ? d.companies : d.identities).containsKey(jobId)) return fail(corp ? "请选择单位" : "请选择身份");
        d.setJob(u, corp, jobId);
        return ok("修改成功");
    }

    private Map<String, Object> mobileEdit(Map<String, String> p) {
        User u = authed(p, "user_id");
        if (u == null) return fail(RELOGIN, 101);
        String mobile = s(p, "mobile");
        if (d.userByMobile(mobile) != null) return fail("该手机号已注册");
        String session = d.smsSessions.get(mobile);
        if (session == null || !session.equals(s(p, "session_id")) || !s(p, "captcha").equals(d.smsCodes.get(mobile))) return fail("验证码错误");
        u.mobile = mobile;
        d.smsSessions.remove(mobile);
        d.smsCodes.remove(mobile);
        return ok("手机号修改成功");
    }

    private Map<String, Object> updatePass(Map<String, String> p) {
        User u = authed(p, "user_id");
        if (u == null) return fail(RELOGIN, 101);
        String np = p.get("new_pass");
        if (!u.password.equals(p.get("pass"))) return fail("原密码错误");
        if (np == null || np.isEmpty()) return fail("新密码不能为空");
        if (!np.equals(p.get("confirm_pass"))) return fail("两次输入的新密码不一致");
        u.password = np;
        u.tokey = null; // 需重新登录
        return ok("密码修改成功，请重新登录");
    }

    // 上传内容：URL 解码后的 Base64（带换行），只收 JPEG/PNG
    private static byte[] image(String file) {
        if (file == null) return null;
        try {
            byte[] b = Base64.getMimeDecoder().decode(file.replace(' ', '+'));
            boolean jpeg = b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8;
            boolean png = b.length > 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
            return jpeg || png ? b : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private Map<String, Object> newsItem(News n) {
        List<Object> pics = list();
        for (Pic x : n.pics) pics.add(o("url", x.url));
        return o("news_id", n.id, "title", n.title, "pic", n.pic, "url", n.url, "intro", n.intro,
                "replys", "" + d.commentCount(false, n.id), "show_type", n.showType, "pics", pics, "click_cnt", n.clickCnt);
    }

    private static Map<String, Object> gallery(String title, String intro, List<Pic> pics, int galleryId) {
        List<Object> l = list();
        for (Pic x : pics) {
            Map<String, Object> m = o("id", x.id, "url", x.url, "title", x.title, "intro", x.intro);
            if (galleryId > 0) m.put("gallery_id", galleryId);
            l.add(m);
        }
        return o("title", title, "intro", intro, "pics", l);
    }

    private Object newsComment(Map<String, String> p) {
        if (!p.containsKey("news_id")) return list(); // TestActivity 的调试请求
        News n = d.news.get(i(p, "news_id", 0));
        User u = user(p, "author_id");
        if (u == null) return fail("请先登录");
        if (n == null) return fail("新闻不存在");
        Object err = checkComment(p, false, n.id);
        if (err != null) return err;
        d.addComment(0, false, n.id, i(p, "show_type", 0), i(p, "parent_id", 0), u.id, s(p, "content"), Data.now());
        return o("status", "0", "msg", "评论成功", "score_status", d.award(u, "commentNews"));
    }

    private Object checkComment(Map<String, String> p, boolean sub, int target) {
        if (s(p, "content").isEmpty()) return fail("评论内容不能为空");
        int parentId = i(p, "parent_id", 0);
        Comment parent = d.comments.get(parentId);
        if (parentId != 0 && (parent == null || parent.sub != sub || parent.target != target)) return fail("回复的评论不存在");
        return null;
    }

    private Map<String, Object> commentRow(Comment c) {
        User u = d.users.get(c.authorId);
        return o("review_id", c.id, "news_id", c.target, "content", c.content, "user_name", u.truename, "user_id", u.id,
                "added_date", c.date(), "show_type", c.sub ? 3 : c.showType, "title", d.targetTitle(c), "icon", u.icon,
                "url", u.homesite(), "dingyue_news_id", c.sub ? c.target : 0, "news_url", d.targetUrl(c));
    }

    // 管理员或发布者本人可删
    private boolean mayDelete(Map<String, String> p, int ownerId) {
        int uid = i(p, "user_id", 0);
        return d.users.containsKey(uid) && (Data.MODERATORS.contains(uid) || uid == ownerId);
    }

    private Map<String, Object> dynamicItem(Dynamic x, User viewer) {
        String name, icon, domain;
        if (x.dtype.equals("create_news")) { // 订阅号发文，user_id 为订阅号 id
            Account a = d.accounts.get(x.userId);
            name = a.name;
            icon = a.icon;
            domain = Data.DINGYUE + "mobile/subscribe/index/id/" + a.id;
        } else {
            User u = d.users.get(x.userId);
            name = u.truename;
            icon = u.icon;
            domain = u.homesite();
        }
        List<Object> lauds = list();
        for (int uid : x.lauds) {
            User u = d.users.get(uid);
            lauds.add(o("user_id", "" + u.id, "truename", u.truename, "user_url", u.homesite()));
        }
        List<Object> replies = list();
        boolean article = x.dtype.equals("create_news");
        if (article || x.dtype.startsWith("comment_")) {
            List<Comment> thread = new ArrayList<>();
            for (Comment c : d.comments.values()) {
                boolean sameTarget = c.sub == (article || x.dtype.equals("comment_dingyue")) && c.target == x.dtypeId;
                if (sameTarget && (article || d.inThread(c, x.commentId))) thread.add(c);
            }
            for (Comment c : thread) {
                User u = d.users.get(c.authorId);
                Comment parent = d.comments.get(c.parentId);
                boolean toPost = c.parentId == 0 || c.parentId == x.commentId;
                User pu = toPost || parent == null ? null : d.users.get(parent.authorId);
                replies.add(o("review_id", "" + c.id, "user_name", u.truename, "user_url", u.homesite(),
                        "ruser_name", pu == null ? "" : pu.truename, "ruser_url", pu == null ? "" : pu.homesite(), "content", c.content));
            }
        }
        return o("id", "" + x.id, "truename", name, "icon", icon, "user_id", x.userId, "domain", domain, "dtype", x.dtype,
                "dtype_id", x.dtypeId, "dtitle", x.dtitle, "dtext", x.dtext, "url", x.url, "img", x.img, "create_time", x.date(),
                "is_laud", viewer != null && x.lauds.contains(viewer.id) ? 1 : 0, "comment", x.comment, "comment_id", "" + x.commentId,
                "laud_users", lauds, "reply", replies);
    }

    // ---- 订阅接口 /mobile/interface/<action>/k/v... ----

    Object sub(String action, Map<String, String> p) {
        User u = user(p, "userid");
        switch (action) {
            case "details": {
                Account a = d.accounts.get(i(p, "id", 0));
                if (a == null) return fail("订阅号不存在");
                List<Object> l = list();
                for (Article ar : page(Data.newest(d.articles.values(), ar -> ar.subId == a.id), p)) l.add(articleItem(ar));
                return o("status", "success", "data", o("subscribe_id", a.id, "iconurl", a.icon, "banner", a.banner, "name", a.name,
                        "subtitle", a.subtitle, "subscribe_number", "" + a.count(),
                        "is_subscribe", u != null && a.subscribers.contains(u.id) ? 1 : 0, "list", l));
            }
            case "add_subscribe":
            case "cancel_subscribe": {
                Account a = d.accounts.get(i(p, "sn_id", 0));
                if (u == null) return fail("请先登录");
                if (a == null) return fail("订阅号不存在");
                boolean add = action.equals("add_subscribe");
                if (a.subscribers.contains(u.id) == add) return fail(add ? "您已订阅该订阅号" : "您尚未订阅该订阅号");
                if (!add) {
                    a.subscribers.remove(u.id);
                    return ok("已取消订阅");
                }
                d.subscribe(a, u, Data.now());
                return o("status", "success", "msg", "订阅成功", "score_status", d.award(u, "dingyue"));
            }
            case "my_subscribe": {
                List<Object> l = list();
                for (Account a : page(Data.newest(d.accounts.values(), a -> u != null && a.subscribers.contains(u.id)), p)) {
                    List<Object> arts = list();
                    List<Article> latest = Data.newest(d.articles.values(), ar -> ar.subId == a.id);
                    for (Article ar : latest.subList(0, Math.min(3, latest.size()))) arts.add(articleItem(ar));
                    l.add(o("subscribe_id", a.id, "name", a.name, "iconurl", a.icon, "list", arts));
                }
                return o("data", l);
            }
            case "recommend_read": {
                boolean top = i(p, "is_top", 0) == 1;
                List<Object> l = list();
                for (Article ar : page(Data.newest(d.articles.values(), ar -> ar.top || !top), p)) {
                    l.add(o("id", ar.id, "title", ar.title, "content", ar.content, "thumb", ar.thumb, "createtime", ar.date(),
                            "url", ar.url(), "subscribe_name", d.accounts.get(ar.subId).name));
                }
                return o("data", l);
            }
            case "subscribe_list": {
                List<Object> groups = list();
                int type = -1;
                List<Object> cur = null;
                for (Account a : d.accounts.values()) {
                    if (a.typeId != type) {
                        type = a.typeId;
                        cur = list();
                        groups.add(o("typeid", a.typeId, "typename", a.typeName, "list", cur));
                    }
                    cur.add(o("id", a.id, "iconurl", a.icon, "subscribe_number", "" + a.count(), "name", a.name,
                            "url", Data.DINGYUE + "mobile/subscribe/index/id/" + a.id, "is_subscribe", u != null && a.subscribers.contains(u.id) ? 1 : 0));
                }
                return o("data", groups);
            }
            case "add_comment": {
                User author = user(p, "author_id");
                Article ar = d.articles.get(i(p, "id", i(p, "news_id", 0)));
                if (author == null) return fail("请先登录");
                if (ar == null) return fail("文章不存在");
                Object err = checkComment(p, true, ar.id);
                if (err != null) return err;
                d.addComment(0, true, ar.id, 3, i(p, "parent_id", 0), author.id, s(p, "content"), Data.now());
                return o("status", "0", "msg", "评论成功", "score_status", d.award(author, "commentNews"));
            }
            case "returnSubscribeId": {
                Article ar = d.articles.get(i(p, "news_id", 0));
                return ar == null ? fail("文章不存在") : o("status", "success", "subscribe_id", ar.subId);
            }
            default:
                return fail("未知接口");
        }
    }

    private static Map<String, Object> articleItem(Article ar) {
        return o("id", ar.id, "title", ar.title, "content", ar.content, "thumb", ar.thumb, "createtime", ar.date(),
                "url", ar.url(), "click", "" + ar.click);
    }
}

// Part of the backend stand-in (see RancherServer): the app's endpoints, each computing its reply
// from RancherServer's in-memory state and the request. Field names and types follow the beans in
// com.quaronor.rancher.bean; fields the beans hold as String are sent as strings.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static server.RancherServer.*;

/**
 * Route table for the backend. The constructor registers every handler by path, and each handler
 * reads and changes the shared in-memory state in s (users, tokens, codes, projects, goods, share
 * counters) while taking fixed settings from seed. Status codes kept across handlers: an
 * investment is 0 unpaid, 1 adopting, 2 sold back, 4 cancelled; a shop order is 1 unpaid, 2
 * awaiting shipment, 4 awaiting receipt, 5 cancelled, 6 timed out, 7 received, 8 refunded; a red
 * packet is 0 unused, 1 spent; a message is 0 unread, 1 read, 2 hidden.
 */
final class Endpoints {

    /**
     * Pay window of 30 minutes (30 × 60 × 1000 ms). lockSeconds counts down from an order's
     * creation to this limit, and expire closes unpaid orders once it reaches 0.
     */
    private static final long PAY_WINDOW_MS = 30 * 60 * 1000L;
    /**
     * Rows per page for page(), and the divisor pages() uses for the page count.
     */
    private static final int PAGE_SIZE = 10;
    /**
     * Labels indexed by ShopOrder.status, so a status must stay within 0..8; slots 0 and 3 are
     * blank, and 5 to 8 are the closed states goods/delOrder accepts.
     */
    private static final String[] SHOP_STATUS = {"", "待付款", "待发货", "", "待收货", "已取消", "已超时", "已完成", "已退款"};
    /**
     * Indexed by Invest.status, which therefore must stay within 0..4.
     */
    private static final String[] INVEST_STATUS = {"待支付", "认养中", "已出售", "", "已取消"}; // 3 unused: the pin screens read 4 as closed

    /**
     * Path to handler, filled only through on(); registering the same path again replaces the
     * earlier handler.
     */
    final Map<String, Route> routes = new HashMap<>();
    private final RancherServer s;
    /**
     * Same object as s.seed, not a copy: cfg hands out its sub-objects, and the regist route
     * returns one of them as it is.
     */
    private final JsonObject seed;

    /**
     * Each group method only calls on(), so the order of these calls matters only if two groups
     * register the same path.
     */
    Endpoints(RancherServer s) {
        this.s = s;
        this.seed = s.seed;
        home();
        account();
        addresses();
        bank();
        invest();
        pay();
        shop();
        messages();
    }

    private void on(String path, Route r) { routes.put(path, r); }

    /**
     * Lenient readers for seed and project JSON: an absent key gives "", 0 or 0.0 instead of an
     * exception, so a project without, say, manageFee is priced as if that fee were zero.
     */
    private String str(JsonObject o, String k) { return o.has(k) ? o.get(k).getAsString() : ""; }

    private int num(JsonObject o, String k) { return o.has(k) ? o.get(k).getAsInt() : 0; }

    /** A project's sex as the app's GenderUtil reads the numeric sex: 1 = 母, 0 = 公. */
    private String sexStr(JsonObject p) { return num(p, "sex") == 1 ? "母" : "公"; }

    private double dbl(JsonObject o, String k) { return o.has(k) ? o.get(k).getAsDouble() : 0; }

    private JsonObject cfg(String k) { return seed.getAsJsonObject(k); }

    /**
     * Generic success body with code "1" and the given message, for handlers that have no data to
     * return.
     */
    private static Map<String, Object> common(String message) { return m("code", "1", "message", message, "errorCode", "", "errorMsg", ""); }

    /**
     * Cuts one 1-based page out of the list into a new list. Page 0 or below is read as page 1;
     * with 23 rows, page 2 gives rows 10–19, page 3 rows 20–22, and page 4 an empty list rather
     * than an error.
     */
    private static <T> List<T> page(List<T> all, int page) {
        int from = Math.max(0, (page - 1) * PAGE_SIZE);
        return from >= all.size() ? new ArrayList<>() : new ArrayList<>(all.subList(from, Math.min(all.size(), from + PAGE_SIZE)));
    }

    /**
     * Page count, rounded up and never below 1: 0 rows gives 1 page, 10 rows 1 page, 23 rows 3
     * pages.
     */
    private static int pages(int count) { return Math.max(1, (count + PAGE_SIZE - 1) / PAGE_SIZE); }

    /**
     * Builds the app's filter tabs from alternating code/description arguments; a trailing
     * unpaired argument is dropped by the i + 1 bound.
     */
    private static List<Object> tabs(String... codeDesc) {
        List<Object> l = new ArrayList<>();
        for (int i = 0; i + 1 < codeDesc.length; i += 2) l.add(m("code", codeDesc[i], "description", codeDesc[i + 1]));
        return l;
    }

    /**
     * Compares dotted versions part by part as numbers, padding the shorter one with zeros, so
     * "1.9" is less than "1.10" (9 < 10) and "1.2" against "1.2.0" is false. Returns true only
     * when a is strictly lower.
     */
    private static boolean versionLess(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parse(x[i]) : 0, q = i < y.length ? parse(y[i]) : 0;
            if (p != q) return p < q;
        }
        return false;
    }

    /**
     * Keeps only digits before parsing, so "v2" is 2, "-5" is 5 and "12a3" is 123; a string with
     * no digits, or one too long for an int, gives 0.
     */
    private static int parse(String v) { try { return Integer.parseInt(v.replaceAll("\\D", "")); } catch (NumberFormatException e) { return 0; } }

    // ================================================================ home / misc

    private void home() {
        // Home screen, served with or without a session (u may be null). Each bulls tab becomes
        // one card list built by feedDatas, and each shop category one shelf holding all its
        // goods, sold-out ones included.
        on("index/home", r -> {
            JsonObject h = cfg("home");
            User u = s.userOrNull(r);
            List<Object> cows = new ArrayList<>();
            for (JsonElement t : seed.getAsJsonArray("bullsTabs")) {
                JsonObject tab = t.getAsJsonObject();
                cows.add(m("title", str(tab, "tabTitle"), "bulls_type", num(tab, "bullsType"), "topPicture", "img/top_" + num(tab, "bullsType") + ".png", "data", feedDatas(tab, u)));
            }
            // Null when no experience project is open to this user; the same object fills
            // project.experience, newUserProject and experienceProject.
            Object experience = experienceCow(u);
            List<Object> shelves = new ArrayList<>();
            for (JsonElement c : seed.getAsJsonArray("categories")) {
                List<Object> list = new ArrayList<>();
                // Scans all goods once per category, matching on categoryId; goods whose
                // categoryId matches no seeded category appear on no shelf.
                for (JsonObject g : s.goods.values()) if (num(g, "categoryId") == num(c.getAsJsonObject(), "categoryId")) list.add(goodsBean(g));
                shelves.add(m("title", str(c.getAsJsonObject(), "categoryName"), "data", list));
            }
            JsonObject reg = cfg("regist");
            // isForceLogin is true only for a request without a user while the seed's forceLogin
            // is on; update turns "yes" when the app's appVersion is below the seed's minVersion
            // as versionLess compares them.
            return m("noticeHtml", "<p>" + str(h, "noticeText") + "</p>", "isForceLogin", h.get("forceLogin").getAsBoolean() && u == null,
                    "bootup_banner", m("link", "", "key", "", "pictureUrl", "img/bootup.png"), "bootup_banner_show", "no",
                    "lable_foot", str(h, "lable_foot"), "notice_icon", "img/notice.png", "lable_class", str(h, "lable_class"),
                    "update", versionLess(r.param("appVersion"), str(h, "minVersion")) ? "yes" : "no",
                    "lable_day", str(h, "lable_day"), "lable_more", str(h, "lable_more"), "icons", h.get("icons"), "banners", h.get("banners"),
                    "active_banners", new ArrayList<>(), "active_banners_second", 3, "noticeText", str(h, "noticeText"), "noticeTitle", str(h, "noticeTitle"),
                    "data_source", r.param("dataSource"), "lable_anz", str(h, "lable_anz"), "register_assure", str(reg, "registerAssure"), "notice_second", 5,
                    "register_agree_url", str(reg, "registerAgreeUrl"), "register_agree_text", str(reg, "registerAgreeText"),
                    "auth_assure", str(h, "auth_assure"), "pwd_assure", str(h, "pwd_assure"), "pay_pwd_assure", str(h, "pay_pwd_assure"), "banner_second", 3,
                    "notice", m("link", "page/notice.html", "title", str(h, "noticeTitle")),
                    "updateDetails", m("noticeHtml", "<p>新版本 " + str(h, "latestVersion") + "</p>", "version", str(h, "latestVersion"), "url", "page/download.html"),
                    "tabicons", h.get("tabicons"), "noticesRoll", horses(3, true), "bulls_show", true,
                    "bind_card_url", "page/bindcard.html", "url", "", "bind_card_lable", str(h, "bind_card_lable"),
                    "project", m("title", "认养项目", "sort", 1, "experience", experience, "list", cows),
                    "newUserProject", experience, "experienceProject", experience,
                    "goods", m("title", "牧场商城", "sort", 2, "list", shelves),
                    "xia_banner", m("sort", 3, "data", h.get("banners")), "video", m("saveWaterTip", "", "sort", 4, "data", new ArrayList<>()));
        });
        // New-user task progress: step starts at 1 for having registered and gains one each for a
        // real name, a bound card and any paid or sold investment. A user with a real name and a
        // card but only unpaid orders gets step 3, icons 0–2 marked done, and a link to bulls.
        on("task/info", r -> {
            User u = s.user(r);
            boolean auth = !u.realName.isEmpty(), card = !u.cards.isEmpty(), bought = false;
            // Unpaid (0) and cancelled (4) orders don't count as a first adoption.
            for (Invest o : u.invests) bought |= o.status == 1 || o.status == 2;
            int step = 1 + (auth ? 1 : 0) + (card ? 1 : 0) + (bought ? 1 : 0);
            String[] titles = {"注册", "实名认证", "绑定银行卡", "首次认养"};
            List<Object> icons = new ArrayList<>();
            for (int i = 0; i < titles.length; i++) icons.add(m("title", titles[i], "missionPicture", "img/mission_" + (i < step ? "done" : "todo") + i + ".png"));
            // Points at the first unfinished task in order; empty once all four are done, which is
            // also when enableGet becomes true.
            String next = !auth ? "realName" : !card ? "bindCard" : !bought ? "bulls" : "";
            return m("missionIconList", icons, "buttonText", step == 4 ? "领取奖励" : "去完成", "giftStep", step, "userMissionId", u.id,
                    "giftPicture", "img/gift.png", "link", next.isEmpty() ? "" : "http://jump/" + next, "description", "已完成" + step + "/4步",
                    "descriptionImage", "img/mission_desc.png", "enableGet", step == 4, "needClick", step < 4, "pageKey", "index",
                    "ruleStr", "完成全部任务可领取奖励", "title", "新手任务", "ruleUrl", "page/taskRule.html");
        });
        // Returns the seed's regist object itself, so the reply is whatever the seed holds.
        on("regist", r -> cfg("regist"));
        on("aboutus", r -> {
            JsonObject a = cfg("about");
            List<Object> icons = new ArrayList<>();
            int i = 0;
            for (JsonElement e : a.getAsJsonArray("icons")) {
                JsonObject o = e.getAsJsonObject();
                // seq and id are the icon's 1-based position; every icon shows the seed's latest
                // version.
                icons.add(m("seq", String.valueOf(++i), "subtitle", str(o, "subtitle"), "title", str(o, "title"), "version", str(cfg("home"), "latestVersion"),
                        "path", str(o, "path"), "link", str(o, "link"), "key", str(o, "key"), "id", i, "canEnter", true, "canEdit", false));
            }
            return m("lable_tel", str(a, "lable_tel"), "lable_tel_value", str(a, "lable_tel_value"), "lable_time", str(a, "lable_time"),
                    "lable_time_value", str(a, "lable_time_value"), "icons", icons);
        });
        // Shown only to a signed-in user with at least one order in status 1; sold or unpaid
        // orders don't count.
        on("investment/paradiseEntrance", r -> {
            User u = s.userOrNull(r);
            boolean show = false;
            if (u != null) for (Invest o : u.invests) show |= o.status == 1;
            return m("show", show ? "yes" : "no", "bullIcon", "img/paradise.png", "goParadiseUrl", "page/paradise.html");
        });
        // Interstitial ads for a device: drops those this uuid has clicked and, when requestType
        // or position is sent, those that don't match it. position in the reply counts only the
        // ads kept, from 0.
        on("interstitial/show", r -> {
            List<Object> out = new ArrayList<>();
            int pos = 0;
            for (JsonElement e : seed.getAsJsonArray("interstitials")) {
                JsonObject o = e.getAsJsonObject();
                // The key is uuid/id, the same form interstitial/click stores.
                if (s.interstitialClicks.contains(r.param("uuid") + "/" + str(o, "id"))) continue;
                if (r.has("requestType") && !r.param("requestType").equals(str(o, "requestType"))) continue;
                if (r.has("position") && !r.param("position").equals(str(o, "key"))) continue;
                out.add(m("appKey", str(o, "appKey"), "description", str(o, "description"), "id", str(o, "id"), "imagePath", str(o, "imagePath"),
                        "key", str(o, "key"), "link", str(o, "link"), "needLogin", false, "picturePath", str(o, "imagePath"), "position", pos++, "repetitionType", "once"));
            }
            return out;
        });
        on("interstitial/click", r -> {
            // Recorded without checking the id against the seed; the ad then stays out of
            // interstitial/show for this uuid.
            s.interstitialClicks.add(r.param("uuid") + "/" + r.param("interstitialId"));
            return common("");
        });
        on("save/devicetoken", r -> {
            // Copies every request parameter for the device; a second call with the same uuid
            // replaces the earlier record.
            Map<String, String> d = new HashMap<>(r.params);
            s.devices.put(r.param("uuid"), d);
            return m("code", "1", "message", "设备已登记", "errorCode", "", "errorMsg", "设备已登记");
        });
        on("share/get", r -> {
            for (JsonElement e : seed.getAsJsonArray("shares")) {
                JsonObject o = e.getAsJsonObject();
                // With no shareId the first seeded share is returned; with one, the share whose id
                // matches.
                if (!r.has("shareId") || r.param("shareId").equals(str(o, "id"))) {
                    User u = s.userOrNull(r);
                    // The link carries shareId, plus inviter with the user's id when the request
                    // has a session.
                    return m("adminId", 1, "clickWord", str(o, "clickWord"), "context", str(o, "context"), "id", num(o, "id"),
                            "link", str(o, "link") + "?shareId=" + num(o, "id") + (u == null ? "" : "&inviter=" + u.id), "sharePic", str(o, "sharePic"),
                            "status", "1", "title", str(o, "title"), "uploadId", 0);
                }
            }
            // Reached when no share matches or the seed has none.
            throw new Fail("分享内容不存在");
        });
        on("unifypay/payTypes", r -> {
            List<Object> types = new ArrayList<>();
            // a request without a merchant id gets no pay types
            if (r.has("cusid")) types.add(m("code", "alipay", "codeName", "支付宝", "isCheck", "1", "pkgName", "com.eg.android.AlipayGphone"));
            if (r.has("cusid")) types.add(m("code", "unionpay", "codeName", "银联在线", "isCheck", "0", "pkgName", ""));
            // cusid is echoed back as sent.
            return m("cusName", str(cfg("home"), "cusName"), "cusid", r.param("cusid"), "payTypes", types);
        });
        // Looks up reqsn among every user's investments and shop orders. An investment is open
        // only in status 0 and a shop order only in status 1, so paid, cancelled and timed-out
        // orders all answer code 3888.
        on("unifypay/pay", r -> {
            for (User u : s.users.values()) {
                for (Invest o : u.invests) if (o.orderNo.equals(r.param("reqsn"))) return gatewayAnswer(o.status != 0, r);
                for (ShopOrder o : u.shopOrders) if (o.orderNo.equals(r.param("reqsn"))) return gatewayAnswer(o.status != 1, r);
            }
            // No order with that reqsn under any user.
            return m("code", "3999", "message", "订单不存在", "payInfo", "");
        });
    }

    /**
     * Billing stand-in: the gateway never takes money. An open order gets what the chosen pay type goes on with
     * (an Alipay order string for the Alipay stand-in, else the gateway's page); an unpaid order stays unpaid.
     */
    private static Map<String, Object> gatewayAnswer(boolean settled, Req r) {
        // For paytype alipay, an order string built from the request's reqsn and trxamt (reqsn T1
        // with trxamt 99 gives "out_trade_no=T1&total_amount=99"); any other type gets the gateway
        // page for that reqsn. The amount is taken from the request, not from the order.
        String payInfo = "alipay".equals(r.param("paytype")) ? "out_trade_no=" + r.param("reqsn") + "&total_amount=" + r.param("trxamt") : "page/unifypay.html?reqsn=" + r.param("reqsn");
        // Code 0000 with payInfo for an open order; 3888 with an empty payInfo for one already
        // settled or closed.
        return settled ? m("code", "3888", "message", "订单已支付或已关闭", "payInfo", "") : m("code", "0000", "message", "", "payInfo", payInfo);
    }

    /** "用户138****0000认养了…" lines from real orders across users, newest first. */
    private List<Object> horses(int max, boolean roll) {
        List<Object> out = new ArrayList<>();
        List<Invest> all = new ArrayList<>();
        Map<Invest, User> who = new HashMap<>();
        // Only paid (1) and sold (2) orders are announced; the map remembers each order's owner
        // for the masked phone.
        for (User u : s.users.values()) for (Invest o : u.invests) if (o.status == 1 || o.status == 2) { all.add(o); who.put(o, u); }
        // Newest first by creation time, so max keeps the most recent orders.
        all.sort((a, b) -> Long.compare(b.created, a.created));
        for (Invest o : all) {
            if (out.size() >= max) break;
            String text = "用户" + mask(who.get(o).phone) + "认养了" + str(o.project, "title");
            // roll picks the shape: link/title/titleColor rows for the home ticker, horseString
            // rows for project/list.
            out.add(roll ? m("link", "", "title", text, "titleColor", "#333333") : m("horseString", text));
        }
        return out;
    }

    // ================================================================ projects

    private int pointsLeft(JsonObject p) {
        // Shares left in a pin project: its seeded points less the running count in
        // projectPointsSold, which submitOrder raises and cancel lowers. 20 points with 5 reserved
        // leaves 15; a project never sold starts at 0 sold.
        return num(p, "points") - s.projectPointsSold.getOrDefault(num(p, "id"), 0);
    }

    /**
     * True once the user has an experience order (projectType 2) in any status but cancelled, so
     * even an unpaid experience order blocks another; false with no user.
     */
    private boolean usedExperience(User u) {
        if (u == null) return false;
        for (Invest o : u.invests) if (num(o.project, "projectType") == 2 && o.status != 4) return true;
        return false;
    }

    /** Why this user can't buy this project now, or null. */
    private String noBuyReason(JsonObject p, User u) {
        // Only pin projects can run out of shares; other types never get a sold-out reason here.
        if (num(p, "projectType") == 1 && pointsLeft(p) <= 0) return "该项目份额已售罄";
        // A noob project is blocked by any live experience order, not by an earlier order in the
        // noob project itself.
        if (num(p, "noob") == 1 && usedExperience(u)) return "体验牛仅限新用户认养一次";
        return null;
    }

    /**
     * Simple interest with rate as a percent over a 365-day year: 10000 at 8 for 180 days is 10000
     * × 8 / 100 × 180 / 365 = 394.52… before round.
     */
    private static double interest(double amount, double rate, int days) { return round(amount * rate / 100 * days / 365); }

    /**
     * Ear tags from the comma list; an empty earNumber still yields one empty entry, so the head
     * count shows 1.
     */
    private List<String> ears(JsonObject p) { return Arrays.asList(str(p, "earNumber").split(",")); }

    /**
     * List card for a project. buttonLabel reads 已售罄 for any blocking reason, the once-only
     * experience rule included, and the share labels are filled only for pin projects.
     */
    private Map<String, Object> feedData(JsonObject p, User u) {
        int type = num(p, "projectType"), days = num(p, "limitDays");
        String reason = noBuyReason(p, u);
        return m("nhsy", String.valueOf(dbl(p, "annualized")), "buttonLabel", reason == null ? "立即认养" : "已售罄", "bullsCountStr", ears(p).size() + "头",
                "annualized", String.valueOf(dbl(p, "annualized")), "annualizedStr", dbl(p, "annualized") + "%", "investedPointLabel", type == 1 ? "剩余" + pointsLeft(p) + "份" : "",
                "annualizedLabel", "预期年化", "moreLabel", "查看详情", "moreKey", "cattleDetail#projectId=" + num(p, "id"), "ear_number", str(p, "earNumber"),
                "total_amount", num(p, "price"), "sex", num(p, "sex"), "sexImagePath", "img/sex_" + num(p, "sex") + ".png", "projectType", type,
                "safe_number", "BD" + num(p, "id"), "littleImagePath", str(p, "img"), "enabelBuyPointStr", type == 1 ? "可拼" + pointsLeft(p) + "份" : "",
                "nhxx", days + "天", "id", num(p, "id"), "title", str(p, "title"), "productTypeStr", INVEST_TYPE[type], "topTip", "", "bottomTip", "",
                "noob", num(p, "noob"), "noobImagePath", "img/noob.png", "limit_days", String.valueOf(days), "limitDay", days, "limitDayStr", days + "天",
                "limitDayLabel", "认养期限", "insuranceImagePath", "img/insurance.png", "tagImagePath", "img/tag_" + type + ".png",
                "enterprise_name", str(p, "enterprise"), "tagImagePaths", new String[]{"img/tag_" + type + ".png"}, "bulls_type", String.valueOf(type));
    }

    /**
     * Indexed by projectType (0 single, 1 pin, 2 experience, 3 herd), so projects must keep
     * projectType within 0..3.
     */
    private static final String[] INVEST_TYPE = {"单头认养", "拼牛", "体验牛", "牛群认养"};

    /**
     * Cards for one tab: each project once for each of the tab's types it matches, in s.projects
     * order; noob projects are left out for a user who already has an experience order.
     */
    private List<Object> feedDatas(JsonObject tab, User u) {
        List<Object> out = new ArrayList<>();
        for (JsonObject p : s.projects.values())
            for (JsonElement t : tab.getAsJsonArray("types"))
                if (t.getAsInt() == num(p, "projectType") && !(num(p, "noob") == 1 && usedExperience(u))) out.add(feedData(p, u));
        return out;
    }

    /**
     * First experience project (type 2) in s.projects order, wrapped as the home header; null once
     * the user has used the experience or when there is none. A signed-out caller always
     * qualifies.
     */
    private Object experienceCow(User u) {
        for (JsonObject p : s.projects.values())
            if (num(p, "projectType") == 2 && !usedExperience(u))
                return m("title", str(p, "title"), "topPicture", "img/top_2.png", "tagImagePaths", new String[]{"img/tag_2.png"}, "bulls_type", 2, "sort", 0, "project", feedData(p, u));
        return null;
    }

    private JsonObject project(Req r, String key) {
        // A missing id reads as -1, which finds no project unless one is stored under -1.
        JsonObject p = s.projects.get(r.intParam(key, -1));
        if (p == null) throw new Fail("项目不存在");
        return p;
    }

    /**
     * Label texts shared by the project detail and the pre-order screen.
     */
    private Map<String, Object> labels() {
        return m("safeNumber", "保单号", "rateStr", "预期年化", "annualized", "预期年化", "unitPrice", "认养单价", "totalAmount", "合计金额", "manageFee", "管理费",
                "sumAmount", "应付金额", "limitDays", "认养期限", "sex", "性别", "entrustDate", "委托日期", "raiseFee", "饲养费", "entrustPasture", "委托牧场", "interestAmount", "预期收益");
    }

    /** 单价: the price less the feeding and management fees. */
    private double unitPrice(JsonObject p) { return dbl(p, "price") - dbl(p, "manageFee") - dbl(p, "raiseFee"); }

    /** Amount of an investment in this project: the pin share price times points, else the price. */
    private double investAmount(JsonObject p, int point) {
        // Pin projects charge a share of the price: 12000 over 12 points is 1000 a share, so 3
        // shares cost 3000. Other types charge the full price whatever point is.
        return num(p, "projectType") == 1 ? round(dbl(p, "price") / num(p, "points") * point) : dbl(p, "price");
    }

    private void invest() {
        // Project catalogue, signed out allowed: one bulls entry per seeded tab, with count
        // summing their cards, so a project listed in two tabs counts twice. Paging is fixed at
        // one page.
        on("project/list", r -> {
            User u = s.userOrNull(r);
            List<Object> bulls = new ArrayList<>();
            int count = 0;
            for (JsonElement t : seed.getAsJsonArray("bullsTabs")) {
                JsonObject tab = t.getAsJsonObject();
                List<Object> data = feedDatas(tab, u);
                count += data.size();
                bulls.add(m("bullsType", num(tab, "bullsType"), "defaultShowCount", "10", "tabTitle", str(tab, "tabTitle"), "newUserProjectImagePath", "img/noob.png",
                        "noDataDescription", "暂无可认养项目", "noDataImageUrl", "img/nodata.png",
                        "data", Arrays.asList(m("key", "type" + num(tab, "bullsType"), "title", str(tab, "tabTitle"), "descript1", "", "descript2", "", "data", data))));
            }
            return m("projectDetailInfo", new ArrayList<>(), "limitDays", new ArrayList<>(), "filter", new ArrayList<>(), "horseList", horses(10, false),
                    "pages", 1, "count", count, "horseImage", "img/horse.png", "bulls", bulls, "page", 1);
        });
        // Project page; for pin projects the amount and interest shown are for a single share.
        on("project/details", r -> {
            JsonObject p = project(r, "projectId");
            User u = s.userOrNull(r);
            int type = num(p, "projectType"), days = num(p, "limitDays");
            String reason = noBuyReason(p, u);
            List<Object> ivos = new ArrayList<>(), pics = new ArrayList<>();
            for (String ear : ears(p))
                ivos.add(m("safeButton", "查看保单", "safeImg", "img/safe.png", "sexImg", "img/sex_" + num(p, "sex") + ".png", "safePath", "page/policy.html?ear=" + ear,
                        "gpsButton", "查看定位", "gpsImg", "img/gps.png", "gpsPath", "page/gps.html?ear=" + ear,
                        "propertys", Arrays.asList(m("key", "耳标号", "value", ear)), "littlePicture", m("link", "", "key", ear, "pictureUrl", str(p, "img"))));
            pics.add(m("link", "", "key", "p" + num(p, "id"), "pictureUrl", str(p, "img")));
            double amount = type == 1 ? investAmount(p, 1) : dbl(p, "price");
            // Pin buyers without a real name get an interception dialog pointing to the real-name
            // screen; signed-out callers are intercepted too.
            boolean intercept = type == 1 && (u == null || u.realName.isEmpty());
            Map<String, Object> ivo = m("videoPicUrl", "img/video.png", "videoUrl", "", "extraDescription", type == 1 ? "本期拼购<%projectIVO.residuePointStr%>" : "", "title", str(p, "title"), "littleImagePath", str(p, "img"),
                    "allowSale", reason == null ? "true" : "false", "projectInfoTitle", "项目信息", "bullsQuantityLabel", "数量", "bullsQuantityStr", ears(p).size() + "头",
                    "bullsSexLabel", "性别", "bullsSexStr", sexStr(p), "bullsEarNumberLabel", "耳标号", "bullsEarNumber", ears(p),
                    "chengbaoImg", "img/chengbao.png", "bullsInfoTitle", "牛只信息", "innerDetailPath", "page/project.html?projectId=" + num(p, "id"),
                    "noBuyMsg", reason == null ? "" : reason, "residuePointStr", type == 1 ? "剩余" + pointsLeft(p) + "份" : "",
                    "projectTypeTag", type == 1 ? "img/tag_pin.png" : null, "buttonText", reason == null ? "立即认养" : "已售罄",
                    "limitDaysLabel", "认养期限", "limitDaysStr", days + "天", "annualizedStr", dbl(p, "annualized") + "%",
                    "intersetLabel", type == 1 ? "每份预期收益" : "预期收益(<%nhxx%>)", "intersetStr", money(interest(amount, dbl(p, "annualized"), days)),
                    "projectType", type, "noob", num(p, "noob"), "bullsIVOList", ivos, "projectPictures", pics);
            return m("projectIVO", ivo, "allowSale", reason == null ? "true" : "false", "noBuyMsg", reason == null ? "" : reason, "innerDetailBulls", "",
                    "syhb", money(interest(amount, dbl(p, "annualized"), days)), "lable_deal", "", "lable_sian", "", "lable_limit_days", days + "天", "fxts", "认养有风险，选择需谨慎",
                    "nhxx", days + "天", "labelObject", labels(),
                    "interceptBlock", m("intercept", intercept, "msg", intercept ? "拼牛前请先完成实名认证" : "", "key", intercept ? "myAccountCenter#key=myRealName" : "", "title", "提示"),
                    "enterprise_info_path", "page/enterprise.html", "pastureIntroduce", str(p, "pasture"), "safe_lable", "保险保障", "safe_img", "img/safe.png",
                    "tran_url", "page/transport.html", "tran_img", "img/tran.png", "tran_lable", "运输保障", "bigPics", pics);
        });
        // Price of a number of pin shares: point is clamped to at least 1 and at most the shares
        // left, or to 1 when none are left. With 5 left, a request for 8 prices 5; with 0 left it
        // prices 1 share and greys the button.
        on("project/pinPrice", r -> {
            JsonObject p = project(r, "projectId");
            if (num(p, "projectType") != 1) throw new Fail("该项目不支持拼购");
            int left = pointsLeft(p), point = Math.max(1, Math.min(r.intParam("point", 1), Math.max(left, 1)));
            double amount = investAmount(p, point), in = interest(amount, dbl(p, "annualized"), num(p, "limitDays"));
            return m("pinInterestForPoint", money(in), "pinInterestText", "预期收益" + money(in) + "元", "pinAmountForPoint", money(amount),
                    "button_color", left > 0 ? "#00CC9F" : "#CCCCCC", "button_text", left > 0 ? "立即拼购" : "份额已售罄", "canBuyPoint", left,
                    "point", String.valueOf(point), "pointText", point + "份");
        });
        // Order preview shared by the investment and experience paths. It applies the same
        // sold-out, noob and share-count checks as submitOrder but not the real-name check, and
        // changes no state. hongbaoCount counts the user's adoption packets (type 2) usable for
        // this amount and term.
        Route before = r -> {
            User u = s.user(r);
            JsonObject p = project(r, "projectId");
            String reason = noBuyReason(p, u);
            if (reason != null) throw new Fail(reason);
            // point is at least 1; for non-pin projects it is 1 and leaves the amount unchanged.
            int type = num(p, "projectType"), days = num(p, "limitDays"), point = type == 1 ? Math.max(1, r.intParam("point", 1)) : 1;
            if (type == 1 && point > pointsLeft(p)) throw new Fail("剩余份额不足");
            double amount = investAmount(p, point), in = interest(amount, dbl(p, "annualized"), days);
            int packets = 0;
            for (Packet k : u.packets) if (usable(k, 2, amount, days)) packets++;
            List<Object> pics = Arrays.asList(m("link", "", "key", "p" + num(p, "id"), "pictureUrl", str(p, "img")));
            return m("annualized", String.valueOf(dbl(p, "annualized")), "bullsEarNumber", ears(p), "projectPictures", pics, "bullsEarNumberLabel", "耳标号",
                    "bullsQuantityLabel", "数量", "bullsSexLabel", "性别", "bullsSexStr", sexStr(p), "bullsQuantityLabel2", "头",
                    "bullsQuantityStr", ears(p).size() + "头", "bullsQuantity", ears(p).size(), "annualizedStr", dbl(p, "annualized") + "%", "noob", num(p, "noob"),
                    "sex", num(p, "sex"), "earNumber", str(p, "earNumber"), "allow", "yes", "enterpriseName", str(p, "enterprise"), "hongbaoCount", packets,
                    "limitDays", days, "limitDaysStr", days + "天", "manageFee", money(dbl(p, "manageFee")), "sexStr", sexStr(p),
                    "manageFeeStr", money(dbl(p, "manageFee")) + "元", "projectId", num(p, "id"), "raiseFee", money(dbl(p, "raiseFee")), "raiseFeeStr", money(dbl(p, "raiseFee")) + "元",
                    "repayUnit", "元", "safeNumber", "BD" + num(p, "id"), "tag", INVEST_TYPE[type], "title", str(p, "title"), "totalAmount", amount,
                    "totalAmountStr", money(amount), "sumAmount", money(amount), "unitPrice", money(unitPrice(p)),
                    "unitPriceStr", money(unitPrice(p)) + "元", "userId", String.valueOf(u.id),
                    "allowSale", "yes", "nhxx", days + "天", "lable_limit_days", "认养期限", "realName", u.realName.isEmpty() ? "no" : "yes",
                    "orderType", type == 2 ? "experience" : "investment", "buyAgreeText", "《认养协议》", "backAgreeText", "《回购协议》",
                    "backAgreeUrl", "page/backAgree.html", "experienceTips", type == 2 ? "体验牛每位新用户限认养一次" : "", "buyAgreeUrl", "page/buyAgree.html",
                    "label", labels(), "pastureIntroduce", str(p, "pasture"), "rateStr", dbl(p, "annualized") + "%", "rightLabel", "",
                    "hongbaoTypeDescription", "认养红包", "couponDescription", "", "interestAmount", money(in), "interestAmountStr", money(in) + "元");
        };
        on("investment/before/submitOrder", before);
        on("experience/before/submitOrder", before);
        // Creates an investment. Checks run before any change: real name, buy reason, then shares
        // left. It then spends the named red packet, takes balance against what remains, reserves
        // pin shares even while unpaid, and marks the order paid at once when packet and balance
        // cover it.
        on("investment/submitOrder", r -> {
            User u = s.user(r);
            JsonObject p = project(r, "projectId");
            if (u.realName.isEmpty()) throw new Fail("请先完成实名认证");
            String reason = noBuyReason(p, u);
            if (reason != null) throw new Fail(reason);
            // Non-pin orders store point 0 so that cancel leaves projectPointsSold alone; the
            // amount still uses at least one point.
            int type = num(p, "projectType"), point = type == 1 ? Math.max(1, r.intParam("point", 1)) : 0;
            if (type == 1 && point > pointsLeft(p)) throw new Fail("剩余份额不足");
            Invest o = new Invest();
            o.id = s.nextId++;
            o.orderNo = s.newOrderNo("T");
            o.orderType = type == 2 ? "experience" : "investment";
            o.project = p;
            o.point = point;
            o.amount = investAmount(p, Math.max(point, 1));
            // A bad hongbaoId fails here, before balance or shares are touched.
            o.packet = takePacket(u, r.param("hongbaoId"), 2, o.amount, num(p, "limitDays"));
            o.hongbao = o.packet == null ? 0 : o.packet.amount;
            // Balance covers at most what is left after the packet: amount 3000, packet 100 and
            // balance 5000 with auto use take 2900, leaving need at 0 and the order paid.
            o.balancePay = useBalance(u, r, o.amount - o.hongbao);
            o.need = round(o.amount - o.hongbao - o.balancePay);
            // Reserved at submit, so unpaid orders hold their shares until cancel or expire gives
            // them back.
            if (type == 1) s.projectPointsSold.merge(num(p, "id"), point, Integer::sum);
            if (o.need <= 0) { o.status = 1; o.paid = System.currentTimeMillis(); }
            // Inserted at the front, so the user's order list runs newest first.
            u.invests.add(0, o);
            return m("orderType", o.orderType, "needPayMoney", money(o.need), "id", o.id, "orderNo", o.orderNo, "payResult", "page/payResult.html?orderNo=" + o.orderNo);
        });
        // The user's investments, optionally filtered by projectType and orderStatus, then paged.
        on("investment/getOrderList", r -> {
            User u = s.user(r);
            List<Object> all = new ArrayList<>();
            for (Invest o : u.invests) {
                if (r.has("projectType") && r.intParam("projectType", -1) != num(o.project, "projectType")) continue;
                if (r.has("orderStatus") && r.intParam("orderStatus", -1) != o.status) continue;
                all.add(myCow(o));
            }
            return m("list", page(all, r.intParam("page", 1)), "pages", pages(all.size()), "count", all.size(), "page", r.intParam("page", 1),
                    "orderState", tabs("", "全部", "0", "待支付", "1", "认养中", "2", "已出售", "4", "已取消"));
        });
        // investId may be the order id or the order number; see invest().
        on("investment/getOrderDetail", r -> orderDetail(invest(s.user(r), r.param("investId"))));
        on("investment/cancelOrder", r -> {
            User u = s.user(r);
            Invest o = invest(u, r.param("orderNo"));
            // Only unpaid orders can be cancelled; adopting ones leave through investmentBuyBack.
            if (o.status != 0) throw new Fail("订单当前状态不可取消");
            cancel(u, o, 4);
            return common("订单已取消");
        });
        // Interest here is for the full term whatever the order's state; total_amount is principal
        // plus that interest, and has_dividended is 1 only for sold orders.
        on("investment/getInterestDetail", r -> {
            Invest o = invest(s.user(r), r.param("investId"));
            int days = num(o.project, "limitDays");
            double in = interest(o.amount, dbl(o.project, "annualized"), days);
            String status = INVEST_STATUS[o.status];
            return m("date", day(o.created), "orderNo", o.orderNo, "capital_amount", money(o.amount), "investment_id", o.id, "type", num(o.project, "projectType"),
                    "title", str(o.project, "title"), "interestStr", "预期收益", "interestAmount", money(in), "interestAmountStr", money(in) + "元", "status", status,
                    "limit_days", days, "limitDays", days, "interest_amount", money(in), "annualized", dbl(o.project, "annualized") + "%", "add_interest", "0",
                    "stage", "1/1", "total_amount", money(o.amount + in), "id", String.valueOf(o.id), "has_dividended", o.status == 2 ? 1 : 0,
                    "create_date", date(o.created), "amountStr", money(o.amount) + "元",
                    "labelObject", m("annualized", "预期年化", "amount", "认养金额", "orderNo", "订单编号", "limitDays", "认养期限", "interestStr", "预期收益",
                            "tips", "收益于认养到期后随本金一并返还", "status", "状态"));
        });
        // Sale preview for an adopting order: the payout is principal plus interest accrued so
        // far, and each bull's amount is the principal divided evenly by the head count.
        on("investment/sellBullsInfo", r -> {
            Invest o = invest(s.user(r), r.param("investId"));
            if (o.status != 1) throw new Fail("当前订单不可出售");
            JsonObject p = o.project;
            double in = accrued(o);
            List<Object> bulls = new ArrayList<>();
            List<Object> props = Arrays.asList(m("key", "月龄", "value", "18个月"), m("key", "健康状况", "value", "健康"));
            for (String ear : ears(p))
                bulls.add(m("health", "健康", "bullsName", str(p, "title"), "earNumber", ear, "accrualAmountStr", money(o.amount / ears(p).size()) + "元",
                        "sexStr", sexStr(p), "path", str(p, "img"), "weightStr", "450kg", "accrualAmount", money(o.amount / ears(p).size()),
                        "titleLable", "牛只信息", "background", "img/sale_bg.png", "settle", day(System.currentTimeMillis()), "property", props,
                        "littleImagePath", str(p, "img"), "js", "", "hggs", str(p, "enterprise"), "all_amount", money(o.amount + in),
                        "past_days", String.valueOf(heldDays(o)), "interest_amount", money(in), "nzxx", "", "title", str(p, "title"),
                        "limitDays", String.valueOf(num(p, "limitDays")), "limitDayStr", num(p, "limitDays") + "天", "limitDaysLabel", "认养期限", "amount", money(o.amount)));
            Map<String, Object> out = m("bulls", bulls, "jsTotal", money(o.amount + in), "jsTips", "", "tips", "出售后回款将转入账户余额", "jsSum", money(o.amount + in),
                    "company", str(p, "enterprise"), "buttonLabel", "确认出售", "jsFreace", "0.00", "totalLabel", "合计", "titleLable", "出售确认",
                    "totalNumLabel", "数量", "totalNumStr", ears(p).size() + "头", "totalAmountLabel", "回款金额", "totalAmountStr", money(o.amount + in) + "元",
                    "totalAmountTips", "含已产生收益" + money(in) + "元", "companyLabel", "回购公司", "settleLabel", "回款日期", "freezeAmountLabel", "冻结金额",
                    "investAmountStr", money(o.amount) + "元", "interestAmountStr", money(in) + "元", "orderNoLabel", "订单编号", "littleImagePath", str(p, "img"),
                    "productLabel", "产品名称", "titleLabel", "名称", "earNumberLabel", "耳标号", "limitDaysLabel", "认养期限",
                    "limitDayStr", num(p, "limitDays") + "天", "limitDays", String.valueOf(num(p, "limitDays")), "projectDetailAmountLabel", "认养金额",
                    "productNameLabel", "产品名称", "monthAgeLabel", "月龄", "monthAge", "18个月", "healthLabel", "健康", "health", "健康",
                    "sourceAreaLabel", "来源地", "sourceArea", str(p, "pasture"), "productName", str(p, "title"), "orderNo", o.orderNo, "property", props);
            return out;
        });
        on("investment/investmentBuyBack", r -> {
            User u = s.user(r);
            Invest o = invest(u, r.param("imvestmentId"));
            // An order that can't be sold gets a dialog body instead of a failure.
            if (o.status != 1) return m("isDialogs", "true", "title1", "提示", "title2", "", "dialogsContent", "该订单当前不可出售", "buttom_lable", "知道了");
            // Payout is principal plus interest accrued to today: 10000 at 8 held 90 days returns
            // 10000 + 197.26 = 10197.26, credited to the balance as the order moves to 2.
            double back = round(o.amount + accrued(o));
            o.status = 2;
            u.balance = round(u.balance + back);
            return m("isDialogs", "true", "title1", "出售成功", "title2", "", "dialogsContent", "回款" + money(back) + "元已转入账户余额", "buttom_lable", "知道了");
        });
    }

    /**
     * Whole days since payment, or since creation for an order never paid, floored and never
     * negative.
     */
    private long heldDays(Invest o) { return Math.max(0, (System.currentTimeMillis() - (o.paid == 0 ? o.created : o.paid)) / 86400000L); }

    private double accrued(Invest o) {
        // Days are capped at the term, so an order held 400 days on a 365-day project earns 365
        // days of interest.
        return interest(o.amount, dbl(o.project, "annualized"), (int) Math.min(heldDays(o), num(o.project, "limitDays")));
    }

    private Invest invest(User u, String idOrNo) {
        // Matches the order number or the numeric id; ".0" is removed so an id sent as 12.0 still
        // finds order 12.
        for (Invest o : u.invests) if (o.orderNo.equals(idOrNo) || String.valueOf(o.id).equals(idOrNo.replace(".0", ""))) return o;
        throw new Fail("订单不存在");
    }

    /**
     * Seconds left in the pay window, 0 once it has passed: an order created 10 minutes ago has
     * 1200 left.
     */
    private long lockSeconds(long created) { return Math.max(0, (created + PAY_WINDOW_MS - System.currentTimeMillis()) / 1000); }

    /** Cancelling (or a missed pay window) gives back the balance used, the red packet and the reserved shares. */
    private void cancel(User u, Invest o, int status) {
        // Does not check the current status; both callers pass only unpaid orders. The packet
        // returns to unused, though it may have expired meanwhile, and pin shares go back to the
        // pool.
        o.status = status;
        u.balance = round(u.balance + o.balancePay);
        if (o.packet != null) o.packet.status = 0;
        if (o.point > 0) s.projectPointsSold.merge(num(o.project, "id"), -o.point, Integer::sum);
    }

    /** Unpaid orders past the pay window are closed: investments cancelled, shop orders overtime (6). */
    void expire(User u) {
        // Expiry happens only when this runs; in these routes that is on user/home,
        // goods/orderList and goods/getGoodsOrderDtail.
        for (Invest o : u.invests) if (o.status == 0 && lockSeconds(o.created) == 0) cancel(u, o, 4);
        for (ShopOrder o : u.shopOrders) if (o.status == 1 && lockSeconds(o.created) == 0) cancelShop(u, o, 6);
    }

    /**
     * Row for the user's order lists. Interest is for the full term, lockTime is the seconds left
     * to pay only while unpaid, and pinRateLable shows the project's current sale progress rather
     * than this order's share.
     */
    private Map<String, Object> myCow(Invest o) {
        JsonObject p = o.project;
        int days = num(p, "limitDays");
        double in = interest(o.amount, dbl(p, "annualized"), days);
        Map<String, Object> c = m("orderNo", o.orderNo, "sexStr", sexStr(p), "projectType", num(p, "projectType"), "orderNoLable", "订单编号",
                "orderStatus", o.status, "balancePayMoney", money(o.balancePay), "path", str(p, "img"), "payStatus", o.status == 1 || o.status == 2 ? 1 : 0,
                "orderStatusStr", INVEST_STATUS[o.status], "amountStr", money(o.amount) + "元", "totalAmountLabel", "认养金额", "sex", num(p, "sex"),
                "hongbaoId", o.packet == null ? "" : String.valueOf(o.packet.id), "amount", money(o.amount), "updateDateStr", date(o.created),
                "remainPayTimeLable", "剩余支付时间", "earNumber", str(p, "earNumber"), "earNumberLable", "耳标号", "hongbaoMoney", money(o.hongbao),
                "remainAmount", money(o.need), "type", String.valueOf(num(p, "projectType")), "limitDays", String.valueOf(days),
                "lockTime", o.status == 0 ? (int) lockSeconds(o.created) : 0, "lockTimeNew", o.status == 0 ? (int) lockSeconds(o.created) : 0, "id", o.id,
                "limitDayStr", days + "天", "interestAmount", money(in), "interestAmountStr", money(in) + "元", "interestAmountLabel", "预期收益",
                "orderType", o.orderType, "annualizedStr", dbl(p, "annualized") + "%", "annualized", String.valueOf(dbl(p, "annualized")), "projectId", num(p, "id"),
                "productId", String.valueOf(num(p, "id")), "createDate", date(o.created), "createDateStr", date(o.created), "orderTimeLable", "下单时间",
                "termLabel", "认养期限", "term", String.valueOf(days), "termStr", days + "天", "annualizedLable", "预期年化", "limitDayLable", "认养期限", "sexLable", "性别",
                "amountLable", "认养金额", "sellDateLable", "到期日期", "pinBuyedAmountLable", "已拼份额", "pinBuyedAmount", o.point + "份",
                "totalCountLabel", "数量", "totalCountStr", ears(p).size() + "头", "pinRateStr", "拼购进度", "pinRateLable", pinRate(p),
                "pinInterestAmountLable", "预期收益", "pinInterestAmount", money(in) + "元",
                "pinResiduePointLable", o.status == 4 ? "已退回<%pinResiduePoint%>份" : "", "pinResiduePoint", String.valueOf(o.point));
        return c;
    }

    /** How much of a pin project's shares are sold, e.g. "25%"; "" for other projects. */
    private String pinRate(JsonObject p) {
        // Integer percent of shares sold, truncated: 5 of 20 sold gives 25%, 1 of 3 gives 33%.
        return num(p, "projectType") == 1 ? (num(p, "points") - pointsLeft(p)) * 100 / num(p, "points") + "%" : "";
    }

    /**
     * Keys the detail screen reads; orderDetail adds each one missing from the map as "", so every
     * key is present.
     */
    private static final String MY_ORDER_DETAIL_STRINGS = "orderNoLabel,deadlineStr,lable_earNumber,totalNumLabel,couponAmountLabel,couponAmountStr,hongbaoMoneyStr,"
            + "remainAmountLable,remainAmountStr,nhxx,monthLabel,weightLabel,healthLabel,unit_price_lable,raise_feeLable,redbag_deduction,"
            + "rateCouponId,sellDate,sellDateStr,totalAmountLabel,payStatus,addInterest,productId,lable_pinRate,deadline,submitdate,detailsEgg,"
            + "lablePrice,buyAgreeUrlLabel,buyAgreeLabel,increaseAnnualized,statusDescExtend,label_agglomeration,"
            + "balancePayMoneyStr";

    /**
     * Order detail: the list row from myCow with detail fields laid over it. The term ends
     * limitDays after payment, or after creation if unpaid, so an order paid today on a 180-day
     * project shows a sell date 180 days on. Report and sell buttons appear only while adopting.
     */
    private Map<String, Object> orderDetail(Invest o) {
        Map<String, Object> d = myCow(o);
        JsonObject p = o.project;
        int days = num(p, "limitDays");
        long end = (o.paid == 0 ? o.created : o.paid) + days * 86400000L;
        List<Object> buttons = new ArrayList<>();
        if (o.status == 1) {
            buttons.add(m("key", "myReport", "link", "page/report.html?investId=" + o.id, "pictureUrl", "img/report.png", "show", 1, "title", "还息流水"));
            buttons.add(m("key", "myBullsSell", "link", "", "pictureUrl", "img/sell.png", "show", 1, "title", "我要出售"));
        }
        List<Object> cows = new ArrayList<>();
        for (String ear : ears(p))
            cows.add(m("sex", num(p, "sex"), "month", "18", "monthStr", "18个月", "monthLabel", "月龄", "health", "健康", "healthLabel", "健康状态",
                    "earNumber", ear, "earNumberLabel", "耳标号", "weight", "450", "weightLabel", "体重", "weightStr", "450kg", "bullsName", str(p, "title"),
                    "sexImg", "img/sex_" + num(p, "sex") + ".png", "bullsNameLabel", "名称", "titleLabel", "牛只信息", "manageFeeLabel", "管理费",
                    "raiseFeeLabel", "饲养费", "raiseFeeStr", money(dbl(p, "raiseFee")) + "元", "manageFeeStr", money(dbl(p, "manageFee")) + "元",
                    "unitAmountLabel", "单价", "unitAmountStr", money(unitPrice(p)) + "元", "picPath", str(p, "img"), "path", str(p, "img"), "detailButton", null));
        // putAll overwrites myCow's keys of the same name, so limitDays and type change from
        // strings to numbers here.
        d.putAll(m("bulls", cows, "title", str(p, "title"), "titleLable", "产品名称", "topTips", o.status == 0 ? "请在" + lockSeconds(o.created) / 60 + "分钟内完成支付" : "",
                "statusDesc", o.status == 0 ? "订单待支付" : o.status == 1 ? "牛只饲养中，到期日" + day(end) : INVEST_STATUS[o.status],
                "status", o.status, "statusImg", "img/status_" + o.status + ".png", "totalNum", ears(p).size(), "totalNumStr", ears(p).size() + "头",
                "totalAmount", money(o.amount), "totalAmountStr", money(o.amount) + "元", "couponAmount", 0, "type", num(p, "projectType"),
                "detailButtons", buttons, "buyAgreeText", "《认养协议》", "backAgreeText", "《回购协议》", "backAgreeUrl", "page/backAgree.html",
                "buyAgreeUrl", "page/buyAgree.html", "limitDays", days, "unitPriceStr", money(unitPrice(p)) + "元", "unitPrice", money(unitPrice(p)),
                "raiseFeeStr", money(dbl(p, "raiseFee")) + "元", "raiseFee", money(dbl(p, "raiseFee")), "manageFeeStr", money(dbl(p, "manageFee")) + "元",
                "manageFee", money(dbl(p, "manageFee")), "sellDate", day(end), "sellDateStr", day(end), "deadline", day(end), "deadlineStr", day(end),
                "hongbaoMoneyStr", money(o.hongbao) + "元", "remainAmountStr", money(o.need) + "元", "balancePayMoneyStr", money(o.balancePay) + "元",
                "helpVo", null, "titleLabel", "产品名称", "sexLabel", "性别", "earNumberLabel", "耳标号", "submitDateLabel", "下单时间",
                "limitDaysStr", days + "天", "limitDaysLabel", "认养期限", "wtlimitDaysLabel", "认养期限", "unitPriceLabel", "单价", "raiseFeeLabel", "饲养费",
                "manageFeeLabel", "管理费", "redbagDeductionLabel", "红包抵扣", "balancePayMoneyLable", "余额支付", "sumLabel", o.status == 0 ? "应付款" : "实付款",
                "fosterTotalPriceLabel", "认养金额", "fosterTotalPrice", "认养金额", "fosterDateLabel", "饲养到期", "annualizedLabel", "预期年化",
                "interestLabel", "预期收益", "sellDateLabel", "到期日期", "pinRateLabel", "拼购进度", "pinRate", pinRate(p),
                "statusLabel", "订单状态", "statusMsg", INVEST_STATUS[o.status]));
        // putIfAbsent keeps the values set above and fills only the gaps.
        for (String k : MY_ORDER_DETAIL_STRINGS.split(",")) d.putIfAbsent(k, "");
        return d;
    }

    // ================================================================ red packets

    private boolean usable(Packet k, int type, double amount, int days) {
        // A packet fits when unused, unexpired, of the order's type (1 cash, 2 adoption, 3 shop),
        // with the amount at least its limitAmount and the term at least its minInvestDay. Shop
        // orders pass 0 days, so a shop packet with a minimum term never fits.
        return k.status == 0 && k.expires > System.currentTimeMillis() && k.type == type && amount >= k.limitAmount && days >= k.minInvestDay;
    }

    /** The red packet a submit names: it must be the user's, usable for this amount, and is spent now. */
    private Packet takePacket(User u, String id, int type, double amount, int days) {
        // Empty, "0" and "null" all mean no packet.
        if (id.isEmpty() || id.equals("0") || id.equals("null")) return null;
        for (Packet k : u.packets)
            if (String.valueOf(k.id).equals(id.replace(".0", ""))) {
                if (!usable(k, type, amount, days)) throw new Fail("红包不可用");
                // Spent at submit even when the order stays unpaid; cancel and cancelShop set it
                // back to 0.
                k.status = 1;
                return k;
            }
        // No packet of this user has that id.
        throw new Fail("红包不存在");
    }

    /**
     * Balance taken for an order, deducted from the user at once. It applies when isAutoUseBalance
     * is true or 1, or balanceAmount is positive, and is the smallest of balance, due and the
     * asked amount. Balance 50 and due 80: auto use takes 50, balanceAmount 30 takes 30,
     * balanceAmount 100 takes 50. A negative due takes nothing.
     */
    private double useBalance(User u, Req r, double due) {
        boolean auto = "true".equals(r.param("isAutoUseBalance")) || "1".equals(r.param("isAutoUseBalance"));
        double asked = r.doubleParam("balanceAmount");
        if (!auto && asked <= 0) return 0;
        double use = round(Math.max(0, Math.min(Math.min(u.balance, due), asked > 0 ? asked : Double.MAX_VALUE)));
        u.balance = round(u.balance - use);
        return use;
    }

    private Map<String, Object> packetBean(Packet k) {
        // ban is "1" only for spent packets; an expired unused one still shows "0".
        return m("amount", money(k.amount), "limitDays", k.minInvestDay, "amountStr", money(k.amount) + "元", "redirectKey", k.type == 2 ? "bulls#" : "",
                "useAmountStr", money(k.amount), "unit", "元", "useLimit", k.useLimit, "minInvestDay", k.minInvestDay > 0 ? "认养期限满" + k.minInvestDay + "天可用" : "",
                "expireTime", date(k.expires), "investmentType", String.valueOf(k.type), "expireTimeFront", "有效期至" + day(k.expires),
                "limitAmount", money(k.limitAmount), "useTime", date(k.expires), "residual", "", "id", k.id, "type", String.valueOf(k.type),
                "descript", k.descript, "ban", k.status == 0 ? "0" : "1", "userId", "", "sendTime", date(k.sent), "canFetchDesc", "领取后转入余额",
                "select", false, "no_user", false);
    }

    private void messages() {
        // status 2 asks for dead packets (spent or expired), anything else for live ones; the
        // limitAmount and limitDay filters apply only to the live list, dropping packets that
        // amount or term can't use.
        on("hongbao/list", r -> {
            User u = s.user(r);
            boolean usableList = !"2".equals(r.param("status"));
            List<Object> all = new ArrayList<>();
            for (Packet k : u.packets) {
                boolean live = k.status == 0 && k.expires > System.currentTimeMillis();
                if (live != usableList) continue;
                if (r.has("type") && r.intParam("type", -1) != k.type) continue;
                if (usableList && r.has("limitAmount") && r.doubleParam("limitAmount") < k.limitAmount) continue;
                if (usableList && r.has("limitDay") && r.intParam("limitDay", 0) < k.minInvestDay) continue;
                all.add(packetBean(k));
            }
            return m("rateCoupon", page(all, r.intParam("page", 1)), "orderState", tabs("1", "现金红包", "2", "认养红包", "3", "商城红包"),
                    "pages", pages(all.size()), "count", String.valueOf(all.size()), "page", r.intParam("page", 1));
        });
        on("hongbao/use", r -> {
            User u = s.user(r);
            // Cash packets (type 1) are redeemed here into the balance; other types are only spent
            // by an order. The id must match exactly, without the ".0" tolerance used elsewhere.
            for (Packet k : u.packets)
                if (String.valueOf(k.id).equals(r.param("id"))) {
                    if (k.type != 1) throw new Fail("该红包请在下单时使用");
                    if (k.status != 0 || k.expires < System.currentTimeMillis()) throw new Fail("红包已使用或已过期");
                    k.status = 1;
                    u.balance = round(u.balance + k.amount);
                    return common(money(k.amount) + "元已转入余额");
                }
            throw new Fail("红包不存在");
        });
        // Hidden messages (status 2) are left out; unReadCount counts status 0 over all messages,
        // not just this page.
        on("message/list", r -> {
            User u = s.user(r);
            List<Object> all = new ArrayList<>();
            for (Msg g : u.messages)
                if (g.status != 2) all.add(m("create_time", date(g.time), "read_time", "", "receive_time", date(g.time), "title", g.title, "content", g.content, "status", g.status, "id", g.id));
            return m("pages", pages(all.size()), "count", all.size(), "page", r.intParam("page", 1), "unReadCount", unread(u), "list", page(all, r.intParam("page", 1)));
        });
        on("message/update", r -> {
            User u = s.user(r);
            for (Msg g : u.messages)
                if (String.valueOf(g.id).equals(r.param("id"))) {
                    // The status defaults to 1 (read); 2 hides the message and anything else
                    // fails, so this route never sets a message back to 0.
                    int st = r.intParam("status", 1);
                    if (st != 1 && st != 2) throw new Fail("状态错误");
                    g.status = st;
                    return m("unReadCount", unread(u), "pages", 1, "count", 0, "page", 1, "list", new ArrayList<>());
                }
            throw new Fail("消息不存在");
        });
    }

    private int unread(User u) {
        int n = 0;
        for (Msg g : u.messages) if (g.status == 0) n++;
        return n;
    }

    // ================================================================ login & account

    private User newUser(String phone) {
        // Sets up a registered user: a nickname from the last 4 digits of the phone, a password
        // from s.code(6), the seed's starting balance, the seed's packets and copies of the seeded
        // messages. Every id comes from the single s.nextId counter shared with orders, cards and
        // addresses.
        User u = new User();
        u.id = s.nextId++;
        u.phone = phone;
        // phone() has already ensured 11 digits in regist2, the only caller, so the last four are
        // always there.
        u.nick = "牧友" + phone.substring(phone.length() - 4);
        u.password = s.code(6);
        JsonObject nu = cfg("newUser");
        u.balance = dbl(nu, "balance");
        for (JsonElement e : nu.getAsJsonArray("packets")) {
            JsonObject o = e.getAsJsonObject();
            Packet k = new Packet();
            k.id = s.nextId++;
            k.type = num(o, "type");
            k.amount = dbl(o, "amount");
            k.limitAmount = dbl(o, "limitAmount");
            k.minInvestDay = num(o, "minInvestDay");
            k.useLimit = str(o, "useLimit");
            k.descript = str(o, "descript");
            k.sent = System.currentTimeMillis();
            // Expiry counts whole days from now: days 7 gives now plus 7 × 86,400,000 ms.
            k.expires = k.sent + num(o, "days") * 86400000L;
            u.packets.add(k);
        }
        for (JsonElement e : seed.getAsJsonArray("messages")) {
            Msg g = new Msg();
            g.id = s.nextId++;
            g.title = str(e.getAsJsonObject(), "title");
            g.content = str(e.getAsJsonObject(), "content");
            g.time = System.currentTimeMillis();
            u.messages.add(g);
        }
        return u;
    }

    private static String phone(Req r, String key) {
        String p = r.param(key);
        // Accepts exactly 11 digits starting with 1; spaces or a country prefix are refused.
        if (!p.matches("1\\d{10}")) throw new Fail("请输入正确的手机号");
        return p;
    }

    /**
     * A code works once: it is removed after a match, while a wrong try leaves it in place for
     * another attempt. An empty code always fails.
     */
    private void checkSms(String phone, String code) {
        if (code.isEmpty() || !code.equals(s.smsCodes.get(phone))) throw new Fail("短信验证码错误");
        s.smsCodes.remove(phone);
    }

    private void checkCaptcha(String phone, String code) {
        // The captcha is removed before comparing, so each attempt uses it up whether right or
        // wrong.
        String want = s.captchas.remove(phone);
        if (want == null || !want.equals(code)) throw new Fail("图形验证码错误");
    }

    /**
     * Drops every token mapped to this user, ending all of their sessions, the caller's included.
     */
    private void revokeTokens(User u) { s.tokens.values().removeIf(x -> x == u); }

    private void account() {
        // Sends a register code to an unregistered phone; regist2 checks and uses it up.
        on("user/regist1", r -> {
            String phone = phone(r, "phone");
            if (s.users.containsKey(phone)) throw new Fail("该手机号已注册，请直接登录");
            String c = s.code(6);
            s.sendSms(phone, "您的注册验证码是" + c + "，5分钟内有效。", c);
            return m();
        });
        on("user/regist2", r -> {
            String phone = phone(r, "phone");
            // Checked again because the phone may have registered between the two steps.
            if (s.users.containsKey(phone)) throw new Fail("该手机号已注册，请直接登录");
            checkSms(phone, r.param("verifyCode"));
            User u = newUser(phone);
            s.users.put(phone, u);
            // No password is collected on the register screen: the first one comes by SMS.
            s.sendSms(phone, "注册成功，您的初始登录密码是" + u.password + "，请登录后及时修改。", null);
            // No token is issued: the user logs in with the password sent by SMS.
            return m("token", null, "successTips", "注册成功，初始密码已通过短信发送");
        });
        // Password login with a per-account failure count. After 3 failures each attempt must also
        // carry the captcha stored for that account, which is used up whether it matches or not. A
        // wrong password on the third try sets the count to 3; a success clears it.
        on("user/login", r -> {
            String account = r.param("account");
            int errors = s.loginErrors.getOrDefault(account, 0);
            if (errors >= 3) {
                String want = s.captchas.remove(account);
                if (want == null || !want.equals(r.param("capImgCode"))) throw new Fail("0", "图形验证码错误", m("errorCount", errors));
            }
            User u = s.users.get(account);
            if (u == null || !u.password.equals(r.param("password"))) {
                // Failures are counted for unknown accounts too, keyed by the account string sent.
                s.loginErrors.put(account, ++errors);
                throw new Fail("0", u == null ? "账号未注册或密码错误" : "账号或密码错误", m("errorCount", errors));
            }
            s.loginErrors.remove(account);
            // Token from a non-negative random long and the nano clock, both in hex; it maps
            // straight to the user in s.tokens.
            String token = Long.toHexString(s.random.nextLong() & Long.MAX_VALUE) + Long.toHexString(System.nanoTime());
            s.tokens.put(token, u);
            return m("token", token, "errorCount", 0);
        });
        // Step 1 of password recovery: ties the phone to this session, clears any earlier
        // verification, then sends the code. Steps 2 and 3 read the phone from the session, so
        // they must come in the same session and in this order.
        on("user/resetPassword", r -> {
            String phone = phone(r, "phone");
            if (!s.users.containsKey(phone)) throw new Fail("该手机号未注册");
            Session ss = s.session(r);
            ss.phone = phone;
            ss.verified = false;
            String c = s.code(6);
            s.sendSms(phone, "您正在找回密码，验证码是" + c + "。", c);
            return m();
        });
        on("user/getBackPassword2", r -> {
            Session ss = s.session(r);
            if (ss.phone == null) throw new Fail("请先获取短信验证码");
            // Captcha before SMS: a wrong captcha fails before the SMS code is looked at, so that
            // code stays usable.
            checkCaptcha(ss.phone, r.param("capImgCode"));
            checkSms(ss.phone, r.param("verifyCode"));
            ss.verified = true;
            return m();
        });
        on("user/getBackPassword3", r -> {
            Session ss = s.session(r);
            // Requires step 2 to have set verified; the phone is checked again in case the account
            // was removed meanwhile.
            if (ss.phone == null || !ss.verified || !s.users.containsKey(ss.phone)) throw new Fail("请先完成身份验证");
            String pwd = r.param("newPassword");
            if (!pwd.equals(r.param("confirmPassoword"))) throw new Fail("两次密码不一致");
            if (pwd.length() < 6) throw new Fail("密码至少6位");
            User u = s.users.get(ss.phone);
            u.password = pwd;
            // Ends every session and clears the failure count; the session's recovery state is
            // reset, so another change starts again from step 1.
            revokeTokens(u);
            s.loginErrors.remove(u.phone);
            ss.phone = null;
            ss.verified = false;
            return m();
        });
        // Changing the password ends every session, so the caller must log in again.
        on("user/updateUserPassword", r -> {
            User u = s.user(r);
            if (!u.password.equals(r.param("oldPassword"))) throw new Fail("原密码错误");
            if (!r.param("newPassword").equals(r.param("confirmPassword"))) throw new Fail("两次密码不一致");
            if (r.param("newPassword").length() < 6) throw new Fail("密码至少6位");
            u.password = r.param("newPassword");
            revokeTokens(u);
            return m();
        });
        on("user/logout", r -> {
            // An unknown token is ignored.
            s.tokens.remove(r.param("token"));
            return m();
        });
        on("user/home", r -> {
            User u = s.userOrNull(r);
            // A request that carries a token but finds no user gets code 2 (登录已失效); one with no
            // token is served as signed out.
            if (u == null && r.has("token")) throw new Fail("2", "登录已失效", null);
            double lock = 0, interest = 0;
            int[] shopCounts = new int[9];
            if (u != null) {
                // Closes lapsed unpaid orders first, so returned balance is counted and closed
                // orders drop out of the counts.
                s.endpoints.expire(u);
                // The locked amount sums the principal of adopting orders; interest sums what they
                // have accrued so far, not full-term interest.
                for (Invest o : u.invests)
                    if (o.status == 1) { lock += o.amount; interest += accrued(o); }
                // Counts by shop status, indexed 0..8; deleted orders are left out.
                for (ShopOrder o : u.shopOrders) if (!o.deleted) shopCounts[o.status]++;
            }
            // Total assets are balance plus locked principal plus accrued interest: 100 + 3000 +
            // 19.73 gives 3119.73.
            double balance = u == null ? 0 : u.balance, total = round(balance + lock + interest);
            List<Object> icons = new ArrayList<>();
            String[][] ic = {{"myCattle", "我的认养"}, {"myPinCattle", "我的拼牛"}, {"myGroupBulls", "我的牛群"}, {"myOrder", "商城订单"},
                    {"shoppingCar", "购物车"}, {"myAddress", "收货地址"}, {"about", "关于我们"}};
            for (String[] i : ic) icons.add(m("key", i[0], "id", i[0], "link", "", "path", "img/user_" + i[0] + ".png", "seq", "", "subtitle", "", "title", i[1], "version", ""));
            List<Object> shop = new ArrayList<>();
            // Only the unpaid, to-ship, to-receive and received counts are shown.
            int[] st = {1, 2, 4, 7};
            for (int k : st)
                shop.add(m("key", "status=" + k, "headerTitle", "", "subtitle", String.valueOf(shopCounts[k]), "shopIcons", "", "id", String.valueOf(k),
                        "path", "img/shop_status_" + k + ".png", "pathGray", "img/shop_status_" + k + "_g.png", "title", SHOP_STATUS[k]));
            return m("banceAmountStrValue", money(balance), "rechargeShow", false, "headIcon", u == null ? "" : headIcon(u), "message", u == null ? "0" : String.valueOf(unread(u)),
                    "interestAmount", money(interest), "interestAmountStrValue", money(interest), "shopLableTitle", "商城订单", "shopLableOperator", "全部订单",
                    "lableAccount", "账户", "lableBance", "可用余额(元)", "lableInterest", "累计收益(元)", "lableLock", "认养中(元)", "rechargeUrl", "page/recharge.html",
                    "lableLockUrl", "page/lock.html", "lableTotal", "总资产(元)", "lableTotalAmount", money(total), "lableTotalAmountStrValue", money(total),
                    "lableWithdraw", "提现", "lockAmount", money(lock), "lockAmountStrValue", money(lock), "userName", u == null ? "未登录" : u.nick,
                    "memberLevelImage", "", "memberLevelHtml", "", "phone", u == null ? "" : mask(u.phone), "update", "no", "tips", "", "otherTitle", "我的服务",
                    "bulls_show", u != null, "icons", icons, "shopIcons", shop);
        });
        on("user/set", r -> {
            User u = s.user(r);
            // Rows: nickname, real-name state, bank card state and password change; only the first
            // is editable and carries the avatar.
            String[][] rows = {{"myNickName", "昵称", u.nick}, {"myRealName", "实名认证", u.realName.isEmpty() ? "未认证" : "已认证"},
                    {"myBankList", "银行卡", u.cards.isEmpty() ? "未绑卡" : "已绑定" + u.cards.size() + "张"}, {"myResetLoginPassword", "修改登录密码", ""}};
            List<Object> icons = new ArrayList<>();
            for (int i = 0; i < rows.length; i++)
                icons.add(m("seq", String.valueOf(i + 1), "subtitle", rows[i][2], "title", rows[i][1], "version", "", "path", i == 0 ? headIcon(u) : "",
                        "link", "", "key", rows[i][0], "id", i + 1, "canEnter", true, "canEdit", i == 0));
            return m("icons", icons, "currentUser", mask(u.phone));
        });
        on("user/editUserName", r -> {
            User u = s.user(r);
            String name = r.param("username");
            // 1 to 16 characters as Java counts length (UTF-16 units).
            if (name.isEmpty() || name.length() > 16) throw new Fail("昵称长度为1-16个字符");
            u.nick = name;
            return m();
        });
        on("user/edit/avatar", r -> {
            User u = s.user(r);
            byte[] f = r.files.get("file");
            if (f == null || f.length == 0) throw new Fail("请选择图片");
            u.avatar = f;
            // The part's content type is stored with the bytes, image/png when none was sent.
            u.avatarType = r.fileTypes.getOrDefault("file", "image/png");
            // Bumping the version changes the URL headIcon builds, so it differs after each
            // upload.
            u.avatarVer++;
            return m("headIcon", headIcon(u));
        });
        // Real-name check runs once per user; the ID must be 17 digits plus a digit or X in either
        // case, and is stored upper-cased.
        on("user/auth", r -> {
            User u = s.user(r);
            if (!u.realName.isEmpty()) throw new Fail("您已完成实名认证");
            if (r.param("realName").length() < 2) throw new Fail("请输入真实姓名");
            if (!r.param("idNumber").matches("\\d{17}[\\dXx]")) throw new Fail("请输入正确的身份证号");
            u.realName = r.param("realName");
            u.idNumber = r.param("idNumber").toUpperCase();
            return common("认证成功");
        });
        on("user/getAuthInfo", r -> {
            User u = s.user(r);
            // Masks an 18-character ID to its first 4 and last 4 characters with ten stars
            // between.
            return m("trueName", u.realName, "identityCard", u.idNumber.isEmpty() ? "" : u.idNumber.substring(0, 4) + "**********" + u.idNumber.substring(14));
        });
        on("user/getUnsubscribeText", r -> m("content", seed.get("unsubscribeText").getAsString()));
        // Account removal is refused while any order is adopting, any shop order awaits shipment
        // or receipt (2, 4), or the balance is above 0; unpaid orders don't block it. The user and
        // all their tokens are dropped, so their orders leave cross-user scans such as horses and
        // goodsBean's sold count.
        on("user/unsubscribe", r -> {
            User u = s.user(r);
            for (Invest o : u.invests) if (o.status == 1) throw new Fail("您还有认养中的订单，暂不能注销");
            for (ShopOrder o : u.shopOrders) if (o.status == 2 || o.status == 4) throw new Fail("您还有未完成的商城订单，暂不能注销");
            if (u.balance > 0) throw new Fail("请先提现账户余额");
            revokeTokens(u);
            s.users.remove(u.phone);
            return m();
        });
    }

    /**
     * Default picture until an avatar is uploaded; afterwards a per-user URL carrying avatarVer.
     */
    private String headIcon(User u) { return u.avatar == null ? "img/avatar_default.png" : "avatar/" + u.id + ".png?v=" + u.avatarVer; }

    // ================================================================ addresses

    private JsonObject area(JsonArray list, int id) {
        // Finds an area by id in a list; a null list or no match gives null.
        if (list != null) for (JsonElement e : list) if (num(e.getAsJsonObject(), "id") == id) return e.getAsJsonObject();
        return null;
    }

    private Map<String, Object> addressBean(Address a) {
        // Assumes the stored province, city and district ids still resolve in the seed, which
        // newAddress checks when saving.
        JsonObject p = area(seed.getAsJsonArray("areas"), a.pId), c = area(p.getAsJsonArray("citys"), a.cId), d = area(c.getAsJsonArray("citys"), a.aId);
        String full = str(p, "name") + str(c, "name") + str(d, "name") + a.detail;
        return m("address", full, "detail", a.detail, "phone", a.phone, "name", a.name, "remarks", "", "cityName", str(c, "name"), "areaName", str(d, "name"),
                "provinceName", str(p, "name"), "reserve", a.isDefault ? 1 : 0, "pId", a.pId, "aId", String.valueOf(a.aId), "id", a.id, "cId", a.cId);
    }

    /**
     * The id is compared after removing ".0"; an unknown id fails.
     */
    private Address address(User u, String id) {
        for (Address a : u.addresses) if (String.valueOf(a.id).equals(id.replace(".0", ""))) return a;
        throw new Fail("地址不存在");
    }

    /**
     * Null when the user has no default address.
     */
    private Address defaultAddress(User u) {
        for (Address a : u.addresses) if (a.isDefault) return a;
        return null;
    }

    private void addresses() {
        // Default address first, then the rest in insertion order, then paged.
        on("user/addressList", r -> {
            User u = s.user(r);
            List<Object> all = new ArrayList<>();
            for (Address a : u.addresses) if (a.isDefault) all.add(addressBean(a));
            for (Address a : u.addresses) if (!a.isDefault) all.add(addressBean(a));
            return m("pages", pages(all.size()), "page", r.intParam("page", 1), "list", page(all, r.intParam("page", 1)));
        });
        // Creates an address, or edits the one named by id. Fields are checked first, then the
        // province, city and district ids as a chain, each looked up under the one before.
        on("user/newAddress", r -> {
            User u = s.user(r);
            if (r.param("name").isEmpty()) throw new Fail("请输入收货人姓名");
            String phone = phone(r, "phone");
            if (r.param("detail").isEmpty()) throw new Fail("请输入详细地址");
            JsonObject p = area(seed.getAsJsonArray("areas"), r.intParam("provinceId", -1));
            JsonObject c = p == null ? null : area(p.getAsJsonArray("citys"), r.intParam("cityId", -1));
            JsonObject d = c == null ? null : area(c.getAsJsonArray("citys"), r.intParam("areaId", -1));
            if (d == null) throw new Fail("请选择所在地区");
            Address a;
            // An unknown id fails before anything is changed; a new address is appended only after
            // validation has passed.
            if (r.has("id")) a = address(u, r.param("id"));
            else {
                a = new Address();
                a.id = s.nextId++;
                u.addresses.add(a);
            }
            a.name = r.param("name");
            a.phone = phone;
            a.detail = r.param("detail");
            a.pId = num(p, "id");
            a.cId = num(c, "id");
            a.aId = num(d, "id");
            // reserve=1 makes it the default, and so does having no default yet, so a user's first
            // address is always default; reserve=0 on the current default leaves the user with
            // none.
            if ("1".equals(r.param("reserve")) || defaultAddress(u) == null) setDefault(u, a);
            else if (a.isDefault && "0".equals(r.param("reserve"))) a.isDefault = false;
            return addressBean(a);
        });
        on("user/editDefaultAddress", r -> {
            User u = s.user(r);
            setDefault(u, address(u, r.param("id")));
            return common("设置成功");
        });
        on("user/deleteAddress", r -> {
            User u = s.user(r);
            Address a = address(u, r.param("id"));
            u.addresses.remove(a);
            // If the default was removed, the first remaining address takes over.
            if (a.isDefault && !u.addresses.isEmpty()) u.addresses.get(0).isDefault = true;
            return common("删除成功");
        });
        on("user/getAreaAll", r -> {
            // Called only for its session check; the result is unused.
            s.user(r);
            // Deep copy so the seed's area tree stays whole; districts get an empty citys list in
            // the reply.
            JsonArray tree = seed.getAsJsonArray("areas").deepCopy();
            for (JsonElement p : tree)
                for (JsonElement c : p.getAsJsonObject().getAsJsonArray("citys"))
                    for (JsonElement d : c.getAsJsonObject().getAsJsonArray("citys")) d.getAsJsonObject().add("citys", new JsonArray());
            return tree;
        });
    }

    private static void setDefault(User u, Address a) {
        // Leaves exactly one default: the given address, compared by identity.
        for (Address x : u.addresses) x.isDefault = x == a;
    }

    // ================================================================ bank cards & withdrawal

    private JsonObject bankFor(String cardNo) {
        // First seeded bank whose prefix starts the card number, else the first bank; an empty
        // prefix matches any number, so seed order matters.
        for (JsonElement e : seed.getAsJsonArray("banks"))
            if (cardNo.startsWith(str(e.getAsJsonObject(), "prefix"))) return e.getAsJsonObject();
        return seed.getAsJsonArray("banks").get(0).getAsJsonObject();
    }

    private Map<String, Object> cardBean(Card c) {
        JsonObject b = c.bank;
        Map<String, Object> bank = m("id", num(b, "id"), "name", str(b, "name"), "announcement", "", "bindDailyMaxAmount", "50000.00", "bindSingleMaxAmount", "50000.00",
                "bindSingleMinAmount", "1.00", "code", str(b, "code"), "firstBindMaxAmount", "50000.00", "fuiouCode", str(b, "code"), "fuiouWithdrawCode", str(b, "code"),
                "monthMaxAmount", "500000.00", "payChannel", "fuiou", "protoColNo", c.cardNo, "note", "");
        // Shows only the first and last 4 digits of the number.
        return m("bankId", num(b, "id"), "cardNumber", c.cardNo.substring(0, 4) + " **** **** " + c.cardNo.substring(c.cardNo.length() - 4), "cityId", "",
                "name", str(b, "name"), "id", c.id, "bankIcon", "img/bank_" + str(b, "code") + ".png", "protoColNo", c.cardNo, "bank", bank);
    }

    /**
     * Returns null when not found, unlike invest() and address(), so callers choose the message.
     */
    private Card card(User u, String id) {
        for (Card c : u.cards) if (String.valueOf(c.id).equals(id.replace(".0", ""))) return c;
        return null;
    }

    private void bank() {
        on("user/getBankCardList", r -> {
            User u = s.user(r);
            List<Object> cards = new ArrayList<>();
            for (Card c : u.cards) cards.add(cardBean(c));
            return m("bankCards", cards, "tips", "仅支持绑定本人名下的储蓄卡", "telphoneTips", "请填写银行预留手机号", "cardNumber", "", "cardType", "储蓄卡",
                    "rule_lable", "最多绑定1张银行卡", "canAddBankCards", u.cards.isEmpty(), "canAddBankCardsTips", u.cards.isEmpty() ? "" : "已绑定银行卡，如需更换请先解绑");
        });
        // Two-step binding, one card per user. reqStep 1 builds a pending card and texts a code to
        // the given phone; the next call must repeat the same card number and phone with that
        // code, and only then is the card added.
        on("user/bindCard", r -> {
            User u = s.user(r);
            if (!u.cards.isEmpty()) throw new Fail("已绑定银行卡");
            String cardNo = r.param("cardNo").replace(" ", "");
            if (!cardNo.matches("\\d{12,19}")) throw new Fail("请输入正确的银行卡号");
            String phone = phone(r, "phoneNo");
            if ("1".equals(r.param("reqStep"))) {
                // A user with a real name binds under that name and ID; otherwise the holder's
                // name and ID come from the request and, on success, become the user's real name.
                String name = u.realName.isEmpty() ? r.param("trueName") : u.realName, id = u.realName.isEmpty() ? r.param("idCard") : u.idNumber;
                if (name.isEmpty() || !id.matches("\\d{17}[\\dXx]")) throw new Fail("请填写持卡人姓名和身份证号");
                Card c = new Card();
                c.id = s.nextId++;
                c.cardNo = cardNo;
                c.phone = phone;
                c.trueName = name;
                c.idCard = id.toUpperCase();
                c.bank = bankFor(cardNo);
                // A new step 1 replaces any earlier pending card.
                u.pendingCard = c;
                String code = s.code(6);
                s.sendSms(phone, "您正在绑定尾号" + cardNo.substring(cardNo.length() - 4) + "的银行卡，验证码" + code + "。", code);
                return m("bindCardId", String.valueOf(c.id));
            }
            Card c = u.pendingCard;
            if (c == null || !c.cardNo.equals(cardNo) || !c.phone.equals(phone)) throw new Fail("请先获取验证码");
            checkSms(phone, r.param("verifycode"));
            if (u.realName.isEmpty()) {
                u.realName = c.trueName;
                u.idNumber = c.idCard;
            }
            u.cards.add(c);
            u.pendingCard = null;
            return m("bindCardId", String.valueOf(c.id));
        });
        // Uses the first bound card; without one the bank fields are empty and id is null.
        on("assets/withdrawHome", r -> {
            User u = s.user(r);
            JsonObject w = cfg("withdraw");
            Card c = u.cards.isEmpty() ? null : u.cards.get(0);
            return m("lableBankCard", "到账银行卡", "balanceAmount", money(u.balance),
                    "bankTxt", c == null ? "" : str(c.bank, "name") + "(" + c.cardNo.substring(c.cardNo.length() - 4) + ")",
                    "withdrawFee", money(dbl(w, "fee")), "bankIcon", c == null ? "" : "img/bank_" + str(c.bank, "code") + ".png",
                    "recordUrl", "page/withdrawRecord.html", "content", str(w, "content"), "isAlert", "false", "id", c == null ? null : c.id);
        });
        // Withdrawal of at least 1, at most the balance, to a bound card. Below freeFrom a fixed
        // fee applies and the first call fails with code 998 asking to confirm; the app repeats it
        // with confirm=true. With fee 2 and freeFrom 100, withdrawing 50 asks first, then deducts
        // 50 and reports 48 to arrive.
        on("assets/withdraw", r -> {
            User u = s.user(r);
            JsonObject w = cfg("withdraw");
            double amount = round(r.doubleParam("amount"));
            if (amount < 1) throw new Fail("单笔提现金额最低1元");
            if (amount > u.balance) throw new Fail("可用余额不足");
            if (card(u, r.param("cardId")) == null) throw new Fail("请先绑定银行卡");
            double fee = amount < dbl(w, "freeFrom") ? dbl(w, "fee") : 0;
            if (fee >= amount) throw new Fail("提现金额须大于手续费");
            if (fee > 0 && !"true".equals(r.param("confirm")))
                throw new Fail("998", "提现确认", m("title", "提现确认", "content", "本次提现收取手续费" + money(fee) + "元，实际到账" + money(amount - fee) + "元，是否确认提现？"));
            u.balance = round(u.balance - amount);
            // The record is {amount, fee, time in ms} as doubles; page/withdrawRecord.html reads
            // it.
            u.withdrawals.add(new double[]{amount, fee, System.currentTimeMillis()});
            return m("title", "提现申请成功", "content", "预计1-3个工作日到账" + money(amount - fee) + "元");
        });
    }

    // ================================================================ payment (billing stand-in: answers unpaid)

    private void pay() {
        // Payment sheet for three cases: an existing order (orderNo), whose need already has
        // balance taken at submit; a goods preview priced from otherIds and nums plus delivery; or
        // a project preview for otherIds and point. The preview cases take off the named packet's
        // amount, then offer balance up to what is due.
        on("assets/getPaymentChannel", r -> {
            User u = s.user(r);
            double due;
            boolean fixed = r.has("orderNo");
            if (fixed) {
                Object o = order(u, r.param("orderNo"));
                due = o instanceof Invest ? ((Invest) o).need : ((ShopOrder) o).need;
                if (o instanceof Invest ? ((Invest) o).status != 0 : ((ShopOrder) o).status != 1) throw new Fail("订单已支付或已关闭");
            } else if ("goods".equals(r.param("orderType"))) {
                double goodsMoney = 0;
                for (double[] it : items(r.param("otherIds"), r.param("nums"))) goodsMoney += it[1] * it[2];
                // packetAmount checks only that the packet is this user's and unused, not its
                // type, expiry or limits.
                due = goodsMoney + expressFee(goodsMoney) - packetAmount(u, r.param("hongbaoId"));
            } else {
                JsonObject p = project(r, "otherIds");
                due = investAmount(p, Math.max(1, r.intParam("point", 1))) - packetAmount(u, r.param("hongbaoId"));
            }
            due = round(Math.max(0, due));
            // An existing order gets no further balance here; bankPay is whatever remains.
            double bal = fixed ? 0 : round(Math.min(u.balance, due)), bankPay = round(due - bal);
            List<Object> channel = new ArrayList<>();
            // Each bound card becomes a channel, the first one preselected.
            for (Card c : u.cards)
                channel.add(m("code", String.valueOf(c.id), "name", str(c.bank, "name") + "(" + c.cardNo.substring(c.cardNo.length() - 4) + ")", "url", "",
                        "choose", channel.isEmpty() ? "1" : "0", "allow", 1, "daily_max_amount", "50000.00", "single_max_amount", "50000.00", "today_use_amount", "0.00",
                        "min_amount", "0.01", "month_max_amount", "500000.00", "jumpUrl", "", "left_amount", "50000.00", "jumpText", "", "jumpKey", ""));
            if (u.cards.isEmpty())
                channel.add(m("code", "", "name", "添加银行卡", "url", "page/bindcard.html", "choose", "0", "allow", 0, "jumpUrl", "", "jumpText", "去绑卡", "jumpKey", "addCard"));
            // the Sand cashier's channels (toRecharge answers them with pay_channel = code)
            for (String[] cashier : new String[][]{{"sand_syt", "杉德收银台"}, {"sand_syt_al", "支付宝(杉德收银台)"}})
                channel.add(m("code", cashier[0], "name", cashier[1], "url", "", "choose", "0", "allow", 1, "jumpUrl", "", "jumpText", "", "jumpKey", ""));
            return m("channel", channel, "autoUse", "true", "useCoupouStrVo", null, "unusableBalanceTip", "", "needPayMoneyLabel", "应付金额",
                    "hongbaoMoneyStr", "", "coupouMoneyStr", "", "useCoupouStr", "", "balancePayMoneyLabel", "余额支付", "creditPayMoneyLabel", "授信支付",
                    "availableMoney", u.balance, "availableMoneyLabel", "可用余额" + money(u.balance) + "元", "bankPayMoneyString", money(bankPay),
                    "availableCreditMoneyLabel", "", "bankPayMoney", bankPay, "needPayMoney", due, "needPayMoneyString", money(due),
                    "isAutoUseBalance", bal > 0 ? "true" : "false", "isAutoUseCredit", "false", "balancePayMoneyString", money(bal), "creditPayMoneyString", "0.00",
                    "availableCreditMoney", 0.0, "balancePayMoney", bal, "creditPayMoney", 0.0, "fixed", fixed, "bankPayMoneLabel", "银行卡支付",
                    "payType", r.param("orderType"), "hongbaoId", r.param("hongbaoId"), "juanId", r.param("couponId"), "goosId", r.param("otherIds"), "orderNo", r.param("orderNo"),
                    "num", r.param("nums"), "cowType", "", "point", r.param("point"), "pId", "", "cId", "", "aId", "", "activityId", 0, "addressId", r.param("addressId"),
                    "pinAmount", r.param("pinAmount"));
        });
        // Starts paying an open order whose need is above 0. The two Sand cashier codes get the
        // order number and amount as JSON in encrypt; any other bankCardId must be a bound card,
        // which gets an SMS code keyed by order number, and the order is remembered for resend.
        on("assets/toRecharge", r -> {
            User u = s.user(r);
            Object o = order(u, r.param("orderNo"));
            double need = o instanceof Invest ? ((Invest) o).need : ((ShopOrder) o).need;
            boolean open = o instanceof Invest ? ((Invest) o).status == 0 : ((ShopOrder) o).status == 1;
            if (!open || need <= 0) throw new Fail("订单已支付或已关闭");
            String result = "page/payResult.html?orderNo=" + r.param("orderNo");
            // A cashier channel (sand_syt*) hands the Sand cashier the order as its encrypt JSON: no card, no SMS.
            if (r.param("bankCardId").startsWith("sand_syt"))
                return m("orderNo", r.param("orderNo"), "mobile", "", "path", "", "payResult", result, "nolink", "", "url", "", "pay_channel", r.param("bankCardId"),
                        "params", "", "encrypt", s.gson.toJson(m("orderNo", r.param("orderNo"), "amount", money(need))), "returnUrl", result, "h5PayEncrypt", m());
            Card c = card(u, r.param("bankCardId"));
            if (c == null) throw new Fail("请选择支付银行卡");
            String code = s.code(6);
            s.payCodes.put(r.param("orderNo"), code);
            u.lastPayOrder = r.param("orderNo");
            s.sendSms(c.phone, "您正在支付订单" + r.param("orderNo") + "，金额" + money(need) + "元，验证码" + code + "。", code);
            return m("orderNo", r.param("orderNo"), "mobile", mask(c.phone), "path", "", "payResult", result, "nolink", "", "url", "", "pay_channel", "",
                    "params", "", "encrypt", null, "returnUrl", result, "h5PayEncrypt", m());
        });
        on("assets/recharge/fuiou", r -> {
            User u = s.user(r);
            String no = r.param("payOrderNo");
            // Fails for an order number this user doesn't own.
            order(u, no);
            String want = s.payCodes.get(no);
            if (want == null || !want.equals(r.param("verifyCode"))) throw new Fail("验证码错误");
            s.payCodes.remove(no);
            // The bank never confirms here: the order stays unpaid until a test marks it paid.
            return m("payResult", "page/payResult.html?orderNo=" + no);
        });
        on("assets/recharge/fuiou/resend", r -> {
            User u = s.user(r);
            // Re-issues the code for the order last started by toRecharge, replacing the old one;
            // it goes to the first card's phone, or the user's phone when no card is bound.
            if (u.lastPayOrder.isEmpty()) throw new Fail("没有待支付的订单");
            Card c = u.cards.isEmpty() ? null : u.cards.get(0);
            String code = s.code(6);
            s.payCodes.put(u.lastPayOrder, code);
            s.sendSms(c == null ? u.phone : c.phone, "您正在支付订单" + u.lastPayOrder + "，验证码" + code + "。", code);
            return m();
        });
    }

    /**
     * Investments are searched first, then shop orders; callers tell them apart with instanceof.
     */
    private Object order(User u, String orderNo) {
        for (Invest o : u.invests) if (o.orderNo.equals(orderNo)) return o;
        for (ShopOrder o : u.shopOrders) if (o.orderNo.equals(orderNo)) return o;
        throw new Fail("订单不存在");
    }

    /**
     * Zero when the id matches no unused packet of this user.
     */
    private double packetAmount(User u, String id) {
        for (Packet k : u.packets) if (String.valueOf(k.id).equals(id.replace(".0", "")) && k.status == 0) return k.amount;
        return 0;
    }

    // ================================================================ shop

    private Map<String, Object> goodsBean(JsonObject g) {
        // Units sold across all users' orders, counting every state except cancelled (5) and timed
        // out (6); refunded orders still count.
        int sold = 0;
        for (User u : s.users.values())
            for (ShopOrder o : u.shopOrders)
                if (o.status != 5 && o.status != 6) for (double[] it : o.items) if ((int) it[0] == num(g, "id")) sold += (int) it[1];
        return m("goods_name", str(g, "name"), "sellStockStr", "库存" + num(g, "stock") + str(g, "unit"), "sell_stock", sold, "goods_no", "G" + (1000 + num(g, "id")),
                "buying_price", money(dbl(g, "price")), "member_saling_price", money(dbl(g, "memberPrice")), "brand_name", "牧场自营", "brand_id", "1",
                "saling_price", money(dbl(g, "price")), "path", str(g, "img"), "category_id", String.valueOf(num(g, "categoryId")), "id", num(g, "id"),
                "stock", num(g, "stock"), "stock_unit", str(g, "unit"), "create_date", "2024-01-01", "introduction", str(g, "intro"), "shoppingPath", "img/cart_add.png",
                "tags", num(g, "stock") == 0 ? Arrays.asList(m("color", "#999999", "imgPath", "img/tag_soldout.png", "tagName", "售罄"))
                        : Arrays.asList(m("color", "#EE4035", "imgPath", "img/tag_hot.png", "tagName", "自营")));
    }

    private JsonObject goods(String id) {
        // Digits are kept from the id (see parse), so "3.0" and "3" both find goods 3; an empty id
        // fails.
        JsonObject g = s.goods.get(parse(id.replace(".0", "")));
        if (g == null || id.isEmpty()) throw new Fail("商品不存在");
        return g;
    }

    private int cartCount(User u) {
        int n = 0;
        // Sums units over all rows, selected or not; each row is {count, selected}.
        if (u != null) for (int[] c : u.cart.values()) n += c[0];
        return n;
    }

    /** {goodsId, count, unitPrice} rows from the CSV pair the app sends. */
    private List<double[]> items(String ids, String counts) {
        // Splitting an empty string gives one empty element, hence the isEmpty check. ids "1,2"
        // with counts "3,1" yield {1, 3, price of 1} and {2, 1, price of 2}; unequal lengths or a
        // count of 0 or less fail.
        String[] a = ids.split(","), b = counts.split(",");
        if (ids.isEmpty() || a.length != b.length) throw new Fail("请选择商品");
        List<double[]> out = new ArrayList<>();
        for (int i = 0; i < a.length; i++) {
            JsonObject g = goods(a[i].trim());
            int n = parse(b[i].trim());
            if (n <= 0) throw new Fail("商品数量错误");
            out.add(new double[]{num(g, "id"), n, dbl(g, "price")});
        }
        return out;
    }

    private double expressFee(double goodsMoney) {
        JsonObject e = cfg("express");
        // Delivery is free at or above freeFrom, else the seeded fee.
        return goodsMoney >= dbl(e, "freeFrom") ? 0 : dbl(e, "fee");
    }

    private Map<String, Object> cartTotals(User u, List<Object> msgs) {
        // Totals only selected rows (flag 1), priced at the current goods price.
        double total = 0;
        int selected = 0;
        for (Map.Entry<Integer, int[]> e : u.cart.entrySet())
            if (e.getValue()[1] == 1) {
                total += e.getValue()[0] * dbl(s.goods.get(e.getKey()), "price");
                selected += e.getValue()[0];
            }
        return m("totalAmount", money(total), "totalAmountStr", "¥" + money(total), "optionMsg", msgs, "selectedGoodsCount", selected);
    }

    /**
     * One line of an order; the evaluation link shows only once received (7).
     */
    private Map<String, Object> shopGoods(ShopOrder o, double[] it) {
        JsonObject g = s.goods.get((int) it[0]);
        return m("pirce", money(it[2]), "pirceStr", "¥" + money(it[2]), "stockUnit", str(g, "unit"), "count", (int) it[1], "propertyValue", "",
                "addEvaluateUrl", "page/evaluate.html?orderNo=" + o.orderNo + "&goodsId=" + (int) it[0], "isShowEvaluate", o.status == 7, "smallPic", str(g, "img"),
                "goodId", (int) it[0], "expUrl", "page/express.html?orderNo=" + o.orderNo, "goodsName", str(g, "name"));
    }

    /**
     * Deleted orders count as missing.
     */
    private ShopOrder shopOrder(User u, String orderNo) {
        for (ShopOrder o : u.shopOrders) if (o.orderNo.equals(orderNo) && !o.deleted) return o;
        throw new Fail("订单不存在");
    }

    /**
     * Gives back the balance used, the packet and each item's stock; does not check the current
     * status.
     */
    private void cancelShop(User u, ShopOrder o, int status) {
        o.status = status;
        u.balance = round(u.balance + o.balancePay);
        if (o.packet != null) o.packet.status = 0;
        for (double[] it : o.items) {
            JsonObject g = s.goods.get((int) it[0]);
            g.addProperty("stock", num(g, "stock") + (int) it[1]);
        }
    }

    private void shop() {
        on("goods/index", r -> {
            List<Object> icons = new ArrayList<>(), loves = new ArrayList<>();
            for (JsonElement e : seed.getAsJsonArray("categories")) {
                JsonObject c = e.getAsJsonObject();
                icons.add(m("key", "shopList#categoryId=" + num(c, "categoryId"), "id", String.valueOf(num(c, "categoryId")), "link", "http://jump/shopList#categoryId=" + num(c, "categoryId"),
                        "path", str(c, "adPicPath"), "title", str(c, "categoryName")));
            }
            for (JsonObject g : s.goods.values()) if (num(g, "stock") > 0) loves.add(goodsBean(g));
            // Takes the first goods for the flash-sale block, so the goods map must not be empty.
            JsonObject first = s.goods.values().iterator().next();
            return m("banners", cfg("home").get("banners"), "icons", icons, "activity_icons", new ArrayList<>(), "loves", loves, "loveStr", "猜你喜欢",
                    "secondKillInfo", m("lockTimeDays", null, "lockTimeDaysStr", null, "picPath", str(first, "img"), "price", money(dbl(first, "price")),
                            "priceStr", "¥" + money(dbl(first, "price")), "preheatTime", "", "weekDayStr", "", "lockTime", 0, "memberPrice", money(dbl(first, "memberPrice")),
                            "memberPriceStr", "¥" + money(dbl(first, "memberPrice")), "secondKillImgPath", "img/seckill.png", "startTime", 0.0, "beginTime", 0.0,
                            "endTime", 0.0, "status", "0", "activityId", null, "canKillSecond", false, "canKillSecondStr", "暂无秒杀", "statusStr", "暂无秒杀"));
        });
        on("goods/list", r -> {
            // categoryId 0 or absent lists all goods.
            int cat = r.has("categoryId") ? r.intParam("categoryId", 0) : 0;
            List<Object> all = new ArrayList<>(), cats = new ArrayList<>();
            for (JsonObject g : s.goods.values()) if (cat == 0 || num(g, "categoryId") == cat) all.add(goodsBean(g));
            cats.add(m("select", cat == 0, "categoryId", 0, "adPicPath", "img/cat_all.png", "categoryName", "全部商品", "adLink", "", "key", "all"));
            for (JsonElement e : seed.getAsJsonArray("categories")) {
                JsonObject c = e.getAsJsonObject();
                cats.add(m("select", cat == num(c, "categoryId"), "categoryId", num(c, "categoryId"), "adPicPath", str(c, "adPicPath"),
                        "categoryName", str(c, "categoryName"), "adLink", "", "key", "c" + num(c, "categoryId")));
            }
            return m("list", page(all, r.intParam("page", 1)), "listCategory", cats, "pages", pages(all.size()), "carCount", cartCount(s.userOrNull(r)),
                    "page", r.intParam("page", 1), "shoppingTopPath", "img/shop_top.png");
        });
        on("goods/detail", r -> {
            JsonObject g = goods(r.param("goodsId"));
            int stock = num(g, "stock");
            String price = money(dbl(g, "price"));
            List<Object> pics = Arrays.asList(m("link", "", "key", "g" + num(g, "id"), "pictureUrl", str(g, "img")));
            return m("shoppingCartCount", cartCount(s.userOrNull(r)), "memberSalingPrice", money(dbl(g, "memberPrice")), "memberSalingPriceStr", "¥" + money(dbl(g, "memberPrice")),
                    "introductionUrl", "page/goods.html?goodsId=" + num(g, "id"), "disabledLable", stock == 0 ? "已售罄" : "", "isDisabled", stock == 0,
                    "secondKillImgPath", null, "smallPic", str(g, "img"), "bigPics", pics, "stock", stock, "stockLable", "库存" + stock + str(g, "unit"),
                    "salingPrice", price, "salingPriceStr", "¥" + price, "amountLable", "价格", "isSecondKill", false, "amount", price, "amountStr", "¥" + price,
                    "secondKill", null, "tips", str(g, "intro"), "stockUnit", str(g, "unit"), "propertyValues", "", "bottomStr", stock == 0 ? "已售罄" : "加入购物车",
                    "propertyLable", "规格", "memberUrl", "page/member.html", "isAddShopingCart", stock == 0 ? "no" : "yes", "member", "0",
                    "refundUrl", "page/refund.html", "goodsName", str(g, "name"), "refund", "支持7天无理由退货",
                    "goods", m("goodsCount", 1, "price", price, "smallPic", str(g, "img"), "goodsName", str(g, "name"), "stockUnit", str(g, "unit"),
                            "priceStrValue", "¥" + price, "goodId", String.valueOf(num(g, "id")), "pirce", price, "count", "1", "propertyValue", ""),
                    "assess", null, "im", null);
        });
        on("shoppingcart/add", r -> {
            User u = s.user(r);
            JsonObject g = goods(r.param("goodsId"));
            int add = Math.max(1, r.intParam("goodsCount", 1));
            // A new row starts at 0 units, selected. If the add would exceed stock, a row created
            // just now is removed again, so a failure leaves the cart as it was: stock 5 with 3 in
            // the cart and 3 more asked fails and keeps 3.
            int[] c = u.cart.computeIfAbsent(num(g, "id"), k -> new int[]{0, 1});
            if (c[0] + add > num(g, "stock")) {
                if (c[0] == 0) u.cart.remove(num(g, "id"));
                throw new Fail("库存不足");
            }
            c[0] += add;
            // Adding always re-selects the row.
            c[1] = 1;
            return m("shoppingCartCount", cartCount(u));
        });
        on("shoppingcart/list", r -> {
            User u = s.user(r);
            List<Object> list = new ArrayList<>();
            int pos = 0;
            for (Map.Entry<Integer, int[]> e : u.cart.entrySet()) {
                JsonObject g = s.goods.get(e.getKey());
                list.add(m("goodsCount", e.getValue()[0], "goodsId", e.getKey(), "goodsName", str(g, "name"), "goodsNo", "G" + (1000 + e.getKey()),
                        "memberSalingPrice", money(dbl(g, "memberPrice")), "salingPrice", money(dbl(g, "price")), "salingPriceStr", "¥" + money(dbl(g, "price")),
                        "stock", String.valueOf(num(g, "stock")), "stockUnit", str(g, "unit"), "userId", String.valueOf(u.id), "isSelected", e.getValue()[1],
                        "position", pos++, "path", str(g, "img")));
            }
            Map<String, Object> t = cartTotals(u, new ArrayList<>());
            // The list total is parsed back from cartTotals' formatted string.
            return m("limitStart", 0, "pages", 1, "count", list.size(), "totalAmout", Double.parseDouble((String) t.get("totalAmount")),
                    "totalAmoutStr", t.get("totalAmountStr"), "selectedGoodsCount", t.get("selectedGoodsCount"), "limitEnd", list.size(), "page", 1, "list", list);
        });
        on("shoppingcart/updateGoodsOrCalculatedAmount", r -> {
            User u = s.user(r);
            List<Object> msgs = new ArrayList<>();
            if (r.has("goodsId")) {
                JsonObject g = goods(r.param("goodsId"));
                int[] c = u.cart.get(num(g, "id"));
                if (c == null) throw new Fail("购物车中没有该商品");
                // A goodsCount above stock is cut to stock with a message; the count never drops
                // below 1, even when stock is 0.
                int want = r.has("goodsCount") ? r.intParam("goodsCount", c[0]) : c[0];
                if (want > num(g, "stock")) {
                    want = num(g, "stock");
                    msgs.add(m("message", "库存不足，最多可购买" + want + str(g, "unit"), "goodsId", num(g, "id"), "code", 1));
                }
                c[0] = Math.max(1, want);
                // isSelected=1 selects; any other value deselects.
                if (r.has("isSelected")) c[1] = r.intParam("isSelected", 1) == 1 ? 1 : 0;
            }
            return cartTotals(u, msgs);
        });
        on("shoppingcart/delShoppingCartGoods", r -> {
            User u = s.user(r);
            // Takes a comma list of ids; ids not in the cart are ignored.
            for (String id : r.param("goodsId").split(",")) if (!id.isEmpty()) u.cart.remove(parse(id.replace(".0", "")));
            return cartTotals(u, new ArrayList<>());
        });
        // Checkout preview: prices each line, checks stock, and adds the default address and the
        // number of shop packets (type 3) usable for the goods total. Nothing is reserved.
        on("goods/toAddOrder", r -> {
            User u = s.user(r);
            List<double[]> items = items(r.param("goodsIds"), r.param("counts"));
            List<Object> goodses = new ArrayList<>();
            double total = 0;
            int count = 0;
            for (double[] it : items) {
                JsonObject g = s.goods.get((int) it[0]);
                if (it[1] > num(g, "stock")) throw new Fail(str(g, "name") + "库存不足");
                total += it[1] * it[2];
                count += (int) it[1];
                goodses.add(m("goodsCount", (int) it[1], "price", money(it[2]), "smallPic", str(g, "img"), "goodsName", str(g, "name"), "stockUnit", str(g, "unit"),
                        "priceStrValue", "¥" + money(it[2]), "goodId", String.valueOf((int) it[0]), "pirce", money(it[2]), "count", String.valueOf((int) it[1]), "propertyValue", ""));
            }
            Address a = defaultAddress(u);
            Map<String, Object> addr = a == null ? null : addressBean(a);
            // aId is put back as a number, replacing the string addressBean gives.
            if (a != null) addr.put("aId", a.aId);
            int packets = 0;
            for (Packet k : u.packets) if (usable(k, 3, total, 0)) packets++;
            return m("orderType", "goods", "distribution", str(cfg("express"), "company"), "goodses", goodses, "address", addr, "userLevel", 0,
                    "distributionLable", "配送方式", "orderTotalMoney", money(total), "totalCount", count, "hongbaoCount", packets);
        });
        on("goods/caculateExpressFee", r -> {
            User u = s.user(r);
            // Only checks that the address belongs to the user; the fee depends on the goods total
            // alone.
            if (r.has("addressId")) address(u, r.param("addressId"));
            double total = 0;
            for (double[] it : items(r.param("goodsIds"), r.param("counts"))) total += it[1] * it[2];
            double fee = expressFee(total);
            return m("distribution", str(cfg("express"), "company"), "expressFeeStr", fee == 0 ? "包邮" : "¥" + money(fee), "expressFee", fee);
        });
        // Shop order: every line's stock is checked before anything changes, then stock is taken,
        // the lines leave the cart, a shop packet and balance are applied to goods less packet
        // plus delivery, and the order starts paid (2) when nothing is left to pay, else unpaid
        // (1).
        on("goods/submitOrder", r -> {
            User u = s.user(r);
            List<double[]> items = items(r.param("goodsIds"), r.param("counts"));
            if (!r.has("addressId")) throw new Fail("请选择收货地址");
            Address a = address(u, r.param("addressId"));
            // A stock shortfall here answers code 503.
            for (double[] it : items)
                if (it[1] > num(s.goods.get((int) it[0]), "stock")) throw new Fail("503", "商品库存紧张，下单繁忙，请稍后再试", null);
            ShopOrder o = new ShopOrder();
            o.id = s.nextId++;
            o.orderNo = s.newOrderNo("G");
            o.items.addAll(items);
            for (double[] it : items) {
                o.goodsMoney += it[1] * it[2];
                JsonObject g = s.goods.get((int) it[0]);
                g.addProperty("stock", num(g, "stock") - (int) it[1]);
                u.cart.remove((int) it[0]);
            }
            o.goodsMoney = round(o.goodsMoney);
            // Delivery is priced on goods before the packet, so a packet doesn't push an order
            // back under the free-delivery line.
            o.expressFee = expressFee(o.goodsMoney);
            o.packet = takePacket(u, r.param("hongbaoId"), 3, o.goodsMoney, 0);
            o.hongbao = o.packet == null ? 0 : o.packet.amount;
            o.address = a;
            o.balancePay = useBalance(u, r, o.goodsMoney - o.hongbao + o.expressFee);
            o.need = round(o.goodsMoney - o.hongbao + o.expressFee - o.balancePay);
            o.status = o.need <= 0 ? 2 : 1;
            if (o.status == 2) o.paid = System.currentTimeMillis();
            u.shopOrders.add(0, o);
            return m("orderType", "goods", "needPayMoney", money(o.need), "id", o.id, "orderNo", o.orderNo, "payResult", "page/payResult.html?orderNo=" + o.orderNo);
        });
        on("goods/orderList", r -> {
            User u = s.user(r);
            s.endpoints.expire(u);
            List<Object> all = new ArrayList<>();
            for (ShopOrder o : u.shopOrders) {
                // Deleted orders are hidden; status filters on one exact state.
                if (o.deleted || (r.has("status") && r.intParam("status", -1) != o.status)) continue;
                List<Object> goodsList = new ArrayList<>();
                for (double[] it : o.items) goodsList.add(shopGoods(o, it));
                all.add(m("addressDetail", addressBean(o.address).get("address"), "addresseePhone", o.address.phone, "orderNo", o.orderNo, "createTime", date(o.created),
                        "goodsInfoList", goodsList, "hongbaoMoney", money(o.hongbao), "hongbaoMoneyStr", "-¥" + money(o.hongbao),
                        "shouldPayMoneyLable", o.status == 1 ? "应付款" : "实付款", "shouldPayMoneyStr", "¥" + money(o.need + o.balancePay),
                        "totalMoney", money(o.goodsMoney + o.expressFee - o.hongbao), "realPayMoney", money(o.need + o.balancePay), "realPayMoneyStr", "¥" + money(o.need + o.balancePay),
                        "addresseeName", o.address.name, "id", String.valueOf(o.id), "expressFee", money(o.expressFee), "status", o.status, "statusStr", SHOP_STATUS[o.status],
                        "statusDes", SHOP_STATUS[o.status], "statusDesc", SHOP_STATUS[o.status], "expUrl", "page/express.html?orderNo=" + o.orderNo));
            }
            return m("pages", pages(all.size()), "page", r.intParam("page", 1), "count", all.size(), "isForbidComment", "0", "list", page(all, r.intParam("page", 1)),
                    "orderState", tabs("", "全部", "1", "待付款", "2", "待发货", "4", "待收货", "7", "已完成"));
        });
        on("goods/getGoodsOrderDtail", r -> {
            User u = s.user(r);
            s.endpoints.expire(u);
            ShopOrder o = shopOrder(u, r.param("orderNo"));
            List<Object> goodsList = new ArrayList<>(), packages = new ArrayList<>();
            for (double[] it : o.items) goodsList.add(shopGoods(o, it));
            // A package entry appears only once shipped is set; it reads as signed for in status
            // 7.
            if (o.shipped > 0)
                packages.add(m("id", "P" + o.id, "express", str(cfg("express"), "company"), "sendTimeStr", date(o.shipped), "pnumStr", "包裹1",
                        "statusStr", o.status == 7 ? "已签收" : "运输中", "status", o.status == 7 ? 2 : 1, "expUrl", "page/express.html?orderNo=" + o.orderNo, "packageDetails", goodsList));
            // What was or is to be paid: the bank part plus balance. The refund fields show it
            // only in status 8.
            double paid = o.need + o.balancePay;
            // Top tip per shop status, with the same indexes as SHOP_STATUS.
            String[] desc = {"", "请尽快完成支付", "商家正在备货", "", "商品已发出", "订单已取消", "订单超时未支付已关闭", "交易完成", "退款已完成"};
            return m("addresseePhone", o.address.phone, "shippedTime", o.shipped > 0 ? date(o.shipped) : "", "orderNo", o.orderNo,
                    "refundApplyTime", o.refunded > 0 ? date(o.refunded) : "", "refundTotalAmountLable", "退款总额", "refundFrozenLable", "", "refundApplyTimeLable", "申请时间",
                    "refundFinishTimeLable", "完成时间", "refundFinishTime", o.refunded > 0 ? date(o.refunded) : "", "goodsInfoList", goodsList, "packages", packages,
                    "hongbaoMoney", money(o.hongbao), "hongbaoMoneyStr", "-¥" + money(o.hongbao), "refundFrozen", "0.00", "totalMoneystr", "¥" + money(o.goodsMoney),
                    "creditPayMoney", "0.00", "creditPayMoneyStr", "¥0.00", "topTips", desc[o.status], "totalMoney", money(o.goodsMoney), "totalMoneyStr", "¥" + money(o.goodsMoney),
                    "goodsMoneyStr", "¥" + money(o.goodsMoney), "lockTime", o.status == 1 ? (int) lockSeconds(o.created) : 0, "remainAmount", money(o.need),
                    "addresseeName", o.address.name, "orderNoLable", "订单编号", "statusStr", SHOP_STATUS[o.status], "submitTimeLable", "下单时间", "payTimeLable", "付款时间",
                    "shippedTimeLable", "发货时间", "successTime", o.finished > 0 ? date(o.finished) : "", "successTimeLable", "成交时间", "totalMoneyLable", "商品总额",
                    "balancePayMoney", money(o.balancePay), "balancePayMoneyStr", "-¥" + money(o.balancePay), "hongbaoMoneyLable", "红包", "realPayMoneyLable", "实付款",
                    "refundBlanceLable", "退回余额", "refundHongbaoLable", "退回红包", "tv_refundHongbao", "", "refundHongbao", money(o.status == 8 ? o.hongbao : 0),
                    "refundHongbaoStr", "¥" + money(o.status == 8 ? o.hongbao : 0), "expressFeeLable", "运费", "refundMoneyLable", "退款金额", "statusDesc", desc[o.status],
                    "refundMoney", money(o.status == 8 ? paid : 0), "refundMoneyStr", "¥" + money(o.status == 8 ? paid : 0),
                    "remainTimeDesc", o.status == 1 ? "剩余支付时间" : "", "statusImg", "img/shop_status_" + o.status + ".png",
                    "refundBlance", money(o.status == 8 ? paid : 0), "refundBlanceStr", "¥" + money(o.status == 8 ? paid : 0), "smallPic", goodsList.isEmpty() ? "" : ((Map<?, ?>) goodsList.get(0)).get("smallPic"),
                    "expressFee", money(o.expressFee), "expressFeeStr", "¥" + money(o.expressFee), "addressDetail", addressBean(o.address).get("address"),
                    "submitTime", date(o.created), "createTime", date(o.created), "cancelTime", "", "refundTotalAmount", money(o.status == 8 ? paid : 0),
                    "refundTotalAmountStr", "¥" + money(o.status == 8 ? paid : 0), "realPayMoney", money(paid), "realPayMoneyStr", "¥" + money(paid),
                    "shouldPayMoneyLable", o.status == 1 ? "应付款" : "实付款", "shouldPayMoneyStr", "¥" + money(o.need), "shouldPayMoney", money(o.need),
                    "payTime", o.paid > 0 ? date(o.paid) : "", "id", String.valueOf(o.id), "expUrl", "page/express.html?orderNo=" + o.orderNo,
                    "balancePayMoneyLable", "余额支付", "titleLable", SHOP_STATUS[o.status], "creditPayMoneyLable", "授信支付", "status", o.status,
                    "isShowTui", o.status == 2 ? 1 : 0, "refundFrozenStr", "¥0.00");
        });
        on("goods/cancelOrder", r -> {
            User u = s.user(r);
            ShopOrder o = shopOrder(u, r.param("orderNo"));
            // Only unpaid orders; the order moves to 5 and balance, packet and stock come back.
            if (o.status != 1) throw new Fail("订单当前状态不可取消");
            cancelShop(u, o, 5);
            return m();
        });
        on("goods/delOrder", r -> {
            User u = s.user(r);
            ShopOrder o = shopOrder(u, r.param("orderNo"));
            // Only closed orders (5–8) can be deleted; the flag only hides them.
            if (o.status != 5 && o.status != 6 && o.status != 7 && o.status != 8) throw new Fail("订单当前状态不可删除");
            o.deleted = true;
            return m();
        });
        on("goods/confirmReceipt", r -> {
            User u = s.user(r);
            ShopOrder o = shopOrder(u, r.param("orderNo"));
            // Only orders awaiting receipt (4) can be confirmed; the order moves to 7 and finished
            // is stamped.
            if (o.status != 4) throw new Fail("订单当前状态不可确认收货");
            o.status = 7;
            o.finished = System.currentTimeMillis();
            return common("已确认收货");
        });
        on("refund/apply", r -> {
            User u = s.user(r);
            ShopOrder o = shopOrder(u, r.param("orderNo"));
            // Refunds only paid orders awaiting shipment (2), and a reason is required.
            if (o.status != 2) throw new Fail("订单当前状态不可退款");
            if (r.param("reason").isEmpty()) throw new Fail("请填写退款原因");
            cancelShop(u, o, 8);
            u.balance = round(u.balance + o.need); // the bank-paid part comes back to the balance too
            o.refundReason = r.param("reason");
            o.refunded = System.currentTimeMillis();
            return m();
        });
    }

    // ================================================================ pages opened in the web view

    String page(Req r) {
        // HTML for web-view pages. payResult scans every user for the order number and shows 未支付
        // while the order is open, else its status label; the last match wins. Any other page
        // shows just its name as a heading.
        String body;
        if (r.path.equals("page/payResult.html")) {
            String status = "订单不存在";
            for (User u : s.users.values()) {
                for (Invest o : u.invests) if (o.orderNo.equals(r.param("orderNo"))) status = o.status == 0 ? "未支付" : INVEST_STATUS[o.status];
                for (ShopOrder o : u.shopOrders) if (o.orderNo.equals(r.param("orderNo"))) status = o.status == 1 ? "未支付" : SHOP_STATUS[o.status];
            }
            body = "<h3>支付结果</h3><p id=\"status\">订单" + r.param("orderNo") + "：" + status + "</p>";
        } else if (r.path.equals("page/withdrawRecord.html")) {
            User u = s.userOrNull(r);
            StringBuilder b = new StringBuilder("<h3>提现记录</h3><ul>");
            // Lists withdrawals for the session's user; without one the list is empty.
            if (u != null) for (double[] w : u.withdrawals) b.append("<li>").append(date((long) w[2])).append(" ").append(money(w[0])).append("元</li>");
            body = b.append("</ul>").toString();
        } else {
            // substring(5) drops the "page/" prefix, so page/notice.html gives the heading notice.
            body = "<h3>" + r.path.substring(5).replace(".html", "") + "</h3>";
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>牧场</title></head><body>" + body + "</body></html>";
    }
}

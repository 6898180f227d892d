/*
 * Stand-in for the app's backend: the state and the answers behind BackendServer. Articles, books,
 * the topic, hot keywords, the version record, score tasks and the side menu come from data.json;
 * users, sessions and what users do (reads, likes, shares, scores, searches) live in memory. Each
 * reply carries the keys that XApp and the entity parse methods read.
 */
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

class Backend {

    private static final long SESSION_TTL = 24L * 60 * 60 * 1000;
    private static final String[] ARTICLE_KEYS = {"articleId", "title", "date", "source", "channelId",
            "sourceName", "summary", "commentCount", "url", "imageUrl", "thumbnail", "smallImg", "isRecommend",
            "topicId", "topicName", "type", "hit"};
    private static final String[] BOOK_KEYS = {"articleId", "title", "smallImg", "sourceName", "author",
            "classify", "isRecommend", "isTop", "type"};
    private static final String[] ACTIONS = {"readArticles", "loveArticles", "hateArticles", "collectArticles",
            "toreadArticles"};

    private static class User {
        int id;
        String sign = UUID.randomUUID().toString();
        String nickName;
        List<Integer> channels = new ArrayList<>();
        Map<String, Set<Long>> actions = new HashMap<>();
        Map<Long, String> shareTypes = new HashMap<>();
        List<String> feedback = new ArrayList<>();
        int score;
        /** "scoreType" for once-ever tasks, "scoreType@yyyyMMdd" for daily ones, to times done. */
        Map<String, Integer> tasksDone = new HashMap<>();

        boolean did(String action, long articleId) {
            return actions.containsKey(action) && actions.get(action).contains(articleId);
        }
    }

    private static class Session {
        User user;
        long created = System.currentTimeMillis();
    }

    private final JSONObject data;
    /** Newest first. */
    private final List<JSONObject> articles = new ArrayList<>();
    private final Map<Long, JSONObject> articleById = new HashMap<>();
    private final Map<String, Integer> keywordSearches = new LinkedHashMap<>();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final List<User> allUsers = new ArrayList<>();

    Backend(String json) {
        data = JSON.parseObject(json);
        for (int i = 0; i < data.getJSONArray("articles").size(); i++) {
            JSONObject a = data.getJSONArray("articles").getJSONObject(i);
            articles.add(a);
            articleById.put(a.getLong("articleId"), a);
        }
        Collections.sort(articles, (x, y) -> y.getString("date").compareTo(x.getString("date")));
        JSONArray hot = data.getJSONArray("hotKeywords");
        for (int i = 0; i < hot.size(); i++) {
            keywordSearches.put(hot.getString(i), hot.size() - i);
        }
    }

    /** One request {header, body} to one reply {header:{sessionId}, body:{ret, ...}}. */
    JSONObject handle(JSONObject req) {
        int code = req.getJSONObject("header").getIntValue("msgCode");
        String sessionId = req.getJSONObject("header").getString("sessionId");
        JSONObject body = req.containsKey("body") ? req.getJSONObject("body") : new JSONObject();
        JSONObject out = new JSONObject();
        out.put("ret", 0);
        User user = null;
        if (code == 1001) {
            user = signIn(body.getIntValue("type"), body.getString("sn"));
        } else if (code == 1185) {
            // The splash picture is asked for before signing in (XApp.getAd_img sends no session).
            answer(code, body, null, out);
        } else {
            Session session = sessions.get(sessionId);
            if (session == null || System.currentTimeMillis() - session.created > SESSION_TTL) {
                sessions.remove(sessionId);
                out.put("ret", 2);
            } else if (code == 1003) {
                user = logIn(body, out);
            } else {
                answer(code, body, session.user, out);
            }
        }
        if (user != null) {
            Session session = new Session();
            session.user = user;
            sessionId = UUID.randomUUID().toString();
            sessions.put(sessionId, session);
            out.put("userId", user.id);
            out.put("sign", user.sign);
        }
        JSONObject header = new JSONObject();
        header.put("sessionId", sessionId);
        JSONObject reply = new JSONObject();
        reply.put("header", header);
        reply.put("body", out);
        return reply;
    }

    private void answer(int code, JSONObject b, User user, JSONObject out) {
        switch (code) {
            case 1021:
                articleList(b, user, out);
                break;
            case 1023:
                JSONArray details = new JSONArray();
                for (long id : ids(b.getString("articleId"))) {
                    if (articleById.containsKey(id)) details.add(article(articleById.get(id), user, true));
                }
                out.put("articleDetailList", details);
                break;
            case 1027:
                List<JSONObject> pictures = new ArrayList<>();
                for (JSONObject a : articles) {
                    if (a.getIntValue("channelId") == b.getIntValue("channelId") && a.getString("imageUrl") != null) {
                        pictures.add(a);
                    }
                }
                out.put("imageList", page(pictures, b, user));
                break;
            case 1035:
                search(b, user, out);
                break;
            case 1041:
                List<String> words = new ArrayList<>(keywordSearches.keySet());
                Collections.sort(words, (x, y) -> keywordSearches.get(y) - keywordSearches.get(x));
                out.put("keywords", page(words, b));
                break;
            case 1043:
                JSONObject a = articleById.get(b.getLongValue("articleId"));
                if (a == null) {
                    out.put("ret", 1);
                } else {
                    out.put("praisecount", count(a, "loveArticles", "praisecount"));
                    out.put("hatecount", count(a, "hateArticles", "hatecount"));
                    out.put("hit", a.getIntValue("hit"));
                }
                break;
            case 1101:
                userActions(b, user);
                break;
            case 1109:
                String comment = b.getString("comment");
                if (comment == null || comment.trim().isEmpty()) out.put("ret", 1);
                else user.feedback.add(comment);
                break;
            case 1141:
                JSONObject version = data.getJSONObject("version");
                out.put("update", b.getIntValue("version") < version.getIntValue("versionCode"));
                out.put("desc", version.getString("desc"));
                out.put("url", version.getString("url"));
                out.put("force", version.getIntValue("force"));
                break;
            case 1173:
                user.channels.clear();
                JSONArray chosen = b.getJSONArray("channelList");
                for (int i = 0; chosen != null && i < chosen.size(); i++) {
                    user.channels.add(chosen.getJSONObject(i).getIntValue("channelId"));
                }
                if (b.getString("nickName") != null) user.nickName = b.getString("nickName");
                break;
            case 1185:
                out.put("imageUrl", data.getString("splashImage"));
                break;
            case 1205:
                JSONArray taskList = new JSONArray();
                for (JSONObject task : tasks(true)) {
                    JSONObject t = new JSONObject();
                    t.put("taskDesc", task.getString("taskDesc"));
                    t.put("taskLimit", task.getIntValue("taskLimit"));
                    t.put("taskScore", task.getIntValue("taskScore"));
                    t.put("taskFinish", done(user, task));
                    taskList.add(t);
                }
                out.put("taskList", taskList);
                break;
            case 1207:
                score(b.getIntValue("scoreType"), user, out);
                break;
            case 1209:
                int notFinish = 0;
                for (JSONObject task : tasks(true)) {
                    if (done(user, task) < task.getIntValue("taskLimit")) notFinish++;
                }
                out.put("score", user.score);
                out.put("notFinish", notFinish);
                break;
            case 1217:
                JSONObject hit = articleById.get(b.getLongValue("articleId"));
                String counter = b.getIntValue("type") == 0 ? "hit" : "shareCount";
                if (hit == null) out.put("ret", 1);
                else hit.put(counter, hit.getIntValue(counter) + 1);
                break;
            case 1219:
                out.put("menuList", data.getJSONArray("menu"));
                out.put("has", data.getJSONArray("menu").isEmpty() ? 0 : 1);
                break;
            case 1221:
                bookClasses(b, user, out);
                break;
            case 1223:
                List<JSONObject> books = new ArrayList<>();
                for (JSONObject book : articles) {
                    if (book.getIntValue("channelId") == b.getIntValue("channelId")) books.add(book);
                }
                JSONArray list = new JSONArray();
                for (Object book : page(books, b)) list.add(pick((JSONObject) book, BOOK_KEYS));
                out.put("articleList", list);
                break;
            case 1301:
                topic(b.getIntValue("topicId"), out);
                break;
            default:
                out.put("ret", 1);
        }
    }

    /** A device (type 0) or stored third-party identity; no sn gives a fresh anonymous user. */
    private User signIn(int type, String sn) {
        String key = type + ":" + sn;
        User user = (sn == null || sn.isEmpty()) ? null : users.get(key);
        if (user == null) {
            user = new User();
            allUsers.add(user);
            user.id = allUsers.size();
            if (sn != null && !sn.isEmpty()) users.put(key, user);
        }
        return user;
    }

    /** 1003: a third-party (weibo, QQ, WeChat) identity; later 1001 calls send its uid as sn. */
    private User logIn(JSONObject b, JSONObject out) {
        String uid = b.getString("uid");
        if (uid == null || uid.isEmpty()) {
            out.put("ret", 1);
            return null;
        }
        User user = signIn(b.getIntValue("type"), uid);
        if (b.getString("nickName") != null) user.nickName = b.getString("nickName");
        return user;
    }

    private void articleList(JSONObject b, User user, JSONObject out) {
        int channel = b.getIntValue("channelId");
        Set<Long> sources = new HashSet<>(ids(b.getString("sourceId")));
        sources.remove(-1L);
        boolean exclude = b.getIntValue("inclusive") == 1;
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject a : articles) {
            if (channel != -1 && a.getIntValue("channelId") != channel) continue;
            if (!sources.isEmpty() && sources.contains(a.getLongValue("source")) == exclude) continue;
            hits.add(a);
        }
        out.put("articleList", page(hits, b, user));
    }

    /** Articles whose title or content holds every keyword; each keyword counts toward the hot list. */
    private void search(JSONObject b, User user, JSONObject out) {
        List<String> words = new ArrayList<>();
        JSONArray given = b.getJSONArray("keywords");
        for (int i = 0; given != null && i < given.size(); i++) {
            String w = given.getString(i).trim().toLowerCase();
            if (w.isEmpty()) continue;
            words.add(w);
            keywordSearches.put(w, keywordSearches.containsKey(w) ? keywordSearches.get(w) + 1 : 1);
        }
        int channel = b.getIntValue("channelId");
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject a : articles) {
            if (channel != -1 && a.getIntValue("channelId") != channel) continue;
            String text = (a.getString("title") + " " + a.getString("content")).toLowerCase();
            boolean all = !words.isEmpty();
            for (String w : words) all &= text.contains(w);
            if (all) hits.add(a);
        }
        out.put("articleList", page(hits, b, user));
    }

    private void userActions(JSONObject b, User user) {
        for (String action : ACTIONS) {
            for (long id : ids(b.getString(action))) {
                if (!articleById.containsKey(id)) continue;
                if (!user.actions.containsKey(action)) user.actions.put(action, new HashSet<Long>());
                user.actions.get(action).add(id);
            }
        }
        JSONArray shares = b.getJSONArray("shareArticles");
        for (int i = 0; shares != null && i < shares.size(); i++) {
            long id = shares.getJSONObject(i).getLongValue("articleId");
            String types = shares.getJSONObject(i).getString("shareType");
            user.shareTypes.put(id, user.shareTypes.containsKey(id) ? user.shareTypes.get(id) + "," + types : types);
        }
    }

    /** 1207: scores the task of this type unless the user has already done it as often as its limit. */
    private void score(int scoreType, User user, JSONObject out) {
        for (JSONObject task : tasks(false)) {
            if (task.getIntValue("scoreType") != scoreType) continue;
            int done = done(user, task);
            if (done < task.getIntValue("taskLimit")) {
                user.tasksDone.put(taskKey(task), done + 1);
                user.score += task.getIntValue("taskScore");
                out.put("status", 1);
                out.put("score", task.getIntValue("taskScore"));
            } else {
                out.put("status", 0);
                out.put("score", 0);
            }
            return;
        }
        out.put("ret", 1);
    }

    /** 1221: the channel's books grouped by class, a page of classes. */
    private void bookClasses(JSONObject b, User user, JSONObject out) {
        Map<String, JSONArray> classes = new LinkedHashMap<>();
        for (JSONObject book : articles) {
            if (book.getIntValue("channelId") != b.getIntValue("channelId") || book.getString("classify") == null) {
                continue;
            }
            if (!classes.containsKey(book.getString("classify"))) classes.put(book.getString("classify"), new JSONArray());
            classes.get(book.getString("classify")).add(pick(book, BOOK_KEYS));
        }
        JSONArray groups = new JSONArray();
        for (Object name : page(new ArrayList<>(classes.keySet()), b)) {
            groups.add(group((String) name, classes.get(name)));
        }
        out.put("articleList", groups);
    }

    private void topic(int topicId, JSONObject out) {
        JSONArray topics = data.getJSONArray("topics");
        for (int i = 0; i < topics.size(); i++) {
            JSONObject topic = topics.getJSONObject(i);
            if (topic.getIntValue("topicId") != topicId) continue;
            out.put("titleImg", topic.getString("titleImg"));
            out.put("descr", topic.getString("descr"));
            JSONArray groups = new JSONArray();
            for (int g = 0; g < topic.getJSONArray("groups").size(); g++) {
                JSONObject group = topic.getJSONArray("groups").getJSONObject(g);
                JSONArray entries = new JSONArray();
                for (Object id : group.getJSONArray("articleIds")) {
                    JSONObject a = articleById.get(((Number) id).longValue());
                    if (a != null) entries.add(pick(a, BOOK_KEYS));
                }
                groups.add(group(group.getString("name"), entries));
            }
            out.put("articleList", groups);
            return;
        }
        out.put("ret", 1);
    }

    /** An article's HTML page, or null for an unknown id. */
    String webPage(String articleId) {
        List<Long> id = ids(articleId);
        JSONObject a = id.isEmpty() ? null : articleById.get(id.get(0));
        return a == null ? null : "<html><head><meta charset=\"utf-8\"><title>" + a.getString("title") + "</title></head><body>"
                + a.getString("content") + "</body></html>";
    }

    private static JSONObject group(String name, JSONArray entries) {
        JSONObject group = new JSONObject();
        group.put("name", name);
        group.put("articleList", entries);
        return group;
    }

    /** An article as Article.parse reads it; counts and ispraise follow what users did. */
    private JSONObject article(JSONObject a, User user, boolean withContent) {
        JSONObject out = pick(a, ARTICLE_KEYS);
        int praise = count(a, "loveArticles", "praisecount");
        out.put("praisecount", praise);
        out.put("love_num", praise);
        out.put("hatecount", count(a, "hateArticles", "hatecount"));
        out.put("ispraise", user.did("loveArticles", a.getLongValue("articleId")) ? 1 : 0);
        if (withContent) out.put("content", a.getString("content"));
        return out;
    }

    /** The data file's count plus the users who did the action. */
    private int count(JSONObject a, String action, String baseKey) {
        int n = a.getIntValue(baseKey);
        for (User u : allUsers) {
            if (u.did(action, a.getLongValue("articleId"))) n++;
        }
        return n;
    }

    private JSONArray page(List<JSONObject> list, JSONObject b, User user) {
        JSONArray out = new JSONArray();
        for (Object a : page(list, b)) out.add(article((JSONObject) a, user, false));
        return out;
    }

    /** pageIndex from 1, pageSize 20 when missing. */
    private static JSONArray page(List<?> list, JSONObject b) {
        int size = b.getIntValue("pageSize") > 0 ? b.getIntValue("pageSize") : 20;
        int from = Math.max(b.getIntValue("pageIndex"), 1) * size - size;
        return new JSONArray(new ArrayList<Object>(list.subList(Math.min(from, list.size()), Math.min(from + size, list.size()))));
    }

    private static JSONObject pick(JSONObject from, String[] keys) {
        JSONObject out = new JSONObject();
        for (String key : keys) {
            if (from.containsKey(key)) out.put(key, from.get(key));
        }
        return out;
    }

    /** A CSV of ids; parts that are not numbers are left out. */
    private static List<Long> ids(String csv) {
        List<Long> ids = new ArrayList<>();
        for (String part : csv == null ? new String[0] : csv.split(",")) {
            try {
                ids.add(Long.parseLong(part.trim()));
            } catch (NumberFormatException e) {
                // not an id
            }
        }
        return ids;
    }

    /** All score tasks, or only the daily ones that the task list shows. */
    private List<JSONObject> tasks(boolean dailyOnly) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray tasks = data.getJSONArray("scoreTasks");
        for (int i = 0; i < tasks.size(); i++) {
            if (!dailyOnly || tasks.getJSONObject(i).getBooleanValue("daily")) out.add(tasks.getJSONObject(i));
        }
        return out;
    }

    private static String taskKey(JSONObject task) {
        String key = task.getString("scoreType");
        return task.getBooleanValue("daily") ? key + "@" + new SimpleDateFormat("yyyyMMdd").format(new Date()) : key;
    }

    private static int done(User user, JSONObject task) {
        Integer n = user.tasksDone.get(taskKey(task));
        return n == null ? 0 : n;
    }
}

package server;

// Stand-in for the app's PHP server (api.php and its siblings): in memory, on 127.0.0.1.

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class ApiServer {

    private static final String[] USER_FIELDS = {"uid", "username", "birth", "phone", "email", "work", "work_location", "user_image", "image_back", "location"};
    private static final String[] POST_FIELDS = {"uid", "user_uid", "username", "user_image", "text", "image", "video", "timestamp", "location", "id",
            "link_url", "link_title", "link_description", "link_image", "youtubeWatchLink"};
    private static final String[] COMMENT_FIELDS = {"comment_post_uid", "comment_text", "comment_timestamp", "uid", "comment_user_uid", "username", "user_image"};
    private static final String[] LINK_FIELDS = {"link_url", "link_title", "link_description", "link_image"};
    private static final String[] PEOPLE_FIELDS = {"uid", "username", "user_image"};
    // Absent values of these go out as the text "null", which the app tests for.
    private static final Set<String> NULLABLE = Set.of("birth", "phone", "work", "work_location", "user_image", "image_back", "image", "video",
            "link_url", "link_title", "link_description", "link_image");

    private static final Pattern YOUTUBE = Pattern.compile("(?:youtube\\.com/watch\\?v=|youtu\\.be/)([\\w-]+)");

    /**
     * PHP keeps nothing between requests, so the real server's data outlives each request; here
     * every table is a static field lost when the process ends, and a second class loader that
     * gets the URL from start reaches the tables of the loader that started the server.
     */
    private static final Map<String, JsonObject> users = new HashMap<>();
    private static final Map<String, String> tokens = new HashMap<>();
    private static final List<JsonObject> posts = new ArrayList<>();
    private static final List<JsonObject> comments = new ArrayList<>();
    private static final List<JsonObject> likes = new ArrayList<>();
    private static final List<JsonObject> saves = new ArrayList<>();
    private static final List<JsonObject> follows = new ArrayList<>();
    private static final List<JsonObject> links = new ArrayList<>();
    private static final List<JsonObject> notifications = new ArrayList<>();
    // Requests named here (a file such as insert_comment.php, or an api.php type) answer 500, as a failing server does.
    // Kept in the system properties, so that a copy of this class in another class loader (a test's sandbox) shares it.
    @SuppressWarnings("unchecked")
    public static final Set<String> failing = (Set<String>) System.getProperties().computeIfAbsent("api.failing", k -> ConcurrentHashMap.newKeySet());

    public static synchronized String start() {
        String url = System.getProperty("api.base_url");
        if (url != null) {
            return url;
        }
        // Without TCP_NODELAY, each body waits for the client's delayed ACK: ~40 ms a request.
        System.setProperty("sun.net.httpserver.nodelay", "true");
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", ApiServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "api-server");
                t.setDaemon(true);
                return t;
            }));
            // The dispatcher thread takes its daemon flag from the thread that starts the server.
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
            System.setProperty("api.base_url", url);
            return url;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        String answer;
        int code = 200;
        try {
            synchronized (ApiServer.class) {
                answer = answer(path.substring(path.lastIndexOf('/') + 1), body);
            }
            if (answer == null) {
                code = 400;
                answer = "Unknown request";
            }
        } catch (RuntimeException e) {
            code = 500;
            answer = String.valueOf(e);
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        boolean json = answer.startsWith("[") || answer.startsWith("{");
        exchange.getResponseHeaders().set("Content-Type", (json ? "application/json" : "text/plain") + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String answer(String name, String body) {
        if (failing.contains(name) || name.equals("api.php") && failing.contains(form(body).get("type"))) {
            throw new IllegalStateException("failing: " + name);
        }
        if (name.equals("api.php")) {
            return api(form(body));
        }
        JsonObject in = new JsonParser().parse(body).getAsJsonObject();
        switch (name) {
            case "insertUser.php":
                String uid = s(in, "uid");
                if (uid == null || users.containsKey(uid)) {
                    return "User exists";
                }
                users.put(uid, copy(in, USER_FIELDS));
                return "Success";
            case "checkUser.php":
                return users.containsKey(s(in, "uid")) ? "Success" : "Not found";
            case "insert_news.php":
                JsonObject post = copy(in, POST_FIELDS);
                // The id of a YouTube video in the link, else in the text, becomes youtubeWatchLink.
                Matcher video = YOUTUBE.matcher(s(post, "link_url") + " " + s(post, "text"));
                post.remove("youtubeWatchLink");
                if (video.find()) {
                    post.addProperty("youtubeWatchLink", video.group(1));
                }
                posts.removeIf(o -> match(o, "uid", s(post, "uid")));
                posts.add(0, post);
                posts.sort((a, b) -> Long.compare(b.get("timestamp").getAsLong(), a.get("timestamp").getAsLong()));
                return "Success";
            case "insert_comment.php":
                JsonObject comment = copy(in, COMMENT_FIELDS);
                comments.add(0, comment);
                String postUid = s(comment, "comment_post_uid");
                for (JsonObject p : where(posts, "uid", postUid)) {
                    notify(s(p, "user_uid"), s(comment, "comment_user_uid"), postUid, "comment");
                }
                return "Success";
            case "insert_link.php":
                JsonObject link = copy(in, LINK_FIELDS);
                link.addProperty("id", links.size() + 1);
                links.add(0, link);
                return link.toString();
            default:
                return null;
        }
    }

    private static String api(Map<String, String> p) {
        String type = String.valueOf(p.get("type"));
        String user = p.get("user_uid");
        String account = p.get("account_uid");
        String postUid = p.get("post_uid");
        switch (type) {
            case "token":
                tokens.put(p.get("token"), user);
                return "Success";
            case "removeToken":
                tokens.remove(p.get("token"));
                return "Success";
            case "userSearchSuggest":
                String key = String.valueOf(p.get("key")).toLowerCase();
                JsonArray found = new JsonArray();
                for (JsonObject u : users.values()) {
                    if (String.valueOf(s(u, "username")).toLowerCase().startsWith(key)) {
                        found.add(copy(u, PEOPLE_FIELDS));
                    }
                }
                return found.toString();
            case "user":
            case "user_info":
                JsonArray one = new JsonArray();
                if (users.containsKey(user)) {
                    one.add(user(user, account));
                }
                return one.toString();
            case "user_posts":
                return page(where(posts, "user_uid", user), p.get("start"), o -> post(o, account));
            case "follow_user":
                if (where(follows, "account_uid", account, "user_uid", user).isEmpty()) {
                    JsonObject follow = pair("account_uid", account, "user_uid", user);
                    follow.addProperty("isnot", true);
                    follows.add(0, follow);
                    notify(user, account, null, "subsed");
                }
                return "Success";
            case "unfollow_user":
                follows.removeIf(o -> match(o, "account_uid", account, "user_uid", user));
                return "Success";
            case "follow_enable_notification":
            case "follow_disable_notification":
                for (JsonObject o : where(follows, "account_uid", account, "user_uid", user)) {
                    o.addProperty("isnot", type.equals("follow_enable_notification"));
                }
                return "Success";
            case "update_user":
            case "update_profile_image":
            case "update_background_image":
                JsonObject u = users.get(p.get("uid"));
                if (u == null) {
                    return "No user";
                }
                if (type.equals("update_user")) {
                    for (String field : new String[]{"username", "birth", "phone", "work", "work_location"}) {
                        String value = p.get(field);
                        u.addProperty(field, value == null || value.isEmpty() ? "null" : value);
                    }
                } else {
                    u.addProperty(type.equals("update_profile_image") ? "user_image" : "image_back", p.get("url"));
                }
                return "Success";
            case "changeLocation":
                if (!users.containsKey(user)) {
                    return "No user";
                }
                users.get(user).addProperty("location", p.get("location"));
                return "Success";
            case "post":
                return page(where(posts, "uid", postUid), null, o -> post(o, user));
            case "liked":
                List<JsonObject> liked = where(posts, "uid", postUid);
                if (liked.isEmpty()) {
                    return "No post";
                }
                likes.removeIf(o -> match(o, "post_uid", postUid, "user_uid", user));
                if (Boolean.parseBoolean(p.get("status"))) {
                    likes.add(0, pair("post_uid", postUid, "user_uid", user));
                    notify(s(liked.get(0), "user_uid"), user, postUid, "like");
                }
                return "Success";
            case "like_count":
                return String.valueOf(where(likes, "post_uid", postUid).size());
            case "comment":
                return page(where(comments, "comment_post_uid", postUid), p.get("limit_start"), o -> author(o, "comment_user_uid"));
            case "bookmark":
                saves.removeIf(o -> match(o, "post_uid", postUid, "user_uid", user));
                if (Boolean.parseBoolean(p.get("insert"))) {
                    saves.add(0, pair("post_uid", postUid, "user_uid", user));
                }
                return "Success";
            case "deleteFeed":
                posts.removeIf(o -> match(o, "uid", p.get("uid")));
                return "Success";
            case "link":
                return page(where(links, "link_url", p.get("url")), null, o -> o);
            case "main":
                return page(where(posts, "location", p.get("location")), p.get("limit_start"), o -> post(o, user));
            case "world":
                return page(posts, p.get("limit_start"), o -> post(o, user));
            case "savedPosts":
                List<JsonObject> saved = new ArrayList<>();
                for (JsonObject o : where(saves, "user_uid", user)) {
                    saved.addAll(where(posts, "uid", s(o, "post_uid")));
                }
                return page(saved, p.get("limit_start"), o -> post(o, user));
            case "likedUsers":
                return page(where(likes, "post_uid", postUid), "0", o -> people(s(o, "user_uid")), Integer.MAX_VALUE);
            case "followers":
                return page(where(follows, "account_uid", user), p.get("limit_start"), o -> people(s(o, "user_uid")));
            case "notifications":
                return page(where(notifications, "user_uid", user), p.get("start"), o -> author(o, "from_uid"));
            case "notificationRead":
                for (JsonObject o : where(notifications, "id", p.get("not_id"))) {
                    o.addProperty("read", true);
                }
                return "Success";
            case "deleteComment":
                comments.removeIf(o -> match(o, "uid", p.get("uid")));
                return "Success";
            case "updateComment":
                for (JsonObject o : where(comments, "uid", p.get("comment_uid"))) {
                    o.addProperty("comment_text", p.get("text"));
                }
                return "Success";
            default:
                return null;
        }
    }

    private static JsonObject user(String uid, String account) {
        JsonObject o = users.get(uid).deepCopy();
        List<JsonObject> follow = where(follows, "account_uid", account, "user_uid", uid);
        o.addProperty("subsed", !follow.isEmpty());
        o.addProperty("isnot", !follow.isEmpty() && follow.get(0).get("isnot").getAsBoolean());
        o.addProperty("follower_count", where(follows, "user_uid", uid).size());
        return o;
    }

    private static JsonObject post(JsonObject post, String viewer) {
        JsonObject o = author(post, "user_uid");
        String uid = s(post, "uid");
        o.addProperty("like", where(likes, "post_uid", uid).size());
        o.addProperty("liked", !where(likes, "post_uid", uid, "user_uid", viewer).isEmpty());
        o.addProperty("saved", !where(saves, "post_uid", uid, "user_uid", viewer).isEmpty());
        o.addProperty("komm_say", where(comments, "comment_post_uid", uid).size());
        return o;
    }

    private static JsonObject people(String uid) {
        JsonObject o = copy(users.getOrDefault(uid, new JsonObject()), PEOPLE_FIELDS);
        o.addProperty("uid", uid);
        return o;
    }

    // A copy with the username and user_image of the user named by key.
    private static JsonObject author(JsonObject item, String key) {
        JsonObject o = item.deepCopy();
        JsonObject u = users.get(s(item, key));
        if (u != null) {
            o.add("username", u.get("username"));
            o.add("user_image", u.get("user_image"));
        }
        return o;
    }

    private static void notify(String to, String from, String postUid, String type) {
        if (to == null || to.equals(from)) {
            return;
        }
        JsonObject n = pair("user_uid", to, "from_uid", from);
        n.addProperty("id", notifications.size() + 1);
        n.addProperty("post_uid", postUid == null ? "null" : postUid);
        n.addProperty("type", type);
        n.addProperty("read", false);
        notifications.add(0, n);
    }

    private static String page(List<JsonObject> list, String start, Function<JsonObject, JsonObject> map) {
        return page(list, start, map, 25);
    }

    private static String page(List<JsonObject> list, String start, Function<JsonObject, JsonObject> map, int size) {
        JsonArray array = new JsonArray();
        list.stream().skip(start == null ? 0 : Integer.parseInt(start)).limit(size).map(map).forEach(array::add);
        return array.toString();
    }

    private static List<JsonObject> where(List<JsonObject> list, String... keyValues) {
        return list.stream().filter(o -> match(o, keyValues)).collect(Collectors.toList());
    }

    private static boolean match(JsonObject o, String... keyValues) {
        for (int i = 0; i < keyValues.length; i += 2) {
            if (keyValues[i + 1] == null || !Objects.equals(keyValues[i + 1], s(o, keyValues[i]))) {
                return false;
            }
        }
        return true;
    }

    private static JsonObject pair(String key1, String value1, String key2, String value2) {
        JsonObject o = new JsonObject();
        o.addProperty(key1, value1);
        o.addProperty(key2, value2);
        return o;
    }

    private static JsonObject copy(JsonObject from, String[] fields) {
        JsonObject o = new JsonObject();
        for (String field : fields) {
            JsonElement value = from.get(field);
            if (value != null && !value.isJsonNull()) {
                o.add(field, value.deepCopy());
            } else if (NULLABLE.contains(field)) {
                o.addProperty(field, "null");
            }
        }
        return o;
    }

    private static String s(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static Map<String, String> form(String body) {
        Map<String, String> p = new HashMap<>();
        for (String field : body.split("&")) {
            int i = field.indexOf('=');
            if (i > 0) {
                p.put(URLDecoder.decode(field.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(field.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return p;
    }
}

// Part of the replacement for the app's own servers: the social API (welike_end_point), written from connect.Connect's calls and the classes that read its replies.
import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class Social {
    static final String BASE = "https://localhost/welike/";

    static class Post {
        int id, refType, width, height, shares, gifts;
        String owner, title = "", image = "", thumb = "", video = "", webUrl = "";
        long date = System.currentTimeMillis();
        Post shared; // the original of a share
        final List<Post> group = new ArrayList<>();
        final Set<String> likes = ConcurrentHashMap.newKeySet();
        final Set<String> spam = ConcurrentHashMap.newKeySet();
        double lat, lng;
    }

    static class Comment {
        int id, postId, parentId, refType, width, height, videoSize;
        String user, text = "", image = "", thumb = "", caption = "", gifId = "", video = "", animation = "";
        long date = System.currentTimeMillis();
        boolean removed;
        final Set<String> likes = ConcurrentHashMap.newKeySet();
    }

    static final Map<Integer, Post> posts = new TreeMap<>(Collections.reverseOrder()); // newest first
    static final Map<Integer, Comment> comments = new TreeMap<>();
    static final Map<String, Set<String>> following = new ConcurrentHashMap<>();
    static final Map<String, Set<String>> tinderLikes = new ConcurrentHashMap<>();
    static final Map<String, List<Map<String, Object>>> notifications = new ConcurrentHashMap<>();
    /** Friend requests: receiver id → (sender id → the entry the app reads: userid, username, status, hidden, origin, avatar). */
    static final Map<String, Map<String, Map<String, Object>>> requests = new ConcurrentHashMap<>();
    static int nextId = 1;

    static synchronized void handle(HttpExchange ex, String name) throws IOException {
        if (name.startsWith("media/")) {
            File f = new File(Server.stateDir, name.replace("..", ""));
            if (f.isFile()) Server.send(ex, 200, name.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream", Files.readAllBytes(f.toPath()));
            else Server.send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        Map<String, Object> p = Server.params(ex);
        Server.log("POST /welike/" + name);
        Server.User me = Server.usersById.get(Server.str(p, "userID"));
        if (me == null || !Server.encode(me.pass).equals(ex.getRequestHeaders().getFirst("api_key"))) {
            Server.send(ex, 403, "application/json", Server.json(Server.map("status", "ERROR", "error", "Not authorised")).getBytes(StandardCharsets.UTF_8));
            return;
        }
        Object reply = call(name, me, p);
        if (reply == null) Server.send(ex, 404, "application/json", "{\"status\":\"ERROR\"}".getBytes(StandardCharsets.UTF_8));
        else Server.send(ex, 200, "application/json", Server.json(reply).getBytes(StandardCharsets.UTF_8));
    }

    static Object call(String name, Server.User me, Map<String, Object> p) throws IOException {
        String forUser = Server.str(p, "forUserID");
        Post post = posts.get(num(p, "postID"));
        Comment comment = comments.get(num(p, "commentID"));
        switch (name) {
            case "getProfile": {
                Server.User u = Server.usersById.get(forUser);
                return u == null ? status("ERROR") : item(userJson(u, me));
            }
            case "searchUsers": {
                String term = Server.str(p, "searchTerm").toLowerCase();
                int sex = num(p, "sex"), min = num(p, "agemin"), max = num(p, "agemax");
                List<Object> users = new ArrayList<>();
                for (Server.User u : Server.usersById.values()) {
                    if (u == me) continue;
                    String digits = Server.digits(term);
                    if (!term.isEmpty() && !u.profile.getOrDefault("nickname", "").toLowerCase().contains(term) && !u.id.equalsIgnoreCase(term.trim())
                            && (digits.isEmpty() || !(digits.equals(u.phone) || digits.equals(u.myphone)))) continue;
                    int age = age(u);
                    if (term.isEmpty() && ((sex != 0 && sex != Integer.parseInt(u.profile.getOrDefault("sex", "0")))
                            || (min > 0 && age < min) || (max > 0 && age > max))) continue;
                    users.add(userJson(u, me));
                }
                return items(page(users, p));
            }
            case "setFollow":
            case "removeFollow": {
                Server.User u = Server.usersById.get(Server.str(p, "followingID"));
                if (u == null || u == me) return status("ERROR");
                Set<String> mine = following.computeIfAbsent(me.id, k -> ConcurrentHashMap.newKeySet());
                if (name.equals("removeFollow")) return status(mine.remove(u.id) ? "OK" : "ERROR");
                if (mine.add(u.id)) notify(u.id, me, 4, me.id, "", "", 0);
                return item(userJson(u, me));
            }
            case "getFollowers":
            case "getFollowing":
            case "getFriends":
            case "getTinder": {
                List<Object> users = new ArrayList<>();
                for (Server.User u : Server.usersById.values()) {
                    boolean follows = following.getOrDefault(u.id, Set.of()).contains(forUser);
                    boolean followed = following.getOrDefault(forUser, Set.of()).contains(u.id);
                    boolean match = name.equals("getFollowers") ? follows : name.equals("getFollowing") ? followed
                        : name.equals("getFriends") ? follows && followed : tinderLikes.getOrDefault(u.id, Set.of()).contains(forUser);
                    if (match) users.add(Server.map("user", userJson(u, me)));
                }
                return items(page(users, p));
            }
            case "setTinder": {
                Set<String> liked = tinderLikes.computeIfAbsent(me.id, k -> ConcurrentHashMap.newKeySet());
                // 1 like, 2 super like; 0 and -1 (a pass) are no like.
                if (Server.str(p, "liked").matches("[12]")) liked.add(forUser);
                else liked.remove(forUser);
                return status("OK");
            }
            case "sendPost":
                return sendPost(me, p);
            case "sendVideo": {
                Post v = newPost(me, Server.str(p, "postTitle"));
                v.refType = 2;
                for (Map.Entry<String, Object> e : p.entrySet())
                    if (e.getKey().startsWith("postImage") && e.getValue() instanceof byte[]) v.video = BASE + "media/" + store((byte[]) e.getValue(), ".mp4");
                if (v.video.isEmpty()) return status("ERROR");
                if (!Server.str(p, "postLat").isEmpty()) {
                    v.lat = Double.parseDouble(Server.str(p, "postLat"));
                    v.lng = Double.parseDouble(Server.str(p, "postLong"));
                }
                posts.put(v.id, v);
                return item(postJson(v, me));
            }
            case "sendWeb": {
                Post w = newPost(me, Server.str(p, "postTitle"));
                w.refType = 1;
                w.webUrl = Server.str(p, "postURL");
                if (!w.webUrl.matches("https?://[^\\s]+")) return status("ERROR");
                posts.put(w.id, w);
                Map<String, Object> r = postJson(w, me);
                r.put("item", postJson(w, me));
                return r;
            }
            case "getPost":
                return post == null ? status("ERROR") : item(postJson(post, me));
            case "updatePost":
                if (post == null || !post.owner.equals(me.id)) return status("ERROR");
                post.title = Server.str(p, "postTitle");
                return item(postJson(post, me));
            case "removePost":
                if (post == null || !post.owner.equals(me.id)) return status("ERROR");
                posts.remove(post.id);
                if (Server.str(p, "all").equals("1")) posts.values().removeIf(x -> x.shared == post);
                return status("OK");
            case "sharePost": {
                if (post == null) return status("ERROR");
                Post original = post.shared != null ? post.shared : post;
                Post s = newPost(me, original.title);
                s.shared = original;
                original.shares++;
                posts.put(s.id, s);
                notify(original.owner, me, 5, String.valueOf(original.id), original.title, original.thumb, 0);
                return item(postJson(s, me));
            }
            case "setSpam":
                if (post == null) return status("ERROR");
                post.spam.add(me.id);
                return status("OK");
            case "setLike":
                if (post == null) return status("ERROR");
                if (post.likes.add(me.id)) notify(post.owner, me, 1, String.valueOf(post.id), post.title, post.thumb, 0);
                return item(postJson(post, me));
            case "removeLike":
                return status(post != null && post.likes.remove(me.id) ? "OK" : "ERROR");
            case "getLikes": {
                if (post == null) return status("ERROR");
                List<Object> likes = new ArrayList<>();
                for (String id : post.likes)
                    if (Server.usersById.containsKey(id)) likes.add(Server.map("likeID", likes.size() + 1, "user", userJson(Server.usersById.get(id), me)));
                return items(page(likes, p));
            }
            case "getLikeline":
                return items(page(postList(x -> x.likes.contains(forUser), me), p));
            case "getTimeline": {
                Predicate<Post> which;
                if (forUser.isEmpty()) {
                    Set<String> mine = following.getOrDefault(me.id, Set.of());
                    which = x -> x.owner.equals(me.id) || mine.contains(x.owner);
                } else if (forUser.startsWith("-")) {
                    double km = Double.parseDouble(forUser.substring(1));
                    which = x -> {
                        Server.User o = Server.usersById.get(x.owner);
                        return o != null && o != me && (o.lat != 0 || o.lng != 0) && Server.distance(me, o) <= km;
                    };
                } else {
                    which = x -> x.owner.equals(forUser);
                }
                return items(page(postList(which, me), p));
            }
            case "getTimelineByPost": {
                int base = num(p, "basePostID"), dir = num(p, "direction");
                List<Object> list = postList(x -> x.owner.equals(forUser) && (dir < 0 ? x.id < base : dir > 0 ? x.id > base : x.id == base), me);
                return items(list.subList(0, Math.min(list.size(), Math.max(1, num(p, "take")))));
            }
            case "getPopularUsers": {
                List<Post> all = new ArrayList<>(posts.values());
                all.sort((a, b) -> b.likes.size() - a.likes.size());
                List<Object> list = new ArrayList<>();
                for (Post x : all) list.add(postJson(x, me));
                return items(page(list, p));
            }
            case "getPostsByWord": {
                String word = Server.str(p, "word").replace("#", "").toLowerCase();
                List<Object> list = postList(x -> words(x.title).contains(word), me);
                return items(list.subList(0, Math.min(list.size(), Math.max(1, num(p, "take")))));
            }
            case "getWords": {
                String word = Server.str(p, "word").replace("#", "").toLowerCase();
                Map<String, Integer> totals = new TreeMap<>();
                for (Post x : posts.values())
                    for (String w : words(x.title))
                        if (w.startsWith(word)) totals.merge(w, 1, Integer::sum);
                List<Object> list = new ArrayList<>();
                totals.forEach((w, n) -> list.add(Server.map("tag", w, "total", n)));
                return items(page(list, p));
            }
            case "setComment":
                return setComment(me, post, p);
            case "removeComment":
                if (comment == null || !(comment.user.equals(me.id) || owner(comment).equals(me.id))) return status("ERROR");
                comment.removed = true;
                return status("OK");
            case "getComments": {
                if (post == null) return status("ERROR");
                int parent = num(p, "parentID");
                List<Object> list = new ArrayList<>();
                for (Comment c : comments.values())
                    if (c.postId == post.id && c.parentId == parent && !c.removed) list.add(commentJson(c, me));
                if (num(p, "order") > 0) Collections.reverse(list); // top-level comments: newest first
                return items(page(list, p));
            }
            case "setCommentLike":
            case "removeCommentLike":
                if (comment == null) return status("ERROR");
                return status((name.equals("setCommentLike") ? comment.likes.add(me.id) : comment.likes.remove(me.id)) ? "OK" : "ERROR");
            case "getNotifications":
                return items(new ArrayList<>(notifications.getOrDefault(me.id, List.of())));
            case "removeNotifications": {
                List<Map<String, Object>> mine = notifications.getOrDefault(me.id, new ArrayList<>());
                String id = Server.str(p, "notifID"), postId = Server.str(p, "postID");
                mine.removeIf(n -> id.isEmpty() ? postId.equals(n.get("objid")) : id.equals(n.get("notifid")));
                writeCount(me.id);
                return status("OK");
            }
            case "getGifts": { // one entry a gift: how many came, and from whom (ReceiveGiftAdapter)
                List<Object> list = new ArrayList<>();
                Map<Object, Map<String, Object>> byGift = new LinkedHashMap<>(), byDonor = new LinkedHashMap<>();
                Map<Object, List<Object>> donors = new LinkedHashMap<>();
                for (Map<String, Object> n : notificationsOfType(6))
                    if (post != null ? String.valueOf(post.id).equals(n.get("objid")) : forUser.equals(n.get("owner"))) {
                        Object pid = n.get("pid"), from = n.get("userid");
                        byGift.computeIfAbsent(pid, k -> {
                            Map<String, Object> g = Server.map("pid", k, "thumb", n.get("objimg"), "totalGifts", 0, "donors", donors.computeIfAbsent(k, x -> new ArrayList<>()));
                            list.add(g);
                            return g;
                        }).merge("totalGifts", 1, (x, y) -> (int) x + (int) y);
                        byDonor.computeIfAbsent(pid + " " + from, k -> {
                            Map<String, Object> d = Server.map("userID", from, "user", userJson(Server.usersById.get(from), me), "giftCount", 0);
                            donors.get(pid).add(d);
                            return d;
                        }).merge("giftCount", 1, (x, y) -> (int) x + (int) y);
                    }
                return items(list.subList(0, Math.min(list.size(), Math.max(1, num(p, "take")))));
            }
            case "setGift": {
                if (post == null) return status("ERROR");
                String gift = giftEntry(Server.str(p, "pid"));
                int cost = gift == null ? -1 : Integer.parseInt(Server.field(gift, "coins"));
                if (cost < 0 || me.coins < cost) return status("ERROR");
                me.coins -= cost;
                post.gifts++;
                Map<String, Object> n = notify(post.owner, me, 6, String.valueOf(post.id), post.title, Server.field(gift, "thumb"), 0);
                if (n != null) {
                    n.put("pid", Server.str(p, "pid"));
                    n.put("owner", post.owner);
                }
                return item(Server.map("post", postJson(post, me)));
            }
            default:
                return null;
        }
    }

    static Object sendPost(Server.User me, Map<String, Object> p) throws IOException {
        List<byte[]> images = new ArrayList<>();
        for (Map.Entry<String, Object> e : p.entrySet())
            if (e.getKey().startsWith("postImage") && e.getValue() instanceof byte[]) images.add((byte[]) e.getValue());
        if (images.isEmpty()) return status("ERROR");
        if (Server.str(p, "avatar").equals("1")) {
            me.profile.put("avatar", BASE + "media/" + store(images.get(0), ".jpg"));
            profileChanged(me);
            return item(Server.map("user", userJson(me, me)));
        }
        Post first = null;
        for (byte[] data : images) {
            Post x = newPost(me, Server.str(p, "postTitle"));
            if (!image(x, data)) return status("ERROR");
            if (first == null) first = x;
            else first.group.add(x);
        }
        Post group = posts.get(Server.str(p, "groupByID").isEmpty() ? -1 : num(p, "groupByID"));
        if (group != null && group.owner.equals(me.id)) group.group.add(first);
        else posts.put(first.id, first);
        return item(postJson(first, me));
    }

    static Object setComment(Server.User me, Post post, Map<String, Object> p) throws IOException {
        if (post == null) return status("ERROR");
        Comment c = new Comment();
        c.id = nextId++;
        c.postId = post.id;
        c.parentId = num(p, "parentID");
        c.user = me.id;
        c.text = Server.str(p, "commentText");
        c.caption = Server.str(p, "commentCaption");
        if (c.parentId != 0 && !comments.containsKey(c.parentId)) return status("ERROR");
        if (p.get("commentImage") instanceof byte[]) {
            c.refType = 0;
            BufferedImage img = ImageIO.read(new ByteArrayInputStream((byte[]) p.get("commentImage")));
            if (img == null) return status("ERROR");
            c.image = c.thumb = BASE + "media/" + store((byte[]) p.get("commentImage"), ".jpg");
            c.width = img.getWidth();
            c.height = img.getHeight();
        } else if (p.get("commentVideo") instanceof byte[]) {
            c.refType = 2;
            c.video = BASE + "media/" + store((byte[]) p.get("commentVideo"), ".mp4");
            c.videoSize = ((byte[]) p.get("commentVideo")).length;
        } else if (p.containsKey("gifURL")) {
            c.refType = 1;
            c.image = Server.str(p, "gifURL");
            c.thumb = Server.str(p, "gifThumb");
            c.width = num(p, "gifWidth");
            c.height = num(p, "gifHeight");
            c.gifId = Server.str(p, "gifID");
        } else if (p.containsKey("animation")) {
            c.refType = 3;
            c.animation = Server.str(p, "animation");
        } else if (c.text.trim().isEmpty()) {
            return status("ERROR");
        }
        comments.put(c.id, c);
        notify(post.owner, me, 2, String.valueOf(post.id), c.text, post.thumb, c.id);
        if (c.parentId != 0) notify(comments.get(c.parentId).user, me, 2, String.valueOf(post.id), c.text, post.thumb, c.id);
        return item(commentJson(c, me));
    }

    // ---- replies as the app's classes read them ----

    /** A user as WeLikeUser reads it, seen by viewer. */
    static Map<String, Object> userJson(Server.User u, Server.User viewer) {
        int postCount = 0;
        for (Post x : posts.values()) if (x.owner.equals(u.id)) postCount++;
        int followers = 0, friends = 0;
        Set<String> theirs = following.getOrDefault(u.id, Set.of());
        for (Map.Entry<String, Set<String>> e : following.entrySet())
            if (e.getValue().contains(u.id)) {
                followers++;
                if (theirs.contains(e.getKey())) friends++;
            }
        Map<String, Object> j = Server.map("userID", u.id, "userUsername", u.profile.getOrDefault("nickname", ""),
            "userFullName", u.profile.getOrDefault("nickname", ""), "userAvatarPath", u.profile.getOrDefault("avatar", ""),
            "userInfo", u.profile.getOrDefault("origin", ""), "userBirth", u.profile.getOrDefault("bday", ""), "userAge", age(u),
            "userGender", Integer.parseInt(u.profile.getOrDefault("sex", "0")), "passions", u.profile.getOrDefault("passions", ""),
            "noPrivate", Integer.parseInt(u.profile.getOrDefault("noprivate", "0")), "tinderCount", u.tinder,
            "userPostCount", postCount, "userFollowersCount", followers, "userFollowingCount", theirs.size(), "userFriendsCount", friends,
            "likesCount", tinderLikes.entrySet().stream().filter(e -> e.getValue().contains(u.id)).count(),
            "followingUser", viewer != null && following.getOrDefault(viewer.id, Set.of()).contains(u.id),
            "latitude", u.lat, "longitude", u.lng, "badges", badges(u));
        if (viewer != null && viewer != u && (u.lat != 0 || u.lng != 0)) j.put("distance", Server.distance(viewer, u));
        return j;
    }

    static Map<String, Object> postJson(Post x, Server.User viewer) {
        Post o = x.shared != null ? x.shared : x;
        int commentCount = 0;
        for (Comment c : comments.values()) if (c.postId == o.id && !c.removed) commentCount++;
        List<Object> group = new ArrayList<>();
        for (Post g : o.group) group.add(postJson(g, viewer));
        Map<String, Object> j = Server.map("postID", x.id, "postRefType", o.refType, "postTitle", o.title,
            "postImagePath", o.image, "postThumbPath", o.thumb, "postWidth", o.width, "postHeight", o.height,
            "videoUrl", o.video, "webUrl", o.webUrl, "webTitle", o.title, "webImage", "", "webDescription", "",
            "webDomain", o.webUrl.replaceAll("^https?://([^/]+).*", "$1"), "timeAgo", timeAgo(x.date),
            "postUser", userJson(Server.usersById.getOrDefault(o.owner, new Server.User()), viewer),
            "isShared", x.shared != null, "likedThisPost", viewer != null && o.likes.contains(viewer.id),
            "postLikesCount", o.likes.size(), "postCommentsCount", commentCount, "postSharesCount", o.shares,
            "totalGifts", o.gifts, "postGroupData", group);
        if (!o.group.isEmpty()) { // every photo of the group, the first one too
            Map<String, Object> first = new LinkedHashMap<>(j);
            first.put("postID", o.id);
            first.put("postGroupData", List.of());
            group.add(0, first);
        }
        if (x.shared != null) j.put("sharedUser", userJson(Server.usersById.getOrDefault(x.owner, new Server.User()), viewer));
        return j;
    }

    static Map<String, Object> commentJson(Comment c, Server.User viewer) {
        int childs = 0;
        Comment first = null;
        for (Comment r : comments.values())
            if (r.parentId == c.id && !r.removed) {
                childs++;
                if (first == null) first = r;
            }
        Map<String, Object> j = Server.map("commentID", c.id, "parentID", c.parentId, "postID", c.postId, "userID", c.user,
            "commentText", c.text, "commentDate", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date(c.date)), "totalLikes", c.likes.size(), "removed", c.removed,
            "childs", childs, "isLiked", viewer != null && c.likes.contains(viewer.id),
            "user", userJson(Server.usersById.getOrDefault(c.user, new Server.User()), viewer), "timeAgo", timeAgo(c.date),
            "refType", c.refType, "commentImage", c.image, "commentThumb", c.thumb, "commentWidth", c.width,
            "commentHeight", c.height, "commentCaption", c.caption, "animation", c.animation,
            "data", Server.map("gifID", c.gifId, "videoURL", c.video, "videoSize", c.videoSize, "videoLength", 0));
        if (first != null && c.parentId == 0) j.put("firstComment", commentJson(first, viewer));
        return j;
    }

    // ---- helpers ----

    static Post newPost(Server.User me, String title) {
        Post x = new Post();
        x.id = nextId++;
        x.owner = me.id;
        x.title = title;
        x.lat = me.lat;
        x.lng = me.lng;
        return x;
    }

    /** Stores a photo with its size; false when the bytes are no image. */
    static boolean image(Post x, byte[] data) throws IOException {
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
        if (img == null) return false;
        x.image = x.thumb = BASE + "media/" + store(data, ".jpg");
        x.width = img.getWidth();
        x.height = img.getHeight();
        return true;
    }

    static String store(byte[] data, String ext) throws IOException {
        String name = Server.token(9) + ext;
        File f = new File(Server.stateDir, "media/" + name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return name;
    }

    static List<Object> postList(Predicate<Post> which, Server.User viewer) {
        List<Object> list = new ArrayList<>();
        for (Post x : posts.values()) if (which.test(x) && !x.spam.contains(viewer.id)) list.add(postJson(x, viewer));
        return list;
    }

    static List<Object> page(List<Object> all, Map<String, Object> p) {
        int take = num(p, "take") > 0 ? num(p, "take") : 20, page = Math.max(1, num(p, "page"));
        int from = Math.min(all.size(), (page - 1) * take);
        return all.subList(from, Math.min(all.size(), from + take));
    }

    static Set<String> words(String title) {
        Set<String> w = new java.util.HashSet<>();
        Matcher m = Pattern.compile("#(\\w+)", Pattern.UNICODE_CHARACTER_CLASS).matcher(title);
        while (m.find()) w.add(m.group(1).toLowerCase());
        return w;
    }

    static String owner(Comment c) {
        Post x = posts.get(c.postId);
        return x == null ? "" : x.owner;
    }

    static int num(Map<String, Object> p, String k) {
        try {
            return Integer.parseInt(Server.str(p, k).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static int age(Server.User u) {
        String b = u.profile.getOrDefault("bday", "");
        if (!b.matches("\\d{8}")) return 0;
        java.time.LocalDate birth = java.time.LocalDate.parse(b, java.time.format.DateTimeFormatter.BASIC_ISO_DATE);
        return java.time.Period.between(birth, java.time.LocalDate.now()).getYears();
    }

    static String timeAgo(long date) {
        long s = (System.currentTimeMillis() - date) / 1000;
        return s < 60 ? "now" : s < 3600 ? s / 60 + "m" : s < 86400 ? s / 3600 + "h" : s / 86400 + "d";
    }

    static Map<String, Object> item(Object o) {
        return Server.map("status", "OK", "item", o);
    }

    static Map<String, Object> items(List<Object> list) {
        return Server.map("status", "OK", "items", list);
    }

    static Map<String, Object> status(String s) {
        return Server.map("status", s);
    }

    /** The badge levels of config/badges.json as BadgeItem reads them; levelok 1 once u's count for the level's rule reaches its min. */
    static List<Object> badges(Server.User u) {
        String text;
        try {
            text = new String(Files.readAllBytes(new File(Server.dataDir, "config/badges.json").toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        List<Object> list = new ArrayList<>();
        Matcher m = Pattern.compile("\\{[^{}]*\\}").matcher(text);
        while (m.find()) {
            String b = m.group();
            list.add(Server.map("levelid", Integer.parseInt(Server.field(b, "levelid")), "leveltitle", Server.field(b, "leveltitle"),
                "leveldesc", Server.field(b, "leveldesc"), "levelimg", Server.field(b, "levelimg"), "levelcomment", Server.field(b, "levelcomment"),
                "levelok", badgeCount(u, Server.field(b, "rule")) >= Integer.parseInt(Server.field(b, "min")) ? 1 : 0));
        }
        return list;
    }

    static int badgeCount(Server.User u, String rule) {
        switch (rule) {
            case "posts": return (int) posts.values().stream().filter(x -> x.owner.equals(u.id)).count();
            case "likes": return posts.values().stream().filter(x -> x.owner.equals(u.id)).mapToInt(x -> x.likes.size()).sum();
            case "followers": return (int) following.values().stream().filter(f -> f.contains(u.id)).count();
            case "location": return u.lat != 0 || u.lng != 0 ? 1 : 0;
            case "tinderlikes": return tinderLikes.getOrDefault(u.id, Set.of()).size();
            case "tinderliked": return (int) tinderLikes.values().stream().filter(f -> f.contains(u.id)).count();
            default: return 0;
        }
    }

    static String giftEntry(String pid) throws IOException {
        String text = new String(Files.readAllBytes(new File(Server.dataDir, "config/coins.json").toPath()), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("\\{[^{}]*\"pid\"\\s*:\\s*" + Pattern.quote(pid) + "\\s*[,}][^{}]*").matcher(text);
        return m.find() ? m.group() : null;
    }

    /** A notification for user "to" about what "from" did (not for one's own actions); its unread count goes where the XMPP server reads it. */
    static Map<String, Object> notify(String to, Server.User from, int type, String objId, String objText, String objImg, long objSid) throws IOException {
        if (to == null || to.equals(from.id)) return null;
        Map<String, Object> n = Server.map("notifid", String.valueOf(nextId++), "notifdate", System.currentTimeMillis() / 1000,
            "objid", objId, "objtype", type, "objtext", objText, "objimg", objImg, "userid", from.id,
            "text", from.profile.getOrDefault("nickname", from.id), "objsid", objSid);
        notifications.computeIfAbsent(to, k -> Collections.synchronizedList(new ArrayList<>())).add(0, n);
        writeCount(to);
        return n;
    }

    static List<Map<String, Object>> notificationsOfType(int type) {
        List<Map<String, Object>> all = new ArrayList<>();
        for (List<Map<String, Object>> l : notifications.values())
            for (Map<String, Object> n : l) if (Integer.valueOf(type).equals(n.get("objtype"))) all.add(n);
        return all;
    }

    static void writeCount(String user) throws IOException {
        File f = new File(Server.stateDir.getParentFile(), "xmpp/data/notifications/" + user);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), (notificationCount(Server.usersById.get(user)) + "\n").getBytes(StandardCharsets.UTF_8));
    }

    static int notificationCount(Server.User u) {
        return u == null ? 0 : notifications.getOrDefault(u.id, List.of()).size();
    }

    static void profileChanged(Server.User u) {
        for (Map<String, Map<String, Object>> in : requests.values()) {
            Map<String, Object> e = in.get(u.id);
            if (e != null) {
                e.put("username", u.profile.getOrDefault("nickname", ""));
                e.put("origin", u.profile.getOrDefault("origin", ""));
                e.put("avatar", u.profile.getOrDefault("avatar", ""));
            }
        }
    }

    /** incoming: requests sent to u; else the requests u sent. */
    static Map<String, Object> requests(Server.User u, boolean incoming) {
        Map<String, Object> r = new LinkedHashMap<>();
        if (incoming) r.putAll(requests.getOrDefault(u.id, Map.of()));
        else requests.forEach((to, in) -> {
            Map<String, Object> e = in.get(u.id);
            Server.User t = Server.usersById.get(to);
            if (e != null && t != null) r.put(to, requestEntry(t, e.get("status")));
        });
        return r;
    }

    static Map<String, Object> requestEntry(Server.User from, Object status) {
        return Server.map("userid", from.id, "username", from.profile.getOrDefault("nickname", ""), "status", status,
            "hidden", 0, "origin", from.profile.getOrDefault("origin", ""), "avatar", from.profile.getOrDefault("avatar", ""));
    }

    /** cmd=reqs: accept, reject, uhide or fhide=<user id> on a request that user sent to u. */
    static String friendRequest(Server.User u, Map<String, Object> p) {
        Map<String, Map<String, Object>> in = requests.computeIfAbsent(u.id, k -> new ConcurrentHashMap<>());
        for (String action : new String[] {"accept", "reject", "uhide", "fhide"}) {
            String from = Server.str(p, action);
            if (from.isEmpty()) continue;
            Map<String, Object> e = in.get(from);
            if (e == null) return Server.error(-1, "No request from " + from);
            switch (action) {
                case "accept": e.put("status", 1); break;
                case "reject": in.remove(from); break;
                default: e.put("hidden", 1);
            }
            return Server.ok(null);
        }
        return Server.error(-1, "Nothing to do");
    }
}

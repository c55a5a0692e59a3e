// Part of the replacement for the app's own servers: users as the social API shows them, and friend requests.
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Social {
    /** Friend requests: receiver id → (sender id → the entry the app reads: userid, username, status, hidden, origin, avatar). */
    static final Map<String, Map<String, Map<String, Object>>> requests = new ConcurrentHashMap<>();

    static void handle(HttpExchange ex, String name) throws IOException {
        Server.send(ex, 404, "text/plain", ("no " + name).getBytes(StandardCharsets.UTF_8));
    }

    /** A user as WeLikeUser reads it, seen by viewer. */
    static Map<String, Object> userJson(Server.User u, Server.User viewer) {
        return Server.map("userID", u.id, "userUsername", u.profile.getOrDefault("nickname", ""),
            "userFullName", u.profile.getOrDefault("nickname", ""), "userAvatarPath", u.profile.getOrDefault("avatar", ""),
            "userInfo", u.profile.getOrDefault("origin", ""), "userBirth", u.profile.getOrDefault("bday", ""),
            "userGender", Integer.parseInt(u.profile.getOrDefault("sex", "0")), "passions", u.profile.getOrDefault("passions", ""),
            "noPrivate", Integer.parseInt(u.profile.getOrDefault("noprivate", "0")), "tinderCount", u.tinder,
            "latitude", u.lat, "longitude", u.lng);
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

    static int notificationCount(Server.User u) {
        return 0;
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

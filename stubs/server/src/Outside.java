// Small working replacement for the outside services with fixed hosts in the app (GIF search, places search, YouTube search and thumbnails), written from the app's callers; the tests' JVM maps those hosts to this server.
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** GIFs from DATA_DIR/gifs/index.tsv, places from DATA_DIR/places/places.tsv, videos from DATA_DIR/youtube/videos.tsv (tab-separated, '#' lines are comments). */
public class Outside {

    static void handle(HttpExchange ex, String path) throws IOException {
        Map<String, String> q = Server.query(ex);
        String base = "https://" + ex.getRequestHeaders().getFirst("Host");
        Object reply;
        // Every file name under one video id (0.jpg, default.jpg, hqdefault.jpg) gets the same
        // picture, youtube/<id>.jpg, whereas YouTube's thumbnail host serves a different size for
        // each name, for example 120×90 for default.jpg and 480×360 for hqdefault.jpg.
        if (path.matches("/vi/[^/]+/[^/]+\\.jpg")) { // img.youtube.com/vi/<id>/0.jpg (default.jpg, hqdefault.jpg...)
            File jpg = new File(Server.dataDir, "youtube/" + path.split("/")[2].replace("..", "") + ".jpg");
            if (jpg.isFile()) Server.send(ex, 200, "image/jpeg", Files.readAllBytes(jpg.toPath()));
            else Server.send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        // No API key is read or checked on any of these routes; the real GIF, Places and YouTube
        // services refuse a request that lacks a valid key.
        switch (path) {
            case "/v1/search":
            case "/v1/trending":
                reply = gifs(base, path.endsWith("search") ? q.getOrDefault("q", "") : "", q);
                break;
            case "/maps/api/place/search/json":
                reply = nearby(q);
                break;
            case "/maps/api/place/textsearch/json":
                reply = textSearch(q.getOrDefault("query", ""));
                break;
            case "/maps/api/place/details/json":
                reply = details(base, q.getOrDefault("placeid", ""));
                break;
            case "/youtube/v3/search":
                reply = videos(q);
                break;
            default:
                Server.send(ex, 404, "text/plain", new byte[0]);
                return;
        }
        Server.send(ex, 200, "application/json", Server.json(reply).getBytes(StandardCharsets.UTF_8));
    }

    static List<String[]> rows(String file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(new File(Server.dataDir, file).toPath(), StandardCharsets.UTF_8))
            if (!line.isEmpty() && !line.startsWith("#")) rows.add(line.split("\t"));
        return rows;
    }

    /** True when every word of the query is found in one of the texts (case-insensitive); an empty query matches all. */
    static boolean matches(String query, String... texts) {
        String all = String.join(" ", texts).toLowerCase(Locale.ROOT);
        for (String word : query.toLowerCase(Locale.ROOT).trim().split("\\s+"))
            if (!word.isEmpty() && !all.contains(word)) return false;
        return true;
    }

    // ---- GIF search: results[{id, media[{gif, mediumgif, tinygif, nanogif: {url, preview, size, dims}}]}], next ----

    static Object gifs(String base, String query, Map<String, String> q) throws IOException {
        List<Object> found = new ArrayList<>();
        for (String[] g : rows("gifs/index.tsv"))
            if (matches(query, g[1], g[2])) {
                Map<String, Object> full = gifInfo(base, g[1] + ".gif", g[1] + ".png");
                Map<String, Object> small = gifInfo(base, g[1] + "-nano.gif", g[1] + ".png");
                found.add(Server.map("id", g[0], "title", g[1],
                    "media", List.of(Server.map("gif", full, "mediumgif", full, "tinygif", small, "nanogif", small))));
            }
        String pos = q.getOrDefault("pos", "");
        int from = Math.min(pos.isEmpty() ? 0 : Integer.parseInt(pos), found.size());
        int to = Math.min(from + Integer.parseInt(q.getOrDefault("limit", "20")), found.size());
        return Server.map("results", found.subList(from, to), "next", to < found.size() ? String.valueOf(to) : "");
    }

    /** A served file's URL, byte size and width and height (read from the GIF's logical screen descriptor). */
    static Map<String, Object> gifInfo(String base, String gif, String preview) throws IOException {
        byte[] b = Files.readAllBytes(new File(Server.dataDir, "gifs/" + gif).toPath());
        int w = (b[6] & 0xff) | (b[7] & 0xff) << 8, h = (b[8] & 0xff) | (b[9] & 0xff) << 8;
        return Server.map("url", base + "/gifs/" + gif, "preview", base + "/gifs/" + preview,
            "size", String.valueOf(b.length), "dims", List.of(String.valueOf(w), String.valueOf(h)));
    }

    // ---- places search: results[{place_id, name, vicinity, geometry{location{lat, lng}}}], status ----

    static Map<String, Object> place(String[] p) {
        return Server.map("place_id", p[0], "name", p[1], "vicinity", p[2],
            "geometry", Server.map("location", Server.map("lat", Double.parseDouble(p[3]), "lng", Double.parseDouble(p[4]))));
    }

    static Object results(List<Object> found) {
        return Server.map("results", found, "status", found.isEmpty() ? "ZERO_RESULTS" : "OK");
    }

    /** Places within radius metres of location ("lat,lng"), nearest first. */
    static Object nearby(Map<String, String> q) throws IOException {
        String[] at = q.getOrDefault("location", "").split(",");
        if (at.length != 2) return Server.map("results", List.of(), "status", "INVALID_REQUEST");
        double lat = Double.parseDouble(at[0]), lng = Double.parseDouble(at[1]);
        double radius = Double.parseDouble(q.getOrDefault("radius", "1000"));
        List<String[]> near = new ArrayList<>();
        for (String[] p : rows("places/places.tsv"))
            if (metres(lat, lng, Double.parseDouble(p[3]), Double.parseDouble(p[4])) <= radius) near.add(p);
        near.sort(Comparator.comparingDouble(p -> metres(lat, lng, Double.parseDouble(p[3]), Double.parseDouble(p[4]))));
        List<Object> found = new ArrayList<>();
        for (String[] p : near) found.add(place(p));
        return results(found);
    }

    static Object textSearch(String query) throws IOException {
        List<Object> found = new ArrayList<>();
        if (!query.trim().isEmpty())
            for (String[] p : rows("places/places.tsv"))
                if (matches(query, p[1], p[2])) found.add(place(p));
        return results(found);
    }

    static Object details(String base, String placeId) throws IOException {
        for (String[] p : rows("places/places.tsv"))
            if (p[0].equals(placeId)) {
                Map<String, Object> result = place(p);
                result.put("url", base + "/maps/place?place_id=" + p[0]);
                return Server.map("result", result, "status", "OK");
            }
        return Server.map("status", "NOT_FOUND");
    }

    // ---- YouTube search: items[{id{kind, videoId}, snippet{publishedAt, title, description, channelTitle, thumbnails{default, high{url, width, height}}}}] ----

    static Object videos(Map<String, String> q) throws IOException {
        List<Object> found = new ArrayList<>();
        int max = Integer.parseInt(q.getOrDefault("maxResults", "5"));
        for (String[] v : rows("youtube/videos.tsv"))
            if (found.size() < max && matches(q.getOrDefault("q", ""), v[1], v[2], v[4])) {
                java.awt.image.BufferedImage jpg = javax.imageio.ImageIO.read(new File(Server.dataDir, "youtube/" + v[0] + ".jpg"));
                Map<String, Object> thumbnails = new java.util.LinkedHashMap<>();
                for (String size : new String[] {"default", "high"})
                    thumbnails.put(size, Server.map("url", "https://img.youtube.com/vi/" + v[0] + "/" + (size.equals("high") ? "hq" : "") + "default.jpg",
                        "width", jpg.getWidth(), "height", jpg.getHeight()));
                found.add(Server.map("kind", "youtube#searchResult", "id", Server.map("kind", "youtube#video", "videoId", v[0]),
                    "snippet", Server.map("publishedAt", v[3], "title", v[1], "description", v[4], "channelTitle", v[2], "thumbnails", thumbnails)));
            }
        // Here totalResults is only the count returned, at most maxResults, and no nextPageToken
        // is given, whereas YouTube reports an estimate of all matches and pages with pageToken.
        return Server.map("kind", "youtube#searchListResponse", "pageInfo", Server.map("totalResults", found.size(), "resultsPerPage", max), "items", found);
    }

    /** Great-circle distance in metres. */
    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
            + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }
}

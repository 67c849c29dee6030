/*
 * Stand-in for the subscription service's server, run in-process by the tests and by the start
 * command on 127.0.0.1 (the JDK's HttpServer). Every answer is computed from the request and the
 * catalogue data file (stub/catalogue.json): lists are filtered by id, the current and next
 * programmes are worked out from the clock and each channel's schedule, EPG texts go out
 * base64-encoded, and stream/<id> answers, for a known stream, a short media file that it computes:
 * two seconds of silent 16-bit mono PCM in a WAV. The licence check stays in force: login and
 * restore always refuse.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ServiceServer {
    public final HttpServer server;
    public final String base;
    public final JSONObject catalogue;

    private ServiceServer(HttpServer server, JSONObject catalogue) {
        this.server = server;
        this.catalogue = catalogue;
        this.base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * Starts the server on the given port of 127.0.0.1 (0 picks a free one) and points the app's
     * "mytv.server" setting at it.
     */
    public static ServiceServer start(int port) throws IOException, JSONException {
        JSONObject catalogue;
        try (InputStream in = ServiceServer.class.getResourceAsStream("/stub/catalogue.json")) {
            catalogue = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ServiceServer stub = new ServiceServer(http, catalogue);
        http.createContext("/", stub::handle);
        http.start();
        System.setProperty("mytv.server", stub.base);
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] body;
        try {
            Object answer = answer(exchange.getRequestURI().getPath().substring(1), query(exchange.getRequestURI().getRawQuery()));
            if (answer == null) {
                status = 404;
                body = "{}".getBytes(StandardCharsets.UTF_8);
            } else {
                body = answer instanceof byte[] ? (byte[]) answer : answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (JSONException | RuntimeException e) {
            status = 400;
            body = ("{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private static int id(Map<String, String> params, String name) {
        return Integer.parseInt(params.get(name));
    }

    private Object answer(String path, Map<String, String> params) throws JSONException {
        switch (path) {
            case "login":
                return refusal(params.getOrDefault("code", "").isEmpty()
                        ? "No activation code given"
                        : "Activation code " + params.get("code") + " is not valid");
            case "restore":
                return refusal("No subscription found for device " + params.getOrDefault("mac", ""));
            case "update": {
                JSONObject update = new JSONObject(catalogue.getJSONObject("update").toString());
                return update.put("versionLink", base + update.getString("versionLink"));
            }
            case "live/categories":
            case "movie/categories":
            case "serie/categories":
                return categories(path.substring(0, path.indexOf('/')), 0);
            case "live/subcategories":
            case "movie/subcategories":
            case "serie/subcategories":
                return categories(path.substring(0, path.indexOf('/')), id(params, "category_id"));
            case "live/streams":
                return channels(id(params, "category_id"));
            case "live/category_epg":
                return categoryEpg(id(params, "category_id"));
            case "live/epg":
                return streamEpg(id(params, "stream_id"));
            case "movie/streams":
                return items("movie", "movies", id(params, "category_id"), "stream_id", "name", "stream_icon", "rating", "rating_5based", "releaseDate", "annee_sortie");
            case "movie/latest":
                return latest("movie", "movies", "stream_id", "name", "stream_icon", "rating", "rating_5based", "releaseDate", "annee_sortie");
            case "movie/info":
                return movieInfo(id(params, "vod_id"));
            case "serie/list":
                return items("serie", "series", id(params, "category_id"), "series_id", "name", "cover", "releaseDate", "rating");
            case "serie/latest":
                return latest("serie", "series", "series_id", "name", "cover", "releaseDate", "rating");
            case "serie/info":
                return serieInfo(id(params, "series_id"));
            default:
                if (path.startsWith("stream/") && findStream(Integer.parseInt(path.substring(7))) != null) {
                    return silentWav(8000, 2);
                }
                return null;
        }
    }

    /** A WAV file of the given seconds of silent 16-bit mono PCM at the given sample rate. */
    private static byte[] silentWav(int rate, int seconds) {
        int dataSize = rate * 2 * seconds;
        ByteBuffer wav = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataSize)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataSize);
        return wav.array();
    }

    private static JSONObject refusal(String msg) throws JSONException {
        return new JSONObject().put("status", 0).put("msg", msg);
    }

    /** The kind's categories whose parent is the given id (0 for the top level). */
    private JSONArray categories(String kind, int parent) throws JSONException {
        JSONArray all = catalogue.getJSONObject(kind).getJSONArray("categories");
        JSONArray answer = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject category = all.getJSONObject(i);
            if (category.optInt("parent", 0) == parent) {
                answer.put(copy(category, "id", "name", "logo"));
            }
        }
        return answer;
    }

    private JSONObject category(String kind, int id) throws JSONException {
        JSONArray all = catalogue.getJSONObject(kind).getJSONArray("categories");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getInt("id") == id) {
                return all.getJSONObject(i);
            }
        }
        return new JSONObject();
    }

    private static JSONObject copy(JSONObject from, String... keys) throws JSONException {
        JSONObject to = new JSONObject();
        for (String key : keys) {
            if (from.has(key)) {
                to.put(key, from.get(key));
            }
        }
        return to;
    }

    private JSONArray channels(int categoryId) throws JSONException {
        JSONArray channels = category("live", categoryId).optJSONArray("channels");
        JSONArray answer = new JSONArray();
        for (int i = 0; channels != null && i < channels.length(); i++) {
            JSONObject channel = channels.getJSONObject(i);
            answer.put(copy(channel, "stream_id", "name", "stream_icon")
                    .put("direct_source", base + "stream/" + channel.getInt("stream_id")));
        }
        return answer;
    }

    private JSONArray categoryEpg(int categoryId) throws JSONException {
        JSONArray channels = category("live", categoryId).optJSONArray("channels");
        JSONArray answer = new JSONArray();
        for (int i = 0; channels != null && i < channels.length(); i++) {
            JSONObject channel = channels.getJSONObject(i);
            JSONArray listings = listings(channel, 1);
            answer.put(new JSONObject().put("stream_id", channel.getInt("stream_id")).put("epg_listings", listings));
        }
        return answer;
    }

    private JSONObject streamEpg(int streamId) throws JSONException {
        JSONObject channel = findStream(streamId);
        return new JSONObject().put("epg_listings", channel == null ? new JSONArray() : listings(channel, 2));
    }

    /**
     * The programme on air now and the ones after it, up to count. A channel's schedule repeats
     * back to back from the Unix epoch, each programme lasting its "minutes".
     */
    private static JSONArray listings(JSONObject channel, int count) throws JSONException {
        JSONArray schedule = channel.optJSONArray("schedule");
        JSONArray answer = new JSONArray();
        if (schedule == null || schedule.length() == 0) {
            return answer;
        }
        long cycle = 0;
        for (int i = 0; i < schedule.length(); i++) {
            cycle += schedule.getJSONObject(i).getLong("minutes") * 60;
        }
        long now = System.currentTimeMillis() / 1000;
        long start = now - now % cycle;
        int index = 0;
        while (start + schedule.getJSONObject(index).getLong("minutes") * 60 <= now) {
            start += schedule.getJSONObject(index).getLong("minutes") * 60;
            index = (index + 1) % schedule.length();
        }
        for (int n = 0; n < count; n++) {
            JSONObject programme = schedule.getJSONObject(index);
            long stop = start + programme.getLong("minutes") * 60;
            answer.put(new JSONObject()
                    .put("title", encode(programme.getString("title")))
                    .put("description", encode(programme.optString("description")))
                    .put("start_timestamp", start)
                    .put("stop_timestamp", stop));
            start = stop;
            index = (index + 1) % schedule.length();
        }
        return answer;
    }

    private static String encode(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private JSONArray items(String kind, String list, int categoryId, String... keys) throws JSONException {
        JSONArray items = category(kind, categoryId).optJSONArray(list);
        JSONArray answer = new JSONArray();
        for (int i = 0; items != null && i < items.length(); i++) {
            answer.put(copy(items.getJSONObject(i), keys));
        }
        return answer;
    }

    /** Every item of the kind, newest releaseDate first, at most "latest" of them. */
    private JSONArray latest(String kind, String list, String... keys) throws JSONException {
        List<JSONObject> all = all(kind, list);
        all.sort(Comparator.comparing((JSONObject item) -> item.optString("releaseDate")).reversed());
        JSONArray answer = new JSONArray();
        for (int i = 0; i < all.size() && i < catalogue.getInt("latest"); i++) {
            answer.put(copy(all.get(i), keys));
        }
        return answer;
    }

    private List<JSONObject> all(String kind, String list) throws JSONException {
        List<JSONObject> all = new ArrayList<>();
        JSONArray categories = catalogue.getJSONObject(kind).getJSONArray("categories");
        for (int i = 0; i < categories.length(); i++) {
            JSONArray items = categories.getJSONObject(i).optJSONArray(list);
            for (int j = 0; items != null && j < items.length(); j++) {
                all.add(items.getJSONObject(j));
            }
        }
        return all;
    }

    private JSONObject find(String kind, String list, String key, int id) throws JSONException {
        for (JSONObject item : all(kind, list)) {
            if (item.getInt(key) == id) {
                return item;
            }
        }
        return null;
    }

    /** A channel, a movie or an episode with that stream id. */
    private JSONObject findStream(int id) throws JSONException {
        JSONObject stream = find("live", "channels", "stream_id", id);
        if (stream == null) {
            stream = find("movie", "movies", "stream_id", id);
        }
        for (JSONObject serie : all("serie", "series")) {
            for (int i = 0; stream == null && i < serie.getJSONArray("episodes").length(); i++) {
                if (serie.getJSONArray("episodes").getJSONObject(i).getInt("id") == id) {
                    stream = serie.getJSONArray("episodes").getJSONObject(i);
                }
            }
        }
        return stream;
    }

    private JSONObject movieInfo(int id) throws JSONException {
        JSONObject movie = find("movie", "movies", "stream_id", id);
        if (movie == null) {
            return null;
        }
        JSONObject info = copy(movie, "o_name", "genre", "cast", "director", "plot", "age")
                .put("releasedate", movie.optString("releaseDate"))
                .put("backdrop_path", new JSONArray().put(movie.optString("backdrop")));
        return new JSONObject().put("info", info)
                .put("movie_data", new JSONObject().put("direct_source", base + "stream/" + id));
    }

    private JSONObject serieInfo(int id) throws JSONException {
        JSONObject serie = find("serie", "series", "series_id", id);
        if (serie == null) {
            return null;
        }
        JSONObject info = copy(serie, "cover", "releaseDate", "genre", "cast", "director", "plot")
                .put("backdrop_path", new JSONArray().put(serie.optString("backdrop")));
        JSONObject seasons = new JSONObject();
        JSONArray episodes = serie.getJSONArray("episodes");
        for (int i = 0; i < episodes.length(); i++) {
            JSONObject episode = episodes.getJSONObject(i);
            String season = String.valueOf(episode.getInt("season"));
            if (!seasons.has(season)) {
                seasons.put(season, new JSONArray());
            }
            seasons.getJSONArray(season).put(copy(episode, "id", "title", "episode_num", "season")
                    .put("direct_source", base + "stream/" + episode.getInt("id")));
        }
        return new JSONObject().put("info", info).put("episodes", seasons);
    }
}

/*
 * Stand-in for the online radio's backend, which can't be had here: the app data server
 * (VolleyRequestFactory.URL_BASE), the search and hot-list server, the index config server, the
 * search click log (getClicks) and the stream hosts (QTHost). A small HTTP server on a loopback
 * port that answers the paths the app builds from the catalogue in catalogue.json beside this
 * file; each answer is computed from the request and the catalogue. Program audio is silent MPEG
 * audio made to each program's duration and bitrate; live stations get a sliding HLS playlist.
 * The images that the catalogue names (/img/NAME.png) are the placeholder PNG files beside it, one
 * solid colour each. The app is pointed at it by the preference PreferenceCache.PREF_BACKEND_HOST,
 * and the stream-host lookup (MediaCenter) by the system property qt.host, set to getHost().
 */
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the catalogue once in the constructor, marks each entry of the seven top-level lists and
 * each of their subcategories and programs with its kind, and indexes them by cp_id in mById, with
 * child-to-parent links in mParent. handle sends audio, live playlist, segment and image paths
 * through the patterns, and answer builds JSON for every other path with item and pages it with
 * page and range. An unknown id, path or bitrate gives 404 through NotFound, and any other runtime
 * error gives 400. start must run before getHost or stop, since both read mServer.
 */
public class BackendServer {

    public static final File CATALOGUE = new File("stubs/backend/catalogue.json");
    /** Seconds of audio in one live HLS segment, and segments in the live window. */
    static final int SEGMENT_SECONDS = 4;
    static final int LIVE_WINDOW = 3;

    private static final Pattern AUDIO = Pattern.compile("/od/([^/]+)/(\\d+)\\.mp3");
    private static final Pattern LIVE_LIST = Pattern.compile("/live/([^/]+)/(\\d+)\\.m3u8");
    private static final Pattern LIVE_SEGMENT = Pattern.compile("/live/([^/]+)/(\\d+)/(\\d+)\\.mp3");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    private static final Pattern IMAGE = Pattern.compile("/img/(\\w+)\\.png");

    private final JSONObject mCatalogue;
    private final Map<String, JSONObject> mById = new HashMap<>();
    private final Map<String, JSONObject> mParent = new HashMap<>();
    private final AtomicInteger mSessions = new AtomicInteger();
    private final List<String> mClicks = new java.util.concurrent.CopyOnWriteArrayList<>();
    private HttpServer mServer;

    public BackendServer(File catalogue) throws IOException {
        mCatalogue = JSON.parseObject(new String(Files.readAllBytes(catalogue.toPath()), StandardCharsets.UTF_8));
        for (String kind : new String[] {"categories", "channels", "liveCategories", "stations", "topics", "recommends", "activities"}) {
            for (JSONObject o : objects(mCatalogue.getJSONArray(kind))) {
                o.put("kind", kind);
                mById.put(o.getString("cp_id"), o);
                for (String inner : new String[] {"subcategories", "programs"}) {
                    for (JSONObject child : objects(o.getJSONArray(inner))) {
                        child.put("kind", inner);
                        mById.put(child.getString("cp_id"), child);
                        mParent.put(child.getString("cp_id"), o);
                    }
                }
            }
        }
    }

    /** Starts a server on the catalogue beside this file, on a free loopback port. */
    public static BackendServer start() throws IOException {
        BackendServer server = new BackendServer(CATALOGUE);
        server.start(0);
        return server;
    }

    public void start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        }));
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The search clicks logged so far, each "session cid ref". */
    public List<String> getClicks() {
        return mClicks;
    }

    /** "127.0.0.1:port", the form the host preferences take. */
    public String getHost() {
        return mServer.getAddress().getAddress().getHostAddress() + ":" + mServer.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            Matcher m;
            if ((m = AUDIO.matcher(path)).matches()) {
                JSONObject program = find(m.group(1), "programs");
                sendAudio(exchange, silence(program.getIntValue("duration"), Integer.parseInt(m.group(2))));
            } else if ((m = LIVE_LIST.matcher(path)).matches()) {
                find(m.group(1), "stations");
                send(exchange, 200, "application/vnd.apple.mpegurl", livePlaylist(m.group(2)).getBytes(StandardCharsets.UTF_8));
            } else if ((m = LIVE_SEGMENT.matcher(path)).matches()) {
                find(m.group(1), "stations");
                sendAudio(exchange, silence(SEGMENT_SECONDS, Integer.parseInt(m.group(2))));
            } else if ((m = IMAGE.matcher(path)).matches()) {
                File image = new File(CATALOGUE.getParentFile(), m.group(1) + ".png");
                if (!image.isFile()) {
                    throw new NotFound("image " + m.group(1));
                }
                send(exchange, 200, "image/png", Files.readAllBytes(image.toPath()));
            } else {
                Object answer = answer(path.substring(1), query);
                send(exchange, 200, "application/json; charset=utf-8", JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8));
            }
        } catch (NotFound e) {
            send(exchange, 404, "application/json; charset=utf-8",
                    ("{\"error\":\"" + e.getMessage() + "\"}").getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(exchange, 400, "application/json; charset=utf-8",
                    ("{\"error\":\"bad request\"}").getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The JSON answer for a data path (no leading slash). */
    private Object answer(String path, Map<String, String> q) {
        String[] seg = path.split("/");
        String id = seg.length > 0 ? seg[seg.length - 1] : "";
        if (path.equals("banner")) {
            List<JSONObject> list = new ArrayList<>();
            for (Object ref : mCatalogue.getJSONArray("banners")) {
                list.add(item(mById.get(ref)));
            }
            return page(list, q, null);
        } else if (path.startsWith("banner/")) {
            List<JSONObject> list = channelsUnder(find(id, "categories"));
            list.sort(byListens());
            return page(list.subList(0, Math.min(3, list.size())), q, null);
        } else if (path.equals("index/category") || path.equals("vod/category")) {
            List<JSONObject> list = items(objects(mCatalogue.getJSONArray("categories")));
            if (path.equals("index/category") && mCatalogue.containsKey("moreCategories")) {
                // the home page's entry to all categories
                JSONObject more = new JSONObject(true);
                more.put("type", "more");
                more.put("name", mCatalogue.getString("moreCategories"));
                list.add(more);
            }
            return page(list, q, null);
        } else if (path.startsWith("vod/category/")) {
            return page(items(objects(find(id, "categories").getJSONArray("subcategories"))), q, null);
        } else if (path.startsWith("index/recommend/")) {
            List<JSONObject> groups = new ArrayList<>();
            for (JSONObject sub : objects(find(id, "categories").getJSONArray("subcategories"))) {
                JSONObject group = item(sub);
                List<JSONObject> channels = channelsUnder(sub);
                group.put("list", channels.subList(0, Math.min(3, channels.size())));
                groups.add(group);
            }
            return page(groups, q, null);
        } else if (path.equals("index/config")) {
            List<JSONObject> list = new ArrayList<>();
            boolean live = "2".equals(q.get("type"));
            for (JSONObject entry : objects(mCatalogue.getJSONArray(live ? "liveIndexConfig" : "indexConfig"))) {
                String area = entry.getString("area");
                if (area == null || area.equals(q.get("address"))) {
                    list.add(entry);
                }
            }
            return page(list, q, null);
        } else if (path.equals("vod/channel") || path.equals("v1/recommend/vodchannel")) {
            List<JSONObject> list = items(objects(mCatalogue.getJSONArray("channels")));
            list.sort(byListens());
            return page(list, q, null);
        } else if (path.startsWith("vod/channel/")) {
            if ("3".equals(q.get("type"))) {
                return item(find(id, "channels"));
            }
            return page(channelsUnder(find(id, null)), q, null);
        } else if (path.startsWith("vod/recommend/") || path.startsWith("topic/")) {
            JSONObject list = find(id, path.startsWith("topic/") ? "topics" : "recommends");
            List<JSONObject> channels = new ArrayList<>();
            for (Object ref : list.getJSONArray("channels")) {
                channels.add(item(mById.get(ref)));
            }
            return page(channels, q, null);
        } else if (path.startsWith("hotstation/")) {
            return page(items(objects(mCatalogue.getJSONArray("stations"))), q, null);
        } else if (path.startsWith("live/station/")) {
            find(id, "liveCategories");
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject station : objects(mCatalogue.getJSONArray("stations"))) {
                if (station.getString("liveCategory").equals(id)) {
                    list.add(item(station));
                }
            }
            return page(list, q, null);
        } else if (path.startsWith("vod/program/")) {
            return page(items(objects(find(id, "channels").getJSONArray("programs"))), q, null);
        } else if (path.startsWith("live/program/")) {
            return page(schedule(find(id, "stations"), Integer.parseInt(q.get("dayofweek"))), q, null);
        } else if (path.equals("v1/search") || path.equals("v1/instant")) {
            return search(q.get("q"), q);
        } else if (path.equals("v1/recommend/suggest")) {
            List<JSONObject> channels = items(objects(mCatalogue.getJSONArray("channels")));
            channels.sort(byListens());
            JSONObject hot = page(channels, q, null);
            return result(List.of(group("SearchChannelList", "hot", hot.getJSONArray("list"))), channels.size(), newSession());
        } else if (path.equals("v1/click")) {
            JSONObject click = new JSONObject();
            click.put("session", q.get("session"));
            click.put("cid", q.get("cid"));
            mClicks.add(q.get("session") + " " + q.get("cid") + " " + q.get("ref"));
            return click;
        }
        throw new NotFound(path);
    }

    /**
     * Channels, stations, programs and today's live programs whose name holds the keyword, in two
     * groups.
     */
    private JSONObject search(String keyword, Map<String, String> q) {
        String key = keyword.toLowerCase(Locale.ROOT);
        List<JSONObject> channels = new ArrayList<>();
        List<JSONObject> programs = new ArrayList<>();
        for (String kind : new String[] {"channels", "stations"}) {
            for (JSONObject channel : objects(mCatalogue.getJSONArray(kind))) {
                if (channel.getString("name").toLowerCase(Locale.ROOT).contains(key)) {
                    channels.add(item(channel));
                }
                List<JSONObject> inner = kind.equals("channels") ? items(objects(channel.getJSONArray("programs")))
                        : schedule(channel, java.time.LocalDate.now().getDayOfWeek().getValue());
                for (JSONObject program : inner) {
                    if (program.getString("name").toLowerCase(Locale.ROOT).contains(key)) {
                        programs.add(program);
                    }
                }
            }
        }
        int[] range = range(q, Math.max(channels.size(), programs.size()));
        List<JSONObject> groups = new ArrayList<>();
        if (range[0] < channels.size()) {
            groups.add(group("SearchChannelList", keyword, channels.subList(range[0], Math.min(range[1], channels.size()))));
        }
        if (range[0] < programs.size()) {
            groups.add(group("SearchProgramList", keyword, programs.subList(range[0], Math.min(range[1], programs.size()))));
        }
        return result(groups, channels.size() + programs.size(), newSession());
    }

    private String newSession() {
        return Long.toHexString(System.currentTimeMillis()) + "-" + mSessions.incrementAndGet();
    }

    /** One day's programs of a live station, dayofweek 1 = Monday ... 7 = Sunday. */
    private List<JSONObject> schedule(JSONObject station, int day) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject slot : objects(station.getJSONArray("schedule"))) {
            if (!slot.getJSONArray("days").contains(day)) {
                continue;
            }
            JSONObject program = new JSONObject(true);
            // numeric, as the real backend's ids (the app's store finds rows by number)
            program.put("cp_id", station.getString("cp_id") + day + slot.getString("start").replace(":", ""));
            program.put("type", "Program");
            program.put("name", slot.getString("name"));
            program.put("broadcasttime", slot.getString("start"));
            program.put("broadcastendtime", slot.getString("end"));
            program.put("duration", minutes(slot.getString("end")) * 60 - minutes(slot.getString("start")) * 60);
            program.put("dayofweek", day);
            program.put("cp_parentid", station.getString("cp_id"));
            program.put("parentname", station.getString("name"));
            program.put("parenttype", "Channel");
            program.put("mediainfo", liveMediaInfo(station));
            list.add(program);
        }
        return list;
    }

    private static int minutes(String hhmm) {
        String[] p = hhmm.split(":");
        return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
    }

    /** A catalogue entry as the app's CompleteData reads it. */
    private JSONObject item(JSONObject o) {
        JSONObject item = new JSONObject(true);
        item.put("cp_id", o.getString("cp_id"));
        item.put("name", o.getString("name"));
        for (String image : new String[] {"thumb", "cover", "pic", "icon"}) {
            if (o.containsKey(image)) {
                item.put(image, o.getString(image));
            }
        }
        JSONObject parent = mParent.get(o.getString("cp_id"));
        switch (o.getString("kind")) {
            case "categories":
                item.put("type", "Category");
                break;
            case "subcategories":
                item.put("type", "SubCategory");
                item.put("cp_parentid", parent.getString("cp_id"));
                break;
            case "liveCategories":
                item.put("type", "LiveCategory");
                break;
            case "topics":
                item.put("type", "topic");
                break;
            case "recommends":
                item.put("type", "recommend");
                break;
            case "activities":
                item.put("type", "Activity");
                item.put("contentUrl", o.getString("url"));
                break;
            case "channels": {
                JSONObject sub = mById.get(o.getString("subcategory"));
                List<JSONObject> programs = objects(o.getJSONArray("programs"));
                JSONObject latest = programs.get(programs.size() - 1);
                item.put("type", "VirtualChannel");
                item.put("desc", o.getString("desc"));
                item.put("cp_parentid", sub.getString("cp_id"));
                item.put("cp_catid", mParent.get(sub.getString("cp_id")).getString("cp_id"));
                item.put("catname", sub.getString("name"));
                item.put("listennum", o.getLongValue("listennum"));
                item.put("programsCnt", String.valueOf(programs.size()));
                item.put("updatetime", latest.getLongValue("updatetime"));
                item.put("latest", JSON.toJSONString(java.util.Collections.singletonMap("name", latest.getString("name"))));
                break;
            }
            case "stations": {
                JSONObject category = mById.get(o.getString("liveCategory"));
                item.put("type", "Channel");
                item.put("cp_catid", category.getString("cp_id"));
                item.put("catname", category.getString("name"));
                item.put("frequency", o.getString("frequency"));
                item.put("mediainfo", liveMediaInfo(o));
                break;
            }
            case "programs": {
                item.put("type", "VirtualProgram");
                item.put("cp_parentid", parent.getString("cp_id"));
                item.put("parentname", parent.getString("name"));
                item.put("parenttype", "VirtualChannel");
                item.put("duration", o.getIntValue("duration"));
                item.put("updatetime", o.getLongValue("updatetime"));
                JSONObject mediainfo = new JSONObject(true);
                JSONArray bitrates = new JSONArray();
                for (Object bitrate : mCatalogue.getJSONArray("bitrates")) {
                    JSONObject url = new JSONObject(true);
                    url.put("bitrate", bitrate);
                    url.put("path", "/od/" + o.getString("cp_id") + "/" + bitrate + ".mp3");
                    bitrates.add(url);
                }
                mediainfo.put("cp_id", o.getString("cp_id"));
                mediainfo.put("bitrates_url", bitrates);
                item.put("mediainfo", mediainfo);
                break;
            }
            default:
                break;
        }
        return item;
    }

    private JSONObject liveMediaInfo(JSONObject station) {
        JSONObject mediainfo = new JSONObject(true);
        mediainfo.put("cp_id", station.getString("cp_id"));
        JSONObject transcode = new JSONObject();
        transcode.put("hls", "/live/" + station.getString("cp_id") + "/" + mCatalogue.getJSONArray("bitrates").get(0) + ".m3u8");
        mediainfo.put("transcode", transcode);
        return mediainfo;
    }

    private List<JSONObject> items(List<JSONObject> objects) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject o : objects) {
            list.add(item(o));
        }
        return list;
    }

    /** The channels of a category or sub-category. */
    private List<JSONObject> channelsUnder(JSONObject parent) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject channel : objects(mCatalogue.getJSONArray("channels"))) {
            JSONObject sub = mById.get(channel.getString("subcategory"));
            if (sub == parent || mParent.get(sub.getString("cp_id")) == parent) {
                list.add(item(channel));
            }
        }
        return list;
    }

    private static Comparator<JSONObject> byListens() {
        return (a, b) -> Long.compare(b.getLongValue("listennum"), a.getLongValue("listennum"));
    }

    private static JSONObject group(String type, String name, List<?> list) {
        JSONObject group = new JSONObject(true);
        group.put("cp_id", type + ":" + name);
        group.put("type", type);
        group.put("name", name);
        group.put("list", list);
        return group;
    }

    /** The page pn (from 1) of size items, or all when the request gives no paging. */
    private static JSONObject page(List<JSONObject> all, Map<String, String> q, String session) {
        int[] range = range(q, all.size());
        return result(all.subList(Math.min(range[0], all.size()), Math.min(range[1], all.size())), all.size(), session);
    }

    private static int[] range(Map<String, String> q, int count) {
        if (q.get("pn") == null || q.get("size") == null) {
            return new int[] {0, count};
        }
        int size = Integer.parseInt(q.get("size"));
        int start = (Integer.parseInt(q.get("pn")) - 1) * size;
        return new int[] {start, start + size};
    }

    private static JSONObject result(List<?> list, int total, String session) {
        JSONObject result = new JSONObject(true);
        result.put("list", list);
        result.put("total", total);
        if (session != null) {
            result.put("session", session);
        }
        return result;
    }

    private JSONObject find(String id, String kind) {
        JSONObject o = id == null ? null : mById.get(id);
        if (o == null || (kind != null && !kind.equals(o.getString("kind")))) {
            throw new NotFound((kind == null ? "item" : kind) + " " + id);
        }
        return o;
    }

    @SuppressWarnings("unchecked")
    private static List<JSONObject> objects(JSONArray array) {
        return array == null ? new ArrayList<>() : (List<JSONObject>) (List<?>) array;
    }

    /** A live playlist whose window slides with the clock. */
    private static String livePlaylist(String bitrate) {
        long sequence = System.currentTimeMillis() / 1000 / SEGMENT_SECONDS - LIVE_WINDOW;
        StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n");
        sb.append("#EXT-X-TARGETDURATION:").append(SEGMENT_SECONDS).append('\n');
        sb.append("#EXT-X-MEDIA-SEQUENCE:").append(sequence).append('\n');
        for (long i = sequence; i < sequence + LIVE_WINDOW; i++) {
            sb.append("#EXTINF:").append(SEGMENT_SECONDS).append(".0,\n");
            sb.append(bitrate).append('/').append(i).append(".mp3\n");
        }
        return sb.toString();
    }

    /**
     * Silent mono MPEG audio of about the given length: MPEG-1 Layer III at 32 kHz for bitrates
     * of 32 kbps and up, MPEG-2 Layer III at 24 kHz below, each frame a header and zeroed side
     * information and data, which decoders play as silence.
     */
    static byte[] silence(int seconds, int kbps) {
        boolean mpeg1 = kbps >= 32;
        int[] rates = mpeg1 ? new int[] {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}
                : new int[] {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
        int index = 0;
        for (int i = 1; i < rates.length; i++) {
            if (rates[i] == kbps) {
                index = i;
            }
        }
        if (index == 0) {
            throw new NotFound("bitrate " + kbps);
        }
        int sampleRate = mpeg1 ? 32000 : 24000;
        int frameBytes = (mpeg1 ? 144 : 72) * kbps * 1000 / sampleRate;
        int frames = seconds * sampleRate / (mpeg1 ? 1152 : 576);
        byte[] data = new byte[frames * frameBytes];
        for (int f = 0; f < frames; f++) {
            int at = f * frameBytes;
            data[at] = (byte) 0xFF;
            data[at + 1] = (byte) (mpeg1 ? 0xFB : 0xF3);
            data[at + 2] = (byte) ((index << 4) | (mpeg1 ? 0x08 : 0x04));
            data[at + 3] = (byte) 0xC0;
        }
        return data;
    }

    /** Sends a whole file, or the byte range the request asks for. */
    private static void sendAudio(HttpExchange exchange, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m == null || !m.matches() || (m.group(1).isEmpty() && m.group(2).isEmpty())) {
            send(exchange, 200, "audio/mpeg", data);
            return;
        }
        long start;
        long end;
        if (m.group(1).isEmpty()) {
            start = Math.max(0, data.length - Long.parseLong(m.group(2)));
            end = data.length - 1;
        } else {
            start = Long.parseLong(m.group(1));
            end = m.group(2).isEmpty() ? data.length - 1 : Math.min(Long.parseLong(m.group(2)), data.length - 1);
        }
        if (start >= data.length || start > end) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
            send(exchange, 416, "audio/mpeg", new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
        byte[] part = new byte[(int) (end - start + 1)];
        System.arraycopy(data, (int) start, part, 0, part.length);
        send(exchange, 206, "audio/mpeg", part);
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static class NotFound extends RuntimeException {
        NotFound(String what) {
            super("not found: " + what);
        }
    }
}

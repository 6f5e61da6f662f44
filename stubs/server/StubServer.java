/*
 * A small stand-in of the app's API server, for running and testing the app on this machine.
 * Plain JDK: it serves the /api/ calls the app makes and GET /storage/<path>, from JSON files in a
 * data folder that a user can edit, and writes what it receives back into that folder.
 *
 *     java stubs/server/StubServer.java <port> <data-folder>
 *
 * Replies use the app's envelope: {"r":"OK","type":"user","data":{..}} or
 * {"r":"NO","type":"user"|"developer","msg":".."}. "{host}" in stored text becomes this server's
 * address, for the values the app loads as full URLs (VIDEO, LINK).
 */
package co.altaro.idinsights;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.time.Instant;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class StubServer {

    private static final String TEXT = "text/plain; charset=utf-8";
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    /** Media names carry their session id: speech_S_E.wav, capture_S[_E].mp4, picture_E_S.jpg, video_E_S.mp4. */
    private static final Pattern MEDIA_NAME =
            Pattern.compile("(?:speech|capture)_(\\d+)\\D.*|(?:picture|video)_\\d+_(\\d+)\\..*");

    private final File dir;
    private final Random random = new Random();

    private StubServer(File dir) {
        this.dir = dir;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/server/StubServer.java <port> <data-folder>");
            System.exit(2);
        }
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Serving " + args[1] + " on http://127.0.0.1:" + server.getAddress().getPort());
    }

    public static HttpServer start(int port, File dataDir) throws IOException {
        StubServer stub = new StubServer(dataDir);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", stub::handle);
        server.start();
        return server;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.startsWith("/storage/")) {
                storage(ex, path.substring("/storage/".length()));
                return;
            }
            Object reply = reply(path, params(ex));
            if (reply == null) {
                send(ex, 404, TEXT, "Not found".getBytes(UTF_8));
            } else if (reply instanceof String) {
                send(ex, 200, TEXT, ((String) reply).getBytes(UTF_8));
            } else {
                String json = Json.write(reply, null).replace("{host}", "http://" + ex.getRequestHeaders().getFirst("Host"));
                send(ex, 200, "application/json; charset=utf-8", json.getBytes(UTF_8));
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, TEXT, e.toString().getBytes(UTF_8));
        } finally {
            ex.close();
        }
    }

    /** A map or list is sent as JSON, a string as plain text; null for an unknown path. */
    private Object reply(String path, Map<String, List<Object>> p) throws IOException {
        try {
            switch (path) {
                case "/api/ping": return ok(obj());
                case "/api/credentials_new": return credentials(p);
                case "/api/load_app_new": return loadApp(p);
                case "/api/offline_load_app": return offlineApp(p);
                case "/api/offline_request_respondents": return requestRespondents(p);
                case "/api/start_session": return startSession(p);
                case "/api/end_session": return endSession(p);
                case "/api/post_attributes": return postAttributes(p);
                case "/api/post_attributes_multiple": return postAttributesMultiple(p);
                case "/api/upload_files": return uploadFiles(p);
                case "/api/upload_file": return uploadMedia(p, "name", "file", "SPEECH");
                case "/api/upload_video_from_app": return uploadMedia(p, "filename", "video", "VIDEOS");
                case "/api/upload_image_from_app": return uploadImage(p);
                default: return null;
            }
        } catch (RuntimeException e) {
            return no("developer", e.toString());
        }
    }

    // ---- online projects (projects.json)

    /** The online project and its respondent that the two codes name, or null. */
    private List<Map<String, Object>> login(Map<String, List<Object>> p) throws IOException {
        String projectCode = need(p, "project_code"), respondentCode = need(p, "respondent_code");
        for (Map<String, Object> project : maps(read("projects.json").get("projects"))) {
            for (Map<String, Object> respondent : maps(project.get("respondents"))) {
                if (projectCode.equals(project.get("code")) && respondentCode.equals(respondent.get("code"))) {
                    return List.of(project, respondent);
                }
            }
        }
        return null;
    }

    private Object credentials(Map<String, List<Object>> p) throws IOException {
        List<Map<String, Object>> found = login(p);
        if (found == null) {
            return no("user", "Wrong project code or respondent code.");
        }
        Object language = map(found.get(0).get("attrs")).getOrDefault("LANGUAGE", "eng");
        return ok(obj("default_language", language, "languages", found.get(0).get("languages")));
    }

    private Object loadApp(Map<String, List<Object>> p) throws IOException {
        List<Map<String, Object>> found = login(p);
        if (found == null) {
            return no("user", "Wrong project code or respondent code.");
        }
        Map<String, Object> project = found.get(0), respondent = new LinkedHashMap<>(found.get(1));
        respondent.putIfAbsent("app_code", respondent.get("code"));
        Map<String, Object> data = obj("project", obj("id", project.get("id"), "name", project.get("name"),
                "description", project.get("description"), "app_code", project.get("code"), "attrs", project.get("attrs")));
        Map<String, Object> product = nextProduct(maps(project.get("products")), num(respondent.get("id")));
        if (product != null && num(map(project.get("attrs")).getOrDefault("HAS_PRODUCTS", 1)) > 0) {
            data.put("product", product);
        }
        data.put("respondent", respondent);
        data.put("attributes", list(project.get("attributes")));
        List<Map<String, Object>> events = maps(project.get("events"));
        for (Map<String, Object> event : events) {
            event.putIfAbsent("answers", new ArrayList<>());
            event.putIfAbsent("special", "");
        }
        data.put("events", events);
        data.put("breakpoints", list(project.get("breakpoints")));
        return ok(translate(data, need(p, "language_code")));
    }

    /** The product this respondent has had fewest sessions with; the first listed on a tie. */
    private Map<String, Object> nextProduct(List<Map<String, Object>> products, long respondentId) throws IOException {
        List<Map<String, Object>> sessions = maps(read("sessions.json").get("sessions"));
        Map<String, Object> best = null;
        long bestCount = Long.MAX_VALUE;
        for (Map<String, Object> product : products) {
            long count = sessions.stream().filter(s -> num(s.get("respondent_id")) == respondentId
                    && num(s.get("product_id")) == num(product.get("id"))).count();
            if (count < bestCount) {
                best = product;
                bestCount = count;
            }
        }
        return best;
    }

    /** Turns every translation ({"def": .., "<language>": ..}) into the text for the language. */
    private static Object translate(Object o, String language) {
        if (o instanceof List) {
            return ((List<?>) o).stream().map(v -> translate(v, language)).collect(Collectors.toList());
        }
        if (!(o instanceof Map)) {
            return o;
        }
        Map<String, Object> m = map(o), out = new LinkedHashMap<>();
        if (m.containsKey("def") && m.values().stream().allMatch(v -> v instanceof String)) {
            Object text = m.get(language);
            return text == null || "".equals(text) ? m.get("def") : text;
        }
        m.forEach((k, v) -> out.put(k, translate(v, language)));
        return out;
    }

    // ---- offline projects (offline/<offline code>.json)

    private File offlineFile(String code) {
        File f = new File(dir, "offline/" + code + ".json");
        return code.matches("\\w+") && f.isFile() ? f : null;
    }

    private Object offlineApp(Map<String, List<Object>> p) throws IOException {
        String code = need(p, "offline_code");
        File f = offlineFile(code);
        if (f == null) {
            return no("user", "Unknown offline code.");
        }
        Map<String, Object> data = map(Json.read(f));
        map(data.get("project")).put("offline_code", code);
        data.put("images", images(data));
        return ok(data);
    }

    /** Paths of every image the offline project names, for the app to fetch and keep. */
    private static List<Object> images(Map<String, Object> data) {
        Set<Object> paths = new LinkedHashSet<>();
        paths.add(map(map(data.get("project")).get("attrs")).get("LOGO"));
        maps(data.get("languages")).forEach(m -> paths.add(m.get("image")));
        maps(data.get("products")).forEach(m -> paths.add(m.get("logo")));
        List<Map<String, Object>> events = maps(data.get("events"));
        list(data.get("event_groups")).forEach(group -> events.addAll(maps(group)));
        events.forEach(e -> paths.add(map(e.get("attrs")).get("IMAGE")));
        paths.removeIf(x -> !(x instanceof String) || ((String) x).isEmpty());
        return new ArrayList<>(paths);
    }

    private Object requestRespondents(Map<String, List<Object>> p) throws IOException {
        String code = need(p, "offline_code");
        File f = offlineFile(code);
        if (f == null) {
            return no("user", "Unknown offline code.");
        }
        int count = Integer.parseInt(need(p, "number_of_respondents"));
        if (count < 1 || count > 1000) {
            return no("user", "Ask for 1 to 1000 respondents.");
        }
        List<Map<String, Object>> known = new ArrayList<>();
        projects().forEach(project -> known.addAll(maps(project.get("respondents"))));
        Set<Object> codes = known.stream().map(r -> r.get("code")).collect(Collectors.toSet());
        long id = known.stream().mapToLong(r -> num(r.get("id"))).max().orElse(0);
        Map<String, Object> data = map(Json.read(f));
        List<Object> respondents = list(data.get("respondents"));
        for (int i = 0; i < count; i++) {
            String newCode;
            do {
                newCode = random.ints(6, 0, CODE_CHARS.length())
                        .mapToObj(k -> String.valueOf(CODE_CHARS.charAt(k))).collect(Collectors.joining());
            } while (!codes.add(newCode));
            respondents.add(obj("id", ++id, "code", newCode, "app_code", newCode, "test_mode", 0,
                    "allow_without_connection", 0, "device_id", first(p, "device_id", "")));
        }
        data.put("respondents", respondents);
        Json.save(f, data);
        return ok(obj("offline_code", code, "respondents", respondents));
    }

    /** Every stored project, online and offline, as {id, respondents}. */
    private List<Map<String, Object>> projects() throws IOException {
        List<Map<String, Object>> all = maps(read("projects.json").get("projects"));
        File[] files = new File(dir, "offline").listFiles((d, name) -> name.endsWith(".json"));
        for (File f : files == null ? new File[0] : files) {
            Map<String, Object> data = map(Json.read(f));
            all.add(obj("id", map(data.get("project")).get("id"), "respondents", data.get("respondents")));
        }
        return all;
    }

    // ---- sessions (sessions.json) and attributes (attributes.json)

    private Object startSession(Map<String, List<Object>> p) throws IOException {
        long projectId = num(need(p, "project_id")), respondentId = num(need(p, "respondent_id"));
        if (projects().stream().noneMatch(project -> num(project.get("id")) == projectId
                && maps(project.get("respondents")).stream().anyMatch(r -> num(r.get("id")) == respondentId))) {
            return no("user", "Unknown project or respondent.");
        }
        long id = append("sessions.json", "sessions", obj("project_id", projectId, "respondent_id", respondentId,
                "product_id", num(need(p, "product_id")), "devices", Json.parse(first(p, "devices", "[]")),
                "started", Instant.now().toString(), "ended", null));
        return ok(obj("session_id", id));
    }

    private Object endSession(Map<String, List<Object>> p) throws IOException {
        long id = num(need(p, "session_id"));
        Map<String, Object> store = read("sessions.json");
        for (Map<String, Object> session : maps(store.get("sessions"))) {
            if (num(session.get("id")) == id) {
                session.put("ended", Instant.now().toString());
                Json.save(new File(dir, "sessions.json"), store);
                return ok(obj("session_id", id));
            }
        }
        return no("developer", "Unknown session " + id + ".");
    }

    private Object postAttributes(Map<String, List<Object>> p) throws IOException {
        return ok(obj("id", append("attributes.json", "attributes", obj("respondent_id", num(need(p, "respondent_id")),
                "attrs", Json.parse(need(p, "attrs")), "received", Instant.now().toString()))));
    }

    /** Answers {"ids": [..]}, without the envelope, with the app's own ids of the entries stored. */
    private Object postAttributesMultiple(Map<String, List<Object>> p) throws IOException {
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> entry : maps(Json.parse(need(p, "array")))) {
            append("attributes.json", "attributes", obj("app_id", entry.get("id"), "respondent_id",
                    num(entry.get("respondent_id")), "attrs", entry.get("attrs"), "received", Instant.now().toString()));
            ids.add(entry.get("id"));
        }
        return obj("ids", ids);
    }

    /** Adds the row, with the next id, to the list under key in a data file; returns that id. */
    private long append(String file, String key, Map<String, Object> row) throws IOException {
        Map<String, Object> store = read(file);
        List<Object> rows = list(store.get(key));
        long id = 1;
        for (Object r : rows) {
            id = Math.max(id, num(map(r).get("id")) + 1);
        }
        Map<String, Object> entry = obj("id", id);
        entry.putAll(row);
        rows.add(entry);
        store.put(key, rows);
        Json.save(new File(dir, file), store);
        return id;
    }

    // ---- uploads (uploads/<session id>/<folder>/<file name>)

    /** Answers "EMPTY" when no file came, else a JSON array of the stored paths. */
    private Object uploadFiles(Map<String, List<Object>> p) throws IOException {
        List<Object> files = p.getOrDefault("raw_files[]", List.of());
        if (files.isEmpty()) {
            return "EMPTY";
        }
        String session = safe(need(p, "session_id"));
        List<Object> stored = new ArrayList<>();
        for (int i = 0; i < files.size(); i++) {
            Part file = (Part) files.get(i);
            String folder = first(p, "folders[" + i + "]", "FILES"), name = first(p, "filenames[" + i + "]", file.filename());
            stored.add(save(session + "/" + safe(folder) + "/" + safe(name), file.data()));
        }
        return Json.write(stored, null);
    }

    /** A speech recording or a video: answers "OK", or "EMPTY" when no file came. */
    private Object uploadMedia(Map<String, List<Object>> p, String nameKey, String fileKey, String folder) throws IOException {
        List<Object> file = p.getOrDefault(fileKey, List.of());
        if (file.isEmpty() || !(file.get(0) instanceof Part)) {
            return "EMPTY";
        }
        Part part = (Part) file.get(0);
        String name = first(p, nameKey, part.filename());
        save(sessionOf(name) + "/" + folder + "/" + safe(name), part.data());
        return "OK";
    }

    /** A photo as base64 text (with line breaks); answers with the envelope, as the app reads JSON here. */
    private Object uploadImage(Map<String, List<Object>> p) throws IOException {
        String data = first(p, "data", ""), name = need(p, "filename");
        if (data.isEmpty()) {
            return no("developer", "No image data.");
        }
        return ok(obj("file", save(sessionOf(name) + "/IMAGES/" + safe(name), Base64.getMimeDecoder().decode(data))));
    }

    private static String sessionOf(String name) {
        Matcher m = MEDIA_NAME.matcher(name);
        return !m.matches() ? "other" : m.group(1) != null ? m.group(1) : m.group(2);
    }

    private String save(String path, byte[] data) throws IOException {
        File f = new File(dir, "uploads/" + path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return "uploads/" + path;
    }

    /** A file or folder name the sender gave, kept inside its folder. */
    private static String safe(String name) {
        String base = new File(name).getName();
        return base.isEmpty() || base.startsWith(".") ? "_" + base : base;
    }

    // ---- media (storage/)

    private void storage(HttpExchange ex, String path) throws IOException {
        File root = new File(dir, "storage").getCanonicalFile(), f = new File(root, path).getCanonicalFile();
        if (!f.isFile() || !f.getPath().startsWith(root.getPath() + File.separator)) {
            send(ex, 404, TEXT, "Not found".getBytes(UTF_8));
            return;
        }
        String type = URLConnection.guessContentTypeFromName(f.getName());
        send(ex, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(f.toPath()));
    }

    // ---- requests, replies and small helpers

    /** Form fields by name, in order, from a url-encoded or multipart body; a file is a Part. */
    private static Map<String, List<Object>> params(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Map<String, List<Object>> map = new LinkedHashMap<>();
        if (type.startsWith("multipart/")) {
            for (Part part : Part.parse(body, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"))) {
                map.computeIfAbsent(part.name(), k -> new ArrayList<>())
                        .add(part.filename() == null ? new String(part.data(), UTF_8) : part);
            }
            return map;
        }
        for (String pair : new String(body, UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) {
                map.computeIfAbsent(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8), k -> new ArrayList<>())
                        .add(eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
        }
        return map;
    }

    private static String need(Map<String, List<Object>> p, String name) {
        List<Object> values = p.get(name);
        if (values == null || values.isEmpty()) {
            throw new IllegalArgumentException("missing parameter " + name);
        }
        return String.valueOf(values.get(0));
    }

    private static String first(Map<String, List<Object>> p, String name, String def) {
        return p.containsKey(name) ? need(p, name) : def;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    private Map<String, Object> read(String name) throws IOException {
        File f = new File(dir, name);
        return f.isFile() ? map(Json.read(f)) : new LinkedHashMap<>();
    }

    private static Map<String, Object> ok(Object data) {
        return obj("r", "OK", "type", "user", "data", data);
    }

    private static Map<String, Object> no(String type, String message) {
        return obj("r", "NO", "type", type, "msg", message);
    }

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<>();
    }

    /** The list's items as maps (the same map objects), in a new list. */
    private static List<Map<String, Object>> maps(Object o) {
        return list(o).stream().map(StubServer::map).collect(Collectors.toList());
    }

    private static long num(Object o) {
        return o instanceof Number ? ((Number) o).longValue() : Long.parseLong(String.valueOf(o).trim());
    }

    /** One part of a multipart body; filename is null for a plain field. */
    record Part(String name, String filename, byte[] data) {

        /** Each part follows a "--boundary" line: its headers, a blank line, the data, CRLF. */
        static List<Part> parse(byte[] body, String boundary) {
            String text = new String(body, ISO_8859_1), delimiter = "--" + boundary;
            List<Part> parts = new ArrayList<>();
            for (int at = text.indexOf(delimiter), next; at >= 0; at = next) {
                int start = at + delimiter.length(), end = text.indexOf("\r\n\r\n", start);
                next = text.indexOf(delimiter, start);
                if (next < 0 || end < 0 || end > next) {
                    break;
                }
                String headers = new String(text.substring(start, end).getBytes(ISO_8859_1), UTF_8);
                parts.add(new Part(header(headers, "name"), header(headers, "filename"),
                        Arrays.copyOfRange(body, end + 4, next - 2)));
            }
            return parts;
        }

        private static String header(String headers, String key) {
            Matcher m = Pattern.compile(";\\s*" + key + "=\"([^\"]*)\"").matcher(headers);
            return m.find() ? m.group(1) : null;
        }
    }

    /** Minimal JSON: objects are LinkedHashMaps, arrays Lists, numbers Long or Double. */
    static class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object read(File f) throws IOException {
            return parse(Files.readString(f.toPath()));
        }

        /** Written indented, two spaces a level, so the file stays easy to edit. */
        static void save(File f, Object o) throws IOException {
            f.getParentFile().mkdirs();
            Files.writeString(f.toPath(), write(o, "\n") + "\n");
        }

        static Object parse(String s) {
            Json json = new Json(s);
            Object value = json.value();
            if (!s.substring(json.i).isBlank()) {
                throw new IllegalArgumentException("bad JSON at " + json.i);
            }
            return value;
        }

        private Object value() {
            char c = peek();
            if (c == '{' || c == '[') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                List<Object> l = new ArrayList<>();
                // A comma right before the closing bracket or brace, as in [1,] or {"a":1,}, is
                // accepted here, unlike JSON, which rejects a trailing comma. expect consumes the
                // comma, and the loop then finds the close and ends.
                for (char close = c == '{' ? '}' : ']'; peek() != close; ) {
                    if (c == '{') {
                        String key = string();
                        expect(':');
                        m.put(key, value());
                    } else {
                        l.add(value());
                    }
                    if (peek() != close) {
                        expect(',');
                    }
                }
                i++;
                return c == '{' ? m : l;
            }
            if (c == '"') {
                return string();
            }
            for (Object literal : new Object[] {true, false, null}) {
                if (s.startsWith(String.valueOf(literal), i)) {
                    i += String.valueOf(literal).length();
                    return literal;
                }
            }
            int start = i;
            // Any run of these characters counts as a number. So +1, 01 and .5 parse as 1.0, 1 and
            // 0.5, unlike JSON, which rejects a leading plus, a leading zero and a fraction with
            // no digit before the point.
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            String number = s.substring(start, i);
            if (number.isEmpty()) {
                throw new IllegalArgumentException("bad JSON at " + i);
            }
            // An integer outside the long range, such as 9223372036854775808, throws here from
            // Long.parseLong, though JSON itself sets no limit on the size of a number.
            return number.matches("-?\\d+") ? (Object) Long.parseLong(number) : (Object) Double.parseDouble(number);
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            // A raw control character inside the quotes, such as a tab or a newline, is kept as it
            // is, unlike JSON, which requires it to be escaped.
            for (char c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
                // After a backslash, any character other than u or one of bfnrt is kept as is. So
                // \x reads as x, unlike JSON, which allows only its fixed set of escapes and
                // rejects the rest.
                if (c == '\\') {
                    c = s.charAt(i++);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                        i += 4;
                    } else if ("bfnrt".indexOf(c) >= 0) {
                        c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                    }
                }
                b.append(c);
            }
            return b.toString();
        }

        /** The next character that is not white space, left unread. */
        private char peek() {
            while (Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            return s.charAt(i);
        }

        private void expect(char c) {
            if (peek() != c) {
                throw new IllegalArgumentException("bad JSON at " + i + ", expected " + c);
            }
            i++;
        }

        /** Compact when newline is null, else indented by two spaces a level. */
        static String write(Object o, String newline) {
            StringBuilder b = new StringBuilder();
            write(o, b, newline);
            return b.toString();
        }

        private static void write(Object o, StringBuilder b, String newline) {
            if (o instanceof String) {
                quote(o, b);
            } else if (!(o instanceof Map) && !(o instanceof List)) {
                b.append(o);
            } else {
                boolean isMap = o instanceof Map;
                Collection<?> items = isMap ? ((Map<?, ?>) o).entrySet() : (List<?>) o;
                String inner = newline == null ? null : newline + "  ";
                b.append(isMap ? '{' : '[');
                int n = 0;
                for (Object item : items) {
                    b.append(n++ > 0 ? "," : "").append(inner == null ? "" : inner);
                    if (isMap) {
                        quote(((Map.Entry<?, ?>) item).getKey(), b);
                        b.append(newline == null ? ":" : ": ");
                        item = ((Map.Entry<?, ?>) item).getValue();
                    }
                    write(item, b, inner);
                }
                b.append(n > 0 && newline != null ? newline : "").append(isMap ? '}' : ']');
            }
        }

        private static void quote(Object o, StringBuilder b) {
            b.append('"');
            for (char c : String.valueOf(o).toCharArray()) {
                if (c == '"' || c == '\\') {
                    b.append('\\').append(c);
                } else if (c < 0x20) {
                    b.append(c == '\n' ? "\\n" : String.format("\\u%04x", (int) c));
                } else {
                    b.append(c);
                }
            }
            b.append('"');
        }
    }
}

/*
 * Stands in for the app's backend, which can't be had: a small working server with the API the
 * app posts to (multipart form to BASE + "api/" + endpoint name, JSON object reply), the pictures
 * it shows (HTTP GET of BASE + "profile_images/", "more_images/", "question_images/" + file name)
 * and the device side of push (api/PUSH_QUEUE, form field token: that device's queued pushes,
 * emptied). State is kept in memory, uploads in a temp dir; languages and questions come from
 * stubserver/languages.json and stubserver/questions.json on the class path.
 *
 * Rules chosen where the app's code sets none:
 * - Accounts: ADD_TOKEN makes the account of the email "mid" (name = the part before '@');
 *   VERSION_CHECK finds it by "mid" and takes the device's new token. Every other call needs
 *   mid + authkey, except GET_LANGUAGES (onboarding, no account yet) and ADD_MORE_IMAGES (the app
 *   sends only mid). A refused call answers {"result":"AUTH_ERROR"}.
 * - VERSION_CHECK answers "version" from the setting "replyme.latest_version" (default "1.0").
 * - Questions: a batch is the next BATCH questions of the learning language (cycling). When dealt,
 *   question_date (epoch ms) = now + the setting "replyme.question_interval" (ms, default 12 h).
 *   A new batch is dealt only when the last one is all answered and question_date has passed. No
 *   questions in the learning language gives question_date "0". Settings are read when used.
 * - Points: +1 for each answer sent, +1 for each correction sent (not for a skip). ADD_POINTS (a
 *   purchase) always answers "NOT_PAID".
 * - ADD_ANSWER asks the friend named by "data", else a random other user; with none, "no_users"
 *   (the answer is kept). Only the asked user may send ADD_CORRECT for it.
 * - A sent correction (edit_status 0) marks the answer unread (read_status "0") and, when the two
 *   share no room, opens a request room from the corrector to the author (status "0",
 *   request_time = now + 24 h; afterwards it is dropped). The author sees it under "requests"; the
 *   author's first chat message accepts it (status "1", both see it under "friends").
 * - A report closes the reporter's request to correct that answer and hides a reported correction
 *   from the reporter; the same (reporter, answer, correction) again answers insert "exists".
 * - SET_PROFILE_DATA stores the alarm_status button texts "Off" / "Quiet hours" / "Anytime" as the
 *   codes the app reads back: "2" / "1" / "0" (other values as sent).
 * - SET_PROFILE_DATA also takes the contact ids (whatsapp line messenger viber skype wechat katok)
 *   when given; a changed learning language deals a new batch, returned as "question".
 * - GET_PROFILE_INFO sends cover_img as JSON null for a user with no picture (the app's pager
 *   skips a null cover).
 * - Pushes are queued under the recipient's current token: SEND_TO_CORRECT_TEXT to the asked
 *   user, LIKE_PUSH (when a request opens) then REPLY_PUSH to the author, LIKE_PUSH_BACK to the
 *   requester when accepted, MESSAGE_PUSH to the other member of a room. The app posts every
 *   push under one notification id, so REPLY_PUSH goes last: its notification is the one left.
 *
 * Chat (GET_MESSAGES / SEND_MESSAGE, form mid, authkey, room_id [, message]):
 *   GET_MESSAGES -> result, method "getMessages", my_id, aid and question (the answer the room
 *     started from), data: [{uid, name, cover_img, message, regdate}] oldest first.
 *   SEND_MESSAGE -> result, method "sendMessage", and queues MESSAGE_PUSH to the other member.
 *   A room the user is not in (or an expired request) answers "NO_ROOM".
 * Dates are "yyyy-MM-dd HH:mm:ss"; ids and all values are strings.
 */
package com.ralrelix.replyme.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Every API call runs inside handle's synchronized (this) block, so the collections below are
 * touched by one request at a time. Only picture reads (file) run outside the lock, and they touch
 * none of these collections.
 */
public class StubServer {

    /**
     * deal hands out this many questions, or the whole pool when the learning language has fewer.
     */
    static final int BATCH = 3;
    /**
     * After this many hours an unaccepted request room is removed at the start of the next API
     * call.
     */
    static final long REQUEST_HOURS = 24;
    /**
     * setProfile reads these form fields, and profile writes the same keys, in this order.
     */
    static final String[] CONTACTS = {"whatsapp", "line", "messenger", "viber", "skype", "wechat", "katok"};
    /**
     * The \b keeps this from matching inside filename="...": in "filename" the e and n are both
     * word characters, so no boundary lies before "name".
     */
    private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");

    /**
     * These records are filled by Gson from the class-path JSON, so their field names are the JSON
     * keys; Question.text maps a language code to the question's text.
     */
    static class Language { String id, language, code; }
    static class Question { String id, level, question_img; Map<String, String> text; }
    static class Image { String id, name; }

    static class User {
        /**
         * mid is the email and the key of users; id is the numeric id that other calls name as
         * user_id or data.
         */
        String id, mid, authkey, name, birthday = "", cover = "", nativeLng = "", learningLng, status = "1";
        String gender = "", token = "", deviceId = "", alarm = "1", description = "", timezone = "";
        /**
         * next is a running cursor into the learning-language pool, kept across batches;
         * questionDate is the epoch-ms time after which the next batch may be dealt, and 0 when
         * none is due.
         */
        int points, next;
        long questionDate;
        Map<String, String> contacts = new HashMap<>();
        List<Image> images = new ArrayList<>();
        /**
         * pending holds the dealt questions not yet answered; no new batch is dealt while it is
         * non-empty.
         */
        List<Question> pending = new ArrayList<>();
    }

    static class Answer {
        /**
         * question keeps the learning-language text as it was when the answer was sent; readStatus
         * goes to "0" when a correction arrives and back to "1" when the author lists it as read.
         */
        String id, text, question, regdate, readStatus = "1";
        User user;
        Question q;
        List<Ask> asks = new ArrayList<>();
    }

    /** A request to correct an answer; once sent (edit_status 0) it is also the correction. */
    static class Ask {
        /**
         * edit "1" marks a skip; done is set by a correction, a skip or a report, and a done ask
         * no longer counts as open.
         */
        String id, readStatus = "0", edit, text, regdate;
        User corrector;
        boolean done;
    }

    static class Room {
        /**
         * status "0" is a pending request from the corrector (from) to the author (to); "1" is an
         * accepted room. requestTime is when a pending one expires.
         */
        String id, status = "0", regdate;
        User from, to;
        Answer answer;
        long requestTime;
        List<Msg> messages = new ArrayList<>();
    }

    static class Msg { String id, text, regdate; User user; }

    /**
     * serializeNulls keeps profileData's null cover_img in the JSON instead of dropping the key.
     */
    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final Random random = new Random();
    private final HttpServer http;
    private final Path uploads;
    /**
     * Field initializers run in textual order, so gson above is already built when seed runs here.
     */
    private final List<Language> languages = seed("languages.json", new TypeToken<List<Language>>() { });
    private final List<Question> questions = seed("questions.json", new TypeToken<List<Question>>() { });
    private final Map<String, User> users = new LinkedHashMap<>();
    /**
     * time_locale per mid, recorded by VERSION_CHECK before the account exists so that ADD_TOKEN
     * can give it to the new user.
     */
    private final Map<String, String> timezones = new HashMap<>();
    private final List<Answer> answers = new ArrayList<>();
    private final List<Room> rooms = new ArrayList<>();
    /**
     * Keyed by "reporterId/answerId/correctionId"; history checks the key and REPORT_HISTORY
     * refuses a repeated one.
     */
    private final Map<String, String> reports = new HashMap<>();
    /**
     * Queued pushes per device token; PUSH_QUEUE removes the whole list, so each push is delivered
     * once.
     */
    private final Map<String, List<Map<String, String>>> pushes = new HashMap<>();
    /**
     * One counter serves every kind of id, so no two ids repeat across users, answers, asks,
     * rooms, images or messages.
     */
    private int seq;

    private StubServer(int port) throws IOException {
        // The upload folders exist before the server starts, since the first request may already
        // save a picture.
        uploads = Files.createTempDirectory("stubserver");
        Files.createDirectories(uploads.resolve("profile_images"));
        Files.createDirectories(uploads.resolve("more_images"));
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static StubServer start(int port) throws IOException {
        // Without it each reply waits for the client's delayed ACK (about 40 ms).
        System.setProperty("sun.net.httpserver.nodelay", "true");
        return new StubServer(port);
    }

    public void stop() {
        http.stop(0);
        // The paths are walked in reverse order so each file is deleted before its folder;
        // failures are ignored.
        try (var files = Files.walk(uploads)) {
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
        }
    }

    public static void main(String[] args) throws IOException {
        // The port comes from the system property replyme.port, 8089 when it is unset.
        int port = Integer.getInteger("replyme.port", 8089);
        start(port);
        System.out.println("stub server on http://localhost:" + port + "/");
    }

    /**
     * Reads a UTF-8 JSON resource under /stubserver/ and wraps an IOException as unchecked, so the
     * field initializers can call it.
     */
    private <T> T seed(String name, TypeToken<T> type) {
        try (InputStream in = StubServer.class.getResourceAsStream("/stubserver/" + name)) {
            return gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), type.getType());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] out;
        String type = "application/json; charset=utf-8";
        int code = 200;
        if (path.startsWith("/api/")) {
            // The body is read and parsed before the lock is taken, so a slow upload does not hold
            // up other calls.
            Map<String, byte[]> form = parse(ex);
            synchronized (this) {
                // substring(5) strips "/api/", so a request to /api/GET_QUESTIONS runs the
                // GET_QUESTIONS case.
                out = gson.toJson(api(path.substring(5), form)).getBytes(StandardCharsets.UTF_8);
            }
        } else {
            out = file(path);
            // Every non-API reply is labelled image/png, whatever the file holds.
            type = "image/png";
            if (out == null) {
                code = 404;
                out = new byte[0];
            }
        }
        ex.getResponseHeaders().set("Content-Type", type);
        // A length of -1 tells HttpServer that there is no body; this covers the empty 404 reply.
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** An uploaded picture, or a question picture from the class path; null when there is none. */
    private byte[] file(String path) throws IOException {
        // A path with ".." gets a 404, so resolve below cannot step out of the upload folder.
        if (path.contains("..")) {
            return null;
        }
        if (path.startsWith("/question_images/")) {
            try (InputStream in = StubServer.class.getResourceAsStream("/stubserver" + path)) {
                return in == null ? null : in.readAllBytes();
            }
        }
        // substring(1) drops the leading slash so the path resolves inside uploads; only the two
        // upload folders are served, and any other path gets null.
        Path p = uploads.resolve(path.substring(1));
        return (path.startsWith("/profile_images/") || path.startsWith("/more_images/")) && Files.isRegularFile(p)
                ? Files.readAllBytes(p) : null;
    }

    /** The parts of a multipart/form-data body by name; text parts are UTF-8. */
    static Map<String, byte[]> parse(HttpExchange ex) throws IOException {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) {
            return parts;
        }
        // The 9 is the length of "boundary="; anything after a following ';' and any quotes are
        // dropped.
        String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
        // ISO-8859-1 maps each character to one byte, so the delimiter compares byte for byte with
        // the raw body.
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            // Skips the delimiter and the CRLF after it, so start is the first byte of the part's
            // headers.
            int start = pos + delim.length + 2;
            int next = indexOf(body, delim, start);
            int head = indexOf(body, blank, start);
            // The closing "--B--" has no delimiter after it, so the loop ends there; a part with
            // no blank line also ends the parse.
            if (next < 0 || head < 0) {
                break;
            }
            Matcher m = NAME.matcher(new String(body, start, head - start, StandardCharsets.UTF_8));
            if (m.find()) {
                // The value runs from just past the blank line to just before the CRLF that
                // precedes the next delimiter; parts without a name are skipped.
                parts.put(m.group(1), Arrays.copyOfRange(body, head + 4, next - 2));
            }
            pos = next;
        }
        return parts;
    }

    /**
     * Searches byte for byte and returns the first match at or after from, or -1 when there is
     * none or from leaves too little room.
     */
    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String s(Map<String, byte[]> form, String key) {
        return opt(form, key, "");
    }

    /**
     * An absent field keeps current, but a field that is present and empty overwrites it with "".
     */
    private static String opt(Map<String, byte[]> form, String key, String current) {
        return form.containsKey(key) ? new String(form.get(key), StandardCharsets.UTF_8) : current;
    }

    /**
     * Takes key/value pairs in insertion order; the keys must be Strings, and an odd number of
     * arguments throws at the last key.
     */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /**
     * result and method come first; a later pair with the same key overwrites them.
     */
    private static Map<String, Object> reply(String result, String method, Object... kv) {
        Map<String, Object> r = map("result", result, "method", method);
        r.putAll(map(kv));
        return r;
    }

    private Map<String, Object> api(String name, Map<String, byte[]> form) throws IOException {
        long now = System.currentTimeMillis();
        // Expired requests are pruned before every call, so all endpoints see the same set of
        // rooms.
        rooms.removeIf(r -> r.status.equals("0") && now >= r.requestTime);
        switch (name) {
            case "VERSION_CHECK":
                return versionCheck(form);
            case "ADD_TOKEN":
                return addToken(form);
            case "GET_LANGUAGES":
                return reply("SUCCESS", "languages", "data", languages);
            case "PUSH_QUEUE":
                // Removing the queue both returns it and empties it; an unknown token gets an
                // empty list.
                List<Map<String, String>> queue = pushes.remove(s(form, "token"));
                return reply("SUCCESS", "pushQueue", "pushes", queue == null ? List.of() : queue);
        }
        User u = users.get(s(form, "mid"));
        // && binds tighter than ||: an unknown mid always fails, and only ADD_MORE_IMAGES skips
        // the authkey check.
        if (u == null || !name.equals("ADD_MORE_IMAGES") && !u.authkey.equals(s(form, "authkey"))) {
            return reply("AUTH_ERROR", name);
        }
        switch (name) {
            case "GET_QUESTIONS":
                // Dealing first lets a batch that has become due show up in this reply.
                deal(u);
                return reply("SUCCESS", "getQuestions", "questions", questionsOf(u), "question_date", "" + u.questionDate);
            case "ADD_ANSWER":
                return addAnswer(u, form);
            case "ADD_CORRECT":
                return addCorrect(u, form);
            case "GET_CORRECTIONS":
                return corrections(u, form);
            case "GET_CORRECTION": {
                Answer a = answer(s(form, "answer_id"));
                return a == null ? reply("NOT_FOUND", "getCorrection")
                        : reply("SUCCESS", "getCorrection", "history", List.of(history(a, u)));
            }
            case "REPORT_HISTORY": {
                // The key includes the reporter, so two users may report the same correction.
                String key = u.id + "/" + s(form, "answer_id") + "/" + s(form, "correction_id");
                if (reports.containsKey(key)) {
                    return reply("SUCCESS", "report", "insert", "exists");
                }
                reports.put(key, s(form, "reported_mid") + ": " + s(form, "reported_text"));
                // Closing the reporter's open ask drops the answer from their corrections list;
                // the reported text is stored but only the key is ever read.
                Ask k = openAsk(answer(s(form, "answer_id")), u);
                if (k != null) {
                    k.done = true;
                }
                return reply("SUCCESS", "report", "insert", "inserted");
            }
            case "DELETE_HISTORY": {
                Answer a = answer(s(form, "answer_id"));
                // Only the author may delete an answer; any other caller, or an unknown id, gets
                // NOT_FOUND.
                if (a == null || a.user != u) {
                    return reply("NOT_FOUND", "delete");
                }
                answers.remove(a);
                return reply("SUCCESS", "delete");
            }
            case "GET_PROFILE_INFO": {
                // user_id is the numeric id, not the email.
                User o = user(s(form, "user_id"));
                return o == null ? reply("NOT_FOUND", "profile")
                        : reply("SUCCESS", "profile", "data", profileData(o), "images", o.images);
            }
            case "SET_PROFILE_DATA":
                return setProfile(u, form);
            case "GET_IMAGES":
                return reply("SUCCESS", "images", "images", u.images);
            case "ADD_MORE_IMAGES":
                for (Map.Entry<String, byte[]> part : form.entrySet()) {
                    // Each part named file_* is saved as m<userId>_<imageId>.jpg; the reply says
                    // UPLOADED rather than SUCCESS.
                    if (part.getKey().startsWith("file_")) {
                        Image image = new Image();
                        image.id = id();
                        image.name = save("more_images", "m" + u.id + "_" + image.id + ".jpg", part.getValue());
                        u.images.add(image);
                    }
                }
                return reply("UPLOADED", "addImages", "images", u.images);
            case "DELETE_IMAGES": {
                // The ids come comma-separated; an empty field gives [""], which matches no image.
                List<String> ids = Arrays.asList(s(form, "images").split(","));
                for (Image image : u.images) {
                    if (ids.contains(image.id)) {
                        // The files are deleted before the images leave the list, since the file
                        // names are read from the list.
                        Files.deleteIfExists(uploads.resolve("more_images").resolve(image.name));
                    }
                }
                u.images.removeIf(image -> ids.contains(image.id));
                return reply("SUCCESS", "deleteImages", "images", u.images);
            }
            case "GET_FRIENDS": {
                List<Map<String, Object>> data = new ArrayList<>();
                for (Room r : rooms) {
                    if (r.status.equals("1") && (r.from == u || r.to == u)) {
                        User o = r.from == u ? r.to : r.from;
                        // uid is always the caller and fid the other member, whichever side of the
                        // room the caller is on.
                        data.add(map("uid", u.id, "fid", o.id, "native_lng", o.nativeLng, "learning_lng", o.learningLng,
                                "name", o.name, "cover_img", o.cover, "timezone", o.timezone));
                    }
                }
                return reply("SUCCESS", "friends", "data", data);
            }
            case "ADD_POINTS":
                return reply("NOT_PAID", "addPoints", "points", "" + u.points);
            case "GET_MESSAGES":
            case "SEND_MESSAGE": {
                // The room is found only when the caller belongs to it, so another user's room
                // answers NO_ROOM, as does an expired request pruned above.
                Room r = rooms.stream().filter(x -> x.id.equals(s(form, "room_id")) && (x.from == u || x.to == u))
                        .findFirst().orElse(null);
                if (r == null) {
                    return reply("NO_ROOM", name);
                }
                if (name.equals("SEND_MESSAGE")) {
                    return sendMessage(u, r, s(form, "message"));
                }
                return reply("SUCCESS", "getMessages", "my_id", u.id, "aid", r.answer.id, "question", r.answer.question,
                        "data", r.messages.stream().map(this::message).collect(Collectors.toList()));
            }
            default:
                return reply("UNKNOWN", name);
        }
    }

    /**
     * Unknown mids get method "new" with just the version; known ones take the device's token,
     * device_id and timezone and get the full profile under method "update" with their questions.
     */
    private Map<String, Object> versionCheck(Map<String, byte[]> form) {
        User u = users.get(s(form, "mid"));
        // The timezone is stored even for an unknown mid, so ADD_TOKEN can give it to the account
        // it creates.
        timezones.put(s(form, "mid"), s(form, "time_locale"));
        if (u == null) {
            return reply("SUCCESS", "new", "api", "checkVersion", "version", latestVersion());
        }
        u.token = s(form, "token");
        u.deviceId = s(form, "device_id");
        u.timezone = s(form, "time_locale");
        deal(u);
        Map<String, Object> r = profile(u, "update");
        r.put("api", "checkVersion");
        r.put("version", latestVersion());
        r.put("questions", questionsOf(u));
        return r;
    }

    private static String latestVersion() {
        return System.getProperty("replyme.latest_version", "1.0");
    }

    /**
     * A repeated ADD_TOKEN for the same mid reuses the account and its authkey and overwrites its
     * token, device and native language.
     */
    private Map<String, Object> addToken(Map<String, byte[]> form) {
        String mid = s(form, "mid");
        User u = users.get(mid);
        if (u == null) {
            u = new User();
            u.id = id();
            u.mid = mid;
            u.authkey = UUID.randomUUID().toString();
            u.name = mid.contains("@") ? mid.substring(0, mid.indexOf('@')) : mid;
            u.timezone = timezones.getOrDefault(mid, "");
            users.put(mid, u);
        }
        u.token = s(form, "token");
        u.deviceId = s(form, "device_id");
        u.nativeLng = s(form, "native_lng");
        // A new account has a null learningLng, and "en".equals(null) is false, so the first batch
        // is always dealt here.
        setLearning(u, s(form, "learning_lng"));
        Map<String, Object> r = profile(u, "insert");
        r.put("questions", questionsOf(u));
        return r;
    }

    private Map<String, Object> setProfile(User u, Map<String, byte[]> form) throws IOException {
        u.name = opt(form, "name", u.name);
        u.gender = opt(form, "gender", u.gender);
        u.nativeLng = opt(form, "native_lng", u.nativeLng);
        String alarm = opt(form, "alarm_status", u.alarm);
        // "Quiet hours" becomes "1"; any other text, such as "3", is stored as sent.
        u.alarm = Map.of("Off", "2", "Quiet hours", "1", "Anytime", "0").getOrDefault(alarm, alarm);
        u.timezone = opt(form, "time_locale", u.timezone);
        u.description = opt(form, "description", u.description);
        for (String c : CONTACTS) {
            // Contact fields that are absent keep their stored value, and a contact never set
            // reads "".
            u.contacts.put(c, opt(form, c, u.contacts.getOrDefault(c, "")));
        }
        if (form.containsKey("file")) {
            // Each upload gets a new name, c<userId>_<newId>.png, and the old picture stays on
            // disk.
            u.cover = save("profile_images", "c" + u.id + "_" + id() + ".png", form.get("file"));
        }
        boolean changed = setLearning(u, opt(form, "learning_lng", u.learningLng));
        Map<String, Object> r = profile(u, "setProfile");
        // "question" carries the new batch only when the learning language changed, otherwise "".
        r.put("question", changed ? questionsOf(u) : "");
        return r;
    }

    private String save(String dir, String fileName, byte[] data) throws IOException {
        Files.write(uploads.resolve(dir).resolve(fileName), data);
        return fileName;
    }

    private Map<String, Object> profile(User u, String method) {
        Map<String, Object> r = reply("SUCCESS", method, "id", u.id, "mid", u.mid, "authkey", u.authkey, "name", u.name,
                "birthday", u.birthday, "cover_img", u.cover, "native_lng", u.nativeLng, "learning_lng", u.learningLng,
                "status", u.status, "gender", u.gender, "token", u.token, "device_id", u.deviceId,
                "alarm_status", u.alarm, "points", "" + u.points, "description", u.description,
                "language", languages.stream().filter(l -> l.code.equals(u.learningLng)).map(l -> l.language)
                        .findFirst().orElse(u.learningLng),
                "question_date", "" + u.questionDate, "images", u.images);
        for (String c : CONTACTS) {
            r.put(c, u.contacts.getOrDefault(c, ""));
        }
        return r;
    }

    /**
     * Starts from the full profile and keeps only the public keys, so authkey, token and device_id
     * never reach another user.
     */
    private Map<String, Object> profileData(User o) {
        Map<String, Object> r = profile(o, "");
        r.keySet().retainAll(List.of("id", "name", "description", "native_lng", "learning_lng", "cover_img", "gender",
                "whatsapp", "line", "messenger", "viber", "skype", "wechat", "katok"));
        r.put("timezone", o.timezone);
        if (o.cover.equals("")) {
            r.put("cover_img", null);
        }
        return r;
    }

    private boolean setLearning(User u, String code) {
        // The same code changes nothing; a different one clears pending, resets the cursor and
        // sets questionDate to 0 so that deal below is not held back by the old due date.
        if (code.equals(u.learningLng)) {
            return false;
        }
        u.learningLng = code;
        u.pending.clear();
        u.next = 0;
        u.questionDate = 0;
        deal(u);
        return true;
    }

    /** Deals the next batch when the last one is all answered and its question_date has passed. */
    private void deal(User u) {
        long now = System.currentTimeMillis();
        // Unanswered questions or a future due date both block dealing; a date of 0 never blocks.
        if (!u.pending.isEmpty() || now < u.questionDate) {
            return;
        }
        // The pool keeps questions.json order and holds only questions with text in the learning
        // language.
        List<Question> pool = questions.stream().filter(q -> q.text.containsKey(u.learningLng)).collect(Collectors.toList());
        if (pool.isEmpty()) {
            u.questionDate = 0;
            return;
        }
        for (int i = 0; i < Math.min(BATCH, pool.size()); i++) {
            // With a pool of 5 and next at 3 this deals pool items 3, 4 and 0 and leaves next at
            // 6, so later batches keep cycling.
            u.pending.add(pool.get(u.next++ % pool.size()));
        }
        // The interval is read at every deal, so a property set only while an account is created
        // affects only that account's first batch.
        u.questionDate = now + Long.getLong("replyme.question_interval", 12 * 3600_000L);
    }

    private List<Map<String, Object>> questionsOf(User u) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Question q : u.pending) {
            list.add(map("id", q.id, "level", q.level, "learning", q.text.get(u.learningLng),
                    "native", q.text.getOrDefault(u.nativeLng, ""), "question_img", q.question_img));
        }
        return list;
    }

    private Map<String, Object> addAnswer(User u, Map<String, byte[]> form) {
        // The id is looked up among all questions, not only pending ones; a point is given even
        // when the question was not pending.
        Question q = questions.stream().filter(x -> x.id.equals(s(form, "question_id"))).findFirst().orElse(null);
        if (q == null) {
            return reply("NO_QUESTION", "addAnswer");
        }
        u.pending.remove(q);
        u.points++;
        Answer a = new Answer();
        a.id = id();
        a.user = u;
        a.q = q;
        a.text = s(form, "answer");
        a.question = q.text.getOrDefault(u.learningLng, "");
        a.regdate = date(System.currentTimeMillis());
        answers.add(a);
        User to = user(s(form, "data"));
        // With no "data", an unknown id or the author's own id, the receiver is a random other
        // user.
        if (to == null || to == u) {
            List<User> others = users.values().stream().filter(x -> x != u).collect(Collectors.toList());
            to = others.isEmpty() ? null : others.get(random.nextInt(others.size()));
        }
        if (to == null) {
            // The answer is already stored at this point; only the request to correct it is left
            // out.
            return reply("SUCCESS", "no_users", "points", "" + u.points, "question_date", "" + u.questionDate);
        }
        Ask k = new Ask();
        k.id = id();
        k.corrector = to;
        k.regdate = a.regdate;
        a.asks.add(k);
        push(to, "SEND_TO_CORRECT_TEXT", "question_text", a.question, "answer_user_name", u.name, "answer_id", a.id,
                "u_id", u.id, "regdate", a.regdate, "answer_text", a.text, "answer_user_cover", u.cover,
                "question_img", q.question_img);
        return reply("SUCCESS", "addAnswer", "points", "" + u.points, "question_date", "" + u.questionDate);
    }

    private Map<String, Object> addCorrect(User u, Map<String, byte[]> form) {
        Answer a = answer(s(form, "answer_id"));
        // Only a user with an open ask on this answer may correct it, and only once, since the ask
        // is then done.
        Ask k = openAsk(a, u);
        if (k == null) {
            return reply("NOT_ASKED", "addCorrect");
        }
        k.done = true;
        k.edit = s(form, "edit_status");
        k.text = s(form, "correct");
        k.regdate = date(System.currentTimeMillis());
        // A skip (edit_status "1") just closes the ask: no points, no room, no push.
        if (!k.edit.equals("1")) {
            u.points++;
            a.readStatus = "0";
            // room looks in both directions, so an existing room between the two, whoever opened
            // it, blocks a second one.
            if (room(u, a.user) == null) {
                Room r = new Room();
                r.id = id();
                r.from = u;
                r.to = a.user;
                r.answer = a;
                r.regdate = k.regdate;
                r.requestTime = System.currentTimeMillis() + REQUEST_HOURS * 3600_000L;
                rooms.add(r);
                // LIKE_PUSH is queued before REPLY_PUSH so that REPLY_PUSH is delivered last.
                push(a.user, "LIKE_PUSH", "answer_id", a.id, "user_id", u.id, "correction_user_name", u.name,
                        "correction_user_cover", u.cover);
            }
            push(a.user, "REPLY_PUSH", "answer_id", a.id, "correction_user_id", u.id, "correction_user_name", u.name,
                    "correction_user_cover", u.cover, "correction_text", k.text);
        }
        return reply("SUCCESS", "addCorrect", "points", "" + u.points);
    }

    private Map<String, Object> corrections(User u, Map<String, byte[]> form) {
        // Ids listed in corrections_id and answers_id are marked read before being reported;
        // absent fields give [""] and mark nothing.
        List<String> read = Arrays.asList(s(form, "corrections_id").split(","));
        List<String> readAnswers = Arrays.asList(s(form, "answers_id").split(","));
        List<Map<String, Object>> corrections = new ArrayList<>();
        List<Map<String, Object>> history = new ArrayList<>();
        // Walking backwards lists the newest answers first, in both history and corrections.
        for (int i = answers.size() - 1; i >= 0; i--) {
            Answer a = answers.get(i);
            if (a.user == u) {
                if (readAnswers.contains(a.id)) {
                    a.readStatus = "1";
                }
                history.add(history(a, u));
            }
            Ask k = openAsk(a, u);
            if (k != null) {
                if (read.contains(k.id)) {
                    k.readStatus = "1";
                }
                corrections.add(entry(a.user, "uid", "name", "cover_img", "answer", a.text, "answer_id", a.id,
                        "question", a.question, "question_img", a.q.question_img, "regdate", a.regdate,
                        "read_status", k.readStatus, "cid", k.id));
            }
        }
        List<Map<String, Object>> requests = new ArrayList<>();
        List<Map<String, Object>> friends = new ArrayList<>();
        for (Room r : rooms) {
            // && binds tighter than ||: the author sees rooms addressed to them in either state,
            // but the corrector sees a room only once it is accepted.
            if (r.to == u || r.from == u && r.status.equals("1")) {
                Msg last = r.messages.isEmpty() ? null : r.messages.get(r.messages.size() - 1);
                (r.status.equals("1") ? friends : requests).add(entry(r.from == u ? r.to : r.from, "uid", "name",
                        "cover_img", "last_message", last == null ? "" : last.text,
                        "date", last == null ? r.regdate : last.regdate, "status", r.status, "rid", r.id,
                        "request_time", "" + r.requestTime));
            }
        }
        return reply("SUCCESS", "getCorrections", "corrections", corrections, "history", history,
                "requests", requests, "friends", friends,
                "request_time", requests.isEmpty() ? "" : requests.get(0).get("request_time"));
    }

    /** One history entry: the answer and its sent corrections (skips left out). */
    private Map<String, Object> history(Answer a, User viewer) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Ask k : a.asks) {
            // Only sent corrections count: skips, open asks and those the viewer reported are left
            // out.
            if (k.done && "0".equals(k.edit) && !reports.containsKey(viewer.id + "/" + a.id + "/" + k.id)) {
                Room r = room(viewer, k.corrector);
                Map<String, Object> c = entry(k.corrector, "u_id", "u_name", "u_img", "c_id", k.id, "a_id", a.id,
                        "answer", k.text, "regdate", k.regdate, "question", a.question, "question_img", a.q.question_img);
                if (r != null) {
                    // room_status is added only when the viewer and the corrector share a room.
                    c.put("room_status", r.status);
                }
                list.add(c);
            }
        }
        Map<String, Object> answer = entry(a.user, "u_id", "u_name", "u_img", "a_id", a.id, "regdate", a.regdate,
                "read_status", a.readStatus, "question", a.question, "question_img", a.q.question_img,
                "answer", a.text, "corrected_count", "" + list.size());
        Map<String, Object> h = new LinkedHashMap<>();
        h.put("answer", answer);
        h.put("corrections", list);
        return h;
    }

    /** A map naming a user under the three given keys (id, name, picture), then the other pairs. */
    private static Map<String, Object> entry(User o, String idKey, String nameKey, String imgKey, Object... kv) {
        Map<String, Object> m = map(idKey, o.id, nameKey, o.name, imgKey, o.cover);
        m.putAll(map(kv));
        return m;
    }

    private Map<String, Object> sendMessage(User u, Room r, String text) {
        Msg m = new Msg();
        m.id = id();
        m.user = u;
        m.text = text;
        m.regdate = date(System.currentTimeMillis());
        r.messages.add(m);
        // Only the author's message accepts a pending request; messages from the corrector leave
        // it pending.
        if (r.status.equals("0") && r.to == u) {
            r.status = "1";
            push(r.from, "LIKE_PUSH_BACK", "answer_id", r.answer.id, "user_id", u.id, "correction_user_name", u.name,
                    "correction_user_cover", u.cover);
        }
        User other = r.from == u ? r.to : r.from;
        // The other member is pushed on every message, so an accepting message queues
        // LIKE_PUSH_BACK and then MESSAGE_PUSH. "points" carries the receiver's own points.
        push(other, "MESSAGE_PUSH", "points", "" + other.points, "room_id", r.id, "name", u.name, "uid", u.id,
                "cover_img", u.cover, "mid", m.id, "message", m.text, "regdate", m.regdate, "aid", r.answer.id,
                "question", r.answer.question, "question_img", r.answer.q.question_img);
        return reply("SUCCESS", "sendMessage");
    }

    private Map<String, Object> message(Msg m) {
        return entry(m.user, "uid", "name", "cover_img", "message", m.text, "regdate", m.regdate);
    }

    private void push(User to, String method, String... kv) {
        Map<String, String> p = new LinkedHashMap<>();
        p.put("method", method);
        for (int i = 0; i < kv.length; i += 2) {
            p.put(kv[i], kv[i + 1]);
        }
        // Pushes go under the receiver's token at the time they are sent; a later token change
        // leaves earlier pushes under the old key.
        pushes.computeIfAbsent(to.token, t -> new ArrayList<>()).add(p);
    }

    private User user(String id) {
        return users.values().stream().filter(x -> x.id.equals(id)).findFirst().orElse(null);
    }

    private Answer answer(String id) {
        return answers.stream().filter(a -> a.id.equals(id)).findFirst().orElse(null);
    }

    /**
     * Returns the first not-done ask addressed to that corrector, or null when the answer is null
     * or nothing is open.
     */
    private static Ask openAsk(Answer a, User corrector) {
        return a == null ? null : a.asks.stream().filter(k -> k.corrector == corrector && !k.done).findFirst().orElse(null);
    }

    private Room room(User x, User y) {
        return rooms.stream().filter(r -> r.from == x && r.to == y || r.from == y && r.to == x).findFirst().orElse(null);
    }

    private String id() {
        // Pre-increment makes the first id "1".
        return "" + ++seq;
    }

    private static String date(long millis) {
        // A new formatter is made on each call; times are in the JVM's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }
}

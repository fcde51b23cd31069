package com.ralrelix.replyme.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The stub server's own rules, over HTTP.
 */
public class StubServerTest {

    private StubServer server;
    private String base;

    @BeforeClass
    public static void shortQuestionInterval() {
        System.setProperty("replyme.question_interval", "300");
    }

    @AfterClass
    public static void clearInterval() {
        System.clearProperty("replyme.question_interval");
    }

    @Before
    public void start() throws IOException {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = StubServer.start(port);
        base = "http://localhost:" + port + "/";
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void versionCheckFindsTheAccountAddTokenMade() throws IOException {
        JsonObject unknown = post("VERSION_CHECK", "mid", "ann@x.org", "token", "t1", "version", "1.0");
        assertEquals("new", unknown.get("method").getAsString());
        assertEquals("1.0", unknown.get("version").getAsString());

        JsonObject ann = account("ann@x.org");
        assertEquals("insert", ann.get("method").getAsString());
        assertEquals("English", ann.get("language").getAsString());
        assertEquals(3, ann.getAsJsonArray("questions").size());

        JsonObject known = post("VERSION_CHECK", "mid", "ann@x.org", "token", "t2", "version", "1.0");
        assertEquals("update", known.get("method").getAsString());
        assertEquals(ann.get("authkey"), known.get("authkey"));
        assertEquals("t2", known.get("token").getAsString());
    }

    @Test
    public void aWrongAuthkeyIsRefused() throws IOException {
        JsonObject ann = account("ann@x.org");
        JsonObject refused = post("GET_CORRECTIONS", "mid", "ann@x.org", "authkey", "guess");
        assertEquals("AUTH_ERROR", refused.get("result").getAsString());
        assertEquals("SUCCESS", as(ann, "GET_CORRECTIONS").get("result").getAsString());
    }

    @Test
    public void theNextBatchIsDealtOnlyWhenDue() throws Exception {
        JsonObject ann = account("ann@x.org");
        for (int i = 1; i <= 3; i++) {
            as(ann, "ADD_ANSWER", "question_id", "" + i, "answer", "answer " + i);
        }
        JsonObject early = as(ann, "GET_QUESTIONS");
        assertEquals(0, early.getAsJsonArray("questions").size());
        long due = early.get("question_date").getAsLong();
        assertTrue(due > System.currentTimeMillis());

        Thread.sleep(due - System.currentTimeMillis() + 50);
        JsonArray next = as(ann, "GET_QUESTIONS").getAsJsonArray("questions");
        assertEquals("4", next.get(0).getAsJsonObject().get("id").getAsString());
        assertEquals("q4.png", next.get(0).getAsJsonObject().get("question_img").getAsString());
    }

    @Test
    public void anAnswerGoesToTheChosenFriendOrNoUsers() throws IOException {
        JsonObject ann = account("ann@x.org");
        JsonObject alone = as(ann, "ADD_ANSWER", "question_id", "1", "answer", "I ate rice.");
        assertEquals("no_users", alone.get("method").getAsString());
        assertEquals("1", alone.get("points").getAsString());

        account("bob@x.org");
        JsonObject cat = account("cat@x.org");
        JsonObject sent = as(ann, "ADD_ANSWER", "question_id", "2", "answer", "I live in Seoul.", "data", id(cat));
        assertEquals("addAnswer", sent.get("method").getAsString());
        assertEquals(0, pushes("bob@x.org").size());
        JsonObject push = pushes("cat@x.org").get(0).getAsJsonObject();
        assertEquals("SEND_TO_CORRECT_TEXT", push.get("method").getAsString());
        assertEquals("I live in Seoul.", push.get("answer_text").getAsString());
        assertEquals(id(ann), push.get("u_id").getAsString());
    }

    @Test
    public void thePushQueueIsHandedOutOnce() throws IOException {
        JsonObject ann = account("ann@x.org");
        account("bob@x.org");
        as(ann, "ADD_ANSWER", "question_id", "1", "answer", "I ate rice.");
        assertEquals(1, pushes("bob@x.org").size());
        assertEquals(0, pushes("bob@x.org").size());
    }

    @Test
    public void aCorrectionOpensARequestThatTheAuthorsFirstMessageAccepts() throws IOException {
        JsonObject ann = account("ann@x.org");
        JsonObject bob = account("bob@x.org");
        String answerId = answerAndCorrect(ann, bob, "0");
        JsonArray toAnn = pushes("ann@x.org");
        assertEquals("REPLY_PUSH", toAnn.get(0).getAsJsonObject().get("method").getAsString());
        assertEquals("I ate rice.", toAnn.get(0).getAsJsonObject().get("correction_text").getAsString());
        assertEquals(id(bob), toAnn.get(1).getAsJsonObject().get("user_id").getAsString());

        JsonObject home = as(ann, "GET_CORRECTIONS");
        JsonObject answer = home.getAsJsonArray("history").get(0).getAsJsonObject().getAsJsonObject("answer");
        assertEquals("1", answer.get("corrected_count").getAsString());
        JsonObject request = home.getAsJsonArray("requests").get(0).getAsJsonObject();
        assertEquals("0", request.get("status").getAsString());
        assertEquals(request.get("request_time"), home.get("request_time"));
        assertEquals(0, as(bob, "GET_CORRECTIONS").getAsJsonArray("requests").size());
        JsonObject correction = as(ann, "GET_CORRECTION", "answer_id", answerId).getAsJsonArray("history")
                .get(0).getAsJsonObject().getAsJsonArray("corrections").get(0).getAsJsonObject();
        assertEquals("0", correction.get("room_status").getAsString());

        String room = request.get("rid").getAsString();
        assertEquals("1", as(ann, "SEND_MESSAGE", "room_id", room, "message", "Thanks!").get("status").getAsString());
        JsonArray toBob = pushes("bob@x.org");
        assertEquals("LIKE_PUSH_BACK", toBob.get(0).getAsJsonObject().get("method").getAsString());
        assertEquals("Thanks!", toBob.get(1).getAsJsonObject().get("message").getAsString());
        JsonObject message = as(bob, "GET_MESSAGES", "room_id", room).getAsJsonArray("data").get(0).getAsJsonObject();
        assertEquals(id(ann), message.get("uid").getAsString());
        assertEquals("Thanks!", message.get("message").getAsString());
        assertEquals(id(ann), as(bob, "GET_FRIENDS").getAsJsonArray("data").get(0).getAsJsonObject().get("fid").getAsString());
        assertEquals(room, as(bob, "GET_CORRECTIONS").getAsJsonArray("friends").get(0).getAsJsonObject().get("rid").getAsString());
    }

    @Test
    public void aSkipSendsNothingAndCloses() throws IOException {
        JsonObject ann = account("ann@x.org");
        JsonObject bob = account("bob@x.org");
        String answerId = answerAndCorrect(ann, bob, "1");
        assertEquals(0, pushes("ann@x.org").size());
        JsonObject answer = as(ann, "GET_CORRECTIONS").getAsJsonArray("history").get(0).getAsJsonObject().getAsJsonObject("answer");
        assertEquals("0", answer.get("corrected_count").getAsString());
        JsonObject again = as(bob, "ADD_CORRECT", "answer_id", answerId, "correct", "x", "edit_status", "0");
        assertEquals("NOT_ASKED", again.get("result").getAsString());
    }

    @Test
    public void readMarksAreKept() throws IOException {
        JsonObject ann = account("ann@x.org");
        JsonObject bob = account("bob@x.org");
        as(ann, "ADD_ANSWER", "question_id", "1", "answer", "I eat rice.");
        JsonObject ask = as(bob, "GET_CORRECTIONS").getAsJsonArray("corrections").get(0).getAsJsonObject();
        assertEquals("0", ask.get("read_status").getAsString());
        as(bob, "GET_CORRECTIONS", "corrections_id", "0," + ask.get("cid").getAsString());
        assertEquals("1", field(as(bob, "GET_CORRECTIONS"), "corrections", "read_status"));

        String answerId = ask.get("answer_id").getAsString();
        as(bob, "ADD_CORRECT", "answer_id", answerId, "correct", "I ate rice.", "edit_status", "0");
        assertEquals("0", field(as(ann, "GET_CORRECTIONS"), "history", "answer", "read_status"));
        as(ann, "GET_CORRECTIONS", "answers_id", "0," + answerId);
        assertEquals("1", field(as(ann, "GET_CORRECTIONS"), "history", "answer", "read_status"));
    }

    @Test
    public void aSecondReportIsNotInserted() throws IOException {
        JsonObject ann = account("ann@x.org");
        JsonObject bob = account("bob@x.org");
        as(ann, "ADD_ANSWER", "question_id", "1", "answer", "Bad words.");
        String answerId = field(as(bob, "GET_CORRECTIONS"), "corrections", "answer_id");
        Object[] report = {"answer_id", answerId, "reported_mid", id(ann), "reported_text", "Spam", "correction_id", ""};
        assertEquals("inserted", as(bob, "REPORT_HISTORY", report).get("insert").getAsString());
        assertEquals("exists", as(bob, "REPORT_HISTORY", report).get("insert").getAsString());
        assertEquals(0, as(bob, "GET_CORRECTIONS").getAsJsonArray("corrections").size());
    }

    @Test
    public void onlyTheAuthorDeletesAnAnswer() throws IOException {
        JsonObject ann = account("ann@x.org");
        JsonObject bob = account("bob@x.org");
        as(ann, "ADD_ANSWER", "question_id", "1", "answer", "I ate rice.");
        String answerId = field(as(bob, "GET_CORRECTIONS"), "corrections", "answer_id");
        assertEquals("NOT_FOUND", as(bob, "DELETE_HISTORY", "answer_id", answerId).get("result").getAsString());
        assertEquals("delete", as(ann, "DELETE_HISTORY", "answer_id", answerId).get("method").getAsString());
        assertEquals(0, as(ann, "GET_CORRECTIONS").getAsJsonArray("history").size());
        assertEquals(0, as(bob, "GET_CORRECTIONS").getAsJsonArray("corrections").size());
        assertEquals("NOT_FOUND", as(ann, "GET_CORRECTION", "answer_id", answerId).get("result").getAsString());
    }

    @Test
    public void uploadedPicturesAreServedBack() throws IOException {
        JsonObject ann = account("ann@x.org");
        byte[] cover = {1, 2, 3, '\r', '\n', 4};
        JsonObject saved = as(ann, "SET_PROFILE_DATA", "name", "Ann", "learning_lng", "ja", "whatsapp", "+100",
                "isFile", "file", "file", cover);
        assertEquals("setProfile", saved.get("method").getAsString());
        assertTrue(saved.get("question").isJsonArray());
        assertArrayEquals(cover, get("profile_images/" + saved.get("cover_img").getAsString()));

        JsonObject uploaded = post("ADD_MORE_IMAGES", "mid", "ann@x.org", "file_0", new byte[]{5}, "file_1", new byte[]{6});
        assertEquals("UPLOADED", uploaded.get("result").getAsString());
        JsonArray images = as(ann, "GET_IMAGES").getAsJsonArray("images");
        assertArrayEquals(new byte[]{6}, get("more_images/" + images.get(1).getAsJsonObject().get("name").getAsString()));
        JsonObject first = images.get(0).getAsJsonObject();
        as(ann, "DELETE_IMAGES", "images", "0," + first.get("id").getAsString());
        assertNull(get("more_images/" + first.get("name").getAsString()));

        JsonObject profile = as(account("bob@x.org"), "GET_PROFILE_INFO", "user_id", id(ann));
        assertEquals("+100", profile.getAsJsonObject("data").get("whatsapp").getAsString());
        assertEquals(1, profile.getAsJsonArray("images").size());
        assertTrue(get("question_images/q1.png").length > 0);
    }

    @Test
    public void aPurchaseIsNeverPaid() throws IOException {
        JsonObject bought = as(account("ann@x.org"), "ADD_POINTS", "product_id", "100points");
        assertEquals("NOT_PAID", bought.get("result").getAsString());
        assertEquals("0", bought.get("points").getAsString());
    }

    private JsonObject account(String email) throws IOException {
        return post("ADD_TOKEN", "mid", email, "token", "token-" + email, "device_id", "d", "native_lng", "ko",
                "learning_lng", "en");
    }

    private static String id(JsonObject account) {
        return account.get("id").getAsString();
    }

    /** The asked user (bob) answers ann's new answer with edit_status; returns the answer id. */
    private String answerAndCorrect(JsonObject ann, JsonObject bob, String editStatus) throws IOException {
        as(ann, "ADD_ANSWER", "question_id", "1", "answer", "I eat rice.");
        pushes("bob@x.org");
        String answerId = field(as(bob, "GET_CORRECTIONS"), "corrections", "answer_id");
        as(bob, "ADD_CORRECT", "answer_id", answerId, "correct", "I ate rice.", "edit_status", editStatus);
        return answerId;
    }

    /** A field of the first entry of a list in the reply, through nested objects. */
    private static String field(JsonObject reply, String list, String... path) {
        JsonObject o = reply.getAsJsonArray(list).get(0).getAsJsonObject();
        for (int i = 0; i < path.length - 1; i++) {
            o = o.getAsJsonObject(path[i]);
        }
        return o.get(path[path.length - 1]).getAsString();
    }

    private JsonArray pushes(String email) throws IOException {
        return post("PUSH_QUEUE", "token", "token-" + email).getAsJsonArray("pushes");
    }

    private JsonObject as(JsonObject account, String endpoint, Object... fields) throws IOException {
        Object[] all = new Object[fields.length + 4];
        all[0] = "mid";
        all[1] = account.get("mid").getAsString();
        all[2] = "authkey";
        all[3] = account.get("authkey").getAsString();
        System.arraycopy(fields, 0, all, 4, fields.length);
        return post(endpoint, all);
    }

    /** Posts a multipart form; a byte[] value goes as a file part. */
    private JsonObject post(String endpoint, Object... fields) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < fields.length; i += 2) {
            boolean file = fields[i + 1] instanceof byte[];
            body.writeBytes(("--b0undary\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\""
                    + (file ? "; filename=\"f.png\"\r\nContent-Type: application/octet-stream" : "") + "\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            body.writeBytes(file ? (byte[]) fields[i + 1] : fields[i + 1].toString().getBytes(StandardCharsets.UTF_8));
            body.writeBytes("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        body.writeBytes("--b0undary--\r\n".getBytes(StandardCharsets.UTF_8));
        HttpURLConnection c = (HttpURLConnection) new URL(base + "api/" + endpoint).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0undary");
        try (OutputStream out = c.getOutputStream()) {
            body.writeTo(out);
        }
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private byte[] get(String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        if (c.getResponseCode() != 200) {
            return null;
        }
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }
}

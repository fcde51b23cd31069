/*
 * Carries plain string fields filled by setters from JSON replies and read by the list adapters,
 * plus two spannable answer texts and a translated flag. Java serialization writes the strings and
 * the flag as usual. writeObject and readObject carry the two spannable texts by hand as plain
 * strings, so the object can go into an Intent extra and be rebuilt on the other side. Getters and
 * setters do no checking, so any field may be null until set.
 */
package com.ralrelix.replyme.supports;

import android.text.SpannableString;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * One row of any list in the app (question, answer, correction, friend, language, chat message).
 * Serializable because it travels in a Bundle from the push receiver to the service and on to the
 * chat screen.
 */
public class DataList implements Serializable {

    /**
     * Fixed at 1 so serialized copies stay readable after compatible changes to the class. A
     * different value makes older streams fail with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    private String _id;
    private String name;
    private String image_url;
    private String answer_id;
    private String question;
    private String question_image_url;
    private String question_translate;
    private String regdate;
    private String readStatus;
    private String corrected_count;
    private String correction_id;
    private String last_message;
    private String room_id;
    private String room_status;
    private String separator;
    private String code;
    private String level;
    private String message;
    private String mid;
    private String method;
    private String points;
    private String position;
    private String type;
    private String user_id;
    // SpannableString is not Serializable: both texts are written as plain strings instead (the
    // spans of a diff are not kept).
    private transient SpannableString answer;
    private transient SpannableString originalAnswer;
    /**
     * Written by the default serialization, unlike the two spannable fields above it.
     */
    private boolean translated;

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public String getAnswer_id() {
        return answer_id;
    }

    public void setAnswer_id(String answer_id) {
        this.answer_id = answer_id;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getQuestion_image_url() {
        return question_image_url;
    }

    public void setQuestion_image_url(String question_image_url) {
        this.question_image_url = question_image_url;
    }

    public String getQuestion_translate() {
        return question_translate;
    }

    public void setQuestion_translate(String question_translate) {
        this.question_translate = question_translate;
    }

    public String getRegdate() {
        return regdate;
    }

    public void setRegdate(String regdate) {
        this.regdate = regdate;
    }

    public String getReadStatus() {
        return readStatus;
    }

    public void setReadStatus(String readStatus) {
        this.readStatus = readStatus;
    }

    public String getCorrected_count() {
        return corrected_count;
    }

    public void setCorrected_count(String corrected_count) {
        this.corrected_count = corrected_count;
    }

    public String getCorrection_id() {
        return correction_id;
    }

    public void setCorrection_id(String correction_id) {
        this.correction_id = correction_id;
    }

    public String getLast_message() {
        return last_message;
    }

    public void setLast_message(String last_message) {
        this.last_message = last_message;
    }

    public String getRoom_id() {
        return room_id;
    }

    public void setRoom_id(String room_id) {
        this.room_id = room_id;
    }

    public String getRoom_status() {
        return room_status;
    }

    public void setRoom_status(String room_status) {
        this.room_status = room_status;
    }

    public String getSeparator() {
        return separator;
    }

    public void setSeparator(String separator) {
        this.separator = separator;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setPoints(String points) {
        this.points = points;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public SpannableString getAnswer() {
        return answer;
    }

    public void setAnswer(SpannableString answer) {
        this.answer = answer;
    }

    public SpannableString getOriginalAnswer() {
        return originalAnswer;
    }

    public void setOriginalAnswer(SpannableString originalAnswer) {
        this.originalAnswer = originalAnswer;
    }

    public boolean isTranslated() {
        return translated;
    }

    public void setTranslated(boolean translated) {
        this.translated = translated;
    }

    /**
     * defaultWriteObject writes every non-transient field. The two texts then follow as strings,
     * answer first, with null written as null.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(answer == null ? null : answer.toString());
        out.writeObject(originalAnswer == null ? null : originalAnswer.toString());
    }

    /**
     * Reads must come in the order writeObject wrote them: default fields, then answer, then
     * originalAnswer. Swapping the two lines below would swap the texts.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // The cast holds because writeObject only ever writes a String or null in these two
        // places.
        answer = toSpannable((String) in.readObject());
        originalAnswer = toSpannable((String) in.readObject());
    }

    /**
     * Keeps null as null, so an object without texts comes back without them, and wraps any text
     * in a SpannableString that has no spans.
     */
    private static SpannableString toSpannable(String text) {
        return text == null ? null : new SpannableString(text);
    }
}

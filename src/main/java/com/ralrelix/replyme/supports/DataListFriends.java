/*
 * Holds one friend's details as strings set from outside. Only the friend id, name and cover image
 * can be read back, and every field stays null until its setter runs. No value is checked or
 * converted on the way in.
 */
package com.ralrelix.replyme.supports;

/**
 * One friend row of the friend picker.
 */
public class DataListFriends {

    private String user_id;
    private String friend_id;
    private String nativeLng;
    private String learningLng;
    private String friend_name;
    private String coverImg;
    private String timezone;

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getFriend_id() {
        return friend_id;
    }

    public void setFriend_id(String friend_id) {
        this.friend_id = friend_id;
    }

    public void setNativeLng(String nativeLng) {
        this.nativeLng = nativeLng;
    }

    public void setLearningLng(String learningLng) {
        this.learningLng = learningLng;
    }

    public String getFriend_name() {
        return friend_name;
    }

    public void setFriend_name(String friend_name) {
        this.friend_name = friend_name;
    }

    public String getCoverImg() {
        return coverImg;
    }

    public void setCoverImg(String coverImg) {
        this.coverImg = coverImg;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }
}

/*
 * Holds seven contact strings, each stored and returned unchanged by its own setter and getter.
 * Nothing is validated or defaulted, so a field the reply did not supply stays null, and callers
 * must check before copying it. The class holds no logic of its own.
 */
package com.ralrelix.replyme.supports;

/**
 * Contact ids of a viewed profile (messenger apps), copied to the clipboard from the profile page.
 */
public class DataListProfile {

    private String whatsapp;
    private String line_chat;
    private String f_messenger;
    private String viber;
    private String skype;
    private String wechat;
    private String katok;

    public String getWhatsapp() {
        return whatsapp;
    }

    public void setWhatsapp(String whatsapp) {
        this.whatsapp = whatsapp;
    }

    public String getLine_chat() {
        return line_chat;
    }

    public void setLine_chat(String line_chat) {
        this.line_chat = line_chat;
    }

    public String getF_messenger() {
        return f_messenger;
    }

    public void setF_messenger(String f_messenger) {
        this.f_messenger = f_messenger;
    }

    public String getViber() {
        return viber;
    }

    public void setViber(String viber) {
        this.viber = viber;
    }

    public String getSkype() {
        return skype;
    }

    public void setSkype(String skype) {
        this.skype = skype;
    }

    public String getWechat() {
        return wechat;
    }

    public void setWechat(String wechat) {
        this.wechat = wechat;
    }

    public String getKatok() {
        return katok;
    }

    public void setKatok(String katok) {
        this.katok = katok;
    }
}

package ru.allaro.rlrpg.app.domain;

/**
 * A localized text sent by the server and stored in the strings table under its id and locale.
 */
public class MessageLine {

    private int id;
    private String locale;
    private String message;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}

package com.norvelia.model;

/**
 * Message answer of the server: a type such as "SUCCESS", "error", "ERROR-BUSSINESS" or
 * "ERROR-TECHNICAL", the texts to show, and a status code (401 means the session has ended).
 */
public class MessageModel {

    /**
     * The known values differ in case ("error" against "ERROR-TECHNICAL"), so a comparison's case
     * rule decides which ones match.
     */
    private String type;
    private String[] messages;
    /**
     * 0 when the answer carries no code, since an int cannot be null.
     */
    private int statusCode;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String[] getMessages() {
        return messages;
    }

    public void setMessages(String[] messages) {
        this.messages = messages;
    }

    public int getStatusCode() {
        return statusCode;
    }
}

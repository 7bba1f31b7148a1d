/*
 * Presence notice for one user, written with JSON keys type and user. JWsSessionHandlerService
 * builds it with MSG_CONNECTED each time a session is mapped to the user, and with
 * MSG_DISCONNECTED once the user's last session id is removed.
 */
package com.obroro.messenger.ws.entities;

import com.google.gson.annotations.SerializedName;
import com.obroro.messenger.ws.controller.EMsgType;

import java.io.Serializable;

public class JStatusUser implements Serializable {
    private static final long serialVersionUID = 1L;

    @SerializedName("type")
    private EMsgType type;

    @SerializedName("user")
    private String user;

    public JStatusUser(EMsgType type, String user) {
        super();
        this.type = type;
        this.user = user;
    }

    public EMsgType getType() {
        return type;
    }

    public void setType(EMsgType type) {
        this.type = type;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String toString() {
        return "JStatusMessage {type=" + type + ", user=" + user + "}";
    }

}

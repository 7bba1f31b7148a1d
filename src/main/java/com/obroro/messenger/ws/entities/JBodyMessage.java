/*
 * Envelope for outgoing WebSocket frames: a type tag from EMsgType plus an untyped payload,
 * written with the JSON keys type and content. JWsMessageService fills content with a chat message
 * DTO, a JStatusMessage or a list of JStatusUser, so receivers must switch on type before reading
 * content.
 */
package com.obroro.messenger.ws.entities;

import com.google.gson.annotations.SerializedName;
import com.obroro.messenger.ws.controller.EMsgType;

import java.io.Serializable;

public class JBodyMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	@SerializedName("type")
	private EMsgType type;

	@SerializedName("content")
	private Object content;

	public JBodyMessage(EMsgType type, Object content) {
		super();
		this.type = type;
		this.content = content;
	}

	public EMsgType getType() {
		return type;
	}

	public void setType(EMsgType type) {
		this.type = type;
	}

	public Object getContent() {
		return content;
	}

	public void setContent(Object content) {
		this.content = content;
	}

	public String toString() {
		return "JMsg {type=" + type + ", content=" + content + "}";
	}

}

/*
 * Chat payload holding a sender and text, serializable and named for Gson. The chat2 test sends
 * one over STOMP and gets the same from and text back on /topic/messages.
 */
package com.obroro.messenger.ws.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class JMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	@SerializedName("from")
	private String from;

	@SerializedName("text")
	private String text;

	public JMessage() {
		super();
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String toString() {
		return "JMessage {from=" + from + ", text=" + text + "}";
	}
}

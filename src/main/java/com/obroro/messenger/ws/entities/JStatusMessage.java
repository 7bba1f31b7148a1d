/*
 * Carries a status event between two users, with JSON keys type, id, userA and userB;
 * JWsMessageService delivers it to the sessions registered for userB, either bare or wrapped as
 * typing content.
 */
package com.obroro.messenger.ws.entities;

import com.google.gson.annotations.SerializedName;
import com.obroro.messenger.ws.controller.EMsgType;

import java.io.Serializable;

public class JStatusMessage implements Serializable{
	private static final long serialVersionUID = 1L;

	@SerializedName("type")
	private EMsgType type;

	@SerializedName("id")
	private Long id;

	@SerializedName("userA")
	private String userA;

	@SerializedName("userB")
	private String userB;

	public JStatusMessage(EMsgType type, Long id, String userA, String userB) {
		super();
		this.type = type;
		this.id = id;
		this.userA = userA;
		this.userB = userB;
	}

	/**
	 * Shorter form for events that concern no particular message: id becomes 0 rather than null,
	 * the same value postTypingToUser forces on incoming notices.
	 */
	public JStatusMessage(EMsgType type, String userA, String userB) {
		super();
		this.type = type;
		this.id = 0l;
		this.userA = userA;
		this.userB = userB;
	}

	public EMsgType getType() {
		return type;
	}

	public void setType(EMsgType type) {
		this.type = type;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getUserA() {
		return userA;
	}

	public void setUserA(String userA) {
		this.userA = userA;
	}

	public String getUserB() {
		return userB;
	}

	public void setUserB(String userB) {
		this.userB = userB;
	}

	public String toString() {
		return "JStatusMessage {type=" + type + ", id=" + id + ", userA=" + userA + ", userB=" + userB + "}";
	}
}

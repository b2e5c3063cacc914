/*
 * Plain Serializable holder of one chat message: sender uid, name and head icon URL, the text, a
 * date kept as a string, and two flags for direction and delivery.
 */
package com.lorverix.lifeclock.entity;

import java.io.Serializable;

/**
 * One chat message; msgType true means an incoming message.
 */
public class ChatMsg implements Serializable {

	/**
	 * Kept fixed so a serialized ChatMsg, such as one inside a PaoYou extra, still reads back
	 * while the class's fields match.
	 */
	private static final long serialVersionUID = 1L;

	private String uid;
	private String name;
	private String headiconUrl;
	private String message;
	private String date;
	private boolean msgType;
	/**
	 * sendOk stays false until it is set.
	 */
	private boolean sendOk;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHeadiconUrl() {
		return headiconUrl;
	}

	public void setHeadiconUrl(String headiconUrl) {
		this.headiconUrl = headiconUrl;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public boolean getMsgType() {
		return msgType;
	}

	public void setMsgType(boolean msgType) {
		this.msgType = msgType;
	}

	public boolean isSendOk() {
		return sendOk;
	}

	public void setSendOk(boolean sendOk) {
		this.sendOk = sendOk;
	}
}

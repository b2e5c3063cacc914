/*
 * Plain Serializable holder of a running friend's profile (uid, nickname, head icon URL,
 * introduction, distance and time as text, a sex picture id) and his list of ChatMsg.
 */
package com.lorverix.lifeclock.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A running friend from the server, with the messages received from him. Passed as the
 * "paoyou" extra.
 */
public class PaoYou implements Serializable {

	private static final long serialVersionUID = 1L;

	private String uid;
	private String nickName;
	private String headiconUrl;
	private String introduction;
	private String distance;
	private String time;
	private int sexPicId;
	/**
	 * Declared as ArrayList rather than List so the field's type is Serializable; as ChatMsg is
	 * Serializable too, the messages go along in the extra. It is null until setMsgs is called.
	 */
	private ArrayList<ChatMsg> msgs;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getHeadiconUrl() {
		return headiconUrl;
	}

	public void setHeadiconUrl(String headiconUrl) {
		this.headiconUrl = headiconUrl;
	}

	public String getIntroduction() {
		return introduction;
	}

	public void setIntroduction(String introduction) {
		this.introduction = introduction;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public int getSexPicId() {
		return sexPicId;
	}

	public void setSexPicId(int sexPicId) {
		this.sexPicId = sexPicId;
	}

	public ArrayList<ChatMsg> getMsgs() {
		return msgs;
	}

	public void setMsgs(ArrayList<ChatMsg> msgs) {
		// Keeps the given list itself, so adding to it afterwards changes this object's messages.
		this.msgs = msgs;
	}
}

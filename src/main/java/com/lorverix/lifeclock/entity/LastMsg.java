/*
 * Plain holder of a conversation summary: partner uid, nickname, head icon URL, last message text,
 * an int sexRes and a read flag.
 */
package com.lorverix.lifeclock.entity;

/**
 * The latest message of a conversation, one per running friend.
 */
public class LastMsg {

	private String uid;
	private String nickName;
	private String headiconUrl;
	private String message;
	/**
	 * sexRes is kept as the int given; nothing here maps or checks it.
	 */
	private int sexRes;
	/**
	 * read starts false until set, and its getter follows the isRead bean form.
	 */
	private boolean read;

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

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getSexRes() {
		return sexRes;
	}

	public void setSexRes(int sexRes) {
		this.sexRes = sexRes;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}
}

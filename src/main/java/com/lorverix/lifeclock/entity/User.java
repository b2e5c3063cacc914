/*
 * Holder of the user row: id, sid, nickname, picture, description, distance, sex and last login
 * date.
 */
package com.lorverix.lifeclock.entity;

/**
 * The signed-in user as stored in the user table.
 */
public class User {

	private String userId;
	/**
	 * sid is an int while userId is a String; they are separate fields.
	 */
	private int sid;
	private String nickName;
	private String pic;
	private String description;
	/**
	 * distance, sex and lastLoginDate have getters but no setters, so through this class they read
	 * as 0, 0 and null.
	 */
	private int distance;
	private int sex;
	private String lastLoginDate;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public int getSid() {
		return sid;
	}

	public void setSid(int sid) {
		this.sid = sid;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getDistance() {
		return distance;
	}

	public int getSex() {
		return sex;
	}

	public String getLastLoginDate() {
		return lastLoginDate;
	}
}

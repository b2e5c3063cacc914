/*
 * Holds one alarm's values with no logic: trigger and interval times as longs, a type code, two
 * position ints and four strings; unset fields stay 0 or null.
 */
package com.lorverix.lifeclock.entity;

/**
 * One row of the alarm table: a single scheduled trigger of a clock.
 */
public class AlarmInfo {

	private long alertTime;
	private long intervalTime;
	private int type;
	/**
	 * index, position and title have setters only, so they can be stored here but not read back
	 * through this class.
	 */
	private int index;
	private int position;
	private String title;
	private String project;
	private String snippet;
	/**
	 * uri is kept as plain text and never parsed here.
	 */
	private String uri;

	public long getAlertTime() {
		return alertTime;
	}

	public void setAlertTime(long alertTime) {
		this.alertTime = alertTime;
	}

	public long getIntervalTime() {
		return intervalTime;
	}

	public void setIntervalTime(long intervalTime) {
		this.intervalTime = intervalTime;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getProject() {
		return project;
	}

	public void setProject(String project) {
		this.project = project;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}
}

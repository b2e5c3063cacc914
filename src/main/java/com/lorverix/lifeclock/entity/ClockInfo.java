/*
 * Plain Serializable holder: the stored fields (times as text, tone, title, model, checked state,
 * type, index, position) sit beside the computed ones, and every field is a primitive or a String,
 * so the whole object can travel in an Intent extra.
 */
package com.lorverix.lifeclock.entity;

import java.io.Serializable;

/**
 * One row of the clock table plus the values computed for display (alert time in
 * millis, remaining seconds, opened state bucket 1..7 and list state). Passed as the "clock" extra.
 */
public class ClockInfo implements Serializable {

	/**
	 * Fixed version id for the serialized extra form.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * alertTime and delayTime are kept as strings while alertTimeInMillis holds a long; the two
	 * are set separately and nothing here keeps them in step.
	 */
	private String alertTime;
	private String delayTime;
	private String tone;
	private String title;
	private String model;
	private int checkedState;
	private int type;
	private int index;
	private int position;
	private long alertTimeInMillis;
	private int remainTime;
	private int openedState;
	/**
	 * state and openedState are plain ints with no range check here, so the 1..7 rule for
	 * openedState rests on whoever sets it.
	 */
	private int state;

	public String getAlertTime() {
		return alertTime;
	}

	public void setAlertTime(String alertTime) {
		this.alertTime = alertTime;
	}

	public String getDelayTime() {
		return delayTime;
	}

	public void setDelayTime(String delayTime) {
		this.delayTime = delayTime;
	}

	public String getTone() {
		return tone;
	}

	public void setTone(String tone) {
		this.tone = tone;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public int getCheckedState() {
		return checkedState;
	}

	public void setCheckedState(int checkedState) {
		this.checkedState = checkedState;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public long getAlertTimeInMillis() {
		return alertTimeInMillis;
	}

	public void setAlertTimeInMillis(long alertTimeInMillis) {
		this.alertTimeInMillis = alertTimeInMillis;
	}

	public int getRemainTime() {
		return remainTime;
	}

	public void setRemainTime(int remainTime) {
		this.remainTime = remainTime;
	}

	public int getOpenedState() {
		return openedState;
	}

	public void setOpenedState(int openedState) {
		this.openedState = openedState;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
}

/*
 * Write-only holder of a medicine row: time, when, checked state, type and name can be set, but no
 * getter reads them back.
 */
package com.lorverix.lifeclock.entity;

/**
 * One row of the medicine table.
 */
public class Medicine {

	private String time;
	private String when;
	private int checkedState;
	private int type;
	private String name;

	public void setTime(String time) {
		this.time = time;
	}

	public void setWhen(String when) {
		this.when = when;
	}

	public void setCheckedState(int checkedState) {
		this.checkedState = checkedState;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setName(String name) {
		this.name = name;
	}
}

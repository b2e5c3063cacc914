package com.lorverix.lifeclock.entity;

/**
 * A contact bound to a care or medicine item by title.
 */
public class Contacts {

	private String name;
	private String number;
	/**
	 * Contacts are matched by title, so items with the same title share their contacts.
	 */
	private String title;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}

/*
 * Holds the given array uncopied and serves WheelView its length and items by index; an index out
 * of range throws.
 */
package com.lorverix.lifeclock.view;

/**
 * The strings a {@link WheelView} shows.
 */
public class StrericWheelAdapter {

	private String[] strContents;

	public StrericWheelAdapter(String[] strContents) {
		this.strContents = strContents;
	}

	public int getItemsCount() {
		return strContents.length;
	}

	public String getItem(int index) {
		return strContents[index];
	}
}

package com.qihoo360.union.widget;

/**
 * Told when the top bar's back button is tapped.
 */
public interface BackListener {
	/**
	 * Called from the back button's click listener.
	 */
	void onBack();
}

package com.lorverix.lifeclock.view;

/**
 * Callbacks of {@link SwipeListView}; every method does nothing unless overridden.
 */
public class BaseSwipeListViewListener {

	/** A row finished opening; toRight tells the direction it slid. */
	public void onOpened(int position, boolean toRight) {
	}

	/** A row was closed; fromRight tells the side it had been opened to. */
	public void onClosed(int position, boolean fromRight) {
	}

	/** The adapter's data changed. */
	public void onListChanged() {
	}

	/** The front view of the row was dragged to translation x. */
	public void onMove(int position, float x) {
	}

	/** A closed row starts sliding open with the given swipe action (0 reveal, 1 dismiss). */
	public void onStartOpen(int position, int action, boolean right) {
	}

	/** An opened row starts sliding closed. */
	public void onStartClose(int position, boolean right) {
	}

	/**
	 * Taps on a row's front and back views; subclasses override only the callbacks they need.
	 */
	public void onClickFrontView(int position) {
	}

	public void onClickBackView(int position) {
	}

	/** Rows removed through dismiss, sorted from highest position to lowest. */
	public void onDismiss(int[] reverseSortedPositions) {
	}
}

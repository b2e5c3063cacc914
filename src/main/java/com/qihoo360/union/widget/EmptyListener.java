package com.qihoo360.union.widget;

/**
 * Told by AppListAdapter when its last row has been removed.
 */
public interface EmptyListener {
	/**
	 * Called once the adapter holds no rows.
	 */
	void onListEmpty();
}

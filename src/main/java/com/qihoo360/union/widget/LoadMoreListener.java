/*
 * Contract an adapter uses to ask its host activity for more rows.
 */
package com.qihoo360.union.widget;

public interface LoadMoreListener {

	public abstract boolean isAllLoaded();

	public abstract boolean hasMore();

	public abstract void loadMore();

}

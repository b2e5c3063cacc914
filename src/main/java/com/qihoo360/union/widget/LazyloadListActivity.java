/*
 * A base activity for lists that load page by page. A subclass validates its arguments, builds the
 * AppListAdapter and fetches data in loadData; this class hooks the adapter's load-more calls to
 * itself and adds a footer with a progress bar and a retry text. The loadable flag allows one load
 * at a time: loadMore clears it before calling loadData, and the data-set observer sets it again
 * only when the adapter's count grows past loadedCount. isAllLoaded compares loadedCount with
 * getTotalCount, which returns 0 unless overridden. So a subclass must override it for scroll
 * loading to request anything.
 */
package com.qihoo360.union.widget;

import android.app.Activity;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

abstract public class LazyloadListActivity extends Activity implements
		View.OnClickListener, LoadMoreListener {

	private int loadedCount = 0;
	private int maxPageSize = 19;
	private boolean loadable = true;

	protected ListView listView;
	private FrameLayout loadingView;
	private ProgressBar progressBar;
	private TextView noDataView;
	
	private int pageSize;

	private void initList() {
		final AppListAdapter adapter = createAdapter();
		adapter.setLoadMoreListener(this);
		// Rows added to the adapter end the page's load: they are counted and the next page may load.
		adapter.registerDataSetObserver(new DataSetObserver() {
			public void onChanged() {
				// Only growth counts. A notification with the same or a smaller count, such as one
				// after a removal, leaves loadable unchanged.
				if (adapter.getCount() > loadedCount) {
					loadedCount = adapter.getCount();
					loadable = true;
				}
			}
		});
		// The footer is added before setAdapter, because older ListView versions accept footers
		// only before an adapter is set. Passing false makes the footer unselectable as a list
		// item.
		onListInit();
		listView.addFooterView(createFooterView(), null, false);
		listView.setAdapter(adapter);
	}

	protected void onListInit() {

	}

	private View createFooterView() {
		// The layout and view ids are looked up by name at runtime.
		loadingView = (FrameLayout) ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
				.inflate(getResources().getIdentifier("qihoo_loading", "layout",
						getPackageName()), listView, false);
		progressBar = (ProgressBar) loadingView.findViewById(getResources()
				.getIdentifier("qihoo_progressbar", "id", getPackageName()));
		// The footer starts in its loading state, with the retry text hidden.
		progressBar.setVisibility(View.VISIBLE);
		noDataView = (TextView) loadingView.findViewById(getResources()
				.getIdentifier("qihoo_no_data", "id", getPackageName()));
		noDataView.setOnClickListener(this);
		noDataView.setVisibility(View.GONE);
		
		return loadingView;
	}

	public abstract boolean checkArguments(Bundle savedInstanceState);

	public abstract AppListAdapter createAdapter();

	public abstract void loadData();

	protected int getPageSize() {
		return 20;
	}
	
	protected int getTotalCount() {
		return 0;
	}

	@Override
	public boolean isAllLoaded() {
		return loadedCount >= getTotalCount();
	}

	@Override
	public boolean hasMore() {
		return loadable;
	}

	@Override
	public void loadMore() {
		if (loadable) {
			loadable = false;
			loadData();
		}
	}

	@Override
	public void onClick(View v) {
		// Only the footer's retry text is handled. It puts the footer back into its loading state,
		// then tries to load.
		if (v.getId() == getResources().getIdentifier("qihoo_no_data", "id", getPackageName())) {
			progressBar.setVisibility(View.VISIBLE);
			noDataView.setVisibility(View.GONE);
			loadMore();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When checkArguments returns false, no list, adapter or footer is set up.
		if (checkArguments(savedInstanceState)) {
			pageSize = getPageSize();
			initList();
		}
	}

}

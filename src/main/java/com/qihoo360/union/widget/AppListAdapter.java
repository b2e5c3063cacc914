/*
 * Binds a list of HashMap rows to item views and keeps those rows in step with download events.
 * createItemView stores a View[] holder that lines up with viewIds and fieldNames. bindView then
 * looks up each field and sends it to image, rating or text binding according to the view's type.
 * As an Observer of DownloadObservable, update changes or removes rows and posts to a Handler,
 * which calls notifyDataSetChanged on the thread that created the adapter. buildRows must run
 * before the first getView, because bindView reads rows[position]. getView also asks the
 * LoadMoreListener for more rows as the list nears its end.
 */
package com.qihoo360.union.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.qihoo360.union.db.DownloadObservable;
import com.qihoo360.union.utils.ApkInstaller;
import com.qihoo360.union.utils.ImageUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class AppListAdapter extends BaseAdapter implements Observer {
	/**
	 * This is a raw list of HashMap rows. A list passed to the constructor is used as is, not
	 * copied.
	 */
	protected ArrayList items = null;

	Context context = null;

	DownloadObservable downloadManager = null;
	int packageId = -1;
	/**
	 * Each entry holds an appId, a pkgName and a bind counter stored as a string.
	 */
	public String rows[][];
	private EmptyListener emptyListener = null;

	@SuppressWarnings("unchecked")
	public AppListAdapter(final Context context, ArrayList items,
			int packageId, int resource, String[] from, int[] to,
			EmptyListener emptyListener) {

		// A null list becomes an empty one, so the list is non-null from this point.
		if (items == null) {
			this.items = new ArrayList();
		} else {
			this.items = items;
		}

		this.packageId = packageId;

		this.context = context;
		itemLayoutId = resource;
		fieldNames = from;
		viewIds = to;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.emptyListener = emptyListener;

		downloadManager = DownloadObservable.getInstance(this.context);
		downloadManager.addObserver(this);

	}

	/**
	 * Field initializers run before the constructor body, so this listener already exists when the
	 * constructor ends. All status buttons share it and tell rows apart by the position tag set in
	 * bindText.
	 */
	private View.OnClickListener clickListener = new StatusClickListener(this);

	// refreshes the list after the data changed
	private Handler handler = new Handler() {
		// Every message, whatever its what value, simply refreshes the list.
		public void dispatchMessage(Message msg) {
			notifyDataSetChanged();
		};
	};

	private View createItemView(int position, ViewGroup parent) {
		// The parent supplies layout params, but the view is not attached. The cast assumes the
		// layout's root is a ViewGroup. Blocking descendant focus keeps inner buttons from taking
		// focus away from the row.
		final View view = inflater.inflate(itemLayoutId, parent, false);
		((ViewGroup) view)
				.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

		final int[] to = viewIds;

		final int count = to.length;
		// holder[i] matches viewIds[i] and fieldNames[i]. An id the layout lacks gives null, and
		// bindView skips that slot.
		final View[] holder = new View[count];

		for (int i = 0; i < count; i++) {
			holder[i] = view.findViewById(to[i]);
		}

		view.setTag(holder);
		return view;
	}

	private void bindImage(int position, ImageView v, Object data) {
		// The old drawable's callback is detached before it is replaced.
		if (v.getDrawable() != null) {
			v.getDrawable().setCallback(null);
		}
		// A Drawable is shown directly, and a String is turned into an image URL and loaded by
		// ImageUtils. A Boolean only toggles visibility, and other types leave the view unchanged.
		if (data instanceof Drawable) {
			v.setImageDrawable((Drawable) data);
		} else if (data instanceof String) {
			ImageUtils.displayLoading(context, ApkInstaller.toImageUrl((String) data), v, false);
		} else if (data instanceof Boolean) {
			if ((Boolean) data) {
				v.setVisibility(View.VISIBLE);
			} else {
				v.setVisibility(View.INVISIBLE);
			}
		}
	}

	private int itemLayoutId;
	private LayoutInflater inflater;
	private String fieldNames[];
	private int viewIds[];

	private void bindText(int position, TextView v, Object data) {
		// Integer data is a download status, which turns the text view into a status button.
		if (data instanceof byte[]) {
			v.setText(ApkInstaller.decodeText((byte[]) data));
		} else if (data instanceof CharSequence) {
			v.setText((CharSequence) data);
		} else if (data instanceof Long) {
			v.setText(ApkInstaller.formatNumber(((Long) data).longValue()));
		} else if (data instanceof Integer) {

			// The row position is kept as a tag so the shared click listener knows which row was
			// tapped.
			v.setTag(position);
			int type = ((Integer) data).intValue();
			String str = "";

			// Status 0 shows the setup drawable and status 1 the cancel drawable, and both enable
			// the view. Statuses 2 to 4 show the download drawable without changing the enabled
			// state. Any other value gets empty text and keeps the previous drawable.
			switch (type) {
			case 0:
				str = "安装";
				// getIdentifier finds the drawable by name at runtime. If the name is missing it
				// returns 0, and getDrawable(0) throws Resources.NotFoundException.
				v.setCompoundDrawablesWithIntrinsicBounds(
						null,
						context.getResources().getDrawable(
								context.getResources()
										.getIdentifier(
												"qihoo_btn_setup",
												"drawable",
												context.getPackageName())),
						null, null);
				v.setEnabled(true);
				break;
			case 1:
				str = "下载中";
				v.setCompoundDrawablesWithIntrinsicBounds(
						null,
						context.getResources().getDrawable(
								context.getResources()
										.getIdentifier(
												"qihoo_btn_cancle",
												"drawable",
												context.getPackageName())),
						null, null);
				v.setEnabled(true);
				break;
			case 2:
			case 3:
			case 4:
				str = "下载";
				v.setCompoundDrawablesWithIntrinsicBounds(
						null,
						context.getResources().getDrawable(
								context.getResources()
										.getIdentifier(
												"qihoo_btn_download",
												"drawable",
												context.getPackageName())),
						null, null);
				break;
			default:
				break;
			}

			v.setText(str);

			v.setOnClickListener(clickListener);
		}
	}

	private void bindRating(RatingBar v, Object data) {
		if (data instanceof Integer) {
			// Dividing by 10f keeps the fraction, so 45 becomes a rating of 4.5.
			v.setRating(((Integer) data).intValue() / 10f);
		}
	}

	/**
	 * Every item must have "appId" and "pkgName", or toString throws NullPointerException.
	 * Counters reset to "0".
	 */
	public void buildRows() {
		int len = items.size();
		rows = new String[len][3];

		for (int i = 0; i < len; i++) {
			rows[i][0] = ((HashMap) items.get(i)).get("appId").toString();
			rows[i][1] = ((HashMap) items.get(i)).get("pkgName").toString();
			rows[i][2] = "0";
		}
	}

	public void setPackageId(int packageId) {
		this.packageId = packageId;
	}

	@SuppressWarnings("unchecked")
	protected void bindView(int position,View view) {
		HashMap itemMap = (HashMap) items.get(position);
		if (itemMap == null)
			return;

		final View[] holder = (View[]) view.getTag();

		final String[] from = fieldNames;
		final int[] to = viewIds;
		final int count = to.length;

		// The package at this position may no longer match the stored row, for example after an
		// update removes an earlier item and shifts the list. In that case the matching row is
		// found by pkgName and its counter is raised. For example, "2" becomes "3". If no row
		// matches, nothing is counted.
		if (!rows[position][1].equals(itemMap.get("pkgName"))) {
			int loc = -1;
			int size = items.size();
			for (int i = 0; i < size; i++) {
				if (rows[i][1].equals(itemMap.get("pkgName"))) {
					loc = i;
					break;
				}
			}

			if (loc != -1) {
				rows[loc][2] = String.valueOf(Integer.valueOf(String
						.valueOf(rows[loc][2])) + 1);
			}
		} else {
			rows[position][2] = String.valueOf(Integer.valueOf(String
					.valueOf(rows[position][2])) + 1);
		}

		items.set(position, itemMap);

		for (int i = 0; i < count; i++) {
			final View v = holder[i];
			if (v != null) {
				final Object data = itemMap.get(from[i]);
				// A missing field hides its view completely with GONE, so it takes no space.
				if (data == null) {
					v.setVisibility(View.GONE);
				} else {
					v.setVisibility(View.VISIBLE);

					if (v instanceof ImageView) {
						bindImage(position, (ImageView) v, data);
					} else if (v instanceof RatingBar) {
						bindRating((RatingBar) v, data);
					} else if (v instanceof TextView) {
						bindText(position, (TextView) v, data);
					} else {
						// Any other view type fails at once instead of being left unbound.
						throw new IllegalStateException(v.getClass().getName()
								+ " is not a "
								+ " view that can be bounds by this SimpleAdapter");
					}
				}
			}
		}
	}

	public void setLoadMoreListener(LoadMoreListener loadMoreListener) {
		// Once a listener is set, load-more stays enabled.
		this.loadMoreEnabled = true;
		this.loadMoreListener = loadMoreListener;
	}

	private boolean loadMoreEnabled;
	private LoadMoreListener loadMoreListener;

	@Override
	public boolean isEmpty() {
		// A null or empty list is empty here; otherwise BaseAdapter decides from getCount().
		if (items == null || items.size() == 0) {
			return true;
		}
		return super.isEmpty();
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items == null || position >= getCount() ? items
				.get(position) : items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids change when rows are removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// With 20 items, position 16 triggers the request, four rows before the end. The lock on
		// the adapter keeps the hasMore check and the loadMore call together.
		if (loadMoreEnabled && !loadMoreListener.isAllLoaded()) { 
			if (position == getCount() - 4) {
				synchronized (this) {
					if (loadMoreListener.hasMore()) {
						loadMoreListener.loadMore();
					}
				}
			}
		}
		// This check runs only when assertions are enabled.
		assert (position < getCount());
		// A recycled view already carries its holder tag from createItemView.
		if (convertView == null) {
			convertView = createItemView(position, parent);
		}
		bindView(position, convertView);

		return convertView;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void update(Observable observable, Object data) {
		// Notifications that are not HashMaps are ignored.
		if (data == null || !(data instanceof HashMap)) {
			return;
		}

		HashMap item = (HashMap) data;

		// An error event removes the row with the same appId and refreshes the list. It tells the
		// EmptyListener when no rows remain. The break stops the loop right after the removal, so
		// the shortened list is not indexed again.
		if (item.containsKey("error")) {
			int appId = Integer.valueOf(item.get("appId").toString());
			int itemSize = items.size();

			for (int i = 0; i < itemSize; i++) {
				if (appId == Integer.valueOf(((HashMap) items.get(i)).get(
						"appId").toString())) {

					items.remove(i);
					handler.sendEmptyMessage(0);

					if (items.size() == 0) {
						emptyListener.onListEmpty();
					}
					break;
				}
			}
		} else if (item.containsKey("appId")) {

			int appId = Integer.valueOf(item.get("appId").toString());

			// An appId event must also carry "download_status", or toString throws. The row's map
			// is updated, then removed and reinserted at the same index, so the order is kept.
			int downloadStatus = Integer.valueOf(item.get("download_status")
					.toString());

			int itemSize = items.size();
			for (int i = 0; i < itemSize; i++) {
				HashMap itemMap = (HashMap) items.get(i);
				if (appId == Integer.valueOf(itemMap.get("appId").toString())) {

					itemMap.put("download_status", downloadStatus);
					items.remove(i);
					items.add(i, itemMap);
					handler.sendEmptyMessage(0);

					break;
				}
			}
		} else if (item.containsKey("pkgName")) {

			// A package event removes the row with that pkgName. rows is not rebuilt here;
			// bindView's pkgName search covers the shifted positions.
			String pkgName = item.get("pkgName").toString();
			int itemSize = items.size();
			for (int i = 0; i < itemSize; i++) {
				if (pkgName.equals(((HashMap) items.get(i)).get("pkgName")
						.toString())) {
					items.remove(i);
					handler.sendEmptyMessage(0);

					if (items.size() == 0) {
						emptyListener.onListEmpty();
					}
					break;
				}
			}
		}

	}
}

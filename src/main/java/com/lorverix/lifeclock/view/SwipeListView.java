package com.lorverix.lifeclock.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lorverix.lifeclock.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A list whose rows hold a front view (id swipelist_frontview) over a back view (id
 * swipelist_backview). Dragging the front view sideways slides it open to show the back view.
 * Swipe modes: 0 none, 1 both ways, 2 right only, 3 left only. The left swipe action is 0 to
 * reveal or 1 to dismiss; a right swipe reveals. An opened row leaves offsetLeft (opened to the left) or offsetRight (opened to the
 * right) pixels of its front view on screen.
 */
public class SwipeListView extends ListView {

	private BaseSwipeListViewListener listener = new BaseSwipeListViewListener();
	private int swipeMode = 1;
	private int swipeActionLeft = 0;
	private int offsetLeft = 0;
	private int offsetRight = 0;
	private long animationTime = 300;
	private boolean openOnLongPress = false;
	/** Opened rows: position to whether the row was opened to the right. */
	private Map<Integer, Boolean> opened = new HashMap<Integer, Boolean>();

	private int touchSlop;
	/**
	 * Raw screen coordinates at ACTION_DOWN. startX is the front view's translation then, so
	 * dragging an opened row starts from where it sits.
	 */
	private float downX, downY, startX;
	private int downPos;
	private View front;
	/**
	 * swiping: the gesture has passed the slop and owns the row. blocked: this gesture will never
	 * swipe (mode 0, a vertical scroll, a direction the mode forbids, or a long press already
	 * opened the row).
	 */
	private boolean swiping, blocked;

	private final Runnable longPress = new Runnable() {
		@Override
		public void run() {
			// A long press opens only a closed row that no drag has claimed.
			if (front != null && !swiping && !opened.containsKey(downPos)) {
				// Later moves of this gesture must not drag the row while it animates open.
				blocked = true;
				// Opens right only in mode 2; every other mode opens left with the left action.
				boolean right = swipeMode == 2;
				listener.onStartOpen(downPos, right ? 0 : swipeActionLeft, right);
				animateTo(downPos, front, true, right);
			}
		}
	};

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setSwipeListViewListener(BaseSwipeListViewListener listener) {
		this.listener = listener;
	}

	public void setSwipeMode(int swipeMode) {
		this.swipeMode = swipeMode;
	}

	public void setSwipeActionLeft(int swipeActionLeft) {
		this.swipeActionLeft = swipeActionLeft;
	}

	public void setOffsetLeft(int offsetLeft) {
		this.offsetLeft = offsetLeft;
	}

	public void setOffsetRight(int offsetRight) {
		this.offsetRight = offsetRight;
	}

	public void setAnimationTime(long animationTime) {
		this.animationTime = animationTime;
	}

	public void setSwipeOpenOnLongPress(boolean openOnLongPress) {
		this.openOnLongPress = openOnLongPress;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		if (adapter != null) {
			adapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					opened.clear(); // the positions may now hold other rows
					listener.onListChanged();
				}
			});
		}
	}

	/**
	 * Binds a row view (new or reused) to position: puts its front view at the position's
	 * opened or closed place and routes taps on the front and back views to the listener.
	 */
	public void recycle(View convertView, final int position) {
		View f = convertView.findViewById(R.id.swipelist_frontview);
		View b = convertView.findViewById(R.id.swipelist_backview);
		// A reused view may still be animating for its old position; without the cancel, that
		// animation would move it off the place set below.
		f.animate().cancel();
		Boolean right = opened.get(position);
		// Rows not in opened sit at 0, and opened rows sit at openX of their side.
		f.setTranslationX(right == null ? 0 : openX(right));
		f.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClickFrontView(position);
			}
		});
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClickBackView(position);
			}
		});
	}

	/** Slides every opened row back closed. */
	public void closeOpenedItems() {
		// Iterates over a copy because animateTo and remove change opened inside the loop.
		for (Map.Entry<Integer, Boolean> e : new ArrayList<Map.Entry<Integer, Boolean>>(
				opened.entrySet())) {
			// A row scrolled off screen has no child view, so it is dropped and reported closed at
			// once.
			View row = getChildAt(e.getKey() - getFirstVisiblePosition());
			if (row != null) {
				animateTo(e.getKey(), row.findViewById(R.id.swipelist_frontview), false,
						e.getValue());
			} else {
				opened.remove(e.getKey());
				listener.onClosed(e.getKey(), e.getValue());
			}
		}
	}

	/**
	 * Slides the row at position out, then reports it through onDismiss; the listener removes
	 * it from the data. Opened states are cleared since the rows below move up.
	 */
	public void dismiss(final int position) {
		// Entries are cleared without onClosed calls.
		opened.clear();
		final View row = getChildAt(position - getFirstVisiblePosition());
		if (row == null) {
			listener.onDismiss(new int[] { position });
			return;
		}
		// Slides the row left by its own width while fading it. The end action restores
		// translation and alpha because the list reuses the view.
		row.animate().translationX(-row.getWidth()).alpha(0).setDuration(animationTime)
				.withEndAction(new Runnable() {
					@Override
					public void run() {
						row.setTranslationX(0);
						row.setAlpha(1);
						listener.onDismiss(new int[] { position });
					}
				});
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While track returns true, the list takes the touch stream from its children.
		return track(ev) || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return track(ev) || super.onTouchEvent(ev);
	}

	/** Front view translation of an opened row; rows are as wide as the list's content. */
	private float openX(boolean right) {
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		// Example: content width 1080, offsetLeft 200 gives -880; offsetRight 200 gives 880.
		return right ? width - offsetRight : -(width - offsetLeft);
	}

	private void animateTo(int position, View f, boolean open, boolean right) {
		f.animate().translationX(open ? openX(right) : 0).setDuration(animationTime);
		// The translation is always animated, but state and listener change only on a real open or
		// close, so a repeated open is reported once.
		if (open == opened.containsKey(position)) {
			return;
		}
		if (open) {
			opened.put(position, right);
			listener.onOpened(position, right);
		} else {
			opened.remove(position);
			listener.onClosed(position, right);
		}
	}

	/** Follows a sideways drag of a row's front view; true while the drag is being handled. */
	private boolean track(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getRawX();
			downY = ev.getRawY();
			swiping = false;
			blocked = swipeMode == 0;
			front = null;
			// Local coordinates find the row, and drag distances use raw ones.
			downPos = pointToPosition((int) ev.getX(), (int) ev.getY());
			// For INVALID_POSITION the index is negative and getChildAt returns null.
			View row = getChildAt(downPos - getFirstVisiblePosition());
			if (downPos != INVALID_POSITION && row != null) {
				front = row.findViewById(R.id.swipelist_frontview);
			}
			if (front != null) {
				startX = front.getTranslationX();
				if (openOnLongPress && !blocked) {
					postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
				}
			}
			// Down is never consumed, so taps and scrolls still reach the list and its children.
			return false;
		case MotionEvent.ACTION_MOVE:
			if (front == null || blocked) {
				return false;
			}
			float dx = ev.getRawX() - downX;
			float dy = ev.getRawY() - downY;
			if (!swiping) {
				// A move beyond the slop that is more vertical than horizontal leaves the whole
				// gesture to the list's scrolling.
				if (Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx)) {
					blocked = true;
					removeCallbacks(longPress);
					return false;
				}
				if (Math.abs(dx) <= touchSlop) {
					return false;
				}
				boolean right = dx > 0;
				boolean isOpen = opened.containsKey(downPos);
				// A closed row swipes only in a direction the mode allows. An opened row may be
				// dragged either way to close it.
				if (!isOpen && !(right ? swipeMode == 1 || swipeMode == 2
						: swipeMode == 1 || swipeMode == 3)) {
					blocked = true;
					return false;
				}
				swiping = true;
				removeCallbacks(longPress);
				// The parent must not steal the drag. The cancel event makes ListView drop its
				// pressed state and pending click.
				getParent().requestDisallowInterceptTouchEvent(true);
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
				if (isOpen) {
					listener.onStartClose(downPos, right);
				} else {
					listener.onStartOpen(downPos, right ? 0 : swipeActionLeft, right);
				}
			}
			// Keeps x between openX(false) and openX(true), with a forbidden side clamped at 0.
			// Example: mode 2, width 1080, offsetRight 200 gives 0 to 880.
			float min = swipeMode == 1 || swipeMode == 3 ? openX(false) : 0;
			float max = swipeMode == 1 || swipeMode == 2 ? openX(true) : 0;
			float x = Math.max(min, Math.min(max, startX + dx));
			front.setTranslationX(x);
			listener.onMove(downPos, x);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			removeCallbacks(longPress);
			if (!swiping) {
				return false;
			}
			swiping = false;
			boolean wasOpen = opened.containsKey(downPos);
			float moved = ev.getRawX() - downX;
			// The state flips only on ACTION_UP after more than a quarter of the front width (over
			// 270 px for 1080); a cancel or a shorter drag restores it.
			boolean open = wasOpen != (ev.getActionMasked() == MotionEvent.ACTION_UP
					&& Math.abs(moved) > front.getWidth() / 4);
			// An opened row keeps its side, and a closed one opens toward the drag.
			boolean right = wasOpen ? opened.get(downPos) : moved > 0;
			// Opening to the left with action 1 dismisses the row instead.
			if (open && !wasOpen && !right && swipeActionLeft == 1) {
				dismiss(downPos);
			} else {
				animateTo(downPos, front, open, right);
			}
			return true;
		}
		// Other actions, such as extra pointers, are ignored.
		return false;
	}
}

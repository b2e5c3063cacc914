/*
 * Draws a vertical picker of the adapter's strings and turns it by touch. Two values shape every
 * frame: currentItem, the item on the centre band, and offset, the pixel shift of all rows. A drag
 * adds to offset and moves currentItem one step each time offset passes half a row height. On
 * release the scroller animates offset back to 0, and computeScroll copies each animated value
 * into offset until the scroll ends. onMeasure sizes the view to the widest string and five rows.
 */
package com.lorverix.lifeclock.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * A vertical wheel of the adapter's strings, five in view with the centre one highlighted.
 * Dragging turns it; on release it snaps to the nearest item, animated by the set interpolator.
 * A cyclic wheel wraps around at both ends.
 */
public class WheelView extends View {

	private static final int VISIBLE_ITEMS = 5;

	private StrericWheelAdapter adapter;
	private int currentItem;
	private boolean cyclic;
	private Scroller scroller;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int itemHeight;
	/** Distance the items are drawn below their rest place, within half an item. */
	private float offset;
	private float lastY;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		// With a scaledDensity of 2 the text is 40 px, each row 80 px and the measured height 400
		// px.
		float textSize = 20 * getResources().getDisplayMetrics().scaledDensity;
		paint.setTextSize(textSize);
		paint.setTextAlign(Paint.Align.CENTER);
		itemHeight = (int) (textSize * 2);
	}

	public void setAdapter(StrericWheelAdapter adapter) {
		this.adapter = adapter;
		requestLayout();
		invalidate();
	}

	public void setCurrentItem(int index) {
		// Stops a running snap first, or computeScroll would keep rewriting offset after the jump.
		scroller.forceFinished(true);
		offset = 0;
		currentItem = index;
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	/** Interpolator of the snapping scroll. */
	public void setInterpolator(Interpolator interpolator) {
		scroller.forceFinished(true);
		// Scroller takes its interpolator only when constructed, so a new one replaces the old
		// after the old is halted.
		scroller = new Scroller(getContext(), interpolator);
	}

	public String getCurrentItemValue() {
		return adapter.getItem(currentItem);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = 0;
		for (int i = 0; adapter != null && i < adapter.getItemsCount(); i++) {
			width = Math.max(width, (int) paint.measureText(adapter.getItem(i)));
		}
		setMeasuredDimension(resolveSize(width + itemHeight * 2, widthMeasureSpec),
				resolveSize(itemHeight * VISIBLE_ITEMS, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		int count = adapter.getItemsCount();
		float centerY = getHeight() / 2f;
		paint.setColor(0x22000000);
		canvas.drawRect(0, centerY - itemHeight / 2f, getWidth(), centerY + itemHeight / 2f,
				paint);
		float textCenter = (paint.descent() + paint.ascent()) / 2;
		// Runs i from -3 to 3: the five visible rows plus one past each edge, which shows partly
		// while offset shifts the rows.
		for (int i = -VISIBLE_ITEMS / 2 - 1; i <= VISIBLE_ITEMS / 2 + 1; i++) {
			int index = currentItem + i;
			if (cyclic) {
				// Wraps negative indices: with 10 items, currentItem 0 and i -3 give -3 % 10 = -3,
				// then (-3 + 10) % 10 = 7.
				index = (index % count + count) % count;
			} else if (index < 0 || index >= count) {
				continue;
			}
			paint.setColor(i == 0 ? 0xFF000000 : 0xFF999999);
			canvas.drawText(adapter.getItem(index), getWidth() / 2f,
					centerY + i * itemHeight + offset - textCenter, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (adapter == null || adapter.getItemsCount() == 0) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			scroller.forceFinished(true);
			lastY = event.getY();
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			offset += event.getY() - lastY;
			lastY = event.getY();
			int count = adapter.getItemsCount();
			// Moving down brings earlier items to the centre, moving up later ones.
			while (offset > itemHeight / 2f && (cyclic || currentItem > 0)) {
				offset -= itemHeight;
				currentItem = cyclic ? (currentItem - 1 + count) % count : currentItem - 1;
			}
			while (offset < -itemHeight / 2f && (cyclic || currentItem < count - 1)) {
				offset += itemHeight;
				currentItem = cyclic ? (currentItem + 1) % count : currentItem + 1;
			}
			// At the ends of a non-cyclic wheel the loops stop, so this keeps offset within half a
			// row.
			offset = Math.max(-itemHeight / 2f, Math.min(itemHeight / 2f, offset));
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			scroller.startScroll(0, (int) offset, 0, -(int) offset, 400);
			invalidate();
			break;
		}
		return true;
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			offset = scroller.getCurrY();
			postInvalidateOnAnimation();
		}
	}
}

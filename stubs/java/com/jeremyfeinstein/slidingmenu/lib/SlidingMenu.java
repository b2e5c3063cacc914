// Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib.SlidingMenu), reduced
// to a left menu that slides in behind the content: attachToActivity moves the activity's content
// into this layout, setMenu inflates the menu behind it (so the activity finds the menu's views by
// id), and showing the menu moves the content right by the width less the behind offset.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int SLIDING_CONTENT = 1;

	private FrameLayout behind;
	private FrameLayout above;
	private int behindOffset;
	private float fadeDegree;
	private int touchModeAbove = TOUCHMODE_FULLSCREEN;
	private boolean slidingEnabled = true;
	private boolean menuShowing;
	private boolean dragging;
	private float downX, downY, startOffset;
	private int touchSlop;

	public SlidingMenu(Context context) {
		super(context);
		behind = new FrameLayout(context);
		above = new FrameLayout(context);
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		behind.setVisibility(View.INVISIBLE);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/** Only the left menu is made. */
	public void setMode(int mode) {
	}

	public void setTouchModeAbove(int mode) {
		touchModeAbove = mode;
	}

	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
		((LayoutParams) behind.getLayoutParams()).rightMargin = behindOffset;
		behind.requestLayout();
	}

	public void setFadeDegree(float degree) {
		fadeDegree = degree;
	}

	/** Moves the activity's content view into this layout, in place of it. */
	public void attachToActivity(Activity activity, int slideStyle) {
		// slideStyle is ignored and the activity's content view is always the one moved, unlike
		// the SlidingMenu library, where SLIDING_WINDOW moves the whole window decor.
		ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.content);
		View content = parent.getChildAt(0);
		parent.removeView(content);
		above.addView(content);
		parent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutRes) {
		behind.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutRes, behind, true);
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	/**
	 * The content jumps straight to its place, unlike the library's showMenu, which animates the
	 * slide.
	 */
	public void showMenu() {
		menuShowing = true;
		moveContent(menuWidth());
	}

	public void showContent() {
		menuShowing = false;
		moveContent(0);
	}

	public void toggle() {
		if (menuShowing)
			showContent();
		else
			showMenu();
	}

	public void setSlidingEnabled(boolean enabled) {
		slidingEnabled = enabled;
	}

	private int menuWidth() {
		return Math.max(getWidth() - behindOffset, 0);
	}

	private void moveContent(float x) {
		above.setTranslationX(x);
		int width = menuWidth();
		float open = width == 0 ? (menuShowing ? 1 : 0) : x / width;
		behind.setVisibility(open > 0 ? View.VISIBLE : View.INVISIBLE);
		behind.setAlpha(1 - fadeDegree * (1 - open));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		moveContent(menuShowing ? menuWidth() : 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			dragging = false;
			// A touch on the uncovered part of the content closes the open menu.
			return menuShowing && downX >= above.getTranslationX();
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - downX;
			if ((menuShowing || touchModeAbove == TOUCHMODE_FULLSCREEN)
					&& (menuShowing ? dx < 0 : dx > 0) && Math.abs(dx) > Math.abs(ev.getY() - downY))
				return startDrag(ev);
		}
		return false;
	}

	private boolean startDrag(MotionEvent ev) {
		if (slidingEnabled && Math.abs(ev.getX() - downX) > touchSlop) {
			dragging = true;
			startOffset = above.getTranslationX();
			downX = ev.getX();
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			if (dragging || startDrag(ev))
				moveContent(Math.min(Math.max(startOffset + ev.getX() - downX, 0), menuWidth()));
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (dragging)
				menuShowing = above.getTranslationX() > menuWidth() / 2;
			else
				menuShowing = false;
			dragging = false;
			moveContent(menuShowing ? menuWidth() : 0);
			return true;
		}
		return true;
	}
}

// Stand-in for jfeinstein10's SlidingMenu library: a small stand-in written from this app's callers.
// It wraps the activity's content; the left and the secondary (right) menu are child views shown over it,
// without dragging or animation. A dimmed layer over the content closes an open menu when tapped.
package com.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int SLIDING_CONTENT = 1;
	public static final int LEFT_RIGHT = 2;
	public static final int TOUCHMODE_NONE = 2;

	public interface OnOpenListener {
		void onOpen();
	}

	public interface OnCloseListener {
		void onClose();
	}

	public interface OnClosedListener {
		void onClosed();
	}

	private final View fade;
	private View menu;
	private View secondaryMenu;
	private int menuWidth = LayoutParams.MATCH_PARENT;
	private OnOpenListener openListener;
	private OnCloseListener closeListener;
	private OnClosedListener closedListener;

	public SlidingMenu(Context context) {
		super(context);
		fade = new View(context);
		fade.setBackgroundColor(Color.BLACK);
		fade.setVisibility(GONE);
		fade.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		addView(fade);
	}

	// Both menus are always available, and the menus are not dragged, so mode, touch mode, sliding and shadows
	// have no effect here.
	public void setMode(int mode) {
	}

	public void setTouchModeAbove(int mode) {
	}

	public void setSlidingEnabled(boolean enabled) {
	}

	public void setShadowWidthRes(int resId) {
	}

	public void setShadowDrawable(int resId) {
	}

	public void setSecondaryShadowDrawable(int resId) {
	}

	public void setFadeDegree(float degree) {
		fade.setAlpha(degree);
	}

	public void setBehindOffsetRes(int resId) {
		setMenuWidth(getResources().getDisplayMetrics().widthPixels - getResources().getDimensionPixelSize(resId));
	}

	public void setBehindWidthRes(int resId) {
		setMenuWidth(getResources().getDimensionPixelSize(resId));
	}

	public void setMenu(int layoutRes) {
		menu = addMenu(layoutRes, Gravity.START);
	}

	public void setSecondaryMenu(int layoutRes) {
		secondaryMenu = addMenu(layoutRes, Gravity.END);
	}

	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		while (content.getChildCount() > 0) {
			View child = content.getChildAt(content.getChildCount() - 1);
			content.removeView(child);
			addView(child, 0);
		}
		content.addView(this);
	}

	public void setOnOpenListener(OnOpenListener listener) {
		openListener = listener;
	}

	public void setOnCloseListener(OnCloseListener listener) {
		closeListener = listener;
	}

	public void setOnClosedListener(OnClosedListener listener) {
		closedListener = listener;
	}

	public void toggle() {
		toggle(true);
	}

	public void toggle(boolean animate) {
		if (isMenuShowing() || isSecondaryMenuShowing()) {
			close();
		} else {
			show(menu);
		}
	}

	public void showSecondaryMenu(boolean animate) {
		show(secondaryMenu);
	}

	public boolean isMenuShowing() {
		return menu.getVisibility() == VISIBLE;
	}

	public boolean isSecondaryMenuShowing() {
		return secondaryMenu.getVisibility() == VISIBLE;
	}

	private View addMenu(int layoutRes, int gravity) {
		View view = LayoutInflater.from(getContext()).inflate(layoutRes, this, false);
		view.setClickable(true);
		view.setVisibility(GONE);
		addView(view, new LayoutParams(menuWidth, LayoutParams.MATCH_PARENT, gravity));
		return view;
	}

	private void setMenuWidth(int width) {
		menuWidth = width;
		for (View view : new View[] {menu, secondaryMenu}) {
			if (view != null) {
				view.getLayoutParams().width = width;
				view.requestLayout();
			}
		}
	}

	private void show(View shown) {
		menu.setVisibility(shown == menu ? VISIBLE : GONE);
		secondaryMenu.setVisibility(shown == secondaryMenu ? VISIBLE : GONE);
		fade.setVisibility(VISIBLE);
		if (openListener != null) {
			openListener.onOpen();
		}
	}

	private void close() {
		menu.setVisibility(GONE);
		secondaryMenu.setVisibility(GONE);
		fade.setVisibility(GONE);
		if (closeListener != null) {
			closeListener.onClose();
		}
		if (closedListener != null) {
			closedListener.onClosed();
		}
	}
}

/*
 * Scrolling container that creates a view for every adapter item at once inside one inner Columns
 * view group, rather than recycling views as the user scrolls. rebuild recreates all cells on
 * setAdapter, on attach and on each adapter change notice. Columns measures each cell to the
 * column width and stacks it under the shortest column, with itemMargin between columns and above
 * and below cells. The data-set observer is registered only while attached, so setAdapter and the
 * attach and detach callbacks keep the registration in step with the attached flag. A downward
 * scroll that reaches the bottom is reported to the list-end listener.
 */
package com.selretro.library.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical scrolling grid of variable-height cells: each cell goes into the currently shortest column.
 */
public class StaggeredGridView extends ScrollView {

	public interface OnItemClickListener {
		void onItemClick(StaggeredGridView parent, View view, int position, long id);
	}

	/**
	 * The single direct child of the ScrollView; every cell is added to it, not to the scroll
	 * view.
	 */
	private final Columns content;
	private int columnCount = 2;
	private int itemMargin;
	private ListAdapter adapter;
	/**
	 * True between onAttachedToWindow and onDetachedFromWindow, which is exactly when the observer
	 * is registered with the adapter.
	 */
	private boolean attached;
	private OnItemClickListener itemClickListener;
	private OnListEndListener listEndListener;

	/**
	 * Both callbacks rebuild every cell, so any adapter change, however small, recreates the whole
	 * grid.
	 */
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			rebuild();
		}

		@Override
		public void onInvalidated() {
			rebuild();
		}
	};

	public StaggeredGridView(Context context) {
		this(context, null);
	}

	public StaggeredGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		content = new Columns(context);
		addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setColumnCount(int columnCount) {
		this.columnCount = columnCount;
		content.requestLayout();
	}

	public void setItemMargin(int itemMargin) {
		this.itemMargin = itemMargin;
		content.requestLayout();
	}

	public void setAdapter(ListAdapter adapter) {
		// The old adapter is unregistered only when attached, because only then was the observer
		// registered with it.
		if (attached && this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (attached && adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		// Rebuilds even while detached so the children match the new adapter; a null adapter
		// leaves the grid empty.
		rebuild();
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		itemClickListener = listener;
	}

	public void setOnListEndListener(OnListEndListener listener) {
		listEndListener = listener;
	}

	public void setDefaultState() {
		scrollTo(0, 0);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		attached = true;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
			// Catches up on adapter changes made while detached, when no observer was listening.
			rebuild();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		attached = false;
		if (adapter != null) {
			// The adapter stops calling back into a detached view; onAttachedToWindow registers it
			// again.
			adapter.unregisterDataSetObserver(observer);
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Fires only when the scroll moved down (t grew) and no further downward scrolling is
		// possible.
		if (listEndListener != null && t > oldt && !canScrollVertically(1)) {
			listEndListener.onListEnd();
		}
	}

	/**
	 * Gathers the current children before removing them and offers the old view at the same index
	 * to getView as its convertView. Example: with 5 old cells and 7 adapter items, positions 0 to
	 * 4 get the old views and positions 5 and 6 get null.
	 */
	private void rebuild() {
		List<View> old = new ArrayList<View>();
		for (int i = 0; i < content.getChildCount(); i++) {
			old.add(content.getChildAt(i));
		}
		content.removeAllViews();
		int count = adapter == null ? 0 : adapter.getCount();
		for (int i = 0; i < count; i++) {
			final int position = i;
			View cell = adapter.getView(i, i < old.size() ? old.get(i) : null, content);
			cell.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (itemClickListener != null) {
						// position is fixed when the cell is built, but the id is read from the
						// adapter at click time.
						itemClickListener.onItemClick(StaggeredGridView.this, v, position, adapter.getItemId(position));
					}
				}
			});
			content.addView(cell);
		}
	}

	/** Lays its children out in columns, each child below the shortest column so far. */
	private class Columns extends ViewGroup {

		Columns(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			// Every visible child gets the same exact width. Example: width 1000, itemMargin 20
			// and 3 columns give (1000 - 40) / 3 = 320.
			int childSpec = MeasureSpec.makeMeasureSpec(columnWidth(width), MeasureSpec.EXACTLY);
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				if (child.getVisibility() != GONE) {
					// An UNSPECIFIED height lets each cell take its own natural height, which is
					// what makes the columns uneven.
					child.measure(childSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				}
			}
			// place runs without laying out children just to total the height; onLayout runs the
			// same placement, so measured height and positions agree.
			setMeasuredDimension(width, place(width, false));
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			place(r - l, true);
		}

		private int columnWidth(int width) {
			return (width - itemMargin * (columnCount - 1)) / columnCount;
		}

		/** Returns the height of the tallest column. */
		private int place(int width, boolean layout) {
			int columnWidth = columnWidth(width);
			int[] heights = new int[columnCount];
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				if (child.getVisibility() == GONE) {
					continue;
				}
				// Strict less-than sends ties to the lowest column index, so equal columns fill
				// from the left.
				int column = 0;
				for (int c = 1; c < columnCount; c++) {
					if (heights[c] < heights[column]) {
						column = c;
					}
				}
				// Example: column 2 with width 320 and margin 20 starts at x = 2 * 340 = 680; no
				// margin is added before the first column.
				int left = column * (columnWidth + itemMargin);
				// Each cell sits itemMargin below the bottom of its column, so the first cell in a
				// column starts at y = itemMargin.
				int top = heights[column] + itemMargin;
				if (layout) {
					child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
				}
				heights[column] = top + child.getMeasuredHeight();
			}
			int height = 0;
			for (int h : heights) {
				height = Math.max(height, h);
			}
			// Adds a bottom margin below the tallest column. Example: columns ending at 500 and
			// 430 give a height of 520 with itemMargin 20.
			return height + itemMargin;
		}
	}
}

// Stand-in for ManuelPeinado's RefreshActionItem library: a small stand-in written from this app's callers.
// A menu action view: the item's icon with a count badge; a tap calls the listener.
package com.manuelpeinado.refreshactionitem;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class RefreshActionItem extends FrameLayout {

	public interface RefreshActionListener {
		void onRefreshButtonClick(RefreshActionItem sender);
	}

	private final ImageView icon;
	private final TextView badge;
	private RefreshActionListener listener;

	public RefreshActionItem(Context context) {
		this(context, null);
	}

	public RefreshActionItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		int padding = Math.round(12 * getResources().getDisplayMetrics().density);
		icon = new ImageView(context);
		icon.setPadding(padding, 0, padding, 0);
		addView(icon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
		badge = new TextView(context);
		badge.setTextColor(Color.WHITE);
		badge.setBackgroundColor(Color.RED);
		badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
		badge.setPadding(padding / 3, 0, padding / 3, 0);
		badge.setVisibility(GONE);
		addView(badge, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onRefreshButtonClick(RefreshActionItem.this);
				}
			}
		});
	}

	public void setMenuItem(MenuItem item) {
		icon.setImageDrawable(item.getIcon());
		setContentDescription(item.getTitle());
	}

	public void setRefreshActionListener(RefreshActionListener listener) {
		this.listener = listener;
	}

	public void showBadge(String text) {
		badge.setText(text);
		badge.setVisibility(VISIBLE);
	}

	public void hideBadge() {
		badge.setVisibility(GONE);
	}
}

/*
 * Fills the current page's equal share of the width in the primary colour. Each scroll callback
 * restores full opacity and, with fading on, schedules a 400ms fade-out 500ms later.
 */
package pl.mivelio.alegratka.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

/**
 * An underline below the current page's share of the width; with fades on it fades out once the pager rests.
 */
public class UnderlinePageIndicator extends BasePageIndicator {

	private static final int FADE_DELAY = 500;
	private static final int FADE_LENGTH = 400;

	/**
	 * No reveal runs at construction, so the bar stays fully opaque until the first scroll or
	 * setFades call.
	 */
	private boolean fades = true;

	private final Runnable fadeOut = new Runnable() {
		@Override
		public void run() {
			animate().alpha(0f).setDuration(FADE_LENGTH);
		}
	};

	public UnderlinePageIndicator(Context context) {
		this(context, null);
	}

	public UnderlinePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(selectedColor);
	}

	public void setFades(boolean fades) {
		this.fades = fades;
		reveal();
	}

	private void reveal() {
		// Dropping the pending fade and any running animation first means only the latest scroll's
		// timer counts.
		removeCallbacks(fadeOut);
		animate().cancel();
		setAlpha(1f);
		if (fades) {
			postDelayed(fadeOut, FADE_DELAY);
		}
	}

	@Override
	int getDesiredHeight() {
		return (int) (3 * density);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		super.onPageScrolled(position, positionOffset, positionOffsetPixels);
		reveal();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int count = getPageCount();
		if (count == 0) {
			return;
		}
		float pageWidth = (float) getWidth() / count;
		// Only the selected page is drawn, so the bar jumps on selection rather than tracking the
		// scroll offset.
		canvas.drawRect(pageWidth * currentPage, 0, pageWidth * (currentPage + 1), getHeight(), paint);
	}
}

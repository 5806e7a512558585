/*
 * Splits the width into one equal slot per page, draws each title centred in its slot and a 3dp
 * bar under the current slot, and turns a tap's x position into a slot.
 */
package pl.mivelio.alegratka.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The pager's page titles side by side, the current one highlighted and underlined; a tap on a title opens its page.
 */
public class TitlePageIndicator extends BasePageIndicator {

	public TitlePageIndicator(Context context) {
		this(context, null);
	}

	public TitlePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextSize(15 * density);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	@Override
	int getDesiredHeight() {
		// One line of 15dp text plus 24dp of padding.
		return (int) (paint.getFontSpacing() + 24 * density);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int count = getPageCount();
		if (count == 0) {
			return;
		}
		float slot = (float) getWidth() / count;
		// ascent is negative, so this centres the text: height 100, ascent -30 and descent 8 give
		// a baseline of 61.
		float baseline = (getHeight() - paint.ascent() - paint.descent()) / 2;
		for (int i = 0; i < count; i++) {
			paint.setColor(i == currentPage ? selectedColor : unselectedColor);
			paint.setFakeBoldText(i == currentPage);
			// Requires the adapter to return a non-null title for every page.
			canvas.drawText(pager.getAdapter().getPageTitle(i).toString(), slot * i + slot / 2, baseline, paint);
		}
		// The paint ends on the selected colour, so the bar below uses it.
		paint.setColor(selectedColor);
		canvas.drawRect(slot * currentPage, getHeight() - 3 * density, slot * (currentPage + 1), getHeight(), paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int count = getPageCount();
		if (count == 0) {
			return false;
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// The slot comes from x: a 300px width with 3 pages and a tap at 250 gives 2, and the
			// clamp keeps taps at or past the edges in range.
			setCurrentItem(Math.max(0, Math.min(count - 1, (int) (event.getX() * count / getWidth()))));
		}
		// Consuming every event, ACTION_DOWN included, is what lets the later ACTION_UP reach this
		// view.
		return true;
	}
}

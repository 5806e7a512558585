/*
 * Draws one line per page, 12dp long with 6dp gaps and 3dp thick, at the vertical middle of an
 * 11dp-high view.
 */
package pl.mivelio.alegratka.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

/**
 * A centred row of short lines, one per page, the current one highlighted.
 */
public class LinePageIndicator extends BasePageIndicator {

	private final float lineWidth;
	private final float gap;

	public LinePageIndicator(Context context) {
		this(context, null);
	}

	public LinePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		lineWidth = 12 * density;
		gap = 6 * density;
		paint.setStrokeWidth(3 * density);
	}

	@Override
	int getDesiredHeight() {
		return (int) (11 * density);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int count = getPageCount();
		// Centres the row: at density 2 with 3 pages on a 200px view the row is 3*24+2*12 = 96px,
		// so drawing starts at 52px; with no pages the loop draws nothing.
		float x = (getWidth() - count * lineWidth - (count - 1) * gap) / 2;
		float y = getHeight() / 2f;
		for (int i = 0; i < count; i++) {
			paint.setColor(i == currentPage ? selectedColor : unselectedColor);
			canvas.drawLine(x, y, x + lineWidth, y, paint);
			x += lineWidth + gap;
		}
	}
}

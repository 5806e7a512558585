/*
 * Stores a width and height and, once both are positive, makes the view's height follow its width
 * in that ratio.
 */
package pl.mivelio.alegratka.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose height follows its width in the proportions given by {@link #setDimensions(int, int)}.
 */
public class ScaleImageView extends ImageView {

	private int imageWidth;
	private int imageHeight;

	public ScaleImageView(Context context) {
		super(context);
	}

	public ScaleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDimensions(int width, int height) {
		imageWidth = width;
		imageHeight = height;
		// Measurement runs again, so a new ratio takes effect without other changes.
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Zero or negative dimensions, including the initial unset state, fall back to ImageView's
		// own measuring.
		if (imageWidth <= 0 || imageHeight <= 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Integer maths: a 1080px width with 800x600 dimensions gives 1080*600/800 = 810px of
		// height.
		setMeasuredDimension(width, width * imageHeight / imageWidth);
	}
}

/*
 * Base class for the indicator views. It keeps the bound pager and the current page index that
 * subclasses read when drawing, takes its height from each subclass's desired size, and relays the
 * pager's callbacks to one optional outside listener. setViewPager must come before setCurrentItem
 * or notifyDataSetChanged, which use the pager without a null check.
 */
package pl.mivelio.alegratka.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import pl.renmenix.alegratka.R;

/**
 * The pager binding shared by the page indicators: they follow the pager's page and forward its events.
 */
abstract class BasePageIndicator extends View implements PageIndicator {

	ViewPager pager;
	/**
	 * Index of the highlighted page; subclasses draw from it, and every change here is followed by
	 * invalidate.
	 */
	int currentPage;
	final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	final int selectedColor;
	final int unselectedColor = Color.GRAY;
	/**
	 * Pixels per dp, which subclasses multiply their dp sizes by.
	 */
	final float density;
	private ViewPager.OnPageChangeListener listener;

	BasePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		selectedColor = getResources().getColor(R.color.colorPrimary);
		density = getResources().getDisplayMetrics().density;
	}

	/** Height wanted when the layout leaves it open. */
	abstract int getDesiredHeight();

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// resolveSize gives the desired height when unconstrained, the smaller of it and the limit
		// under AT_MOST, and the given size under EXACTLY.
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(getDesiredHeight(), heightMeasureSpec));
	}

	int getPageCount() {
		// 0 while no pager or adapter is attached, which makes the subclasses draw nothing.
		return pager == null || pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
	}

	@Override
	public void setViewPager(ViewPager view) {
		// Detaching from the previous pager keeps its page changes from still moving this view.
		if (pager != null) {
			pager.removeOnPageChangeListener(this);
		}
		pager = view;
		pager.addOnPageChangeListener(this);
		// Starts from the new pager's page rather than an index left over from an earlier pager.
		currentPage = pager.getCurrentItem();
		invalidate();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		// Sets currentPage directly, so the view is right whether or not the pager reports the
		// change back.
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		pager.setCurrentItem(item);
		currentPage = item;
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		currentPage = pager.getCurrentItem();
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (listener != null) {
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// Updated before forwarding, so the redraw and the outside listener see the same page.
		currentPage = position;
		invalidate();
		if (listener != null) {
			listener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (listener != null) {
			listener.onPageScrollStateChanged(state);
		}
	}
}

/*
 * Cross-fades a fragment between a progress view and a content view, which subclasses supply by
 * overriding getProgressView and getContentView. showProgress(true) fades the content out and the
 * progress in, and showProgress(false) does the reverse. The outgoing view finishes fading and is
 * set GONE before the incoming one starts, so the two fades run back to back.
 */
package pl.mivelio.alegratka.activities.base;

import android.os.Build;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;

public class BaseFragment extends Fragment {
	/**
	 * To use this, setup getProgressView() and getContentView() methods in descendant classes.
	 */
	protected void showProgress(final boolean show) {
		int shortAnimTime = getResources().getInteger(android.R.integer.config_mediumAnimTime);

		View viewToHide = show ? getContentView() : getProgressView();
		View viewToShow = show ? getProgressView() : getContentView();

		// Before Honeycomb the two views are swapped at once by visibility alone, with no fade.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			viewToHide.setVisibility(View.GONE);
			viewToShow.setVisibility(View.VISIBLE);
			return;
		}

		if (viewToHide == null || viewToShow == null) {
			Log.e("showProgress", "Cannot show progress, null views !");
			return;
		}

		viewToShow.requestFocus();

		// Old view animations are reset and cleared first so they cannot override the alpha that
		// the new animators drive.
		if (viewToHide.getAnimation() != null) {
			viewToHide.getAnimation().reset();
		}

		if (viewToShow.getAnimation() != null) {
			viewToShow.getAnimation().reset();
		}

		viewToHide.clearAnimation();
		viewToShow.clearAnimation();

		final ObjectAnimator showAnimator = ObjectAnimator.ofFloat(viewToShow, "alpha", 0f, 1f);
		showAnimator.setDuration(shortAnimTime);
		showAnimator.setInterpolator(new DecelerateInterpolator());

		// The incoming view may be GONE from an earlier call, so it is made visible as its fade
		// begins from alpha 0.
		showAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				viewToShow.setVisibility(View.VISIBLE);
			}
		  });

		ObjectAnimator hideAnimator = ObjectAnimator.ofFloat(viewToHide, "alpha", 1f, 0f);
		hideAnimator.setDuration(shortAnimTime);
		hideAnimator.setInterpolator(new AccelerateInterpolator());
		// The show animator starts only from this end callback, so a full switch takes twice the
		// configured duration.
		hideAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				viewToHide.setVisibility(View.GONE);
				showAnimator.start();
			}
		  });

		hideAnimator.start();
	}

	/**
	 * Both getters return null here; showProgress needs both overridden to return real views.
	 */
	protected View getProgressView() {
		return null;
	}

	protected View getContentView() {
		return null;
	}

}

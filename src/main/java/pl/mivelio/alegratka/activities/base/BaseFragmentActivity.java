/*
 * Base for the app's activities: it adds action-bar helpers, makes the home button act as back,
 * offers the same progress/content cross-fade as the fragment base, and sends page impressions to
 * gfkTracker. onCreate calls setupActivityDisplayOptions right after the superclass, so each
 * subclass sets up its action bar there. The impression path cleans two category names, formats
 * them into a string resource and passes the converted result to the tracker held on the
 * application class.
 */
package pl.mivelio.alegratka.activities.base;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;

import pl.mivelio.alegratka.AlegratkaApplication;
import pl.mivelio.alegratka.data.SharedUserData;
import pl.mivelio.alegratka.utils.StringHelpers;
import pl.renmenix.alegratka.R;

public abstract class BaseFragmentActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Called once per creation, after super.onCreate, so every subclass applies its title and
        // home options at this point.
        setupActivityDisplayOptions();
    }

    protected abstract void setupActivityDisplayOptions();

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The action bar's home/up item is handled as a back press and the event is reported
            // as consumed.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * A String overload that writes straight to the support action bar, so it assumes the activity
     * has one.
     */
    protected void setTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    protected void useLogo(boolean use) {
        getSupportActionBar().setDisplayUseLogoEnabled(use);
    }

    /**
     * Showing the up arrow turns the logo off and hiding it turns the logo back on, so the two are
     * never shown together through this method.
     */
    protected void displayHomeAsUp(boolean display) {
        useLogo(!display);
        getSupportActionBar().setDisplayShowHomeEnabled(display);
        getSupportActionBar().setDisplayHomeAsUpEnabled(display);
    }

    /**
     * To use this, setup getProgressView() and getContentView() methods in descendant activities.
     */
    protected void showProgress(final boolean show) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_mediumAnimTime);

        View viewToHide = show ? getContentView() : getProgressView();
        View viewToShow = show ? getProgressView() : getContentView();

        // Below Honeycomb visibility is swapped at once without animation.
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

        // Old view animations are reset and cleared so they do not override the alpha the new
        // animators set.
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

        showAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                viewToShow.setVisibility(View.VISIBLE);
            }
        });

        ObjectAnimator hideAnimator = ObjectAnimator.ofFloat(viewToHide, "alpha", 1f, 0f);
        hideAnimator.setDuration(shortAnimTime);
        hideAnimator.setInterpolator(new AccelerateInterpolator());
        // The incoming fade starts only once the outgoing view is faded and GONE, so a switch
        // takes twice the medium animation time.
        hideAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                viewToHide.setVisibility(View.GONE);
                showAnimator.start();
            }
        });

        hideAnimator.start();
    }

    protected View getProgressView() {
        return null;
    }

    protected View getContentView() {
        return null;
    }

    /**
     * Send GFK impression for activities that inherits from BaseFragmentActivity
     *
     * @param category1 first category name
     * @param category2 second category name
     */
    protected void sendGFKImpression(String category1, String category2) {
        //removing special signs
        category1 = StringHelpers.removeSpecialSigns(category1);
        category2 = StringHelpers.removeSpecialSigns(category2);

        // The gfk_content_id string resource is formatted with the two cleaned categories as its
        // arguments; that value is logged after conversion, then formatted and converted again for
        // sending.
        String tmp = getString(R.string.gfk_content_id, category1, category2);
        Log.d("DEBUG", StringHelpers.convertToGFKStyle(tmp));
        // The tracker is a static field on the application class, so it has to be set before any
        // activity calls this.
        AlegratkaApplication.gfkTracker.trackPageImpression(StringHelpers.convertToGFKStyle(getString(R.string.gfk_content_id, category1, category2)));
    }

    /**
     * Null user data still sends an impression, with both categories passed as empty strings.
     */
    protected void sendGFKImpression(SharedUserData sharedUserData) {
        if (sharedUserData != null) {
            sendGFKImpression(sharedUserData.getCategory1Name(), sharedUserData.getCategory2Name());
        } else {
            sendGFKImpression("", "");
        }
    }
}

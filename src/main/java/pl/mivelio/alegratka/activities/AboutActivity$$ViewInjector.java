/*
 * Wires an AboutActivity to its inflated layout. It first binds the version text field. It then
 * attaches debounced click listeners to six more views, found by numeric id, and each listener
 * forwards the clicked view to one of the activity's handler methods. Calling inject requires the
 * layout to be in place already. Calling reset clears only the bound field.
 */
package pl.mivelio.alegratka.activities;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import pl.renmenix.alegratka.R;

public class AboutActivity$$ViewInjector<T extends AboutActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // A required lookup: if this view is absent from the layout, injection fails instead of
    // leaving the field null.
    view = finder.findRequiredView(source, R.id.about_version_text, "field 'versionText'");
    target.versionText = finder.castView(view, R.id.about_version_text, "field 'versionText'");
    view = finder.findRequiredView(source, 2131558523, "method 'onAlegratkaClick'");
    // The debouncing listener suppresses rapid repeat clicks, so a burst of taps reaches the
    // handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onAlegratkaClick(p0);
      }
    });
    view = finder.findRequiredView(source, 2131558529, "method 'onPPClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onPPClick(p0);
      }
    });
    view = finder.findRequiredView(source, 2131558530, "method 'onRegulationClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onRegulationClick(p0);
      }
    });
    view = finder.findRequiredView(source, 2131558531, "method 'onPolicyClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onPolicyClick(p0);
      }
    });
    view = finder.findRequiredView(source, 2131558525, "method 'onMainWriteClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onMainWriteClick(p0);
      }
    });
    view = finder.findRequiredView(source, 2131558527, "method 'onGooglePlayRateClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onGooglePlayRateClick(p0);
      }
    });
  }

  /**
   * Only the field is cleared; the click listeners attached in inject stay on their views.
   */
  @Override public void reset(T target) {
    target.versionText = null;
  }
}

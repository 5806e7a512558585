/*
 * Confirmation dialog that tells the user a category is served elsewhere and offers to open its
 * address in a browser. getInstance stores the RedirectCategory in the fragment arguments, and
 * onCreateView reads it from there to fill the message and the button actions. Confirming opens
 * the address, closes the dialog and posts an event that closes the category chooser; cancelling
 * only closes the dialog.
 */
package pl.mivelio.alegratka.dialogs;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import pl.mivelio.alegratka.activities.CategoryChooserActivity.RedirectCategory;
import pl.mivelio.alegratka.events.CloseCategoryChooserEvent;
import pl.mivelio.alegratka.utils.BusProvider;
import pl.renmenix.alegratka.R;

public class CategoryRedirectDialog extends DialogFragment {
  public static String CATEGORY_REDIRECT_KEY = "CATEGORY_REDIRECT_KEY";
  private Button ok = null;
  private Button cancel = null;
  private TextView infoText = null;

  /**
   * Use this factory instead of the constructor; arguments are kept by the framework, so the
   * category survives recreation.
   */
  public static CategoryRedirectDialog getInstance(RedirectCategory categoryToRedirect) {
    CategoryRedirectDialog toReturn = new CategoryRedirectDialog();
    Bundle b = new Bundle();
    b.putSerializable(CATEGORY_REDIRECT_KEY, categoryToRedirect);
    toReturn.setArguments(b);
    return toReturn;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.dialog_category_redirect, null);

    final RedirectCategory redirectCategory = (RedirectCategory) getArguments().getSerializable
        (CATEGORY_REDIRECT_KEY);

    infoText = (TextView) view.findViewById(R.id.dialog_category_redirect__info_text);
    // The format string receives the category name and then the service name, and the result is
    // rendered as HTML.
    infoText.setText(Html.fromHtml(String.format(getString(R.string.dialog_category_redirect__text_format), redirectCategory.categoryName, redirectCategory.serviceName)));

    ok = (Button) view.findViewById(R.id.navigate);
    ok.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Uri uri = Uri.parse(redirectCategory.navigateUrl);
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        // The text/html type and browsable category steer the intent toward a web browser.
        browserIntent.setDataAndType(uri, "text/html");
        browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        startActivity(browserIntent);
        // Allowing state loss avoids an exception if the dismiss happens after the activity has
        // saved its state.
        dismissAllowingStateLoss();
        BusProvider.getInstance().post(new CloseCategoryChooserEvent());
      }
    });
    cancel = (Button) view.findViewById(R.id.cancel);
    cancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismissAllowingStateLoss();
      }
    });
    getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

    return view;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The instance is kept across configuration changes.
    setRetainInstance(true);
  }
}

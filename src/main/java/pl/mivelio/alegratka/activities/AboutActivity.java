/*
 * Shows an About screen. It displays the installed version name and offers tappable items that
 * open external web pages, compose a support email prefilled with app and device details, or open
 * the app's store listing. onCreate inflates the layout, sets up the toolbar, injects views and
 * then fills in the version text. Every link handler funnels into openUrl, which hands a URI to
 * whichever app can view it.
 */
package pl.mivelio.alegratka.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import pl.mivelio.alegratka.activities.base.BaseFragmentActivity;
import pl.renmenix.alegratka.R;

public class AboutActivity extends BaseFragmentActivity {
	@InjectView(R.id.about_version_text)
	protected TextView versionText;

	@OnClick(R.id.alegratka_icon)
	public void onAlegratkaClick(View v) {
		openUrl("http://classifieds.example/");
	}

	@OnClick(R.id.pp_logo)
	public void onPPClick(View v) {
		openUrl("http://publisher.example");
	}

	@OnClick(R.id.about_regulation_text_link)
	public void onRegulationClick(View v) {
		openUrl("http://about.classifieds.example/");
	}

	@OnClick(R.id.about_policy_text_link)
	public void onPolicyClick(View v) {
		openUrl("http://mobile.publisher.example/privacy/");
	}

	@OnClick(R.id.about_mail_write_layout)
	public void onMainWriteClick(View v) {
		openEmail("app@classifieds.example");
	}

	@OnClick(R.id.about_google_play_rate_layout)
	public void onGooglePlayRateClick(View v) {
		openMarket();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Injection must follow setContentView because views are looked up in the inflated
		// content, and it must precede loadView because versionText is null until injected.
		ButterKnife.inject(this);

		loadView();
	}

	/**
	 * Left empty; the toolbar options are applied directly in onCreate instead.
	 */
	@Override
	protected void setupActivityDisplayOptions() {

	}

	/**
	 * Appends this package's versionName to the label string: a label "Version" and versionName
	 * "2.3" give "Version 2.3". If the package lookup throws, the text keeps whatever the layout
	 * set.
	 */
	private void loadView(){
		try {
			versionText.setText(getString(R.string.about_app_version) +
                    " " + this.getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Any URI scheme the system can resolve works here, including the market scheme used by
	 * openMarket; if no app handles it, startActivity throws ActivityNotFoundException.
	 */
	private void openUrl(String url) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}

	private void openEmail(String mailAddress) {

		String appName = getString(getApplicationInfo().labelRes);
		// Starts empty so the mail body can still be built when the package lookup fails.
		String versionName = "";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String androidVersion = Build.VERSION.RELEASE;
		String brand = Build.BRAND;
		String model = Build.MODEL;

		// ACTION_SENDTO with a mailto URI limits the handlers to mail apps, and Uri.fromParts
		// encodes the address as the scheme-specific part.
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
				Uri.fromParts("mailto", mailAddress, null));
		emailIntent.putExtra(Intent.EXTRA_SUBJECT,
				getString(R.string.about_app_mail_subject));
		// The body becomes a separator line followed by three lines, e.g. "AppName 2.3", "Brand
		// Model" and "Android 9", which gives support the device context.
		emailIntent.putExtra(Intent.EXTRA_TEXT, "---------\n" + appName + " "
				+ versionName + "\n" + brand + " " + model + "\n" + "Android "
				+ androidVersion);

		// A chooser forces the user to pick the mail app each time instead of using a stored
		// default.
		startActivity(Intent.createChooser(emailIntent,
				getString(R.string.about_app_mail_title)));
	}

	private void openMarket() {
		// The market scheme makes a store app open the detail page for this exact package name.
		openUrl("market://details?id=" + getPackageName());
	}

}

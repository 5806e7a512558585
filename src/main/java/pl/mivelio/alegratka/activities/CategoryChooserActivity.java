/*
 * Lets the user drill down the category tree and returns a leaf category to the caller. onCreate
 * builds a map of four category ids that are never picked here; clicking one of them shows a
 * CategoryRedirectDialog instead. onCreate also presets a cancelled result, and setupViews fills
 * the list with top-level categories from SharedUserData. A click either opens that dialog,
 * returns a leaf with RESULT_OK and finishes, or replaces the list with the clicked item's
 * subcategories. The bus registration and the SpiceManager are both started in onCreate and
 * released in onDestroy, and a CloseCategoryChooserEvent finishes the screen.
 */
package pl.mivelio.alegratka.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.octo.android.robospice.GsonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;
import com.squareup.otto.Subscribe;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import pl.mivelio.alegratka.activities.base.BaseFragmentActivity;
import pl.mivelio.alegratka.adapters.CategoryChooserAdapter;
import pl.mivelio.alegratka.consts.CategoriesConsts;
import pl.mivelio.alegratka.data.SharedUserData;
import pl.mivelio.alegratka.dialogs.CategoryRedirectDialog;
import pl.mivelio.alegratka.events.CloseCategoryChooserEvent;
import pl.mivelio.alegratka.model.Categories;
import pl.mivelio.alegratka.model.Category;
import pl.mivelio.alegratka.utils.BusProvider;
import pl.mivelio.alegratka.utils.FlurryHelper;
import pl.renmenix.alegratka.R;

/**
 * Wybór kategorii
 */
public class CategoryChooserActivity extends BaseFragmentActivity {
	
	private ListView categoryListView = null;
	private CategoryChooserAdapter categoriesAdapter = null;
	private TextView searchTextView = null;
	private ImageButton searchImageButton = null;

	/**
	 * Keyed by category id. It is checked before the leaf and subcategory tests, so a redirected
	 * category opens the dialog even if it has subcategories.
	 */
	private HashMap<Integer, RedirectCategory> redirectedCategories;

    /**
     * Created when the field is initialised, started in onCreate and told to stop in onDestroy.
     */
    private SpiceManager contentManager = new SpiceManager(GsonSpringAndroidSpiceService.class);
    private Tracker mGaTracker;
    private Tracker mGaTrackerGlobal;
    private GoogleAnalytics mGaInstance;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // Registers with the bus so closeCategoryChooserEventHandle receives events; onDestroy
	    // unregisters it so the bus drops its reference.
	    BusProvider.getInstance().register(this);

        mGaInstance = GoogleAnalytics.getInstance(this);
        mGaTracker = mGaInstance.newTracker(getString(R.string.google_analytics_second_tracker));
        mGaTrackerGlobal = mGaInstance.newTracker(getString(R.string.google_analytics_global_tracker));

		redirectedCategories = new HashMap<Integer, RedirectCategory>();
		//W WWW-Gratce
		redirectedCategories.put(CategoriesConsts.MOTO, new RedirectCategory(getString(R.string.category_chooser_catname_moto), getString(R.string.category_chooser_url_moto), getString(R.string.category_chooser_service_moto)));
		redirectedCategories.put(CategoriesConsts.REAL_ESTATE, new RedirectCategory(getString(R.string.category_chooser_catname_homes), getString(R.string.category_chooser_url_homes), getString(R.string.category_chooser_service_homes)));
		redirectedCategories.put(CategoriesConsts.WORK, new RedirectCategory(getString(R.string.category_chooser_catname_job), getString(R.string.category_chooser_url_job), getString(R.string.category_chooser_service_job)));
		// The fourth entry is keyed by a literal id rather than by a CategoriesConsts constant.
		redirectedCategories.put(1754, new RedirectCategory(getString(R.string.category_chooser_catname_services), getString(R.string.category_chooser_url_services), getString(R.string.category_chooser_service_services)));

		contentManager.start(this);

		// Cancelled is the default, so leaving via the up button, the back button or a bus event
		// reports RESULT_CANCELED; only a leaf click replaces it with RESULT_OK.
		setResult(RESULT_CANCELED, null);
		setContentView(R.layout.activity_category_choose);
		setupViews();

		// The toolbar is installed after setContentView, and this must happen before
		// getSupportActionBar, which would otherwise have no action bar to return.
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// The up arrow comes back as android.R.id.home in onOptionsItemSelected, which finishes
		// the whole screen rather than going back one level.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.act_category_choose__title);
		getSupportActionBar().setIcon(R.drawable.ic_action_category);

	}
    @Override
    public void onStart() {
        super.onStart();
        FlurryHelper.start(this);
        mGaTracker.setScreenName(getString(R.string.pl_mivelio_alegratka_activities_CategoryChooserActivity));
        mGaTracker.send(new HitBuilders.ScreenViewBuilder().build());

        mGaTrackerGlobal.setScreenName(getString(R.string.pl_mivelio_alegratka_activities_CategoryChooserActivity));
        mGaTrackerGlobal.send(new HitBuilders.ScreenViewBuilder().build());

        sendGFKImpression(SharedUserData.getInstance(this));
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryHelper.stop(this);
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item is handled here; any other item is passed to the base class, which
        // decides the return value.
        boolean handled = true;
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

	@Override
	protected void setupActivityDisplayOptions() {
	}

	@Override
	public void onDestroy() {
		// Stops the SpiceManager and unregisters from the bus before the base class is torn down,
		// in the reverse order of onCreate.
		contentManager.shouldStop();
	    BusProvider.getInstance().unregister(this);
		super.onDestroy();
	}

	/**
	 * Prepare all activity views
	 */
	private void setupViews() {
		categoryListView = (ListView) findViewById(R.id.activity_category_choose__category_expandable_list);
		// The adapter starts empty and is filled at the end of setupViews, after the click and
		// text listeners are attached.
		categoriesAdapter = new CategoryChooserAdapter(getBaseContext(), new ArrayList<Category>());
		Categories categories = SharedUserData.getInstance(this).getCategoriesList(this);
		categoryListView.setAdapter(categoriesAdapter);
		categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// Looks up the clicked row in the adapter's current contents, which may be a
				// subcategory level or narrowed by the search keyword.
				final Category category = categoriesAdapter.getItem(pos);
				if(redirectedCategories.containsKey(category.getId())) {
					CategoryRedirectDialog dialog = CategoryRedirectDialog.getInstance(redirectedCategories.get(category.getId()));
					dialog.show(getSupportFragmentManager(), "CategoryRedirectDialog");
				} else if(category.getSubCategories().size() == 0) {
					final Intent data = new Intent();
					data.putExtra("category", category);
					setResult(RESULT_OK, data);
					finish();
				} else {
					// Drilling down overwrites the list in place and keeps no stack of earlier
					// levels.
					categoriesAdapter.removeAll();
					categoriesAdapter.addAll(category.getSubCategories());
					categoriesAdapter.notifyDataSetChanged();
					//Kiedy pobierzemy subkategorie, wyczysc pole przeszukiwania
					searchTextView.setText(null);
				}

			}
		});
		// The field is assigned after the click listener above is created but before any click can
		// arrive, so the listener's searchTextView reference is already set when it runs.
		searchTextView = (TextView) findViewById(R.id.act_category_choose___text_search);
		searchImageButton = (ImageButton) findViewById(R.id.act_category_choose___button_search);
		searchTextView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each edit pushes the whole current text to the adapter as the keyword. Clearing
				// the field with setText(null) also fires this, which resets the filter.
				categoriesAdapter.setKeyword(s);
				categoriesAdapter.notifyDataSetInvalidated();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		// Fills the list with the top-level categories; the result of getCategoriesList is used
		// without a null check.
		categoriesAdapter.addAll(categories.getCategories());
	}

    @Subscribe
    public void closeCategoryChooserEventHandle(CloseCategoryChooserEvent event){
        finish();
    }

	//Na potrzeby dialogu
	public static class RedirectCategory implements Serializable {
        /**
         * In onCreate all three values are filled from string resources, one set per redirected
         * category.
         */
        public RedirectCategory(String categoryName, String navigateUrl, String serviceName) {
			this.categoryName = categoryName;
			this.navigateUrl = navigateUrl;
			this.serviceName = serviceName;
		}
		public String categoryName; //Nazwa kategorii, ktora wyswitlamy
		public String navigateUrl; //na co przekierowuj
		public String serviceName;
	}


	
}

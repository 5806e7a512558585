/*
 * Holds a three-level category tree that Gson fills from a status, list and error response, and
 * answers lookups over it. Every lookup walks main categories, then their subcategories, then
 * sub-subcategories, so only three levels are ever seen. generateCategoriesArray must run before
 * getMainCategory, because only it fills the SparseArray that maps each id in the tree to the
 * color and white icon of its top-level ancestor. getCategory also writes analytics names onto the
 * categories it passes, so a lookup changes the shared tree.
 */
package pl.mivelio.alegratka.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.SparseArray;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Categories {
	
	@SerializedName("status")
	private String status;

	@SerializedName("list")
	private List<Category> categories;
	
	@SerializedName("error")
	private int error;
	
	/**
	 * Display data for one category; color stays 0 and drawable stays null until generateParams
	 * fills them.
	 */
	public class CategoryViewParams {
		
		private int color = 0;
		private Drawable drawable = null;
		
		public int getColor() {
			return this.color;
		}
		
		public void setColor(int c) {
			this.color = c;
		}
		
		public Drawable getDrawable() {
			return this.drawable;
		}

		public void setDrawable(Drawable d) {
			this.drawable = d;
		}
		
	};
	
	/**
	 * Keyed by category id at any of the three levels, but each value is built from the top-level
	 * ancestor's id, so a subcategory shares its main category's color and icon. Null until
	 * generateCategoriesArray runs.
	 */
	private SparseArray<CategoryViewParams> categoriesArray;
				
	public void generateCategoriesArray(Context context)
	{
		// With no parsed list the array stays null and nothing is built.
		if (categories != null) {
			categoriesArray = new SparseArray<Categories.CategoryViewParams>();
		} else {
			return;
		}
		
		for (Category mainCategory : categories) {
			categoriesArray.append(mainCategory.getId(), generateParams(mainCategory.getId(), context));
			
			for (Category subCategory : mainCategory.getSubCategories()) {
				// Children at both lower levels are keyed by their own id but styled with
				// mainCategory's id.
				categoriesArray.append(subCategory.getId(), generateParams(mainCategory.getId(), context));
				
				for (Category subSubCategory : subCategory.getSubCategories()) {
					categoriesArray.append(subSubCategory.getId(), generateParams(mainCategory.getId(), context));
				}				
			}
		}		
	}		
	
	public List<Category> getCategories() {
		return this.categories;
	}

	public void setCategories(List<Category> categories) {
		this.categories = categories;
	}
	
	/**
	 * Searches the three levels in order and returns the first match, or null for a null id or a
	 * missing list. Each subcategory gets its analytics names before it is tested, so
	 * subcategories passed over on the way are stamped too. A main category match gets one name
	 * and a sub-subcategory match gets all three: under main A and sub B, a match on C gets A, B
	 * and C.
	 */
	public Category getCategory(Integer categoryId) {
		if (categoryId == null)
			return null;
		
		if (categories == null)
			return null;
		
		for (Category mainCategory : categories) {
			if (categoryId.equals(mainCategory.getId())) {
				mainCategory.setAnalyticsCategoryName(mainCategory.getName());
				return mainCategory;
			}
	
			for (Category subCategory : mainCategory.getSubCategories()) {

				subCategory.setAnalyticsCategoryName(mainCategory.getName());
				subCategory.setAnalyticsSubCategoryName(subCategory.getName());				
				if (categoryId.equals(subCategory.getId())) {
					return subCategory;
				}
				
				for (Category subSubCategory : subCategory.getSubCategories()) {
					if (categoryId.equals(subSubCategory.getId())) {
						
						subSubCategory.setAnalyticsCategoryName(mainCategory.getName());
						subSubCategory.setAnalyticsSubCategoryName(subCategory.getName());				
						subSubCategory.setAnalyticsFinalCategoryName(subSubCategory.getName());
						
						return subSubCategory;
					}
				}
			}
		}
		
		return null;
	};
	
	public int getError() {
		return this.error;
	}

	public void setError(int error) {
		this.error = error;
	}
	
	public CategoryViewParams getMainCategory(Integer categoryId) 
	{
		return categoriesArray.get(categoryId);
	}
	
	/**
	 * Returns the id of the top-level ancestor, or 0 when the list is missing or the id is not
	 * found; a sub-subcategory under main 7 gives 7. categoryId must be non-null, since equals is
	 * called on it.
	 */
	public int getMainCategoryId(Integer categoryId) {
		
		if (categories == null) {
			return 0;
		}
		
		for (Category mainCategory : categories) {
			if (categoryId.equals(mainCategory.getId())) {
				return mainCategory.getId();
			}

			for (Category subCategory : mainCategory.getSubCategories()) {

				if (categoryId.equals(subCategory.getId())) {
					return mainCategory.getId();
				}
				
				for (Category subSubCategory : subCategory.getSubCategories()) {
					if (categoryId.equals(subSubCategory.getId())) {
						return mainCategory.getId();
					}
				}
			}
		}
		
		return 0;
	}
	
	public String getStatus() {
		return this.status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
	
	/**
	 * True only for a third-level category whose parent has one of the two ids below. A match at
	 * the first or second level ends the search with false, and a null or 0 id returns false at
	 * once.
	 */
	public boolean isAnimalCategory(Integer categoryId) 
	{
		
		if ((categoryId == null) || (categoryId == 0)) {
			return false;
		}
		
		if (categories == null) {
			return false;
		}
		
		for (Category mainCategory : categories) {
			if (categoryId.equals(mainCategory.getId())) {
				return false;
			}

			for (Category subCategory : mainCategory.getSubCategories()) {

				if (categoryId.equals(subCategory.getId())) {
					return false;
				}
				
				for (Category subSubCategory : subCategory.getSubCategories()) {
					
					if (subSubCategory.getId().equals(categoryId)) {
						
						if (subCategory.getId().equals(1846) || subCategory.getId().equals(1885)) { // animals category ID
							return true;
						}
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Resources are found by name: color category_<id> and drawable category_white_<id>, so id 5
	 * gives category_5 and category_white_5. Only the drawable lookup sits in the try, so a
	 * missing icon is logged and the drawable stays null.
	 */
	private CategoryViewParams generateParams(int id, Context context) {
		CategoryViewParams cvp = new CategoryViewParams();
		int resourceId = context.getResources().getIdentifier("category_" + id, "color", context.getPackageName());
		
		cvp.setColor(context.getResources().getColor(resourceId));
		
		try {
		    resourceId = context.getResources().getIdentifier("category_white_" + id, "drawable", context.getPackageName());
		    
		    cvp.setDrawable(context.getResources().getDrawable(resourceId));
		} catch (Exception nfe) {
		    Log.d("", "missing resource icon for ID:" + id);	
		}		
		
		return cvp;
	}
}

/*
 * Serializable node of the category tree, filled by Gson from JSON keys, with each node holding
 * its own child list. getCategory searches recursively to any depth, while getSubCategoriesNames
 * and getSubcategoryByName reach only two levels below this node. The analytics name fields are
 * written from outside by Categories.getCategory during lookup. level and favourite carry no
 * @SerializedName, so Gson matches them by field name.
 */
package pl.mivelio.alegratka.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Category implements Serializable {
	
	@SerializedName("ilosc_ogloszen")
	private Integer count;
	
	@SerializedName("id")
	private Integer id;

	@SerializedName("nazwa")
	private String name;
	
	@SerializedName("analyticsCategoryName")
	private String analyticsCategoryName;
	
	@SerializedName("analyticsFinalcategoryName")
	private String analyticsFinalCategoryName;
	
	@SerializedName("analyticsSubcategoryName")
	private String analyticsSubCategoryName;
	
	public String getAnalyticsCategoryName() {
		return analyticsCategoryName;
	}

	public void setAnalyticsCategoryName(String analyticsCategoryName) {
		this.analyticsCategoryName = analyticsCategoryName;
	}

	public String getAnalyticsFinalCategoryName() {
		return analyticsFinalCategoryName;
	}

	public void setAnalyticsFinalCategoryName(String analyticsFinalCategoryName) {
		this.analyticsFinalCategoryName = analyticsFinalCategoryName;
	}

	public String getAnalyticsSubCategoryName() {
		return analyticsSubCategoryName;
	}

	public void setAnalyticsSubCategoryName(String analyticsSubCategoryName) {
		this.analyticsSubCategoryName = analyticsSubCategoryName;
	}

	/**
	 * Returns this node if the ids match; otherwise it returns the first match found depth-first
	 * among the children, or null. categoryId must be non-null, and a null subCategories list just
	 * ends that branch.
	 */
	public Category getCategory(Integer categoryId) 
	{
		Category foundCategory = null;
		
		if (categoryId.equals(this.id)) {
			return this;
		}
		else {
			if (this.getSubCategories() != null) {
				for (Category category : this.getSubCategories()) {
					foundCategory = category.getCategory(categoryId);
					
					if (foundCategory != null) {
						return foundCategory;
					}
				}
			}
		}
		
		return null;
	}
	
	@SerializedName("parent")
	private Integer parentId;
	
	@SerializedName("podkategorie")
	private List<Category> subCategories;
	
	/**
	 * Defaults to false; it can be set from either a primitive or a Boolean.
	 */
	private Boolean favourite = false;
	
	private int level = 0;
	
	public Integer getCount() {
		return this.count;
	}

	public void setCount(Integer count) {
		this.count = count;
	}

	public Boolean getFavourite() {
		return this.favourite;
	}

	public Integer getId() {
		return this.id;
	}

	public void setId(Integer id) {
		this.id = id;
	}
	
	public int getLevel() {
		return this.level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getParentId() {
		return this.parentId;
	}

	public void setParentId(Integer parentId) {
		this.parentId = parentId;
	}

	public List<Category> getSubCategories() {
		return this.subCategories;
	}
	
	public void setSubCategories(List<Category> subCategories) {
		this.subCategories = subCategories;
	}
	
	/**
	 * Flattens names in display order, each subcategory followed by its own children: subs A (with
	 * A1, A2) and B give A, A1, A2, B. Unlike getCategory, this needs subCategories and each
	 * child's list to be non-null.
	 */
	public CharSequence[] getSubCategoriesNames() {
		
		List<String> listItems = new ArrayList<String>();
		
		for (Category subCat : subCategories) {
			listItems.add(subCat.getName());
			
			for (Category subSubCat : subCat.getSubCategories()) {
				listItems.add(subSubCat.getName());
			}
		}
		
		CharSequence[] charSequenceItems = listItems.toArray(new CharSequence[listItems.size()]);
		
		return charSequenceItems;
	}
	
	/**
	 * Returns the first category whose name equals name, checking each subcategory before its
	 * children, two levels deep; returns null if none matches.
	 */
	public Category getSubcategoryByName(String name) {
		for (Category subCat : subCategories) {			
			if (subCat.getName().equals(name)) {
				return subCat;
			}
			
			for (Category subSubCat : subCat.getSubCategories()) {
				if (subSubCat.getName().equals(name)) {
					return subSubCat;
				}
			}
		}
		
		return null;
	}
	
	public boolean isFavourite() {
		return this.favourite;
	}
	
	public void setFavourite(boolean favourite) {
		this.favourite = favourite;
	}

	public void setFavourite(Boolean favourite) {
		this.favourite = favourite;
	}
}

/*
 * Serializable Gson model carrying a title, a phrase and a main and a sub category id.
 */
package pl.mivelio.alegratka.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PushPurchaseProposal implements Serializable {

	/**
	 * Both ids are primitive ints, so a missing key leaves them at 0, the same value
	 * Categories.getMainCategoryId returns when nothing is found.
	 */
	@SerializedName("mainCategoryId")
	private int mainCategoryId;
	@SerializedName("phrase")
	private String phrase;
	@SerializedName("subCategoryId")
	private int subCategoryId;
	@SerializedName("title")
	private String title;
	
	public int getMainCategoryId() {
		return this.mainCategoryId;
	}
	
	public void setMainCategoryId(int categoryId) {
		this.mainCategoryId = categoryId;
	}
	
	public String getPhrase() {
		return this.phrase;
	}
	
	public void setPhrase(String phrase) {
		this.phrase = phrase;
	}
	
	public int getSubCategoryId() {
		return this.subCategoryId;
	}
	
	public void setSubCategoryId(int subCategoryId) {
		this.subCategoryId = subCategoryId;
	}
	
	public String getTitle() {
		return this.title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
    
}

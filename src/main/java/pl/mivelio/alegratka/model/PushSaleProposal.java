/*
 * Payload of a sale-proposal push with a name, a nullable subcategory id and a title;
 * Serializable, so it can travel in an Intent extra.
 */
package pl.mivelio.alegratka.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PushSaleProposal implements Serializable {

	@SerializedName("name")
	private String name;
	@SerializedName("subCategoryId")
	private Integer subCategoryId;
	@SerializedName("title")
	private String title;

	public String getName() {
		return this.name;
	}

	public Integer getSubCategoryId() {
		return this.subCategoryId;
	}

	public String getTitle() {
		return this.title;
	}
}

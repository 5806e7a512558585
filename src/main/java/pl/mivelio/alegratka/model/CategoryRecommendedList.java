/*
 * Response wrapper for recommended categories: Gson fills the status, the error code and the list,
 * and only the list has a getter.
 */
package pl.mivelio.alegratka.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class CategoryRecommendedList {

	@SerializedName("status")
	private String status;
	@SerializedName("error")
	private int error;
	@SerializedName("list")
	private List<CategoryRecommended> recommended = new ArrayList<CategoryRecommended>();

	public List<CategoryRecommended> getRecommended() {
		return this.recommended;
	}
}

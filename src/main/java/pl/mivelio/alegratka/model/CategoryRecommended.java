/*
 * One recommended category parsed from JSON: a nullable numeric id and a name, readable only
 * through getters.
 */
package pl.mivelio.alegratka.model;

import com.google.gson.annotations.SerializedName;

public class CategoryRecommended {

	@SerializedName("id")
	private Integer id;
	@SerializedName("nazwa")
	private String name;

	public Integer getId() {
		return this.id;
	}

	public String getName() {
		return this.name;
	}
}

/*
 * A city parsed from JSON with its id, name and region id; Serializable, so it can be carried in
 * an Intent extra or a Bundle.
 */
package pl.mivelio.alegratka.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class City implements Serializable {

	@SerializedName("id")
	private Integer id;
	@SerializedName("nazwa")
	private String name;
	@SerializedName("id_region")
	private Integer idRegion;

	public Integer getId() {
		return this.id;
	}

	public String getName() {
		return this.name;
	}

	public Integer getIdRegion() {
		return this.idRegion;
	}
}

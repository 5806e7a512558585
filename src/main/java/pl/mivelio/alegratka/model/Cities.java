/*
 * Response wrapper holding cities; when the list key is absent Gson keeps the initial empty list,
 * so getCities returns an empty list, not null.
 */
package pl.mivelio.alegratka.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Cities {

	@SerializedName("status")
	private String status;
	@SerializedName("error")
	private int error;
	@SerializedName("list")
	private List<City> cities = new ArrayList<City>();

	public List<City> getCities() {
		return this.cities;
	}
}

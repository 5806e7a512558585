/*
 * Response wrapper for regions; an absent list key keeps the initial empty list, so getRegions
 * returns an empty list, not null.
 */
package pl.mivelio.alegratka.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Regions {

	@SerializedName("status")
	private String status;
	@SerializedName("error")
	private int error;
	@SerializedName("list")
	private List<Region> regions = new ArrayList<Region>();

	public List<Region> getRegions() {
		return this.regions;
	}
}

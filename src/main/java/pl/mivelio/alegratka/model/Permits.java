/*
 * Gson wrapper for a permits response holding a status, an error code and the Permit list;
 * toString renders all three.
 */
package pl.mivelio.alegratka.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Permits {
	
	@SerializedName("status")
	public String status;
	
	@SerializedName("error")
	public int error;
	
	@SerializedName("list")
	public List<Permit> permits;
	
	@Override
	public String toString() {
		return "Permits [status=" + status + ", error=" + error + ", permits="
				+ permits + "]";
	}
	
}

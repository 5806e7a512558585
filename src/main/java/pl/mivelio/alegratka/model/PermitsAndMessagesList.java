/*
 * A response carrying two separate lists, text messages and permits, under their own keys; both
 * start empty, so an absent key yields an empty list.
 */
package pl.mivelio.alegratka.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class PermitsAndMessagesList {

	@SerializedName("status")
	private String status;
	@SerializedName("error")
	private int error;
	@SerializedName("komunikaty")
	private List<String> messages = new ArrayList<String>();
	@SerializedName("list")
	private List<Permit> permits = new ArrayList<Permit>();

	public List<String> getMessages() {
		return this.messages;
	}

	public List<Permit> getPermits() {
		return this.permits;
	}
}

/*
 * Response wrapper for messages; an absent list key keeps the initial empty list, so getMessages
 * returns an empty list, not null.
 */
package pl.mivelio.alegratka.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Messages {

	@SerializedName("status")
	private String status;
	@SerializedName("error")
	private int error;
	@SerializedName("list")
	private List<Message> messages = new ArrayList<Message>();

	public List<Message> getMessages() {
		return this.messages;
	}
}

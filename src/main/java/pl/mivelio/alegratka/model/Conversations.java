/*
 * Response wrapper for conversations; an absent list key keeps the initial empty list, so
 * getConversations returns an empty list, not null.
 */
package pl.mivelio.alegratka.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Conversations {

	@SerializedName("status")
	private String status;
	@SerializedName("error")
	private int error;
	@SerializedName("list")
	private List<Conversation> conversations = new ArrayList<Conversation>();

	public List<Conversation> getConversations() {
		return this.conversations;
	}
}

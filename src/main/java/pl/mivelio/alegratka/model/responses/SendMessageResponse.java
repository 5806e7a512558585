/*
 * Response to sending a message; getMessage returns the sent message parsed with Message's key
 * mapping.
 */
package pl.mivelio.alegratka.model.responses;

import com.google.gson.annotations.SerializedName;
import pl.mivelio.alegratka.model.Message;

public class SendMessageResponse {

	@SerializedName("status")
	private String status;
	@SerializedName("error")
	private int error;
	@SerializedName("wiadomosc")
	private Message message;

	public Message getMessage() {
		return this.message;
	}
}

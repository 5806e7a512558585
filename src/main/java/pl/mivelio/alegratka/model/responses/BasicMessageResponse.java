/*
 * Plain response of a status, an error code and a message text, all filled by Gson.
 */
package pl.mivelio.alegratka.model.responses;

import com.google.gson.annotations.SerializedName;

public class BasicMessageResponse {

	@SerializedName("status")
	private String status;
	@SerializedName("error")
	private int error;
	@SerializedName("message")
	private String message;
}

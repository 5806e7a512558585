/*
 * Gson fills these nested public fields from a push reply: an error code and status at the top,
 * then a message object whose "odpowiedz" key holds another status and a text.
 */
package pl.mivelio.alegratka.model.responses;

import com.google.gson.annotations.SerializedName;

public class PushResponse {
	@SerializedName("error")
	public int error;
	@SerializedName("status")
	public String status;
	@SerializedName("message")
	public PushStatus message;
	
	public class PushStatus {
		@SerializedName("status")
		public String status;
		@SerializedName("odpowiedz")
		public Response response;
		
		public class Response {
			@SerializedName("status")
			public String status;
			@SerializedName("odpowiedz")
			public String response;
		}
	}
}

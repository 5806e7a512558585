/*
 * Error response body with status, error code, message and a user id; only the user id has a
 * getter.
 */
package pl.mivelio.alegratka.model.responses;

import com.google.gson.annotations.SerializedName;

public class BasicErrorResponse {

	@SerializedName("status")
	private String status;
	@SerializedName("error")
	private int error;
	@SerializedName("message")
	private String message;
	@SerializedName("id_uzytkownik")
	private Integer userId;

	public Integer getUserId() {
		return this.userId;
	}
}

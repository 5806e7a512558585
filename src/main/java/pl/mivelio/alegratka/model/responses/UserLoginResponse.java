/*
 * Login response: status, error code, the user and the hash key exposed as the session string;
 * each getter returns null when its key is absent.
 */
package pl.mivelio.alegratka.model.responses;

import com.google.gson.annotations.SerializedName;
import pl.mivelio.alegratka.model.User;

public class UserLoginResponse {

	@SerializedName("status")
	private String status;
	@SerializedName("error")
	private int error;
	@SerializedName("uzytkownik")
	private User user;
	@SerializedName("hash")
	private String session;

	public User getUser() {
		return this.user;
	}

	public String getSession() {
		return this.session;
	}
}

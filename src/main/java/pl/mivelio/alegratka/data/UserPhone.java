/*
 * Holds a user's phone number and an attach flag, saved per user by SharedUserData as Gson JSON;
 * it is also Java Serializable.
 */
package pl.mivelio.alegratka.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UserPhone implements Serializable {

	@SerializedName("attach")
	private boolean attach;
	@SerializedName("phone")
	private String phone;

	/**
	 * Stores both values as given; a null phone is accepted.
	 */
	public UserPhone(String phone, boolean attach) {
		super();
		this.attach = attach;
		this.phone = phone;
	}
	
	public boolean isAttach() {
		return attach;
	}

	public void setAttach(boolean attach) {
		this.attach = attach;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}
}

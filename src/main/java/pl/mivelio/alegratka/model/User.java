/*
 * An account as returned in the login response: ids, e-mail, contact and full names, a social id,
 * birth date and gender as strings, and a code count. Serializable, so it can be stored or passed
 * as one object.
 */
package pl.mivelio.alegratka.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class User implements Serializable {

	@SerializedName("id_uzytkownik")
	private Integer userId;
	@SerializedName("email")
	private String email;
	@SerializedName("osoba_kontaktowa")
	private String contact;
	@SerializedName("imie_nazwisko")
	private String fullName;
	@SerializedName("facebook_id")
	private String facebookId;
	/**
	 * Birth date and gender stay raw strings; nothing here checks their format.
	 */
	@SerializedName("data_urodzenia")
	private String birthDate;
	@SerializedName("plec")
	private String gender;
	@SerializedName("ilosc_kodow")
	private Integer codeQuantity;

	public Integer getUserId() {
		return this.userId;
	}

	public String getEmail() {
		return this.email;
	}

	public String getContact() {
		return this.contact;
	}

	public String getFullName() {
		return this.fullName;
	}

	public String getFacebookId() {
		return this.facebookId;
	}

	public String getBirthDate() {
		return this.birthDate;
	}

	public String getGender() {
		return this.gender;
	}

	public Integer getCodeQuantity() {
		return this.codeQuantity;
	}

	/**
	 * The only setter, so the code count is the one value callers can change after parsing.
	 */
	public void setCodeQuantity(Integer codeQuantity) {
		this.codeQuantity = codeQuantity;
	}
}

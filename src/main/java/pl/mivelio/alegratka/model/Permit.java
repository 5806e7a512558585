/*
 * Gson model of one consent item: its id and text, whether it arrives checked, and whether it is
 * required.
 */
package pl.mivelio.alegratka.model;

import com.google.gson.annotations.SerializedName;

public class Permit {
	
	@SerializedName("id")
	public int id;
	@SerializedName("tresc")
	public String content;
	@SerializedName("czy_zaznaczona")
	public Boolean checked;
	@SerializedName("czy_wymagana")
	public Boolean required;
	
	/**
	 * Set to false by the constructor and kept apart from checked.
	 */
	public boolean permit;

	public Permit() {
		this.permit = false;
	}
	
	public Boolean getChecked() {
		return checked;
	}

	public void setChecked(Boolean checked) {
		this.checked = checked;
	}

	public Boolean getRequired() {
		return required;
	}

	public void setRequired(Boolean required) {
		this.required = required;
	}

}

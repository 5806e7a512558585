/*
 * Payload of a promotional push: texts, price as text, large and small image URLs, a main category
 * id and two buttons, each a title and URL pair. The JSON keys match the field names, and the
 * class is Serializable, so the whole object can travel in an Intent extra.
 */
package pl.mivelio.alegratka.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PushPromoAnnouncement implements Serializable {

	@SerializedName("title")
	private String title;
	@SerializedName("name")
	private String name;
	@SerializedName("content")
	private String content;
	@SerializedName("price")
	private String price;
	@SerializedName("imageLarge")
	private String imageLarge;
	@SerializedName("imageSmall")
	private String imageSmall;
	/**
	 * A primitive int, so a payload without this key gives 0 rather than null.
	 */
	@SerializedName("mainCategoryId")
	private int mainCategoryId;
	/**
	 * Each button is a title and URL pair; a payload without a pair leaves both of its values
	 * null.
	 */
	@SerializedName("buttonOneTitle")
	private String buttonOneTitle;
	@SerializedName("buttonOneUrl")
	private String buttonOneUrl;
	@SerializedName("buttonTwoTitle")
	private String buttonTwoTitle;
	@SerializedName("buttonTwoUrl")
	private String buttonTwoUrl;

	public String getTitle() {
		return this.title;
	}

	public String getName() {
		return this.name;
	}

	public String getContent() {
		return this.content;
	}

	public String getPrice() {
		return this.price;
	}

	public String getImageLarge() {
		return this.imageLarge;
	}

	public String getImageSmall() {
		return this.imageSmall;
	}

	public int getMainCategoryId() {
		return this.mainCategoryId;
	}

	public String getButtonOneTitle() {
		return this.buttonOneTitle;
	}

	public String getButtonOneUrl() {
		return this.buttonOneUrl;
	}

	public String getButtonTwoTitle() {
		return this.buttonTwoTitle;
	}

	public String getButtonTwoUrl() {
		return this.buttonTwoUrl;
	}
}

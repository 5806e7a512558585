/*
 * A single message with its conversation, announcement and author ids, the author's contact, the
 * text, the date and the details of the announcement it concerns.
 */
package pl.mivelio.alegratka.model;

import com.google.gson.annotations.SerializedName;

public class Message {

	@SerializedName("id_konwersacja")
	private Integer conversationId;
	@SerializedName("id_ogloszenie")
	private Integer announcementId;
	@SerializedName("id_autor")
	private Integer authorId;
	@SerializedName("autor")
	private String authorContact;
	@SerializedName("tresc")
	private String content;
	/**
	 * Kept as the raw string from the JSON; nothing here parses it into a date.
	 */
	@SerializedName("data")
	private String date;
	@SerializedName("tytul_ogloszenia")
	private String announcementTitle;
	/**
	 * Display-ready text, not a number, so it cannot be used for arithmetic or sorting by value.
	 */
	@SerializedName("cena_sformatowana")
	private String formattedPrice;
	@SerializedName("miniatura")
	private String thumbUrl;
	/**
	 * A nullable Integer like the other ids, so a missing key gives null rather than 0.
	 */
	@SerializedName("id_kategoria")
	private Integer announcementCategoryId;
	@SerializedName("telefon")
	private String phone;

	public Integer getConversationId() {
		return this.conversationId;
	}

	public Integer getAnnouncementId() {
		return this.announcementId;
	}

	public Integer getAuthorId() {
		return this.authorId;
	}

	public String getAuthorContact() {
		return this.authorContact;
	}

	public String getContent() {
		return this.content;
	}

	public String getDate() {
		return this.date;
	}

	public String getAnnouncementTitle() {
		return this.announcementTitle;
	}

	public String getFormattedPrice() {
		return this.formattedPrice;
	}

	public String getThumbUrl() {
		return this.thumbUrl;
	}

	public Integer getAnnouncementCategoryId() {
		return this.announcementCategoryId;
	}

	public String getPhone() {
		return this.phone;
	}
}

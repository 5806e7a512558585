/*
 * One conversation entry: conversation and announcement ids, the announcement's title, price text,
 * thumbnail URL and category, the recipient's phone, the latest message and the unread count,
 * filled by Gson and exposed through getters only.
 */
package pl.mivelio.alegratka.model;

import com.google.gson.annotations.SerializedName;

public class Conversation {

	@SerializedName("id_konwersacja")
	private Integer conversationId;
	@SerializedName("id_ogloszenie")
	private Integer announcementId;
	@SerializedName("tytul_ogloszenia")
	private String announcementTitle;
	@SerializedName("cena_sformatowana")
	private String price;
	@SerializedName("miniatura")
	private String thumbUrl;
	@SerializedName("id_kategoria")
	private Integer announcemenCategoryId;
	@SerializedName("telefon_odbiorcy")
	private String recipientPhone;
	/**
	 * A nested Message object, parsed with Message's own key mapping.
	 */
	@SerializedName("ostatnia_wiadomosc")
	private Message lastMessage;
	/**
	 * A primitive int, so a response without this key reads as 0 unread, while the missing Integer
	 * ids read as null.
	 */
	@SerializedName("nieprzeczytane")
	private int unreadCount;

	public Integer getConversationId() {
		return this.conversationId;
	}

	public Integer getAnnouncementId() {
		return this.announcementId;
	}

	public String getAnnouncementTitle() {
		return this.announcementTitle;
	}

	public String getPrice() {
		return this.price;
	}

	public String getThumbUrl() {
		return this.thumbUrl;
	}

	public Integer getAnnouncemenCategoryId() {
		return this.announcemenCategoryId;
	}

	public String getRecipientPhone() {
		return this.recipientPhone;
	}

	public Message getLastMessage() {
		return this.lastMessage;
	}

	public int getUnreadCount() {
		return this.unreadCount;
	}
}

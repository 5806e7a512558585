/*
 * Serializable snapshot of one announcement's details, filled field by field by
 * AnnouncementFragment's ask button and sent to ConversationActivity as the
 * "announcementConversation" intent extra. Serializable is what lets it travel as one extra.
 */
package pl.mivelio.alegratka.data;

import java.io.Serializable;

public class AnnouncementForConversation implements Serializable {

    private Integer announcementId;
    private Integer ownerId;
    /**
     * AnnouncementFragment leaves this null and passes conversation id 0 as a separate extra.
     */
    private Integer conversationId;
    private Integer categoryId;
    private String title;
    /**
     * Holds the price as already-formatted display text, not a number.
     */
    private String price;
    /**
     * Copied from the announcement's thumbnail URL, so it can be null when the announcement has no
     * thumbnail.
     */
    private String thumbUrl;
    /**
     * Copied as-is, so it may be null or empty when the announcement has no phone.
     */
    private String phone;
    /**
     * Filled from the announcement's contact person rather than from a user account.
     */
    private String username;

    public Integer getAnnouncementId() {
        return this.announcementId;
    }

    public void setAnnouncementId(Integer announcementId) {
        this.announcementId = announcementId;
    }

    public Integer getOwnerId() {
        return this.ownerId;
    }

    public void setOwnerId(Integer ownerId) {
        this.ownerId = ownerId;
    }

    public Integer getConversationId() {
        return this.conversationId;
    }

    public void setConversationId(Integer conversationId) {
        this.conversationId = conversationId;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPrice() {
        return this.price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getThumbUrl() {
        return this.thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public String getPhone() {
        return this.phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getUsername() {
        return this.username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setCategoryId(Integer categoryId) {
        this.categoryId = categoryId;
    }
}

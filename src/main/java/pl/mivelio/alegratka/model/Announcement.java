/*
 * Announcement as received from the API: Gson fills each field from the JSON key named in its
 * @SerializedName. Serializable lets it travel in fragment arguments and intents, as
 * AnnouncementFragment reads it from "announcement". Boxed fields stay null when a key is missing,
 * while the primitive coordinates, thumbnail sizes and clearId keep 0 or false.
 */
package pl.mivelio.alegratka.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Announcement implements Serializable {

	@SerializedName("id_ogloszenie")
	private Integer announcementId;
	/**
	 * AnnouncementFragment sends this key, not announcementId, in FavouriteSetRequest, while
	 * FavouritesController tracks favourites by announcementId.
	 */
	@SerializedName("klucz")
	private String announcementKey;
	/**
	 * Compared with the signed-in user's id to hide the ask button on the user's own announcement.
	 */
	@SerializedName("id_uzytkownik")
	private Integer userId;
	@SerializedName("tytul")
	private String name;
	@SerializedName("opis")
	private String description;
	/**
	 * Mapped to its main category to choose the page colour and icon.
	 */
	@SerializedName("id_kategoria")
	private Integer categoryId;
	@SerializedName("kategoria")
	private String categoryName;
	/**
	 * Numeric price; screens show formattedPrice instead.
	 */
	@SerializedName("cena")
	private Double price;
	@SerializedName("cena_sformatowana")
	private String formattedPrice;
	/**
	 * Null or empty hides AnnouncementFragment's call button.
	 */
	@SerializedName("telefon")
	private String phone;
	@SerializedName("gg")
	private String gg;
	@SerializedName("skype")
	private String skype;
	@SerializedName("email")
	private String email;
	/**
	 * Shown as the seller name and copied as the username of a conversation.
	 */
	@SerializedName("osoba_kontaktowa")
	private String contact;
	@SerializedName("id_region")
	private Integer regionId;
	@SerializedName("id_miejscowosc")
	private Integer cityId;
	@SerializedName("miejscowosc")
	private String cityName;
	@SerializedName("ulica")
	private String street;
	/**
	 * Primitive, so a missing key leaves 0 rather than null.
	 */
	@SerializedName("szerokosc_geograficzna")
	private double latitude;
	@SerializedName("dlugosc_geograficzna")
	private double longitude;
	@SerializedName("czy_nieuzywany")
	private Boolean used;
	@SerializedName("hodowla")
	private String farm;
	/**
	 * Fed to the photo pager; an empty result shows the no-photo placeholder.
	 */
	@SerializedName("zdjecia")
	private List<Photo> photos;
	@SerializedName("miniatura")
	private String thumbUrl;
	@SerializedName("miniatura_szerokosc")
	private int thumbWidth;
	@SerializedName("miniatura_wysokosc")
	private int thumbHeight;
	@SerializedName("wyroznienie")
	private Integer featurePoints;
	@SerializedName("odslony")
	private Integer visits;
	/**
	 * Kept as the raw string and turned into friendly text by StringDateTimeToFriendlyString.
	 */
	@SerializedName("data_dodania")
	private String dateAdded;
	@SerializedName("url")
	private String url;
	/**
	 * Its getter is shouldClearId; false when the key is missing.
	 */
	@SerializedName("clearId")
	private boolean clearId;

	public Integer getAnnouncementId() {
		return this.announcementId;
	}

	public void setAnnouncementId(Integer announcementId) {
		this.announcementId = announcementId;
	}

	public String getAnnouncementKey() {
		return this.announcementKey;
	}

	public Integer getUserId() {
		return this.userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Integer getCategoryId() {
		return this.categoryId;
	}

	public void setCategoryId(Integer categoryId) {
		this.categoryId = categoryId;
	}

	public String getCategoryName() {
		return this.categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public Double getPrice() {
		return this.price;
	}

	public void setPrice(Double price) {
		this.price = price;
	}

	public String getFormattedPrice() {
		return this.formattedPrice;
	}

	public String getPhone() {
		return this.phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getGg() {
		return this.gg;
	}

	public String getSkype() {
		return this.skype;
	}

	public String getEmail() {
		return this.email;
	}

	public String getContact() {
		return this.contact;
	}

	public Integer getRegionId() {
		return this.regionId;
	}

	public void setRegionId(Integer regionId) {
		this.regionId = regionId;
	}

	public Integer getCityId() {
		return this.cityId;
	}

	public void setCityId(Integer cityId) {
		this.cityId = cityId;
	}

	public String getCityName() {
		return this.cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public String getStreet() {
		return this.street;
	}

	public double getLatitude() {
		return this.latitude;
	}

	public double getLongitude() {
		return this.longitude;
	}

	public Boolean getUsed() {
		return this.used;
	}

	public String getFarm() {
		return this.farm;
	}

	public void setFarm(String farm) {
		this.farm = farm;
	}

	public List<Photo> getPhotos() {
		return this.photos;
	}

	public void setPhotos(List<Photo> photos) {
		this.photos = photos;
	}

	public String getThumbUrl() {
		return this.thumbUrl;
	}

	public int getThumbWidth() {
		return this.thumbWidth;
	}

	public int getThumbHeight() {
		return this.thumbHeight;
	}

	public Integer getFeaturePoints() {
		return this.featurePoints;
	}

	public void setFeaturePoints(Integer featurePoints) {
		this.featurePoints = featurePoints;
	}

	public Integer getVisits() {
		return this.visits;
	}

	public String getDateAdded() {
		return this.dateAdded;
	}

	public String getUrl() {
		return this.url;
	}

	public boolean shouldClearId() {
		return this.clearId;
	}

	public void setClearId(boolean clearId) {
		this.clearId = clearId;
	}
}

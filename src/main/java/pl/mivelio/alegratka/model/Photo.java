/*
 * Serializable photo entry holding medium and large image paths, the large image's height and
 * width, and an uploaded flag.
 */
package pl.mivelio.alegratka.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Photo implements Serializable {
	
	@SerializedName("numer")
	private Integer id;
	
	@SerializedName("srednie")
	private String smallPhoto;
	
	@SerializedName("duze")
	private String bigPhoto;
	
	@SerializedName("duze_wysokosc")
	private Integer bigPhotoHeight;
	
	@SerializedName("duze_szerokosc")
	private Integer bigPhotoWidth;
	
	/**
	 * Defaults to true when the JSON omits the key, because Gson builds the object through its
	 * default constructor; isSaved reads this flag.
	 */
	@SerializedName("uploaded")
	private boolean uploaded = true; // default true
	
	public String getBigPhoto() {
		return this.bigPhoto;
	}
	
	public void setBigPhoto(String bigPhoto) {
		this.bigPhoto = bigPhoto;
	}
	
	public String getBigPhotoForSending() {
		return this.bigPhoto.replace("file://", "");
	}
	
	public Integer getBigPhotoHeight() {
		return this.bigPhotoHeight;
	}

	public void setBigPhotoHeight(Integer bigPhotoHeight) {
		this.bigPhotoHeight = bigPhotoHeight;
	}
	
	public Integer getBigPhotoWidth() {
		return this.bigPhotoWidth;
	}

	public void setBigPhotoWidth(Integer bigPhotoWidth) {
		this.bigPhotoWidth = bigPhotoWidth;
	}

	public Integer getId() {
		return this.id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getSmallPhoto() {
		return this.smallPhoto;
	}

	public void setSmallPhoto(String smallPhoto) {
		this.smallPhoto = smallPhoto;
	}
	
	public boolean isSaved() {
		return this.uploaded;
	}
	
	public void setUploaded(boolean uploaded) {
		this.uploaded = uploaded;
	}
	
	
}

/*
 * Turns an Announcement into a multipart form, adding only the fields that have a value, posts it
 * to "ogloszenie/szkic/", and returns the JSON reply parsed into AnnouncementSketchResponse.
 * Title, description and street pass through StringHelpers.convertEncoding. Phone, gg, skype and
 * email are sent as they are, and numbers and flags go through String.valueOf. Each field has its
 * own test for "no value": null for most, null or not positive for region and city, exactly 0 for
 * the coordinates, and null or zero length for the description.
 */
package pl.mivelio.alegratka.requests;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

import pl.mivelio.alegratka.consts.ApplicationConst;
import pl.mivelio.alegratka.model.Announcement;
import pl.mivelio.alegratka.model.responses.AnnouncementSketchResponse;
import pl.mivelio.alegratka.restutils.Headers;
import pl.mivelio.alegratka.utils.StringHelpers;

public class AnnouncementSketchSaveRequest extends SpringAndroidSpiceRequest<AnnouncementSketchResponse> {

	/**
	 * Read only inside loadDataFromNetwork, so changes made to it before the request runs are
	 * included in the form.
	 */
	private Announcement announcement	= null;
	
	public AnnouncementSketchSaveRequest(Announcement announcement) {
		super(AnnouncementSketchResponse.class);
		this.announcement = announcement;
	}

	@Override
	public AnnouncementSketchResponse loadDataFromNetwork() throws Exception {
		
		HttpHeaders httpHeaders = Headers.getHeadersWithAuthorization();
		httpHeaders.setContentType(MediaType.MULTIPART_FORM_DATA);
		MultiValueMap<String, Object> body = new LinkedMultiValueMap<String, Object>();

		// The user id is added even if it is null, in which case it is sent as the text "null".
		body.add("id_uzytkownik", String.valueOf(announcement.getUserId()));

		// The id is sent only when it is set and shouldClearId() is false. For example, id 42 with
		// shouldClearId true sends no "id_ogloszenie" at all.
		if ((announcement.getAnnouncementId() != null) && (!announcement.shouldClearId())) {
			body.add("id_ogloszenie", String.valueOf(announcement.getAnnouncementId()));
		}
		// getName() must not return null here, because its length is read without a check. An
		// empty name simply omits "tytul".
		if (announcement.getName().length() > 0) {
			body.add("tytul", StringHelpers.convertEncoding(announcement.getName()));
		}
		// A null description and an empty description are both left out.
		if ((announcement.getDescription() != null) && (announcement.getDescription().length() > 0)) {
			body.add("opis", StringHelpers.convertEncoding(announcement.getDescription()));
		}
		if (announcement.getCategoryId() != null) {
			body.add("id_kategoria", String.valueOf(announcement.getCategoryId()));
		}
		if (announcement.getPrice() != null) {
			body.add("cena", String.valueOf(announcement.getPrice()));
		}
		// These contact fields are left out only when null, so an empty string is still sent as an
		// empty part.
		if (announcement.getPhone() != null) {
			body.add("telefon", announcement.getPhone());
		}
		if (announcement.getGg() != null) {
			body.add("gg", announcement.getGg());
		}
		if (announcement.getSkype() != null) {
			body.add("skype", announcement.getSkype());
		}
		if (announcement.getEmail() != null) {
			body.add("email", announcement.getEmail());
		}
		// Region 0 or below is treated as unset and omitted. City below follows the same rule.
		if ((announcement.getRegionId() != null) && (announcement.getRegionId() > 0)) {
			body.add("id_region", String.valueOf(announcement.getRegionId()));
		}
		if ((announcement.getCityId() != null) && (announcement.getCityId() > 0)) {
			body.add("id_miejscowosc", String.valueOf(announcement.getCityId()));
		}
		if (announcement.getStreet() != null) {
			body.add("ulica", StringHelpers.convertEncoding(announcement.getStreet()));
		}
		// A coordinate exactly equal to 0 is omitted. For example, latitude 52.23 is sent as
		// "52.23", while 0 adds no part.
		if (announcement.getLatitude() != 0) {
			body.add("szerokosc_geograficzna", String.valueOf(announcement.getLatitude()));
		}
		if (announcement.getLongitude() != 0) {
			body.add("dlugosc_geograficzna", String.valueOf(announcement.getLongitude()));
		}
		// Used and farm are sent as their String.valueOf text, and only when non-null.
		if (announcement.getUsed() != null) {
			body.add("czy_nieuzywany", String.valueOf(announcement.getUsed()));
		}
		if (announcement.getFarm() != null) {
			body.add("hodowla", String.valueOf(announcement.getFarm()));
		}
		
		HttpEntity<Object> requestEntity = new HttpEntity<Object>(body, httpHeaders);
		
		String url = ApplicationConst.getApiUrl().concat("ogloszenie/szkic/");
		
		RestTemplate restTemplate = getRestTemplate();
		// Gson parses the JSON reply, and the form converter writes the multipart body.
		restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());
		restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
		ResponseEntity<AnnouncementSketchResponse> exchange = restTemplate.exchange(
				url, HttpMethod.POST, requestEntity, AnnouncementSketchResponse.class
				);
		
		// Returns the parsed sketch reply, or null if the response had no body.
		return exchange.getBody();
	}
}

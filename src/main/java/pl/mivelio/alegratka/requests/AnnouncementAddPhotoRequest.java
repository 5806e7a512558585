/*
 * Uploads one image file for an announcement as a multipart POST to "ogloszenie/dodaj_zdjecie/".
 * The text parts are the user and announcement ids, and the file part is "zdjecie". The reply is
 * parsed from JSON into AnnouncementAddPhotoResponse. The file path is stored by the constructor
 * and only opened when RoboSpice runs loadDataFromNetwork.
 */
package pl.mivelio.alegratka.requests;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import org.springframework.core.io.FileSystemResource;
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
import pl.mivelio.alegratka.model.responses.AnnouncementAddPhotoResponse;
import pl.mivelio.alegratka.restutils.Headers;

public class AnnouncementAddPhotoRequest extends SpringAndroidSpiceRequest<AnnouncementAddPhotoResponse> {

	Integer userId = null;
	Integer announcementId = null;
	/**
	 * A local file path. It is read only when the request body is written, not when this request
	 * is built.
	 */
	String photoPath = null;
	
	public AnnouncementAddPhotoRequest(Integer userId, Integer announcementId, String path) {
		super(AnnouncementAddPhotoResponse.class);
		this.userId = userId;
		this.announcementId = announcementId;
		this.photoPath = path;
	}
	
	@Override
	public AnnouncementAddPhotoResponse loadDataFromNetwork() throws Exception {
		HttpHeaders httpHeaders = Headers.getHeadersWithAuthorization();
		httpHeaders.setContentType(MediaType.MULTIPART_FORM_DATA);
		// The value type is Object so that string fields and the file resource can share one
		// multipart body.
		MultiValueMap<String, Object> body = new LinkedMultiValueMap<String, Object>();
		
		// A null id here would be sent as the text "null".
		body.add("id_uzytkownik", String.valueOf(userId));
		body.add("id_ogloszenie", String.valueOf(announcementId));
		
		// FileSystemResource rejects a null path with an exception, so this method fails before
		// any network call. A path to a missing file fails later, while the body is being written.
		body.add("zdjecie", new FileSystemResource(photoPath));
		
		HttpEntity<Object> requestEntity = new HttpEntity<Object>(body, httpHeaders);
		String url = ApplicationConst.getApiUrl().concat("ogloszenie/dodaj_zdjecie/");
		
		RestTemplate restTemplate = getRestTemplate();
		// The form converter writes the file resource as a file part, and Gson parses the JSON
		// reply.
		restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());
		restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
		ResponseEntity<AnnouncementAddPhotoResponse> exchange = restTemplate.exchange(
				url, HttpMethod.POST, requestEntity, AnnouncementAddPhotoResponse.class);
		
		// Returns the parsed reply, or null if the response had no body.
		return exchange.getBody();
	}

}

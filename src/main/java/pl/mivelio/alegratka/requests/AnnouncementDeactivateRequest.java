/*
 * Posts a multipart form with the user and announcement ids to "ogloszenie/dezaktywuj/" and
 * returns the JSON reply parsed into BasicMessageResponse. Headers come from
 * Headers.getHeadersWithAuthorization, with the content type set to multipart. The constructor
 * keeps the two ids, and the call happens in loadDataFromNetwork under RoboSpice.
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
import pl.mivelio.alegratka.model.responses.BasicMessageResponse;
import pl.mivelio.alegratka.restutils.Headers;

public class AnnouncementDeactivateRequest extends SpringAndroidSpiceRequest<BasicMessageResponse> {

	/**
	 * A null id goes into the form as the text "null", because String.valueOf is applied to the
	 * boxed Integer.
	 */
	Integer userId = null;
	Integer announcementId = null;
	
	public AnnouncementDeactivateRequest(Integer userId, Integer announcementId) {
		super(BasicMessageResponse.class);
		this.userId = userId;
		this.announcementId = announcementId;
	}
	
	@Override
	public BasicMessageResponse loadDataFromNetwork() throws Exception {
		HttpHeaders httpHeaders = Headers.getHeadersWithAuthorization();
		// The multipart type tells FormHttpMessageConverter to write each map entry as a separate
		// part.
		httpHeaders.setContentType(MediaType.MULTIPART_FORM_DATA);
		MultiValueMap<String, Object> body = new LinkedMultiValueMap<String, Object>();
		
		body.add("id_uzytkownik", String.valueOf(userId));
		body.add("id_ogloszenie", String.valueOf(announcementId));
		
		HttpEntity<Object> requestEntity = new HttpEntity<Object>(body, httpHeaders);
		String url = ApplicationConst.getApiUrl().concat("ogloszenie/dezaktywuj/");
		
		RestTemplate restTemplate = getRestTemplate();
		// Gson parses the reply, and the form converter writes the outgoing multipart body.
		restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());
		restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
		ResponseEntity<BasicMessageResponse> exchange = restTemplate.exchange(
				url, HttpMethod.POST, requestEntity, BasicMessageResponse.class
				);
		
		// Returns the parsed reply, or null if the server sends no body.
		return exchange.getBody();
	}

}

/*
 * Registers and unregisters a device for push messages with the API's push service. One lazily
 * created instance owns a RestTemplate that writes form bodies and reads JSON replies with Gson.
 * Each call starts from the authorized headers in Headers and switches them to a form-encoded body
 * with identity encoding. It then posts the fields to a path appended to ApplicationConst's API
 * base URL and returns the parsed PushResponse body.
 */
package pl.mivelio.alegratka.restutils;

import android.util.Log;

import org.springframework.http.ContentCodingType;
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
import pl.mivelio.alegratka.model.responses.PushResponse;

public class PushRestService {
	
	public static final int timeout = 1000 * 60; // 60 sec.
	private static PushRestService instance = null;
	private RestTemplate restTemplate = null;
	
	/**
	 * Gson is added so JSON replies can be read into PushResponse, and the form converter writes
	 * the MultiValueMap request bodies.
	 */
	private PushRestService() {
		restTemplate = new RestTemplate();
		restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());
		restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
	}
	
	/**
	 * The instance is created on first use, and later calls reuse it together with its
	 * RestTemplate.
	 */
	public static PushRestService getInstance() {
		if (instance == null) {
			instance = new PushRestService();
		}
		return instance;
	}
	
	public PushResponse pushUnregister(Integer userId, String regId, String udid, String platform) {

		HttpHeaders httpHeaders = Headers.getHeadersWithAuthorization();
		httpHeaders.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
		// Identity asks the server for an uncompressed reply.
		httpHeaders.setAcceptEncoding(ContentCodingType.IDENTITY);
		
		MultiValueMap<String, String> body = new LinkedMultiValueMap<String, String>();
		body.add("id_uzytkownik", String.valueOf(userId));
		body.add("token", regId);
		// Here udid is the optional field and is left out when null; user id, token, platform and
		// project are always sent.
		if(udid != null){
		    body.add("udid", udid);
		}
		body.add("platforma",platform);
		body.add("projekt", "GRATKA");
		
		HttpEntity<Object> requestEntity = new HttpEntity<Object>(body, httpHeaders);
		
	    String url = ApplicationConst.getApiUrl().concat("pushservice/odrejestruj_urzadzenie/");
		// Error statuses are raised by exchange as exceptions, so only successful replies reach
		// the return.
		ResponseEntity<PushResponse> responseEntity = restTemplate.exchange(url, HttpMethod.POST, requestEntity,
				PushResponse.class);
		
		return responseEntity.getBody();
	}

	public PushResponse pushRegister(Integer userId, String regId, String udid, String platform) {

		Log.i("MMRestService", "REST: registering device " + regId);
		HttpHeaders httpHeaders = Headers.getHeadersWithAuthorization();
		httpHeaders.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
		httpHeaders.setAcceptEncoding(ContentCodingType.IDENTITY);
		
		MultiValueMap<String, String> body = new LinkedMultiValueMap<String, String>();

		// Unlike unregistering, the user id is the optional field here, and udid is always added.
		if(userId != null) body.add("id_uzytkownik", String.valueOf(userId));
		body.add("token", regId);
		body.add("udid", udid);
		body.add("platforma", platform);
		body.add("projekt", "GRATKA");
		
		HttpEntity<Object> requestEntity = new HttpEntity<Object>(body, httpHeaders);
		
		String url = ApplicationConst.getApiUrl().concat("pushservice/zarejestruj_urzadzenie/");
		ResponseEntity<PushResponse> responseEntity = restTemplate.exchange(url, HttpMethod.POST, requestEntity,
				PushResponse.class);
		
		return responseEntity.getBody();
	}

}

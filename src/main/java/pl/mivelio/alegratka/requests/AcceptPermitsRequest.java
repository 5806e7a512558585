/*
 * Sends a multipart POST to "uzytkownik/zaakceptuj_zgody/" with the user id and a "zgoda_<id>"="1"
 * field for each granted permit, then returns the JSON reply parsed into BasicMessageResponse. The
 * constructor only stores its inputs. RoboSpice later calls loadDataFromNetwork on its worker
 * thread.
 */
package pl.mivelio.alegratka.requests;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.util.List;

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
import pl.mivelio.alegratka.model.Permit;
import pl.mivelio.alegratka.model.responses.BasicMessageResponse;
import pl.mivelio.alegratka.restutils.Headers;

public class AcceptPermitsRequest extends SpringAndroidSpiceRequest<BasicMessageResponse> {

	/**
	 * Must be non-null when the request runs, because the loop reads it without a check. An empty
	 * list still sends the user id and "zgoda_101".
	 */
	List<Permit> permits = null;
	int userId = 0;
	
	public AcceptPermitsRequest(List<Permit> permits, int userId) {
		super(BasicMessageResponse.class);
		this.permits = permits;
		this.userId = userId;
	}

	@Override
	public BasicMessageResponse loadDataFromNetwork() throws Exception {
		HttpHeaders httpHeaders = Headers.getHeadersWithAuthorization();
		httpHeaders.setContentType(MediaType.MULTIPART_FORM_DATA);
		// Only text values go into this body, so the map is typed String to String.
		MultiValueMap<String, String> body = new LinkedMultiValueMap<String, String>();
		
		body.add("id_uzytkownik", String.valueOf(userId));
		// Added before the loop and whatever the list holds. If the list also has a granted permit
		// with id 101, add appends a second "zgoda_101" part.
		body.add("zgoda_101", "1");
		// Only permits flagged true add a field. For example, permit 3 true and permit 7 false
		// give "zgoda_3"="1", and nothing at all is sent for 7.
		for (Permit p : permits) {
			if (p.permit) {
				body.add("zgoda_" + p.id, "1");
			}
		}
		
		HttpEntity<Object> requestEntity = new HttpEntity<Object>(body, httpHeaders);
		String url = ApplicationConst.getApiUrl().concat("uzytkownik/zaakceptuj_zgody/");
		
		RestTemplate restTemplate = getRestTemplate();
		// Gson reads the JSON reply. The form converter writes the map as multipart parts,
		// matching the content type set above.
		restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());
		restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
		ResponseEntity<BasicMessageResponse> exchange = restTemplate.exchange(
				url, HttpMethod.POST, requestEntity, BasicMessageResponse.class
				);
		
		return exchange.getBody();
	}

}

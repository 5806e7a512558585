/*
 * Fetches one page of announcements for a user and category with an authorized GET. The three
 * values are filled into a URL template, and the reply is converted into Announcements. No
 * converters are added here, so parsing relies on those already on the RestTemplate that RoboSpice
 * provides.
 */
package pl.mivelio.alegratka.requests;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.util.HashMap;
import java.util.Map;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

import pl.mivelio.alegratka.consts.ApplicationConst;
import pl.mivelio.alegratka.model.Announcements;
import pl.mivelio.alegratka.restutils.Headers;

public class AnnouncementsAlegratkaRequest extends SpringAndroidSpiceRequest<Announcements> {

	/**
	 * The constructor overwrites every field, so these initial values never reach the URL.
	 */
	private int page = 1;
	private int categoryId = 1;
	private int userId;
	
	public AnnouncementsAlegratkaRequest(int page, int userId, int category) {
		super(Announcements.class);
		this.page = page;
		this.userId = userId;
		this.categoryId = category;
	}

	@Override
	public Announcements loadDataFromNetwork() throws Exception {
		
		HttpHeaders httpHeaders = Headers.getHeadersWithAuthorization();
        // The entity holds only headers, because this GET has no body.
        HttpEntity<Object> requestEntity = new HttpEntity<Object>(httpHeaders);
        
        Map<String, String> urlVariables = new HashMap<String, String>();
        // RestTemplate replaces each {name} with the map entry of the same name. For example, page
        // 2, user 15 and category 3 give "…?var=u,15,k,3,s,2".
        String url = ApplicationConst.getApiUrl()
                .concat("ogloszenie/pobierz/?var=u,{id_uzytkownik},k,{id_kategoria},s,{strona}");
        urlVariables.put("strona", String.valueOf(page));
        urlVariables.put("id_uzytkownik", String.valueOf(userId));
        urlVariables.put("id_kategoria", String.valueOf(categoryId));
        urlVariables.put("strona", String.valueOf(page));
                
        ResponseEntity<Announcements> exchange = getRestTemplate().exchange(url, HttpMethod.GET, requestEntity, Announcements.class, urlVariables);
		return exchange.getBody();
	}

}

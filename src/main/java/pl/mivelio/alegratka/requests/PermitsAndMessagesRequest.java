/*
 * Loads a PermitsAndMessagesList for one user with an authorized GET to slownik/pobierz_zgody/.
 * The user id fills the {id_uzytkownik} placeholder. RoboSpice calls loadDataFromNetwork, which
 * builds the headers, expands the URL and returns the parsed body.
 */
package pl.mivelio.alegratka.requests;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.util.HashMap;
import java.util.Map;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

import pl.mivelio.alegratka.consts.ApplicationConst;
import pl.mivelio.alegratka.model.PermitsAndMessagesList;
import pl.mivelio.alegratka.restutils.Headers;

public class PermitsAndMessagesRequest extends SpringAndroidSpiceRequest<PermitsAndMessagesList> {

  int userId = 0;

  public PermitsAndMessagesRequest(int userId) {
    super(PermitsAndMessagesList.class);

    this.userId = userId;
  }

  @Override
  public PermitsAndMessagesList loadDataFromNetwork() throws Exception {

    HttpHeaders headers = Headers.getHeadersWithAuthorization();
    MediaType contentType = MediaType.MULTIPART_FORM_DATA;
    headers.setContentType(contentType);

    HttpEntity<Object> requestEntity = new HttpEntity<Object>(headers);

    Map<String, String> urlVariables = new HashMap<String, String>();
    // A user id of 12 gives a URL ending in ?var=u,12.
    urlVariables.put("id_uzytkownik", String.valueOf(this.userId));

    String apiUrl = ApplicationConst.getApiUrl().concat("slownik/pobierz_zgody/?var=u,{id_uzytkownik}");

    // RestTemplate replaces {id_uzytkownik} with the value from the map. The GET carries only
    // headers and has no body.
    ResponseEntity<PermitsAndMessagesList> response = getRestTemplate().exchange(apiUrl,
        HttpMethod.GET,
        requestEntity,
        PermitsAndMessagesList.class,
        urlVariables);

    return response.getBody();

  }
}

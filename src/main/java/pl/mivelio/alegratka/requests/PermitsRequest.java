/*
 * Fetches Permits from slownik/pobierz_zgody/ without a user id, unlike the per-user request that
 * calls the same path with a var query. RoboSpice runs loadDataFromNetwork in the background and
 * hands back the parsed body.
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
import pl.mivelio.alegratka.model.Permits;
import pl.mivelio.alegratka.restutils.Headers;

public class PermitsRequest extends SpringAndroidSpiceRequest<Permits> {

  public PermitsRequest() {
    super(Permits.class);
  }

  @Override
  public Permits loadDataFromNetwork() throws Exception {

    HttpHeaders headers = Headers.getHeadersWithAuthorization();
    MediaType contentType = MediaType.MULTIPART_FORM_DATA;
    headers.setContentType(contentType);

    HttpEntity<Object> requestEntity = new HttpEntity<Object>(headers);

    // The map stays empty because this URL has no placeholders. It is passed only to fit the
    // exchange overload that takes URI variables.
    Map<String, String> urlVariables = new HashMap<String, String>();

    String apiUrl = ApplicationConst.getApiUrl().concat("slownik/pobierz_zgody/");

    ResponseEntity<Permits> response = getRestTemplate().exchange(apiUrl,
        HttpMethod.GET,
        requestEntity,
        Permits.class,
        urlVariables);

    return response.getBody();

  }
}

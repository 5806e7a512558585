/*
 * Unregisters a device token by POSTing the same four-field multipart form as registration to
 * pushservice/odrejestruj_urzadzenie/ and returning the parsed PushResponse. The two stored
 * values, user id and token, are the only inputs that change between calls.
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

import pl.mivelio.alegratka.consts.ApplicationConst;
import pl.mivelio.alegratka.model.responses.PushResponse;
import pl.mivelio.alegratka.restutils.Headers;

public class PushUnregisterRequest extends SpringAndroidSpiceRequest<PushResponse> {

  Integer userId = null;
  String token = null;

  public PushUnregisterRequest(Integer userId, String token) {
    super(PushResponse.class);

    this.userId = userId;
    this.token = token;
    this.userId = userId;
  }

  @Override
  public PushResponse loadDataFromNetwork() throws Exception {

    HttpHeaders headers = Headers.getHeadersWithAuthorization();
    MediaType contentType = MediaType.MULTIPART_FORM_DATA;
    headers.setContentType(contentType);

    MultiValueMap<String, Object> data = new LinkedMultiValueMap<String, Object>();

    // userId goes through String.valueOf, so a null id is sent as the text null. platforma and
    // projekt are constants.
    data.add("id_uzytkownik", String.valueOf(userId));
    data.add("token", this.token);
    data.add("platforma", "ANDROID");
    data.add("projekt", "GRATKA");

    HttpEntity<Object> requestEntity = new HttpEntity<Object>(data, headers);

    String apiUrl = ApplicationConst.getApiUrl().concat("pushservice/odrejestruj_urzadzenie/");

    // Add the Gson message converter
    getRestTemplate().getMessageConverters().add(new GsonHttpMessageConverter());
    // These converters must be on the template before exchange runs. The form converter writes the
    // body as multipart to match the header, and Gson maps the reply to a PushResponse.
    getRestTemplate().getMessageConverters().add(new FormHttpMessageConverter());

    // This overload takes no URI variables because the path has no placeholders.
    ResponseEntity<PushResponse> response = getRestTemplate().exchange(apiUrl,
        HttpMethod.POST,
        requestEntity,
        PushResponse.class);

    return response.getBody();

  }
}

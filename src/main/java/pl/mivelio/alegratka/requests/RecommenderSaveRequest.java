/*
 * Saves a udid and announcement id pair by POSTing a multipart form to rekomender/zapisz/ and
 * returns the server's BasicMessageResponse. The constructor keeps both values.
 * loadDataFromNetwork turns them into form fields, registers converters and sends the request.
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
import pl.mivelio.alegratka.model.responses.BasicMessageResponse;
import pl.mivelio.alegratka.restutils.Headers;

public class RecommenderSaveRequest extends SpringAndroidSpiceRequest<BasicMessageResponse> {

  private String udid = null;
  private Integer announcementId = null;

  public RecommenderSaveRequest(String udid, Integer id_ogloszenie) {
    super(BasicMessageResponse.class);

    this.udid = udid;
    this.announcementId = id_ogloszenie;
  }

  @Override
  public BasicMessageResponse loadDataFromNetwork() throws Exception {

    HttpHeaders headers = Headers.getHeadersWithAuthorization();
    MediaType contentType = MediaType.MULTIPART_FORM_DATA;
    headers.setContentType(contentType);

    // This map holds String values, so the id is converted first. An announcement id of 42 is sent
    // as 42, and a null one as the text null.
    MultiValueMap<String, String> data = new LinkedMultiValueMap<String, String>();

    data.add("udid", this.udid);
    data.add("id_ogloszenie", String.valueOf(announcementId));

    HttpEntity<Object> requestEntity = new HttpEntity<Object>(data, headers);

    String apiUrl = ApplicationConst.getApiUrl().concat("rekomender/zapisz/");

    // Add the Gson message converter
    getRestTemplate().getMessageConverters().add(new GsonHttpMessageConverter());
    // The form converter writes the two fields as multipart/form-data, as the content type above
    // requires. Gson reads the reply into a BasicMessageResponse.
    getRestTemplate().getMessageConverters().add(new FormHttpMessageConverter());

    ResponseEntity<BasicMessageResponse> response = getRestTemplate().exchange(apiUrl,
        HttpMethod.POST,
        requestEntity,
        BasicMessageResponse.class);

    // Only the body is returned; the status and headers are dropped.
    return response.getBody();

  }
}

/*
 * Registers a user account by POSTing a multipart form to uzytkownik/zarejestruj/ and returns the
 * UserLoginResponse. The constructor captures the permits, the credentials and optional profile
 * data. loadDataFromNetwork decides which fields to send, adds one field per granted permit and
 * posts the form.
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
import pl.mivelio.alegratka.model.Permit;
import pl.mivelio.alegratka.model.Permits;
import pl.mivelio.alegratka.model.responses.UserLoginResponse;
import pl.mivelio.alegratka.restutils.Headers;
import pl.mivelio.alegratka.utils.StringHelpers;

public class RegisterRequest extends SpringAndroidSpiceRequest<UserLoginResponse> {

  Permits permits = null;

  String email = null;
  String password = null;
  String facebookId = null;
  String contact = null;
  String gender = null;
  String birthDate = null;
  String accessToken = null;

  /**
   * Note the argument order: birthDate comes before gender, although the fields are declared the
   * other way round.
   */
  public RegisterRequest(Permits permits, String email, String password, String facebookId, String contact, String birthDate, String gender, String accessToken) {
    super(UserLoginResponse.class);

    this.permits = permits;
    this.email = email;
    this.password = password;
    this.facebookId = facebookId;
    this.contact = contact;
    this.gender = gender;
    this.birthDate = birthDate;
    this.accessToken = accessToken;
  }

  @Override
  public UserLoginResponse loadDataFromNetwork() throws Exception {

    HttpHeaders headers = Headers.getHeadersWithAuthorization();
    MediaType contentType = MediaType.MULTIPART_FORM_DATA;
    headers.setContentType(contentType);

    MultiValueMap<String, Object> data = new LinkedMultiValueMap<String, Object>();

    // uat is sent only when an access token is given. email and haslo are always added, even when
    // null, while plec and data_urodzenia are left out when null.
    if (this.accessToken != null) {
      data.add("uat", this.accessToken);
    }

    data.add("email", this.email);
    data.add("haslo", this.password);
    data.add("osoba_kontaktowa", StringHelpers.convertEncoding(this.contact));

    if (this.gender != null) {
      data.add("plec", this.gender);
    }

    if (this.birthDate != null) {
      data.add("data_urodzenia", this.birthDate);
    }

    // permits must not be null, or this loop throws NullPointerException. Only permits flagged
    // true are sent, each as zgoda_ plus its id with the value 1. For example, a granted permit
    // with id 3 adds zgoda_3=1, and refused permits are left out.
    for (Permit p : this.permits.permits) {
      if (p.permit) {
        data.add("zgoda_" + p.id, "1");
      }
    }

    HttpEntity<Object> requestEntity = new HttpEntity<Object>(data, headers);

    String apiUrl = ApplicationConst.getApiUrl().concat("uzytkownik/zarejestruj/");

    // Add the Gson message converter
    getRestTemplate().getMessageConverters().add(new GsonHttpMessageConverter());
    // The form converter writes the map as multipart/form-data to match the header. Gson reads the
    // reply into a UserLoginResponse.
    getRestTemplate().getMessageConverters().add(new FormHttpMessageConverter());

    ResponseEntity<UserLoginResponse> response = getRestTemplate().exchange(apiUrl,
        HttpMethod.POST,
        requestEntity,
        UserLoginResponse.class);

    return response.getBody();
  }
}

/*
 * Logs a user in by POSTing a multipart form to 'uzytkownik/zaloguj/' and returns the parsed
 * UserLoginResponse. A non-null access token takes priority and is sent alone as 'uat'. Otherwise
 * the email and password are sent.
 */
package pl.mivelio.alegratka.requests;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import pl.mivelio.alegratka.consts.ApplicationConst;
import pl.mivelio.alegratka.model.responses.UserLoginResponse;
import pl.mivelio.alegratka.restutils.Headers;

public class LoginRequest extends SpringAndroidSpiceRequest<UserLoginResponse> {

    String email = null;
    String password = null;
    String facebookId = null;
    String accessToken = null;


    public LoginRequest(String email, String password, String facebookId, String accessToken) {
        super(UserLoginResponse.class);

        this.email = email;
        this.password = password;
        this.facebookId = facebookId;
        this.accessToken = accessToken;
    }

    @Override
    public UserLoginResponse loadDataFromNetwork() throws Exception {

        HttpHeaders httpHeaders = Headers.getHeadersWithAuthorization();
        httpHeaders.setContentType(MediaType.MULTIPART_FORM_DATA);

        // The body is typed String-to-String here, unlike the Object-valued maps in the other POST
        // requests. It is still a MultiValueMap, so the form converter writes it as form parts.
        MultiValueMap<String, String> body = new LinkedMultiValueMap<String, String>();

        // For example, with accessToken "abc" and an email also set, only 'uat' is posted and the
        // email and password are ignored. With accessToken null, both 'email' and 'haslo' are
        // added even if they are null.
        if (accessToken != null) {
            body.add("uat", accessToken);
        } else {
            body.add("email", email);
            body.add("haslo", password);
        }

        HttpEntity<Object> requestEntity = new HttpEntity<Object>(body, httpHeaders);

        String url = ApplicationConst.getApiUrl().concat("uzytkownik/zaloguj/");

        // The converters are registered before exchange so the form body can be written as
        // multipart and the JSON reply read into UserLoginResponse.
        getRestTemplate().getMessageConverters().add(new GsonHttpMessageConverter());
        getRestTemplate().getMessageConverters().add(new FormHttpMessageConverter());

        return getRestTemplate().exchange(url, HttpMethod.POST, requestEntity, UserLoginResponse.class).getBody();
    }
}

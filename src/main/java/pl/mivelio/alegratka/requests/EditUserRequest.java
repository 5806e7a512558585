/*
 * Updates a user's email and contact person by POSTing a multipart form to 'uzytkownik/edytuj/',
 * and returns the UserLoginResponse the server sends back. Only fields passed as non-null are
 * included, so a caller can change one without touching the other. The user id is always sent.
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
import pl.mivelio.alegratka.utils.StringHelpers;

public class EditUserRequest extends SpringAndroidSpiceRequest<UserLoginResponse> {
    String email = null;
    String contact = null;
    Integer userId = null;

    public EditUserRequest(Integer userId, String email, String contact) {
        super(UserLoginResponse.class);

        this.userId = userId;
        this.email = email;
        this.contact = contact;

    }

    @Override
    public UserLoginResponse loadDataFromNetwork() throws Exception {

        HttpHeaders httpHeaders = Headers.getHeadersWithAuthorization();
        httpHeaders.setContentType(MediaType.MULTIPART_FORM_DATA);

        MultiValueMap<String, Object> body = new LinkedMultiValueMap<String, Object>();

        if (email != null) {
            body.add("email", email);
        }

        if (contact != null) {
            // The contact text goes through StringHelpers.convertEncoding before it is added, as
            // MessageSendRequest does for message content. The email is added unconverted.
            body.add("osoba_kontaktowa", StringHelpers.convertEncoding(contact));
        }

        // A null userId is sent as the text "null", because String.valueOf on a null Integer
        // returns that word.
        body.add("id_uzytkownik", String.valueOf(userId));

        HttpEntity<Object> requestEntity = new HttpEntity<Object>(body, httpHeaders);

        String url = ApplicationConst.getApiUrl().concat("uzytkownik/edytuj/");

        // The converters are added before exchange so that the MultiValueMap body can be written
        // as multipart form data and a JSON reply can be read by Gson.
        getRestTemplate().getMessageConverters().add(new GsonHttpMessageConverter());
        getRestTemplate().getMessageConverters().add(new FormHttpMessageConverter());

        return getRestTemplate().exchange(url, HttpMethod.POST, requestEntity, UserLoginResponse.class).getBody();
    }
}

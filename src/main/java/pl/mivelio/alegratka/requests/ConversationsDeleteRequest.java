/*
 * Deletes a conversation for a user by POSTing a multipart form with the user and conversation ids
 * to 'wiadomosc/usun/', and returns the server's BasicMessageResponse. The constructor captures
 * the ids. loadDataFromNetwork builds the form body, registers the converters and sends the
 * request.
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
import pl.mivelio.alegratka.model.responses.BasicMessageResponse;
import pl.mivelio.alegratka.restutils.Headers;

public class ConversationsDeleteRequest extends SpringAndroidSpiceRequest<BasicMessageResponse> {

    Integer userId = null;
    Integer conversationId = null;

    public ConversationsDeleteRequest(Integer userId, Integer conversationId) {
        super(BasicMessageResponse.class);
        this.userId = userId;
        this.conversationId = conversationId;
    }

    @Override
    public BasicMessageResponse loadDataFromNetwork() throws Exception {

        HttpHeaders httpHeaders = Headers.getHeadersWithAuthorization();
        httpHeaders.setContentType(MediaType.MULTIPART_FORM_DATA);

        MultiValueMap<String, Object> body = new LinkedMultiValueMap<String, Object>();

        // String.valueOf on a null Integer yields the text "null", so an id that was never set is
        // sent as that word rather than left out.
        body.add("id_uzytkownik", String.valueOf(userId));
        body.add("id_konwersacja", String.valueOf(conversationId));

        HttpEntity<Object> requestEntity = new HttpEntity<Object>(body, httpHeaders);

        String url = ApplicationConst.getApiUrl().concat("wiadomosc/usun/");

        // Both converters are added before exchange. The form converter writes the MultiValueMap
        // body as multipart, matching the content type set above, and the Gson converter is
        // available to read a JSON reply into BasicMessageResponse.
        getRestTemplate().getMessageConverters().add(new GsonHttpMessageConverter());
        getRestTemplate().getMessageConverters().add(new FormHttpMessageConverter());

        return getRestTemplate().exchange(url, HttpMethod.POST, requestEntity, BasicMessageResponse.class).getBody();
    }
}

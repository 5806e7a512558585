/*
 * Sends a message by POSTing a multipart form to 'wiadomosc/wyslij/' and returns a
 * SendMessageResponse. Every form carries the fixed 'projekt' and 'platforma' values, the
 * converted content and the user id. It also names either the existing conversation or, when there
 * is none, the announcement the message is about.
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
import pl.mivelio.alegratka.model.responses.SendMessageResponse;
import pl.mivelio.alegratka.restutils.Headers;
import pl.mivelio.alegratka.utils.StringHelpers;

public class MessageSendRequest extends SpringAndroidSpiceRequest<SendMessageResponse> {

    private Integer conversationId = 0;
    private Integer userId = 0;
    private Integer announcementId = 0;
    private String content = null;


    public MessageSendRequest(Integer userId, Integer conversationId, Integer announcementId, String content) {
        super(SendMessageResponse.class);

        this.userId = userId;
        this.conversationId = conversationId;
        this.announcementId = announcementId;
        this.content = content;
    }

    @Override
    public SendMessageResponse loadDataFromNetwork() throws Exception {
        HttpHeaders httpHeaders = Headers.getHeadersWithAuthorization();
        httpHeaders.setContentType(MediaType.MULTIPART_FORM_DATA);

        MultiValueMap<String, Object> body = new LinkedMultiValueMap<String, Object>();

        body.add("projekt", "GRATKA");
        body.add("platforma", "ANDROID");
        // The content passes through StringHelpers.convertEncoding before it is posted, the same
        // helper EditUserRequest uses for the contact name.
        body.add("tresc", StringHelpers.convertEncoding(content));
        // A positive conversation id wins, so with conversationId 7 and announcementId 42 only
        // 'id_konwersacja'=7 is sent. With conversationId null or 0 and announcementId 42,
        // 'id_ogloszenie'=42 is sent. If neither id is positive, 'id_ogloszenie' still goes out,
        // but empty.
        if (conversationId != null && conversationId > 0) {
            body.add("id_konwersacja", String.valueOf(conversationId));
        } else if (announcementId != null && announcementId > 0) {
            body.add("id_ogloszenie", String.valueOf(announcementId));
        } else {
            body.add("id_ogloszenie", "");
        }

        // The userId is sent without checks, and a null value becomes the text "null" through
        // String.valueOf.
        body.add("id_uzytkownik", String.valueOf(userId));

        HttpEntity<Object> requestEntity = new HttpEntity<Object>(body, httpHeaders);

        String url = ApplicationConst.getApiUrl().concat("wiadomosc/wyslij/");

        // The form converter writes the multipart body, and the Gson converter is available to
        // read the JSON reply into SendMessageResponse.
        getRestTemplate().getMessageConverters().add(new GsonHttpMessageConverter());
        getRestTemplate().getMessageConverters().add(new FormHttpMessageConverter());

        return getRestTemplate().exchange(url, HttpMethod.POST, requestEntity, SendMessageResponse.class).getBody();
    }
}

/*
 * Fetches Messages for one user from the wiadomosc/pobierz/ endpoint as a RoboSpice request. The
 * constructor stores three ids. RoboSpice then runs loadDataFromNetwork, which picks whether the
 * conversation id or the announcement id is sent, fills the URL template and returns the body
 * parsed as Messages.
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
import pl.mivelio.alegratka.model.Messages;
import pl.mivelio.alegratka.restutils.Headers;

public class MessagesGetRequest extends SpringAndroidSpiceRequest<Messages> {

  private Integer conversationId = null;
  private Integer userId = 0;
  private Integer announcementId = null;

  public MessagesGetRequest(Integer user_id, Integer conversation_id, Integer announcement_id) {
    super(Messages.class);

    this.userId = user_id;
    this.conversationId = conversation_id;
    this.announcementId = announcement_id;
  }

  @Override
  public Messages loadDataFromNetwork() throws Exception {

    HttpHeaders headers = Headers.getHeadersWithAuthorization();
    MediaType contentType = MediaType.MULTIPART_FORM_DATA;
    headers.setContentType(contentType);

    HttpEntity<Object> requestEntity = new HttpEntity<Object>(headers);

    Map<String, String> urlVariables = new HashMap<String, String>();

    // A positive conversation id takes precedence over the announcement id, so at most one of the
    // two is filled and the other placeholder becomes empty. With userId 7 and conversationId 5
    // the URL ends in var=u,7,k,5,o,. If both ids are null or not positive, both placeholders are
    // left empty.
    if (conversationId != null && conversationId > 0) {
      urlVariables.put("id_konwersacja", String.valueOf(conversationId));
      urlVariables.put("id_ogloszenie", "");
    } else if (this.announcementId != null && this.announcementId > 0) {
      urlVariables.put("id_ogloszenie", String.valueOf(announcementId));
      urlVariables.put("id_konwersacja", "");
    } else {
      urlVariables.put("id_ogloszenie", "");
      urlVariables.put("id_konwersacja", "");
    }

    // String.valueOf turns a null userId into the text null.
    urlVariables.put("id_uzytkownik", String.valueOf(userId));

    String apiUrl = ApplicationConst.getApiUrl()
        .concat("wiadomosc/pobierz/?var=u,{id_uzytkownik},k,{id_konwersacja},o,{id_ogloszenie}");

    ResponseEntity<Messages> response = getRestTemplate().exchange(apiUrl,
        HttpMethod.GET,
        requestEntity,
        Messages.class,
        urlVariables);

    return response.getBody();

  }
}

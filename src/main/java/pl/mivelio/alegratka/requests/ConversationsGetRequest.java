/*
 * Fetches one page of a user's Conversations from 'wiadomosc/lista/' with an authorized GET,
 * putting the user id and page number into the URL template.
 */
package pl.mivelio.alegratka.requests;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.util.HashMap;
import java.util.Map;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

import pl.mivelio.alegratka.consts.ApplicationConst;
import pl.mivelio.alegratka.model.Conversations;
import pl.mivelio.alegratka.restutils.Headers;

public class ConversationsGetRequest extends SpringAndroidSpiceRequest<Conversations> {

    /**
     * The page defaults to 0 here, while the announcement requests default to 1. The constructor
     * always overwrites this value anyway.
     */
    private int page = 0;
    private int userId = 0;


    public ConversationsGetRequest(int page,int userId){
        super(Conversations.class);
        this.page = page;
        this.userId = userId;
    }

    @Override
    public Conversations loadDataFromNetwork() throws Exception {
        HttpHeaders httpHeaders = Headers.getHeadersWithAuthorization();

        httpHeaders.setContentType(MediaType.MULTIPART_FORM_DATA);

        HttpEntity<Object> requestEntity = new HttpEntity<Object>(httpHeaders);

        //parameters
        Map<String, String> urlVariables = new HashMap<String, String>();

        // Both values are sent without checks, so a user id of 0 goes out as '0'.
        urlVariables.put("strona", String.valueOf(page));
        urlVariables.put("id_uzytkownik", String.valueOf(userId));

        String url = ApplicationConst.getApiUrl().concat("wiadomosc/lista/?var=u,{id_uzytkownik},s,{strona}");

        return getRestTemplate().exchange(
                url, HttpMethod.GET, requestEntity, Conversations.class, urlVariables).getBody();
    }
}

/*
 * Marks or unmarks an announcement as one of a user's favourites. It POSTs a multipart form with
 * the user id, the announcement key and a 0/1 state to 'ogloszenie/zarzadzaj_ulubione/', and
 * returns a BasicMessageResponse. The constructor maps its boolean to an Integer so the state can
 * be sent as text.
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

public class FavouriteSetRequest extends SpringAndroidSpiceRequest<BasicMessageResponse> {
    /**
     * TRUE and FALSE are the values sent for the state field: 1 when liked and 0 when not.
     */
    private static final Integer TRUE = 1;
    private final Integer FALSE = 0;

    String announcementKey = null;
    Integer like = null;
    Integer userId = null;


    public FavouriteSetRequest(Integer userId, String announcementKey, boolean like) {
        super(BasicMessageResponse.class);
        this.userId = userId;
        this.announcementKey = announcementKey;
        // A like of true becomes 1 and false becomes 0, so the form field 'stan' always carries
        // either '1' or '0'.
        this.like = (like ? TRUE : FALSE);
    }

    @Override
    public BasicMessageResponse loadDataFromNetwork() throws Exception {

        HttpHeaders httpHeaders = Headers.getHeadersWithAuthorization();

        httpHeaders.setContentType(MediaType.MULTIPART_FORM_DATA);

        MultiValueMap<String, Object> body = new LinkedMultiValueMap<String, Object>();

        body.add("id_uzytkownik", String.valueOf(userId));
        // The announcement key is already a string and is added without conversion, while the two
        // Integer fields go through String.valueOf.
        body.add("klucz", announcementKey);
        body.add("stan", String.valueOf(like));

        HttpEntity<Object> requestEntity = new HttpEntity<Object>(body, httpHeaders);

        String url = ApplicationConst.getApiUrl().concat("ogloszenie/zarzadzaj_ulubione/");

        // The form converter is needed to write the MultiValueMap body as multipart, and the Gson
        // converter is available to read the JSON reply.
        getRestTemplate().getMessageConverters().add(new GsonHttpMessageConverter());
        getRestTemplate().getMessageConverters().add(new FormHttpMessageConverter());


        return getRestTemplate().exchange(url, HttpMethod.POST, requestEntity, BasicMessageResponse.class).getBody();
    }
}

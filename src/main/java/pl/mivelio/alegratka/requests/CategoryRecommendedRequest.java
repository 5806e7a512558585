/*
 * Asks 'ogloszenie/sugester/' for a CategoryRecommendedList matching a phrase. It uses an
 * authorized GET whose only template variable is that phrase.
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
import pl.mivelio.alegratka.model.CategoryRecommendedList;
import pl.mivelio.alegratka.restutils.Headers;

public class CategoryRecommendedRequest extends SpringAndroidSpiceRequest<CategoryRecommendedList> {

    private String phrase = null;

    public CategoryRecommendedRequest(String phrase){
        super(CategoryRecommendedList.class);
        this.phrase = phrase;
    }

    @Override
    public CategoryRecommendedList loadDataFromNetwork() throws Exception {
        HttpHeaders httpHeaders = Headers.getHeadersWithAuthorization();

        // The content type is set to multipart form data even though this GET sends an entity with
        // headers only and no body.
        httpHeaders.setContentType(MediaType.MULTIPART_FORM_DATA);

        HttpEntity<Object> requestEntity = new HttpEntity<Object>(httpHeaders);

        //parameters
        Map<String, String> urlVariables = new HashMap<String, String>();

        // The phrase is put exactly as given, with no null or empty check. The announcement
        // search, by contrast, substitutes an empty string for a null phrase.
        urlVariables.put("fraza", phrase);

        String url = ApplicationConst.getApiUrl().concat("ogloszenie/sugester/?var=fraza,{fraza}");

        return getRestTemplate().exchange(
                url, HttpMethod.GET, requestEntity, CategoryRecommendedList.class, urlVariables).getBody();
    }
}

/*
 * Downloads the category dictionary from 'slownik/pobierz_kategorie/' as a Categories object,
 * using an authorized GET with no parameters.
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
import pl.mivelio.alegratka.model.Categories;
import pl.mivelio.alegratka.restutils.Headers;

public class CategoryRequest extends SpringAndroidSpiceRequest<Categories> {

    public CategoryRequest(){
        super(Categories.class);
    }


    @Override
    public Categories loadDataFromNetwork() throws Exception {
        HttpHeaders httpHeaders = Headers.getHeadersWithAuthorization();

        httpHeaders.setContentType(MediaType.MULTIPART_FORM_DATA);

        HttpEntity<Object> requestEntity = new HttpEntity<Object>(httpHeaders);

        //parameters
        Map<String, String> urlVariables = new HashMap<String, String>();
           // The URL has no template placeholders, so the empty urlVariables map passed to
           // exchange expands nothing. It only serves to pick the map-based exchange overload.
           String url = ApplicationConst.getApiUrl().concat("slownik/pobierz_kategorie/");
           return getRestTemplate().exchange(
                url, HttpMethod.GET, requestEntity, Categories.class, urlVariables).getBody();
    }
}

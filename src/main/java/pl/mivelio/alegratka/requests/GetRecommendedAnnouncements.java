/*
 * Requests recommended Announcements for a device from 'rekomender/pobierz/' with an authorized
 * GET. The identifier given to the constructor is the only URL template variable.
 */
package pl.mivelio.alegratka.requests;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.util.HashMap;
import java.util.Map;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

import pl.mivelio.alegratka.consts.ApplicationConst;
import pl.mivelio.alegratka.model.Announcements;
import pl.mivelio.alegratka.restutils.Headers;

public class GetRecommendedAnnouncements extends SpringAndroidSpiceRequest<Announcements> {

    private String udid = null;

    public GetRecommendedAnnouncements(String android_id){
        super(Announcements.class);
        this.udid = android_id;
    }

    @Override
    public Announcements loadDataFromNetwork() throws Exception {
        HttpHeaders httpHeaders = Headers.getHeadersWithAuthorization();

        HttpEntity<Object> requestEntity = new HttpEntity<Object>(httpHeaders);

        //parameters
        Map<String, String> urlVariables = new HashMap<String, String>();

        // The identifier is put without checks, and Spring URI-encodes it when the template is
        // expanded.
        urlVariables.put("udid", udid);

        String url = ApplicationConst.getApiUrl().concat("rekomender/pobierz/?var=u,{udid}");

        return getRestTemplate().exchange(
                url, HttpMethod.GET, requestEntity, Announcements.class, urlVariables).getBody();
    }
}

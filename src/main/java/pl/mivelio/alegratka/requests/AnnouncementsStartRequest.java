/*
 * Fetches the initial Announcements near a given point from 'ogloszenie/inicjuj/' with an
 * authorized GET. The constructor stores the page and coordinates, and loadDataFromNetwork fills
 * the four template variables and returns the parsed body.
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

public class AnnouncementsStartRequest extends SpringAndroidSpiceRequest<Announcements> {

    private int page = 1;
    private double lat = 0.0;
    private double longt = 0.0;

    public AnnouncementsStartRequest(int page, double latitude, double longitude){
        super(Announcements.class);
        this.page = page;
        this.lat = latitude;
        this.longt = longitude;
    }

    @Override
    public Announcements loadDataFromNetwork() throws Exception {
        HttpHeaders httpHeaders = Headers.getHeadersWithAuthorization();

        HttpEntity<Object> requestEntity = new HttpEntity<Object>(httpHeaders);

        //parameters
        Map<String, String> urlVariables = new HashMap<String, String>();

        String url = ApplicationConst.getApiUrl().concat("ogloszenie/inicjuj/?var=szg,{szerokosc_geograficzna}," +
                "dlg,{dlugosc_geograficzna},pr,{promien},s,{strona}");

        // Unlike the search request, coordinates are always sent, so a 0.0 goes out literally as
        // '0.0' rather than as an empty value.
        urlVariables.put("szerokosc_geograficzna", String.valueOf(lat));
        urlVariables.put("dlugosc_geograficzna", String.valueOf(longt));
        // The radius is fixed at 50 for this call, and callers have no way to change it.
        urlVariables.put("promien", String.valueOf(50));
        urlVariables.put("strona", String.valueOf(page));

        return getRestTemplate().exchange(
                url, HttpMethod.GET, requestEntity, Announcements.class, urlVariables).getBody();
    }
}

/*
 * Sends an authorized GET to the 'ogloszenie/szukaj/' endpoint and returns the parsed
 * Announcements for one page of search results. The constructor only stores the filters.
 * loadDataFromNetwork, run by the RoboSpice service, turns each filter into a string for one URL
 * template variable, writes an empty string where a filter is unset, and lets the RestTemplate
 * expand the template and fetch the result.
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

public class AnnouncementsSearchRequest extends SpringAndroidSpiceRequest<Announcements> {

    private int page = 1;
    private int catId = 0;
    private double lat = 0.0;
    private double longt = 0.0;
    private int radius = 0;
    private int city = 0;
    private int region = 0;
    private String categories = null;
    private String phrase = null;

    public AnnouncementsSearchRequest(int page, int categoryId, String phrase, double latitude,
                                      double longitude, int radiuous, int region, int city,
                                      String categories) {
        super(Announcements.class);
        this.page = page;
        this.catId = categoryId;
        this.phrase = phrase;
        this.lat = latitude;
        this.longt = longitude;
        this.radius = radiuous;
        this.region = region;
        this.city = city;
        this.categories = categories;
    }

    @Override
    public Announcements loadDataFromNetwork() throws Exception {

        HttpHeaders httpHeaders = Headers.getHeadersWithAuthorization();

        HttpEntity<Object> requestEntity = new HttpEntity<Object>(httpHeaders);

        //parameters
        Map<String, String> urlVariables = new HashMap<String, String>();

        // Every {name} in this template needs an entry in urlVariables before exchange is called,
        // because Spring's template expansion throws IllegalArgumentException when a name has no
        // value. That is why each branch below puts a value even when its filter is unset.
        String url = ApplicationConst.getApiUrl().concat("ogloszenie/szukaj/?var=r,{id_region},m,{id_miejscowosc}," +
                "k,{lista_kategorii},fraza,{fraza},szg,{szerokosc_geograficzna},dlg,{dlugosc_geograficzna},pr,{promien},s,{strona}");

        if (phrase != null) {
            urlVariables.put("fraza", phrase);
        } else {
            urlVariables.put("fraza", "");
        }

        // Coordinates are sent only as a pair. If either one is exactly 0.0, both go out empty, so
        // lat 52.2 with longt 0.0 sends no location at all.
        if(longt != 0.0 && lat != 0.0) {
            urlVariables.put("dlugosc_geograficzna", String.valueOf(longt));
            urlVariables.put("szerokosc_geograficzna", String.valueOf(lat));
        } else {
            urlVariables.put("dlugosc_geograficzna", "");
            urlVariables.put("szerokosc_geograficzna", "");
        }

        // Any non-zero radius is sent, including a negative one. Only 0 means no radius.
        if (radius != 0) {
            urlVariables.put("promien", String.valueOf(radius));
        } else {
            urlVariables.put("promien", "");
        }

        // City and region ids count only when positive. A value of 0 or a negative id becomes an
        // empty value.
        if (city > 0) {
            urlVariables.put("id_miejscowosc", String.valueOf(city));
        } else {
            urlVariables.put("id_miejscowosc", "");
        }

        if (region > 0) {
            urlVariables.put("id_region", String.valueOf(region));
        } else {
            urlVariables.put("id_region", "");
        }


        // There are three cases. A positive catId is sent alone, so 12 gives '12'. With catId 0
        // and a non-empty phrase such as 'rower', or with a negative catId, '0' is sent. Only when
        // catId is 0 and the phrase is null or empty is the categories string passed through as
        // is, for example '3,5'.
        if (catId > 0) {
            urlVariables.put("lista_kategorii", String.valueOf(catId));
        } else if(!(phrase == null || phrase.equals("")) ||  (catId != 0)){
            // if we search with phrase or categories , cat == 0
            urlVariables.put("lista_kategorii", String.valueOf(0));
        } else {
            urlVariables.put("lista_kategorii", categories);
        }

        // The page number is sent exactly as the constructor received it.
        urlVariables.put("strona", String.valueOf(page));

        // getBody returns the deserialized Announcements. Exceptions thrown by the RestTemplate
        // for transport or HTTP errors propagate out of this method, so RoboSpice reports the
        // request as failed.
        return getRestTemplate().exchange(
                url, HttpMethod.GET, requestEntity, Announcements.class, urlVariables).getBody();
    }
}

/*
 * Loads a Cities list from 'slownik/pobierz_miejscowosci/', filtered by region, a name phrase and
 * a radius around a point. The constructor stores the filters. loadDataFromNetwork converts each
 * filter to a string for the URL template and then performs an authorized GET.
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
import pl.mivelio.alegratka.model.Cities;
import pl.mivelio.alegratka.restutils.Headers;

public class CitiesRequest extends SpringAndroidSpiceRequest<Cities> {

    private double lat = 0.0;
    private double longt = 0.0;
    private int radius = 0;
    private String phrase = "";
    private int region = 0;

    public CitiesRequest(double latitude, double longitude, int radiuous, String phrase, int region) {
        super(Cities.class);
        this.lat = latitude;
        this.longt = longitude;
        this.radius = radiuous;
        this.phrase = phrase;
        this.region = region;
    }

    @Override
    public Cities loadDataFromNetwork() throws Exception {
        HttpHeaders httpHeaders = Headers.getHeadersWithAuthorization();

        httpHeaders.setContentType(MediaType.MULTIPART_FORM_DATA);

        HttpEntity<Object> requestEntity = new HttpEntity<Object>(httpHeaders);

        //parameters
        Map<String, String> urlVariables = new HashMap<String, String>();

        // Every filter is sent as is. Zero coordinates, a 0 radius and a 0 region go out as '0.0'
        // and '0', not as the empty values the announcement search uses.
        urlVariables.put("szerokosc_geograficzna", String.valueOf(lat));
        urlVariables.put("dlugosc_geograficzna", String.valueOf(longt));
        urlVariables.put("promien", String.valueOf(radius));
        // The field's "" default is always overwritten by the constructor, so a null phrase
        // reaches the map as null.
        urlVariables.put("fraza", phrase);
        urlVariables.put("id_region", String.valueOf(region));

        String url = ApplicationConst.getApiUrl().concat("slownik/pobierz_miejscowosci/?var=r,{id_region},fraza,{fraza},szg,{szerokosc_geograficzna},dlg,{dlugosc_geograficzna},pr,{promien}");


        return getRestTemplate().exchange(
                url, HttpMethod.GET, requestEntity, Cities.class, urlVariables).getBody();
    }
}

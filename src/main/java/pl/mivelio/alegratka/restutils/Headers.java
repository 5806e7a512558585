/*
 * Builds the starting headers for authenticated API calls: fixed Basic credentials plus an X-Hash
 * header carrying the session's current auth code.
 */
package pl.mivelio.alegratka.restutils;

import org.springframework.http.HttpAuthentication;
import org.springframework.http.HttpBasicAuthentication;
import org.springframework.http.HttpHeaders;

import pl.mivelio.alegratka.controllers.SessionController;

public class Headers {

	public static HttpHeaders getHeadersWithAuthorization() {
		HttpAuthentication authHeader = new HttpBasicAuthentication("API_USER", "API_PASSWORD");
		// A fresh instance is made on each call, so callers can add their own headers without
		// affecting other requests.
		HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.setAuthorization(authHeader);
		httpHeaders.add("X-Hash", SessionController.getInstance().getAuthCode());

		return httpHeaders;
	}
	
}

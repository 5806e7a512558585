/*
 * Turns failed requests into app reactions. getMessage pulls the body of an HTTP client error
 * wrapped in a SpiceException, and errorHandle looks for known error markers in it and opens the
 * login or message screen. isOnline checks connectivity.
 */
package pl.mivelio.alegratka.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.octo.android.robospice.persistence.exception.SpiceException;

import java.lang.reflect.Type;

import org.springframework.web.client.HttpClientErrorException;

import pl.mivelio.alegratka.controllers.LoginController;
import pl.mivelio.alegratka.model.responses.BasicErrorResponse;
import pl.renmenix.alegratka.R;

public class RequestHelper {

	private static final Gson jsonParser = new Gson();
	
	public static String getMessage(SpiceException ex) {
		// Stays empty when ex is null or its cause is not an HttpClientErrorException, so callers
		// can use contains without null checks.
		String message = "";
		if (ex != null && ex.getCause() instanceof HttpClientErrorException) {
			HttpClientErrorException httpException = (HttpClientErrorException)ex.getCause();
			message = httpException.getResponseBodyAsString();
		}
		return message;
	}

	public static boolean errorHandle(SpiceException ex, Context context) {
		boolean handled = false;
		String mess = RequestHelper.getMessage(ex);
		if (mess.contains("BLAD_AUTORYZACJA")) {			
			LoginController.getInstance(context).openLogin(context, context.getString(R.string.login_reason_authorization_error));
			handled = true;
		} else if (mess.contains("BLAD_AKCEPTACJA_REGULAMINU")) {
			Type type = new TypeToken<BasicErrorResponse>() {}.getType();
			// This cast cannot fail, because a non-empty message only comes from an
			// HttpClientErrorException cause.
			HttpClientErrorException httpException = (HttpClientErrorException)ex.getCause();
			String response = httpException.getResponseBodyAsString();
			BasicErrorResponse resp = jsonParser.fromJson(response, type);
			LoginController.getInstance(context).openMessage(context, resp.getUserId());
			handled = true;
		}
		
		// True tells the caller that the error was handled by opening a screen.
		return handled;
	}
	
	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// Null when there is no active network.
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		return false;
	}

}

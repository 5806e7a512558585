/*
 * Callbacks for a Facebook login outcome: success with its GraphUser, or one of two failure kinds.
 */
package pl.mivelio.alegratka.interfaces;

import com.facebook.model.GraphUser;

public interface FacebookLoginInterface {
	
	public void loginSuccess(GraphUser user);
	public void loginFail();
	public void loginFailForNoReason();

}

package pl.mivelio.alegratka.events;

/**
 * Otto event emitted when user have been logged in
 * 
 * 
 */
public class LoggedInEvent {

	public LoggedInEvent() {
	}

}

/*
 * Field-less event; the fragments shown later re-check the stored user when receiving it.
 */
package pl.mivelio.alegratka.events;

public class LoggedOutEvent {

	public LoggedOutEvent() {
	}

}

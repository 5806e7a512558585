/*
 * Field-less event; AlegratkaLikeFragment reloads its list whenever one arrives on the bus.
 */
package pl.mivelio.alegratka.events;

public class RefreshAlegratkaEvent {

	public RefreshAlegratkaEvent() {
	}

}

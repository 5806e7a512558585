/*
 * Field-less class whose instances carry no data beyond their type.
 */
package pl.mivelio.alegratka.events;

public class HideKeyboard {

	public HideKeyboard() {
	}

}

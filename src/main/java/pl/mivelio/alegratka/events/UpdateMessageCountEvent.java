package pl.mivelio.alegratka.events;

/**
 * Otto event with the number of unread messages
 */
public class UpdateMessageCountEvent {

	private final Integer count;

	/**
	 * The int is boxed into the field, so getCount never returns null.
	 */
	public UpdateMessageCountEvent(int count) {
		this.count = count;
	}

	public Integer getCount() {
		return count;
	}
}

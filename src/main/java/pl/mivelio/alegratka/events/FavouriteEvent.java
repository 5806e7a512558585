package pl.mivelio.alegratka.events;

/**
 * Otto event invoked when favourite set is modified
 * 
 *
 */
public class FavouriteEvent {

    public FavouriteEvent() {
    }

}

package pl.mivelio.alegratka.events;

/**
 * Otto event produced when favourites array is set
 * 
 * 
 */
public class FavouriteSetEvent {

    public FavouriteSetEvent() {
    }

}

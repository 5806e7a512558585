package pl.mivelio.alegratka.events;

/**
 * Otto event posted when some component need announcements
 * 
 *
 */
public class NeedAnnouncements {

    public NeedAnnouncements() {
    }

}

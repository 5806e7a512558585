package pl.mivelio.alegratka.events;

/**
 * Both fields are references and may be null; catId is boxed, not int.
 */
public class SearchAnnouncementEvent {
    private Integer catId;
    private String phrase;

    public SearchAnnouncementEvent(Integer catId, String phrase) {
        this.catId = catId;
        this.phrase = phrase;
    }

    /**
     * @return the catId
     */
    public Integer getCatId() {
        return catId;
    }

    /**
     * @param catId
     *            the catId to set
     */
    public void setCatId(Integer catId) {
        this.catId = catId;
    }

    /**
     * @return the phrase
     */
    public String getPhrase() {
        return phrase;
    }

    /**
     * @param phrase
     *            the phrase to set
     */
    public void setPhrase(String phrase) {
        this.phrase = phrase;
    }
}

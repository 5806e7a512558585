/*
 * Describes one saved search as a category id plus an optional phrase, mapped by Gson. It has
 * value equality, so lists such as CategoriesFavourites can find entries and skip duplicates.
 */
package pl.mivelio.alegratka.data;

import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class FavouriteSearch {

    @SerializedName("category")
    private Integer category;
    @SerializedName("phrase")
    private String phrase;

    public Integer getCategory() {
        return category;
    }

    public void setCategory(Integer category) {
        this.category = category;
    }

    public String getPhrase() {
        return phrase;
    }

    public void setPhrase(String phrase) {
        this.phrase = phrase;
    }

    /**
     * An empty phrase is stored as null, so (5, "") and (5, null) build equal objects; setPhrase
     * does not normalise this way.
     */
    public FavouriteSearch(Integer category, String phrase) {
        super();
        this.category = category;
        if (phrase != null && !phrase.equals("")) {
            this.phrase = phrase;
        }
    }

    /**
     * Hashes the same two fields that equals compares, so equal objects always produce the same
     * hash.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(167, 521).append(this.category).append(this.phrase).toHashCode();
    }

    /**
     * Matches only objects of exactly this class, never subclasses; a null field equals a null
     * field in the other object.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if ((obj != null) && (obj == this)) {
            result = true;
        } else if ((obj != null) && (obj.getClass() == this.getClass())) {
            FavouriteSearch rhs = (FavouriteSearch)obj;
            result = (new EqualsBuilder().append(rhs.category, this.category).append(rhs.phrase, this.phrase)
                    .isEquals()) ? true : false;
        }

        return result;
    }
}

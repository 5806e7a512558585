/*
 * Holds the user's saved category searches as a Gson-mapped list. addFav keeps the list free of
 * duplicates, with equality taken from FavouriteSearch's comparison of category and phrase.
 */
package pl.mivelio.alegratka.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class CategoriesFavourites {

    @SerializedName("favourites")
    private List<FavouriteSearch> favourites = new ArrayList<FavouriteSearch>();

    public List<FavouriteSearch> getFavourites() {
        return this.favourites;
    }

    public void setFavourites(List<FavouriteSearch> favourites) {
        this.favourites = favourites;
    }

    /**
     * Adding a search equal to one already stored leaves the list unchanged.
     */
    public void addFav(FavouriteSearch search) {
        if (isFav(search) == false) {
            favourites.add(search);
        }
    }

    public boolean isFav(FavouriteSearch search) {
        return favourites.contains(search);
    }

    /**
     * Removes the first entry equal to search; a search not in the list is ignored.
     */
    public void removeFav(FavouriteSearch search) {
        if (favourites.contains(search)) {
            favourites.remove(favourites.indexOf(search));
        }
    }
}

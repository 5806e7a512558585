/*
 * Lazily created singleton holding the user's favourite searches in memory; load replaces them
 * with the copy from SharedUserData and save writes them back. Callers load before reading stored
 * favourites and save after changing the object getFavourites returns. toString joins the category
 * ids of those searches for a search request.
 */
package pl.mivelio.alegratka.controllers;

import android.content.Context;

import pl.mivelio.alegratka.data.CategoriesFavourites;
import pl.mivelio.alegratka.data.FavouriteSearch;
import pl.mivelio.alegratka.data.SharedUserData;

/**
 * The user's favourite searches, kept in SharedUserData
 */
public class FavouriteAnnouncementController {

    private static FavouriteAnnouncementController instance = null;

    /**
     * Empty until load is called.
     */
    private CategoriesFavourites favourites = new CategoriesFavourites();

    public static FavouriteAnnouncementController getInstance() {
        if (instance == null) {
            instance = new FavouriteAnnouncementController();
        }

        return instance;
    }

    public void load(Context context) {
        favourites = SharedUserData.getInstance(context).getFavouritesList();
    }

    public void save(Context context) {
        SharedUserData.getInstance(context).saveFavouritesList(favourites);
    }

    public CategoriesFavourites getFavourites() {
        return favourites;
    }

    /**
     * Favourite category ids in the format of the lista_kategorii search parameter
     */
    @Override
    public String toString() {
        StringBuilder list = new StringBuilder();
        for (FavouriteSearch search : favourites.getFavourites()) {
            // Skips searches without a category or with a non-positive one. Example: categories
            // 12, null, 0 and 40 give "12;40".
            if (search.getCategory() != null && search.getCategory() > 0) {
                // The separator goes only between entries, never first or last.
                if (list.length() > 0) {
                    list.append(';');
                }
                list.append(search.getCategory());
            }
        }
        return list.toString();
    }
}

/*
 * Lazily created singleton that caches the ids of favourite announcements in a set for quick isFav
 * checks, while the full announcements live in SharedUserData. refresh rebuilds the set from
 * storage; addFav and removeFav change both the set and the stored list and save it, so the two
 * stay in step as long as changes go through this class.
 */
package pl.mivelio.alegratka.controllers;

import android.content.Context;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import pl.mivelio.alegratka.data.SharedUserData;
import pl.mivelio.alegratka.model.Announcement;
import pl.mivelio.alegratka.model.Announcements;

/**
 * The announcements liked by the user, kept in SharedUserData
 */
public class FavouritesController {

    private static FavouritesController instance = null;

    /**
     * Empty until refresh is called, so isFav returns false for every id before then.
     */
    private final Set<Integer> favourites = new HashSet<Integer>();

    public static FavouritesController getInstance() {
        if (instance == null) {
            instance = new FavouritesController();
        }

        return instance;
    }

    public void refresh(Context context) {
        favourites.clear();
        for (Announcement announcement : SharedUserData.getInstance(context).getFavouriteAnnouncements().getAnnouncementsList()) {
            favourites.add(announcement.getAnnouncementId());
        }
    }

    public boolean isFav(Integer announcementId) {
        return favourites.contains(announcementId);
    }

    public void addFav(Context context, Announcement announcement) {
        SharedUserData userData = SharedUserData.getInstance(context);
        Announcements announcements = userData.getFavouriteAnnouncements();
        // add returns false for an id already in the set, so a duplicate is neither stored nor
        // saved again.
        if (favourites.add(announcement.getAnnouncementId())) {
            announcements.getAnnouncementsList().add(announcement);
            userData.saveFavouriteAnnouncements(announcements);
        }
    }

    public void removeFav(Context context, Integer announcementId) {
        SharedUserData userData = SharedUserData.getInstance(context);
        Announcements announcements = userData.getFavouriteAnnouncements();
        Iterator<Announcement> iterator = announcements.getAnnouncementsList().iterator();
        // Removes every stored entry with this id, not just the first.
        while (iterator.hasNext()) {
            if (iterator.next().getAnnouncementId().equals(announcementId)) {
                iterator.remove();
            }
        }
        favourites.remove(announcementId);
        // The list is saved even when no entry matched.
        userData.saveFavouriteAnnouncements(announcements);
    }
}

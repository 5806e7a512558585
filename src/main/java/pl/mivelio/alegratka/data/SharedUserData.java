/*
 * Persists the app's user data in one private SharedPreferences file. Plain values are stored
 * directly and objects as Gson JSON strings under fixed keys, with per-user entries keyed by
 * appending the user id, for example sketch_42. Reads deserialize on every call and return a
 * default or null when a key is absent; only categories are also cached in memory. Categories and
 * regions fall back further to bundled asset files. Sketch edits are read-modify-write cycles:
 * load the user's list, change it, then write the whole list back.
 */
package pl.mivelio.alegratka.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;

import pl.mivelio.alegratka.model.Announcement;
import pl.mivelio.alegratka.model.Announcements;
import pl.mivelio.alegratka.model.Categories;
import pl.mivelio.alegratka.model.Regions;
import pl.mivelio.alegratka.model.User;

public class SharedUserData {
    /**
     * Name of the preferences file; changing it leaves data saved under the old name unread.
     */
    private static final String PREFS_NAME = "gratka";
    private static SharedUserData instance = null;

    /**
     * Single Gson instance reused for every read and write.
     */
    private final Gson jsonParser;
    private SharedPreferences sharedPreferences = null;
    /**
     * In-memory copy of the category tree, filled on the first successful read or on save;
     * clearAll does not reset it.
     */
    private Categories mCategories;

    private SharedUserData(Context context) {
        jsonParser = new Gson();
        sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Reads the whole stream as UTF-8 in 2048-char chunks into a string. The finally block closes
     * the stream even when reading fails, so callers must not reuse it afterwards.
     */
    public static String convertStreamToString(InputStream is) throws IOException {
        Writer writer = new StringWriter();

        char[] buffer = new char[2048];
        try {
            Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } finally {
            is.close();
        }
        return writer.toString();
    }

    /**
     * Only the first call uses the context; later calls return the existing instance whatever
     * context they pass.
     */
    public static SharedUserData getInstance(Context context) {
        if (instance == null) {
            instance = new SharedUserData(context);
        }

        return instance;
    }

    /**
     * Synchronously wipes every key, including sketches and settings; the cached categories stay
     * in memory.
     */
    public void clearAll() {
        sharedPreferences.edit().clear().commit();
    }

    /**
     * Logout removes only the user, the favourite announcements and the session; sketches, phone
     * entries and location settings remain.
     */
    public void clearLoginData() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("user");
        editor.remove("ann_favourite");
        editor.remove("session");
        editor.commit();
    }

    /**
     * Removes every sketch of this user whose id equals id; with onlyOffline set, only those whose
     * shouldClearId() is true. The list is written back even when nothing matched. Example: two
     * sketches with id 7, one with shouldClearId() true, and onlyOffline true: one is removed and
     * true is returned.
     */
    public boolean deleteAnnouncementFromSketches(Integer id, int userId, boolean onlyOffline) {
        Announcements announcements = getUserSketches(userId);
        boolean deleted = false;
        // Removal goes through the iterator, so the list can shrink during the loop without a
        // ConcurrentModificationException.
        Iterator<Announcement> iterator = announcements.getAnnouncementsList().iterator();
        while (iterator.hasNext()) {
            Announcement ann = iterator.next();
            if (ann.getAnnouncementId().equals(id)) {
                if ((onlyOffline && ann.shouldClearId()) || !onlyOffline) {
                    deleted = true;
                    iterator.remove();
                }
            }
        }

        saveUserSketches(announcements, userId);

        return deleted;
    }

    /**
     * Looks for categories in three places: the memory cache, then the cat_all preference, then
     * the categories.txt asset. The first parsed result is cached, so later calls skip parsing;
     * null is returned only if no source yields text.
     */
    public Categories getCategoriesList(Context context) {
        Categories result = null;
        if (mCategories != null) {
            result = mCategories;
        } else {
            String serializedCat = sharedPreferences.getString("cat_all", null);
            if (serializedCat == null) {
                serializedCat = getFileContents(context, "categories.txt");
            }

            if (serializedCat != null) {
                final Type type = new TypeToken<Categories>() {
                }.getType();
                mCategories = jsonParser.fromJson(serializedCat, type);
                result = mCategories;
            }
        }

        return result;
    }

    /**
     * Missing names come back as an empty string, not null.
     */
    public String getCategory1Name() {
        return sharedPreferences.getString("category1Name", "");
    }

    public String getCategory2Name() {
        return sharedPreferences.getString("category2Name", "");
    }

    public String getFarmName() {
        return sharedPreferences.getString("farmName", "");
    }

    public void setFarmName(String farmName) {
        sharedPreferences.edit().putString("farmName", farmName).commit();
    }

    /**
     * When nothing is stored, returns a container with an empty list, so callers can add to it
     * directly.
     */
    public Announcements getFavouriteAnnouncements() {
        String serializedFav = sharedPreferences.getString("ann_favourite", null);
        Announcements announcements;

        if (serializedFav != null) {
            final Type type = new TypeToken<Announcements>() {
            }.getType();
            announcements = jsonParser.fromJson(serializedFav, type);
        } else {
            announcements = new Announcements();
            announcements.setAnnouncementsList(new ArrayList<Announcement>());
        }

        return announcements;
    }

    /**
     * Falls back to a new favourites object, whose list is already initialised to empty.
     */
    public CategoriesFavourites getFavouritesList() {
        String serializedFav = sharedPreferences.getString("cat_favourite", null);
        CategoriesFavourites favourites;
        if (serializedFav != null) {
            final Type type = new TypeToken<CategoriesFavourites>() {
            }.getType();
            favourites = jsonParser.fromJson(serializedFav, type);
        } else {
            favourites = new CategoriesFavourites();
        }

        return favourites;
    }

    /**
     * Null when no location was ever saved; LocationController uses this to choose between GPS and
     * no location.
     */
    public UserLastLocation getLastLocation() {
        UserLastLocation location = null;
        String serializedLocation = sharedPreferences.getString("location", null);
        if (serializedLocation != null) {
            final Type locType = new TypeToken<UserLastLocation>() {
            }.getType();
            location = jsonParser.fromJson(serializedLocation, locType);
        }

        return location;
    }

    /**
     * Unlike categories, regions are not cached, so each call parses the stored or asset JSON
     * again.
     */
    public Regions getRegionsList(Context context) {
        Regions result = null;
        String serializedRegions = sharedPreferences.getString("regions", null);
        if (serializedRegions == null) {
            serializedRegions = getFileContents(context, "regions.txt");
        }

        if (serializedRegions != null) {
            final Type type = new TypeToken<Regions>() {
            }.getType();
            result = jsonParser.fromJson(serializedRegions, type);
        }

        return result;
    }

    /**
     * Null when no place was ever saved; LocationController then falls back to the last location
     * check.
     */
    public SearchPlace getSearchPlace() {
        SearchPlace place = null;
        String serializedObject = sharedPreferences.getString("searchplace", null);
        if (serializedObject != null) {
            final Type type = new TypeToken<SearchPlace>() {
            }.getType();
            place = jsonParser.fromJson(serializedObject, type);
        }

        return place;
    }

    /**
     * Stored as a raw string rather than JSON; null when no session is saved or after
     * clearLoginData.
     */
    public String getSession() {
        return sharedPreferences.getString("session", null);
    }

    public User getUser() {
        User user = null;
        String serializedUser = sharedPreferences.getString("user", null);
        if (serializedUser != null) {
            final Type userType = new TypeToken<User>() {
            }.getType();
            user = jsonParser.fromJson(serializedUser, userType);
        }

        return user;
    }

    /**
     * Active sketches live under sketch_active_<id>, separate from the sketch_<id> list that the
     * sketch edit methods change.
     */
    public Announcements getUserActiveSketches(int userId) {
        String serializedAnn = sharedPreferences.getString("sketch_active_" + userId, null);
        Announcements announcements;
        if (serializedAnn != null) {
            final Type type = new TypeToken<Announcements>() {
            }.getType();
            announcements = jsonParser.fromJson(serializedAnn, type);
        } else {
            announcements = new Announcements();
        }

        return announcements;
    }

    /**
     * Without a saved entry, the default has no number and attach set to false.
     */
    public UserPhone getUserPhone(int userId) {
        String serializedUserPhone = sharedPreferences.getString("user_phone_" + userId, null);
        UserPhone phone;
        if (serializedUserPhone != null) {
            final Type type = new TypeToken<UserPhone>() {
            }.getType();
            phone = jsonParser.fromJson(serializedUserPhone, type);
        } else {
            phone = new UserPhone(null, false);
        }

        return phone;
    }

    /**
     * The delete and save sketch methods load this list, edit the copy and rewrite it through
     * saveUserSketches.
     */
    public Announcements getUserSketches(int userId) {
        String serializedAnn = sharedPreferences.getString("sketch_" + userId, null);
        Announcements announcements;
        if (serializedAnn != null) {
            final Type type = new TypeToken<Announcements>() {
            }.getType();
            announcements = jsonParser.fromJson(serializedAnn, type);
        } else {
            announcements = new Announcements();
        }

        return announcements;
    }

    /**
     * Both first-time flags default to true until they are explicitly saved as false.
     */
    public boolean isFirstAnnouncementOpen() {
        return sharedPreferences.getBoolean("isFirstAnnouncementOpen", true);
    }

    public boolean isFirstRun() {
        return sharedPreferences.getBoolean("isFirstRun", true);
    }

    /**
     * Defaults to false until setUserAdult records a choice.
     */
    public boolean isUserAdult() {
        return sharedPreferences.getBoolean("userAdult", false);
    }

    public void setUserAdult(boolean state) {
        sharedPreferences.edit().putBoolean("userAdult", state).commit();
    }

    /**
     * Upserts by id: any sketch with the same id is dropped and the new one is appended at the
     * end, so [A1, B2] saved with A1' becomes [B2, A1'].
     */
    public void saveAnnouncementToSketches(Announcement announcement, int userId) {
        Announcements announcements = getUserSketches(userId);
        Iterator<Announcement> iterator = announcements.getAnnouncementsList().iterator();
        while (iterator.hasNext()) {
            Announcement ann = iterator.next();
            if (ann.getAnnouncementId().equals(announcement.getAnnouncementId())) {
                iterator.remove();
            }
        }

        announcements.getAnnouncementsList().add(announcement);
        saveUserSketches(announcements, userId);
    }

    /**
     * Applies the single-sketch upsert to each new announcement in order, then writes once. If the
     * input itself repeats an id, the later entry wins: [X1, X1'] leaves only X1'.
     */
    public void saveAnnouncementsToSketches(Announcements newAnnouncements, int userId) {
        Announcements announcements = getUserSketches(userId);
        for (Announcement annNew : newAnnouncements.getAnnouncementsList()) {
            Iterator<Announcement> iterator = announcements.getAnnouncementsList().iterator();
            while (iterator.hasNext()) {
                Announcement ann = iterator.next();
                if (ann.getAnnouncementId().equals(annNew.getAnnouncementId())) {
                    iterator.remove();
                }
            }

            announcements.getAnnouncementsList().add(annNew);
        }

        saveUserSketches(announcements, userId);
    }

    /**
     * Updates the memory cache too, so getCategoriesList returns this object without parsing
     * again.
     */
    public void saveCategoriesList(Categories categories) {
        sharedPreferences.edit().putString("cat_all", jsonParser.toJson(categories)).commit();
        mCategories = categories;
    }

    /**
     * Uses apply, which updates memory at once and writes to disk in the background, unlike the
     * commit calls elsewhere, which block until the write finishes.
     */
    public void saveCategoty1Name(String category1Name) {
        sharedPreferences.edit().putString("category1Name", category1Name).apply();
    }

    public void saveCategoty2Name(String category2Name) {
        sharedPreferences.edit().putString("category2Name", category2Name).apply();
    }

    public void saveFavouriteAnnouncements(Announcements announcements) {
        sharedPreferences.edit().putString("ann_favourite", jsonParser.toJson(announcements)).commit();
    }

    public void saveFavouritesList(CategoriesFavourites favourites) {
        sharedPreferences.edit().putString("cat_favourite", jsonParser.toJson(favourites)).commit();
    }

    public void saveIsFirstAnnouncementOpen(boolean isFirstAnnouncementOpen) {
        sharedPreferences.edit().putBoolean("isFirstAnnouncementOpen", isFirstAnnouncementOpen).commit();
    }

    public void saveIsFirstRun(boolean isFirstRun) {
        sharedPreferences.edit().putBoolean("isFirstRun", isFirstRun).commit();
    }

    public void saveRegionsList(Regions regions) {
        sharedPreferences.edit().putString("regions", jsonParser.toJson(regions)).commit();
    }

    public void saveSearchPlace(SearchPlace place) {
        sharedPreferences.edit().putString("searchplace", jsonParser.toJson(place)).commit();
    }

    public void saveSession(String session) {
        sharedPreferences.edit().putString("session", session).commit();
    }

    public void saveUser(User user) {
        sharedPreferences.edit().putString("user", jsonParser.toJson(user)).commit();
    }

    /**
     * Overwrites the whole stored list; nothing is merged with what was there before.
     */
    public void saveUserActiveSketches(Announcements announcements, int userId) {
        sharedPreferences.edit().putString("sketch_active_" + userId, jsonParser.toJson(announcements)).commit();
    }

    public void saveUserLocation(UserLastLocation location) {
        sharedPreferences.edit().putString("location", jsonParser.toJson(location)).commit();
    }

    public void saveUserPhone(UserPhone phone, int userId) {
        sharedPreferences.edit().putString("user_phone_" + userId, jsonParser.toJson(phone)).commit();
    }

    /**
     * Overwrites this user's entire sketch list; the upsert and delete methods call this after
     * editing a loaded copy.
     */
    public void saveUserSketches(Announcements announcements, int userId) {
        sharedPreferences.edit().putString("sketch_" + userId, jsonParser.toJson(announcements)).commit();
    }

    /**
     * Loads a bundled asset as text. An IOException while reading is printed and yields null,
     * which the category and region loaders treat as no data.
     */
    private String getFileContents(Context context, String filename) {
        InputStream is = null;
        try {
            is = context.getResources().getAssets().open(filename);
        } catch (IOException e) {
            e.printStackTrace();
        }

        String textfile = null;
        try {
            textfile = convertStreamToString(is);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return textfile;
    }
}

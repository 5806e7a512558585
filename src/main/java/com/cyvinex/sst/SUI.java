/*
 * Holds a SUI parsed from JSON and keeps the last valid JSON in the private SUI.prefs preferences
 * file. createSUI takes fresh JSON or, given an empty string, the stored JSON; a result counts
 * only if isValid, in which case its JSON is stored and kept as originJson for RequestBuilder to
 * send as cu. Otherwise an empty SUI is returned, which is never valid because its id is null.
 */
package com.cyvinex.sst;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

class SUI {
    String c;
    String ai;
    String o;
    String t;
    String p;
    int cd;
    private String id;
    private int lt;

    private String originJson;

    private static final String SUI_PREFS_FILENAME = "SUI.prefs";
    private static final String SUI_PREF_KEY = "suiJson";

    private SUI(){

    }

    @NonNull
    private static SUI createFromJson(@NonNull String jsonString){
        SUI sui;
        if (jsonString == null || jsonString.isEmpty()) {
            sui = new SUI();
        } else {
            try {
                // Only JsonSyntaxException is caught; JSON that parses but lacks id or a future lt
                // still yields an object that isValid rejects.
                sui = new Gson().fromJson(jsonString, SUI.class);
            } catch (JsonSyntaxException e) {
                Log.e("SensicStreamAgent", "Could not parse SUI", e);
                sui = new SUI();
            }
        }
        return sui;
    }

    static SUI createSUI(Context context) {
        return createSUI(context, "");
    }

    static SUI createSUI(Context context, String jsonString) {
        if (jsonString.isEmpty()) {
            jsonString = getOriginJsonFromPrefs(context);
            if (jsonString.isEmpty()) {
                return new SUI();
            }
        }

        SUI sui = createFromJson(jsonString);
        // A stored SUI that has since expired is replaced by an empty one here, but its JSON stays
        // in preferences.
        if (sui.isValid()) {
            putOriginJsonIntoPrefs(context, jsonString);
            sui.setOriginJson(jsonString);
        } else {
            sui = new SUI();
        }
        return sui;
    }

    @NonNull
    private static String getOriginJsonFromPrefs(Context context) {
        return getSharedPreferences(context).getString(SUI_PREF_KEY, "");
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(SUI_PREFS_FILENAME, Context.MODE_PRIVATE);
    }

    private boolean hasExpired() {
        // lt is compared in epoch seconds: with lt 1000, the SUI is valid through second 1000 and
        // expired from second 1001.
        return (System.currentTimeMillis()/1000L) > lt;
    }

    private static void putOriginJsonIntoPrefs(Context context, String jsonString) {
        // commit writes synchronously, so the JSON is on disk before createSUI returns.
        getSharedPreferences(context)
                .edit()
                .putString(SUI_PREF_KEY, jsonString)
                .commit();
    }

    private void setOriginJson(String jsonString) {
        this.originJson = jsonString;
    }

    public String getOriginJson() {
        return this.originJson;
    }

    boolean isValid() {
        return !hasExpired() && !TextUtils.isEmpty(id);
    }
}

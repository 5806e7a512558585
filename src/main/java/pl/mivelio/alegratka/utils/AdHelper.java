/*
 * Holds fixed ad placement ids and ad type names, and decides whether ads are shown; showAds
 * returns true for any context.
 */
package pl.mivelio.alegratka.utils;

import android.content.Context;

public class AdHelper {
    public static final int DEFAULT_MAX_WIDTH = -1;
	/**
	 * The announcement and search screens share one top id value, and likewise one bottom id
	 * value.
	 */
	public static final String MADS_ANNOUNCEMENT_TOP_ID = "YOUR_MADS_TOP_ID";
	public static final String MADS_ANNOUNCEMENT_BOTTOM_ID = "YOUR_MADS_BOTTOM_ID";
	public static final String MADS_SEARCH_TOP_ID = "YOUR_MADS_TOP_ID";
	public static final String MADS_SEARCH_BOTTOM_ID = "YOUR_MADS_BOTTOM_ID";
	public static final String MADS_SEARCH_OVERLAY_ID = "YOUR_MADS_SEARCH_OVERLAY_ID";
	public static final String MADS_INTERSTITIAL_TYPE = "interstitial";
	public static final String MADS_INLINE_TYPE = "inline";
	public static final String MADS_OVERLAY_TYPE = "overlay";
	
	public static final String MADS_GALLERY_INTERSTITIAL_ID = "YOUR_MADS_GALLERY_INTERSTITIAL_ID";
	
	public static boolean showAds(Context context) {
		return true;
	}
	
}

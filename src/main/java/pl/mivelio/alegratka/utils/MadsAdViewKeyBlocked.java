/*
 * Takes a context and a key, but stores neither and has no behavior.
 */
package pl.mivelio.alegratka.utils;

import android.content.Context;

public class MadsAdViewKeyBlocked  {

	public MadsAdViewKeyBlocked(Context context, String key) {
	}
}

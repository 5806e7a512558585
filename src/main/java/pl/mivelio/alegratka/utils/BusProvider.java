package pl.mivelio.alegratka.utils;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The app-wide Otto bus; events posted from other threads are delivered on the main thread.
 */
public class BusProvider {

	private static Bus instance = null;

	public static Bus getInstance() {
		if (instance == null) {
			// ANY lets the bus accept calls from every thread; the override below moves delivery
			// to the main thread.
			instance = new Bus(ThreadEnforcer.ANY) {
				@Override
				public void post(final Object event) {
					if (Looper.myLooper() == Looper.getMainLooper()) {
						super.post(event);
					} else {
						// Re-posted from the main looper, so this second post takes the direct
						// branch above.
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								getInstance().post(event);
							}
						});
					}
				}
			};
		}

		return instance;
	}
}

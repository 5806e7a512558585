// Stand-in for the Nokia X push client library: a small stand-in written from this app's callers.
// The dispatch of com.nokia.pushnotifications.intent.REGISTRATION / RECEIVE is the GCM stand-in's.
package com.nokia.push;

import com.google.android.gcm.GCMBaseIntentService;

public abstract class PushBaseIntentService extends GCMBaseIntentService {
}

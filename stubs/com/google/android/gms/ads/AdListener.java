// Stand-in for the mobile ads SDK's AdListener (the SDK is not served on Maven Central): the
// callbacks that the stand-in ads call.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}

	public void onAdClosed() {
	}
}

// Stand-in for the mobile ads SDK's AdRequest: an empty request; nothing goes to the network.
package com.google.android.gms.ads;

public class AdRequest {

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}

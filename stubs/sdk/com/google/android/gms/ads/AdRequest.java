/*
 * Stand-in for Google Mobile Ads' AdRequest, not the real SDK: an empty request built with
 * new AdRequest.Builder().build(); it carries no targeting.
 */
package com.google.android.gms.ads;

public final class AdRequest {
	AdRequest() {
	}

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}

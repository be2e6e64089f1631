/*
 * Stand-in for Google Mobile Ads' AdListener, not the real SDK: an abstract class whose callbacks
 * do nothing unless overridden. The stand-in AdView calls onAdLoaded and onAdFailedToLoad.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(LoadAdError error) {
	}

	public void onAdClicked() {
	}
}

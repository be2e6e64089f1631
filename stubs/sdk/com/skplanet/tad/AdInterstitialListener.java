/*
 * Stand-in for the T-Ad SDK's interstitial listener, not the real SDK: the callbacks TAd3Adapter
 * overrides. The stand-in AdInterstitial calls onAdLoaded, onAdFailed, onAdPresentScreen and
 * onAdDismissScreen.
 */
package com.skplanet.tad;

public interface AdInterstitialListener {
	void onAdDismissScreen();

	void onAdFailed(AdRequest.ErrorCode errorCode);

	void onAdLeaveApplication();

	void onAdLoaded();

	void onAdPresentScreen();

	void onAdWillLoad();
}

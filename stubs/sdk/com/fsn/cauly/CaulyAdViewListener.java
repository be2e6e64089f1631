/*
 * Stand-in for the Cauly SDK's CaulyAdViewListener, not the real SDK: the banner callbacks
 * NewCaulyAdapter implements. The stand-in CaulyAdView calls onReceiveAd and onFailedToReceiveAd.
 */
package com.fsn.cauly;

public interface CaulyAdViewListener {
	void onReceiveAd(CaulyAdView adView, boolean isChargeableAd);

	void onFailedToReceiveAd(CaulyAdView adView, int errorCode, String errorMsg);

	void onShowLandingScreen(CaulyAdView adView);

	void onCloseLandingScreen(CaulyAdView adView);
}

/*
 * Stand-in for the Cauly SDK's CaulyInterstitialAdListener, not the real SDK: the interstitial
 * callbacks NewCaulyAdapter implements. The stand-in CaulyInterstitialAd calls the received,
 * failed and closed ones.
 */
package com.fsn.cauly;

public interface CaulyInterstitialAdListener {
	void onReceiveInterstitialAd(CaulyInterstitialAd ad, boolean isChargeableAd);

	void onFailedToReceiveInterstitialAd(CaulyInterstitialAd ad, int errorCode, String errorMsg);

	void onClosedInterstitialAd(CaulyInterstitialAd ad);

	void onLeaveInterstitialAd(CaulyInterstitialAd ad);
}

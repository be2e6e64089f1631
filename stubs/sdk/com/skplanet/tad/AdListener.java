/*
 * Stand-in for the T-Ad SDK's banner listener, not the real SDK: the callbacks TAd3Adapter
 * overrides. The stand-in AdView calls onAdLoaded and onAdFailed.
 */
package com.skplanet.tad;

public interface AdListener {
	void onAdClicked();

	void onAdExpandClosed();

	void onAdExpanded();

	void onAdFailed(AdRequest.ErrorCode errorCode);

	void onAdLoaded();

	void onAdReceived();

	void onAdResizeClosed();

	void onAdResized();

	void onAdWillLoad();

	void onAdWillReceive();
}

/*
 * Stand-in for the Cauly SDK's CaulyCloseAdListener, not the real SDK: the close ad callbacks
 * NewCaulyAdapter implements, all called by the stand-in CaulyCloseAd.
 */
package com.fsn.cauly;

public interface CaulyCloseAdListener {
	void onReceiveCloseAd(CaulyCloseAd ad, boolean isChargeableAd);

	void onFailedToReceiveCloseAd(CaulyCloseAd ad, int errorCode, String errorMsg);

	void onLeaveCloseAd(CaulyCloseAd ad);

	void onShowedCloseAd(CaulyCloseAd ad, boolean isChargeableAd);

	void onLeftClicked(CaulyCloseAd ad);

	void onRightClicked(CaulyCloseAd ad);
}

/*
 * Callbacks a CloseAd user receives for load success or failure, display, leaving through the ad,
 * and the two button clicks.
 */
package com.admixer;

public interface CloseAdListener {

    public void onCloseAdReceived(String adapterName, CloseAd closeAd);

    public void onCloseAdFailedToReceive(int errorCode, String errorMsg, CloseAd closeAd);

    public void onLeaveCloseAd(String adapterName, CloseAd closeAd);

    public void onShowedCloseAd(String adapterName, CloseAd closeAd);


    public void onLeftClicked(String adapterName, CloseAd closeAd);

    public void onRightClicked(String adapterName, CloseAd closeAd);

}

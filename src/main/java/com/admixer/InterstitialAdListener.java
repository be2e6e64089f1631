/*
 * Declares the six callbacks an interstitial reports: received, failed with a code and message,
 * shown, closed, and left or right clicks; all but closed and failed carry the adapter's name.
 */
package com.admixer;

/**
 * Interstitial events; interstitialAd is the InterstitialAd that reports them.
 */
public interface InterstitialAdListener {

    public void onInterstitialAdReceived(String adapterName, InterstitialAd interstitialAd);

    public void onInterstitialAdFailedToReceive(int errorCode, String errorMsg, InterstitialAd interstitialAd);

    public void onInterstitialAdShown(String adapterName, InterstitialAd interstitialAd);

    public void onInterstitialAdClosed(InterstitialAd interstitialAd);

    public void onLeftClicked(String adapterName, InterstitialAd interstitialAd);

    public void onRightClicked(String adapterName, InterstitialAd interstitialAd);

}

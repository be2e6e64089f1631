package com.admixer;

import android.app.Activity;
import android.content.Context;

/**
 * Wraps an InterstitialAdView and relays its callbacks to the app, passing this InterstitialAd in
 * place of the null the view sends.
 */
public class InterstitialAd implements InterstitialAdListener {

    InterstitialAdView adView;
    InterstitialAdListener listener;

    public InterstitialAd(Context context) {
        adView = new InterstitialAdView(context);
        adView.setAdViewListener(this);
    }

    public void setInterstitialAdListener(InterstitialAdListener callback) {
        listener = callback;
    }

    public void setAdInfo(AdInfo info, Activity baseActivity) {
        adView.setAdInfo(info, baseActivity);
    }

    /**
     * Loads an ad and shows it as soon as it arrives.
     */
    public void startInterstitial() {
        adView.startLoad(false);
    }

    /**
     * Loads an ad without showing it; showInterstitial shows it later.
     */
    public void loadInterstitial() {
        adView.startLoad(true);
    }

    /**
     * Returns false when no ad has been received.
     */
    public boolean showInterstitial() {
        return adView.showIntersitial();
    }

    public void closeInterstitial() {
        adView.closeInterstitial();
    }

    public void stopInterstitial() {
        adView.stopInterstitial();
    }

    @Override
    public void onInterstitialAdReceived(String adapterName, InterstitialAd interstitialAd) {
        if (listener != null)
            listener.onInterstitialAdReceived(adapterName, this);
    }

    @Override
    public void onInterstitialAdFailedToReceive(int errorCode, String errorMsg, InterstitialAd interstitialAd) {
        if (listener != null)
            listener.onInterstitialAdFailedToReceive(errorCode, errorMsg, this);
    }

    @Override
    public void onInterstitialAdShown(String adapterName, InterstitialAd interstitialAd) {
        if (listener != null)
            listener.onInterstitialAdShown(adapterName, this);
    }

    @Override
    public void onInterstitialAdClosed(InterstitialAd interstitialAd) {
        if (listener != null)
            listener.onInterstitialAdClosed(this);
    }

    @Override
    public void onLeftClicked(String adapterName, InterstitialAd interstitialAd) {
        if (listener != null)
            listener.onLeftClicked(adapterName, this);
    }

    @Override
    public void onRightClicked(String adapterName, InterstitialAd interstitialAd) {
        if (listener != null)
            listener.onRightClicked(adapterName, this);
    }

}

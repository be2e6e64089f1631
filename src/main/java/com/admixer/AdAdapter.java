/*
 * Defines the contract every ad network adapter implements and the callbacks it reports through. A
 * caller initializes an adapter with a context, a JSON config and an AdInfo, registers an
 * AdAdapterListener, then starts a banner, interstitial, half or close ad with the matching load
 * method. Results come back through the listener, and every callback names the adapter by the
 * string getAdapterName returns. Capability queries such as canLoadOnly and canCloseAd let the
 * caller choose a load mode before loading, and closeAdapter releases what a load created.
 */
package com.admixer;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import org.json.JSONObject;

public interface AdAdapter {
    /**
     * Names an adapter can report from getAdapterName; AdMixerAdapter falls back to
     * ADAPTER_ADMIXER when its config has no name.
     */
    public static final String ADAPTER_ADMOB = "admob", ADAPTER_ADMOB_ECPM = "admobecpm", ADAPTER_ADMOB_FULL = "admob_full", ADAPTER_CAULY = "cauly", ADAPTER_TAD = "tad", ADAPTER_TAD_FULL = "tad_full", ADAPTER_ADFIT = "adam", ADAPTER_ADMIXER = "admixer", ADAPTER_ADMIXER_RTB = "admixerrtb", ADAPTER_ADMIXER_RTB_NCPI="admixerrtb_ncpi",ADAPTER_SHALLWE="shallwe", ADAPTER_INMOBI = "inmobi", ADAPTER_INMOBI_FULL = "inmobi_full", ADAPTER_FACEBOOK = "facebook", ADAPTER_MAN = "man", ADAPTER_TNK = "tnk";

    public interface AdAdapterListener {
        void onAdReceived(String adapterName);

        /**
         * AdMixerAdapter passes the error type posted by its module here, or -1 when the module
         * itself could not be loaded.
         */
        void onAdReceiveAdFailed(String adapterName, int errorType, String msg);

        void onInterstitialAdClosed(String adapterName);

        void onInterstitialAdShown(String adapterName);

        void onInterstitialAdClick(String adapterName);

        void onLeaveCloseAd(String adapterName);

        void onShowedCloseAd(String adapterName, boolean userCommand);

        void onLeftClicked(String adapterName);

        void onRightClicked(String adapterName);

        void onHalfAdClosed(String adapterName);

        void onHalfAdShown(String adapterName);

        void onHalfAdClick(String adapterName);
    }

    public String getAdapterName();

    public void initAdapter(android.content.Context context, org.json.JSONObject adConfig, com.admixer.AdInfo adInfo);

    public void closeAdapter();

    public void setAdAdapterListener(AdAdapterListener listener);

    /**
     * In AdMixerAdapter, false means the load could not start; true only means it began, and the
     * outcome arrives later through the listener.
     */
    public boolean loadAd(Activity baseActivity, RelativeLayout parentAdView);

    public boolean isSupportInterstitialClose();

    public void reload();

    public boolean checkEventFire();

    public boolean loadInterstitialAd(Activity baseActivity, RelativeLayout parentAdView);

    public boolean loadHalfAd(Activity baseActivity, RelativeLayout parentAdView);

    public boolean loadCloseAd(Activity baseActivity, RelativeLayout parentAdView);

    public View getView();

    public JSONObject getAdData();

    public boolean loadResult();

    public boolean show(Activity baseActivity);

    public boolean show();

    public void setLoadOnly(boolean loadOnly);

    public boolean canInterstitialAd();

    /**
     * In AdMixerAdapter, this is true only when canInterstitial is false and the stored module
     * version is recent enough.
     */
    public boolean canLoadOnly(boolean canInterstitial);

    public boolean canCloseAd(boolean canInterstitial);

    public boolean canPopupAd(boolean canInterstitial);

    public boolean canHalfAd();

    public void resume(Activity baseActivity);

    public boolean onShownFired();

    public void showView();

    public String getAdRequestTime();
}

/*
 * Public wrapper for a close ad: it owns a CloseAdView, registers itself as that view's listener,
 * and relays each view event to the caller's CloseAdListener. The view passes null as the CloseAd,
 * so each relay substitutes the static currentCloseAd, which startCloseAd sets and clear resets.
 * Calls go setAdInfo, then startCloseAd, then show; stopCloseAd stops loading and detaches the
 * listener.
 */
package com.admixer;

import android.app.Activity;
import android.content.Context;

public class CloseAd implements CloseAdListener {

    CloseAdView adView;
    CloseAdListener listener;

    public CloseAd(Context context) {
        adView = new CloseAdView(context);
        adView.setAdViewListener(this);
    }

    public void setCloseAdListener(CloseAdListener callback) {
        listener = callback;
    }

    public void setAdInfo(AdInfo info, Activity baseActivity) {
        adView.setAdInfo(info, baseActivity);
    }

    /**
     * Only one instance is current; starting another replaces it, so events from the earlier ad
     * then carry the newer instance.
     */
    static CloseAd currentCloseAd;

    public void startCloseAd() {
        adView.startLoad(false);
        currentCloseAd = this;
    }

    public void stopCloseAd() {
        adView.stopCloseAd();
        clear();
    }

    /**
     * The view shows a default dialog when no adapter is current.
     */
    public boolean show(Activity baseActivity) {
        return adView.showCloseAd(baseActivity);
    }

    public void resume(Activity baseActivity) {
        adView.resume(baseActivity);
    }

    public String getCurrentAdapterName() {
        return adView.getCurrentAdapterName();
    }

    public String getLoadingAdapterName() {
        return adView.getLoadingAdapterName();
    }

    @Override
    public void onCloseAdFailedToReceive(int errorCode, String message, CloseAd closeAd) {
        if (listener != null)
            listener.onCloseAdFailedToReceive(errorCode, message, currentCloseAd);
    }

    @Override
    public void onCloseAdReceived(String adapterName, CloseAd closeAd) {
        if (listener != null)
            listener.onCloseAdReceived(adapterName, currentCloseAd);
    }

    @Override
    public void onLeaveCloseAd(String adapterName, CloseAd closeAd) {
        if (listener != null)
            listener.onLeaveCloseAd(adapterName, currentCloseAd);
    }

    @Override
    public void onShowedCloseAd(String adapterName, CloseAd closeAd) {
        if (listener != null)
            listener.onShowedCloseAd(adapterName, currentCloseAd);
    }

    @Override
    public void onLeftClicked(String adapterName, CloseAd closeAd) {
        if (listener != null)
            listener.onLeftClicked(adapterName, currentCloseAd);
    }

    @Override
    public void onRightClicked(String adapterName, CloseAd closeAd) {
        if (listener != null)
            listener.onRightClicked(adapterName, currentCloseAd);
    }

    /**
     * Always drops this instance's listener, but resets the static reference only when it still
     * points here, so stopping an older ad leaves a newer current one intact.
     */
    void clear() {
        listener = null;
        if (currentCloseAd == this) {
            currentCloseAd.setCloseAdListener(null);
            currentCloseAd = null;
        }
    }

}

/*
 * Default behaviour for ad adapters: it stores the context, config and ad info given at
 * initialization, answers most capability and load queries with false, null or empty values, and
 * forwards ad events to a listener. Subclasses override the shape-specific load and show methods
 * and call the protected fire methods when their ad network reports an event. Received and failed
 * events share isResultFired, so only the first outcome of a load reaches the listener until
 * reload clears it. The guarded fire methods do nothing once closeAdapter has nulled adConfig.
 */
package com.admixer;

import android.app.Activity;
import android.content.Context;
import android.widget.RelativeLayout;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseAdAdapter implements AdAdapter {

    /**
     * Null means closed or never initialized; fire methods that check it drop events in that
     * state.
     */
    protected JSONObject adConfig;
    protected AdAdapterListener listener;
    /**
     * Shared by the received and failed events, so a load reports at most one outcome;
     * checkEventFire sets it and reload clears it.
     */
    protected boolean isResultFired = false;
    protected boolean onInterstitialAdClosed = false;
    protected boolean onHalfAdClosed = false;
    protected boolean loadOnly = false;
    protected boolean onShownFired = false;
    protected boolean onCloseAdShownFired = false;
    protected boolean onHalfAdShownFired = false;
    /**
     * Returned by loadResult(); this class never changes it from false.
     */
    protected boolean loadResult = false;
    protected String appCode;
    protected Context context;
    protected AdInfo adInfo;

    @Override
    public void initAdapter(Context ctx, JSONObject config, AdInfo adInfo) {
        context = ctx;
        adConfig = config;
        this.adInfo = adInfo;
        // getString throws when app_code is missing; the stack trace is printed and the shared
        // server config is cleared, appCode stays null, and the context and config are still kept.
        try {
            appCode = config.getString("app_code");
        } catch (JSONException e) {
            e.printStackTrace();
            ServerConfigLoader.getInstance().clearConfig();
        }
    }

    @Override
    public boolean show(Activity baseActivity) {
        return false;
    }

    @Override
    public void resume(Activity baseActivity) {
    }

    @Override
    public boolean show() {
        return false;
    }

    @Override
    public void setLoadOnly(boolean loadOnly) {
        this.loadOnly = loadOnly;
    }

    @Override
    public boolean canInterstitialAd() {
        return true;
    }

    @Override
    public boolean loadCloseAd(Activity baseActivity, RelativeLayout parentAdView) {
        return false;
    }

    @Override
    public boolean canCloseAd(boolean isCloseAd) {
        return false;
    }

    @Override
    public boolean isSupportInterstitialClose() {
        return false;
    }

    @Override
    public JSONObject getAdData() {
        return null;
    }

    @Override
    public boolean loadHalfAd(Activity baseActivity, RelativeLayout parentAdView) {
        return false;
    }

    @Override
    public boolean canHalfAd() {
        return false;
    }

    @Override
    public boolean canPopupAd(boolean isBanner) {
        return false;
    }

    @Override
    public void showView() {

    }

    @Override
    public String getAdRequestTime() {
        return "";
    }

    @Override
    public boolean loadResult() {
        return loadResult;
    }

    /**
     * Marks the result as fired without notifying anyone, so later received or failed events are
     * suppressed until reload.
     */
    @Override
    public boolean checkEventFire() {
        isResultFired = true;
        return false;
    }

    /**
     * Clears only the result flag so the next load can report again; the shown and closed flags
     * are not reset.
     */
    @Override
    public void reload() {
        isResultFired = false;
    }

    /**
     * Nulling adConfig silences the guarded fire methods, but the listener stays set, so the
     * unguarded click methods still forward.
     */
    @Override
    public void closeAdapter() {
        context = null;
        adConfig = null;
    }

    @Override
    public void setAdAdapterListener(AdAdapterListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onShownFired() {
        return onShownFired;
    }

    /**
     * Example: a network that reports success and then failure for one load delivers only
     * onAdReceived; after reload, the next outcome passes through.
     */
    protected void fireOnAdReceived() {
        if (this.adConfig == null)
            return;

        if (isResultFired)
            return;

        isResultFired = true;

        if (listener != null)
            listener.onAdReceived(getAdapterName());
    }

    protected void fireOnAdReceiveAdFailed(int errorCode, String errorMsg) {
        if (this.adConfig == null)
            return;

        if (isResultFired)
            return;

        isResultFired = true;

        if (listener != null)
            listener.onAdReceiveAdFailed(getAdapterName(), errorCode, errorMsg);
    }

    /**
     * Fires at most once per instance, because nothing in this class clears
     * onInterstitialAdClosed.
     */
    protected void fireOnInterstitialAdClosed() {
        if (this.adConfig == null)
            return;

        if (onInterstitialAdClosed)
            return;

        onInterstitialAdClosed = true;

        if (listener != null)
            listener.onInterstitialAdClosed(getAdapterName());
    }

    protected void fireOnInterstitialAdShown() {
        if (this.adConfig == null)
            return;

        if (onShownFired)
            return;

        onShownFired = true;

        if (listener != null)
            listener.onInterstitialAdShown(getAdapterName());
    }

    /**
     * There is no adConfig or once-only check, so every click is forwarded, even after
     * closeAdapter.
     */
    protected void fireOnInterstitialAdClick() {
        if (listener != null)
            listener.onInterstitialAdClick(getAdapterName());
    }

    /**
     * Guarded only by adConfig, so repeated calls each forward their result.
     */
    protected void fireOnCloseAdShown(boolean result) {
        if (this.adConfig == null)
            return;

        if (listener != null)
            listener.onShowedCloseAd(getAdapterName(), result);
    }

    protected void fireOnLeaveCloseAd() {
        if (listener != null)
            listener.onLeaveCloseAd(getAdapterName());
    }

    protected void fireOnHalfAdClosed() {
        if (this.adConfig == null)
            return;

        if (onHalfAdClosed)
            return;

        onHalfAdClosed = true;

        if (listener != null)
            listener.onHalfAdClosed(getAdapterName());
    }

    protected void fireOnHalfAdShown() {
        if (this.adConfig == null)
            return;

        if (onHalfAdShownFired)
            return;

        onHalfAdShownFired = true;

        if (listener != null)
            listener.onHalfAdShown(getAdapterName());
    }

    protected void fireOnHalfAdClick() {
        if (listener != null)
            listener.onHalfAdClick(getAdapterName());
    }

    protected void fireOnLeftClicked() {
        if (listener != null)
            listener.onLeftClicked(getAdapterName());
    }

    protected void fireOnRightClicked() {
        if (listener != null)
            listener.onRightClicked(getAdapterName());
    }

    /**
     * The interstitial and half-ad button variants reach the same onLeftClicked and onRightClicked
     * callbacks as the plain ones, so the listener cannot tell them apart.
     */
    protected void fireOnInterstitialLeftButtonClicked() {
        if (listener != null)
            listener.onLeftClicked(getAdapterName());
    }

    protected void fireOnInterstitialRightButtonClicked() {
        if (listener != null)
            listener.onRightClicked(getAdapterName());
    }

    protected void fireOnHalfAdLeftClicked() {
        if (listener != null)
            listener.onLeftClicked(getAdapterName());
    }

    protected void fireOnHalfAdRightClicked() {
        if (listener != null)
            listener.onRightClicked(getAdapterName());
    }
}

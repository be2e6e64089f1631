/*
 * Loads and shows the close ad for CloseAd, reusing the inherited adapter selection with the
 * interstitial shape and asking each adapter for its close-ad variant. The overridden callbacks
 * log impressions and clicks and forward to a weakly held CloseAdListener, always passing null as
 * the CloseAd. If no adapter is current at show time, a plain dialog built from AdInfo texts is
 * shown instead, wired to the same left and right handlers.
 */
package com.admixer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.lang.ref.WeakReference;

class CloseAdView extends BaseAdView {
    WeakReference<CloseAdListener> listener;
    boolean leaveFired = false;

    public CloseAdView(Context context) {
        super(context);
        isCloseAd = true;
    }

    public void setAdViewListener(CloseAdListener listener) {
        this.listener = new WeakReference<CloseAdListener>(listener);
    }

    /**
     * Stops the inherited loading, then closes and drops the adapter still loading; currentAdapter
     * is left untouched.
     */
    public void stopCloseAd() {
        super.stopLoad(false);
        closeLastAdapter();
    }

    public void resume(Activity baseActivity) {
        if (currentAdapter == null)
            return;

        currentAdapter.resume(baseActivity);
    }

    protected void initAdControl() {

    }

    protected void closeLastAdapter() {
        super.closeAdapter(loadingAdapter, this);
        loadingAdapter = null;
    }

    /**
     * The start time and timeout are armed only when an adapter was produced; a null result starts
     * no timer and is returned as is.
     */
    protected AdAdapter loadModule() {
        loadingAdapter = super.loadModule();
        if (loadingAdapter != null) {
            startLoadTime = System.currentTimeMillis();
            startLoadTimeoutTimer();
        }

        return loadingAdapter;
    }

    @Override
    protected String getAdShape() {
        return "interstitial";
    }

    @Override
    protected String getAdShapeId() {
        return Common.AD_SHAPE_ID_INTERSTITIAL;
    }

    /**
     * Passes this view as the parent layout that the adapter uses for its close ad.
     */
    @Override
    protected boolean loadAdapter(AdAdapter adapter, Activity activity) {
        return adapter.loadCloseAd(activity, this);
    }

    public boolean showCloseAd(Activity baseActivity) {
        if (currentAdapter == null) {
            return showDefaultClosePopup(baseActivity);
        } else
            return currentAdapter.show(baseActivity);
    }

    /**
     * Uses baseActivity when given, otherwise the view's context; adInfo must be set. Positive
     * maps to left and negative to right, both with a null adapter name, and true is returned
     * without waiting for a choice.
     */
    private boolean showDefaultClosePopup(Activity baseActivity) {
        new AlertDialog.Builder(baseActivity != null ? baseActivity : getContext()).setTitle("").setMessage(adInfo.getDescriptionText())
                .setPositiveButton(adInfo.getLeftButtonText(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        onLeftClicked(null);
                    }
                })
                .setNegativeButton(adInfo.getRightButtonText(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        onRightClicked(null);
                    }
                })
                .show();
        return true;
    }

    /**
     * The listener stays null until setAdViewListener is called, and the weak reference may also
     * have been cleared.
     */
    @Override
    protected void fireOnAdFailedToReceive(int errorCode, String errorMsg) {
        if (listener == null)
            return;
        CloseAdListener listener = this.listener.get();
        if (listener != null)
            listener.onCloseAdFailedToReceive(errorCode, errorMsg, null);
    }

    @Override
    protected void fireOnAdReceived(String adapterName) {
        if (listener == null)
            return;

        CloseAdListener listener = this.listener.get();
        if (listener != null)
            listener.onCloseAdReceived(adapterName, null);

    }

    /**
     * Ad clicks produce no callback here; the click log is sent from onLeaveCloseAd.
     */
    @Override
    protected void fireOnAdClicked(String adapterName) {

    }

    @Override
    public void onLeftClicked(String adapterName) {
        if (listener == null)
            return;

        CloseAdListener listener = this.listener.get();
        if (listener != null)
            listener.onLeftClicked(adapterName, null);
    }

    @Override
    public void onRightClicked(String adapterName) {
        if (listener == null)
            return;

        CloseAdListener listener = this.listener.get();
        if (listener != null)
            listener.onRightClicked(adapterName, null);
    }

    /**
     * On success, logs an impression for currentAdapter and forwards the event. On failure, adds
     * currentAdapter to failedAdapter, logs with null and stops, so the listener hears only
     * successful displays.
     */
    @Override
    public void onShowedCloseAd(String adapterName, boolean result) {
        Logger.writeLog(Logger.LogLevel.Debug, "onShowedCloseAd : " + adapterName);

        if (result)
            sendImpressionLog(currentAdapter);
        else {
            failedAdapter.add(currentAdapter);
            sendImpressionLog(null);
        }

        if (!result)
            return;

        if (listener == null)
            return;

        CloseAdListener listener = this.listener.get();
        if (listener != null)
            listener.onShowedCloseAd(adapterName, null);
    }

    @Override
    public void onLeaveCloseAd(String adapterName) {
        Logger.writeLog(Logger.LogLevel.Debug, "onLeaveCloseAd : " + adapterName);

        // Sent whether or not a listener is still attached.
        sendClickLog();

        if (listener == null)
            return;

        CloseAdListener listener = this.listener.get();
        if (listener != null)
            listener.onLeaveCloseAd(adapterName, null);
    }
}

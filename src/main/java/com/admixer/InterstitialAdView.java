/*
 * Handles full-screen ads on top of BaseAdView. loadModule lets the base class pick an adapter,
 * keeps it as loadingAdapter and starts a load timeout, and loadAdapter asks that adapter for an
 * interstitial. Adapter events come back through the public on* methods and the fire* hooks, which
 * pass them to a weakly held listener and drop them when no listener is set or it has been
 * collected. showIntersitial and closeInterstitial act on currentAdapter, while stopInterstitial
 * and closeLastAdapter act on loadingAdapter.
 */
package com.admixer;

import android.app.Activity;
import android.content.Context;

import com.admixer.Logger.LogLevel;

import java.lang.ref.WeakReference;

class InterstitialAdView extends BaseAdView
{
	
	/**
	 * Set by onInterstitialAdClosed so the listener's close callback runs at most once for this
	 * view; nothing here clears it.
	 */
	boolean closeFired = false;
	
	public InterstitialAdView(Context context) {
		super(context);
		isBanner = false;
	}
	
	/**
	 * Held weakly, so this view does not keep the listener alive; every forward checks both for an
	 * unset reference and for a collected one.
	 */
	WeakReference<InterstitialAdListener> listener;
	
	public void setAdViewListener(InterstitialAdListener listener)
	{
		this.listener = new WeakReference<InterstitialAdListener>(listener);
	}
	
	public void stopInterstitial()
	{
		// Stops the load in the base class first, then releases the adapter that was still
		// loading.
		stopLoad(false);
		closeLastAdapter();
	}
	
	public boolean showIntersitial()
	{
		// Returns false until an adapter has become current; otherwise the adapter's own show()
		// decides.
		if(currentAdapter == null)
			return false;
		
		return currentAdapter.show();
	
	}
	
	public void closeInterstitial()
	{
		if(currentAdapter == null)
			return;
		
		// Only adapters that support a programmatic close and have already reported being shown
		// are closed; in any other case the call does nothing.
		if(currentAdapter.isSupportInterstitialClose() && currentAdapter.onShownFired())
		{
			Logger.writeLog(LogLevel.Debug, "Interstitial Ad will closed ( " + currentAdapter + " )");
			
			currentAdapter.closeAdapter();
		
			// Goes through onInterstitialAdClosed so the closeFired latch applies, and a later
			// close callback from the adapter does not notify the listener again.
			onInterstitialAdClosed(currentAdapter.getAdapterName());
		}
	}

	
	protected boolean loadAdapter(AdAdapter adapter, Activity baseActivity)
	{
		return adapter.loadInterstitialAd(baseActivity, this);
	}
	
	protected void initAdControl()
	{
		
	}
	
	protected void fireOnAdReceived(String adapterName)
	{
		if(listener == null) return;
		
		InterstitialAdListener inst = listener.get();
		if(inst != null) inst.onInterstitialAdReceived(adapterName, null);
	}
	
	protected void fireOnAdFailedToReceive(int errorCode, String errorMsg)
	{
		if(listener == null) return;
		
		InterstitialAdListener inst = listener.get();
		if(inst != null) inst.onInterstitialAdFailedToReceive(errorCode, errorMsg, null);

	}
	
	/**
	 * Clicks are not forwarded for interstitials; the listener gets left and right clicks through
	 * onLeftClicked and onRightClicked instead.
	 */
	protected void fireOnAdClicked(String adapterName) 
	{

	}
	
	protected void fireOnInterstitialAdShown(String adapterName)
	{
		if(listener == null) return;
		
		InterstitialAdListener inst = listener.get();
		if(inst != null) inst.onInterstitialAdShown(adapterName, null);
	}
	
	protected void closeLastAdapter()
	{
		closeAdapter(loadingAdapter, this);
		// Cleared after closing so this view does not close the same adapter twice.
		loadingAdapter = null;
	}
	
	protected AdAdapter loadModule()
	{
		// Resets the failure flag before each attempt; the timeout timer starts only when the base
		// class returned an adapter, so a null result starts no timer.
		isInterstitialFailed = false;
		loadingAdapter = super.loadModule();
		if(loadingAdapter != null)
		{
			startLoadTime = System.currentTimeMillis();
			startLoadTimeoutTimer();
		}
		return loadingAdapter;
	}
	
	protected String getAdShape()
	{
		return "interstitial";
	}
	protected String getAdShapeId()
	{
		return Common.AD_SHAPE_ID_INTERSTITIAL;
	}
	
	public void onInterstitialAdClosed(String adapterName) {
		if(closeFired) return;
		
		closeFired = true;
		if(listener == null) return;
		
		InterstitialAdListener inst = listener.get();
		if(inst != null) inst.onInterstitialAdClosed(null);
	}
	
	public void onInterstitialAdShown(String adapterName) {
		fireOnInterstitialAdShown(adapterName);
		// In load-only mode, the impression for the current adapter is logged when it is shown.
		if(loadOnly)
		{
			sendImpressionLog(currentAdapter);
		}
	}
	
	public void onLeftClicked(String adapterName) {
		if(listener == null) return;
		
		InterstitialAdListener inst = listener.get();
		if(inst != null) inst.onLeftClicked(adapterName, null);
	}
	public void onRightClicked(String adapterName) {
		if(listener == null) return;
		
		InterstitialAdListener inst = listener.get();
		if(inst != null) inst.onRightClicked(adapterName, null);
	}
	
}

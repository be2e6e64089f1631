/*
 * Wraps the T-Ad SDK banner view and interstitial behind the BaseAdAdapter events. loadAd or
 * loadInterstitialAd builds the SDK object and starts a load. SDK success or failure callbacks go
 * through fireLoadResult, which schedules a DelayedCommand that completes in onCommandCompleted,
 * and that method routes to the banner or interstitial handler by isBanner. Exceptions from SDK
 * calls take the same command path through executeExceptionCommand and are reported as failures
 * with code -1. The single command field is shared by both paths, and in load-only interstitial
 * mode hasAd marks a ready ad until show() presents it.
 */
package com.admixer;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.skplanet.tad.AdInterstitial;
import com.skplanet.tad.AdInterstitialListener;
import com.skplanet.tad.AdListener;
import com.skplanet.tad.AdRequest;

/**
 * Class providing SKPlanet(T-Ad) banner and interstitial ads.
 */
public class TAd3Adapter extends BaseAdAdapter implements AdListener,Command.OnCommandCompletedListener {

	/**
	 * Tags that onCommandCompleted uses to tell an exception report (1) from a load result (2).
	 */
	static final int CID_EXCEPTION = 1;
	static final int CID_LOAD_RESULT = CID_EXCEPTION+1;

	@Override
	public String getAdapterName() {
		return ADAPTER_TAD;
	}

	com.skplanet.tad.AdView adView;
	AdInterstitial adInterstitial;
	boolean isBanner;
	boolean hasAd = false;
	String adShape;
	String bannerOption="fixed";
	int slotSize=2;
	/**
	 * Latest scheduled command; fireLoadResult cancels any pending one before replacing it, and
	 * closeAdapter cancels whichever is current.
	 */
	DelayedCommand command;
	
	@Override
	public boolean loadAd(Activity baseActivity, RelativeLayout parentAdView) {

		// Without an app code nothing is created or added to the layout, and false tells the
		// caller no load was started.
		if (this.appCode == null) return false;
		this.isBanner = true;
		this.adShape = Common.AD_SHAPE_ID_BANNER;
		this.adView = new com.skplanet.tad.AdView(baseActivity);
		this.adView.setClientId(this.appCode);
		// Slot 2 is the 320x50 dp entry in getOptimalSlotSize, which matches the 50 dp height used
		// for the layout below.
		this.adView.setSlotNo(2);
		this.adView.setRefreshInterval(0L);
		this.adView.setTestMode(this.adInfo.isTestMode());
		this.adView.setAnimationType(com.skplanet.tad.AdView.AnimationType.NONE);
		this.adView.setListener(this);
		// 50 dp is converted to pixels for the view height, while the width fills the parent.
		int height = DisplayUtil.PixelFromDP(baseActivity, 50.0F);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, height);
		parentAdView.addView(this.adView, params);
		// An exception from loadAd is not thrown to the caller; it is reported later as a failure,
		// and the method still returns true.
		try{
			this.adView.loadAd(null);
		}catch(Exception e){
			executeExceptionCommand(e);
		}
		return true;
	}

	@Override
	public boolean loadInterstitialAd(Activity baseActivity, RelativeLayout parentAdView) {

		if (this.appCode == null) return false;
		this.isBanner = false;
		this.adShape = Common.AD_SHAPE_ID_INTERSTITIAL;

		this.adInterstitial = new AdInterstitial(baseActivity);
		this.adInterstitial.setClientId(this.appCode);
		this.adInterstitial.setSlotNo(3);
		this.adInterstitial.setListener(new AdInterstitialListener(){

			@Override
			public void onAdDismissScreen() {
				// adInterstitial is null after a failed load or closeAdapter, so the closed event
				// fires at most once per live interstitial.
				if(adInterstitial == null){
					return;
				}
				fireOnInterstitialAdClosed();
				Logger.writeLog(Logger.LogLevel.Debug, "T-Ad fireOnInterstitialAdClosed");
				adInterstitial = null;
			}

			@Override
			public void onAdFailed(AdRequest.ErrorCode code) {
				fireLoadResult(code);
			}

			@Override
			public void onAdLeaveApplication() {}

			@Override
			public void onAdLoaded() {
				fireLoadResult(null);
			}

			@Override
			public void onAdPresentScreen() {}

			@Override
			public void onAdWillLoad() {}
		});	
		
		this.adInterstitial.setTestMode(adInfo.isTestMode());
		try{
			this.adInterstitial.loadAd(null);
		}catch(Exception e){
			executeExceptionCommand(e);
		}
		return true;
	}

	/**
	 * Handle load result - Banner.
	 * @param comm the completed command
	 */
	void handleBannerLoadResult(Command comm){
		// A result arriving after closeAdapter cleared adView is dropped.
		if(this.adView == null){
			return;
		}
		
		// onAdLoaded passes null, so null data means success; otherwise the error code's ordinal
		// becomes the numeric failure code.
		AdRequest.ErrorCode code = (AdRequest.ErrorCode)comm.getData();

		if(code != null){
			this.fireOnAdReceiveAdFailed(code.ordinal(), code.toString());
		}
		else{
			this.fireOnAdReceived();
		}
	}

	/**
	 * Handle load result - Interstitial.
	 * @param comm the completed command
	 */
	void handleInterstitalLoadResult(Command comm){
		if(this.adInterstitial == null){
			return;
		}

		AdRequest.ErrorCode code = (AdRequest.ErrorCode)comm.getData();
		if(code != null){
			Logger.writeLog(Logger.LogLevel.Debug, "T-Ad onAdFailed : " + code.toString());
			this.fireOnAdReceiveAdFailed(code.ordinal(), code.toString());
			this.adInterstitial = null;
		}else{
			Logger.writeLog(Logger.LogLevel.Debug, "T-Ad onAdLoaded");

			// Without loadOnly the ad is shown at once; with it, hasAd holds the ready ad until
			// show() is called.
			if(!loadOnly){
				try{
					this.adInterstitial.showAd();
				}catch(Exception e){
					executeExceptionCommand(e);
					// Returning here skips the received and shown events; the exception command
					// reports a failure instead.
					return;
				}
				Logger.writeLog(Logger.LogLevel.Debug, "T-Ad showAd");
			}
			else{
				hasAd = true;
				Logger.writeLog(Logger.LogLevel.Debug, "T-Ad wait showAd");
			}
			this.fireOnAdReceived();
			Logger.writeLog(Logger.LogLevel.Debug, "T-Ad fireOnAdReceived");
			
			// Shown is fired only if the interstitial has not been cleared while fireOnAdReceived
			// ran.
			if(!loadOnly&&this.adInterstitial != null){
				Logger.writeLog(Logger.LogLevel.Debug, "T-Ad fireOnInterstitialAdShown");
				this.fireOnInterstitialAdShown();
			}
		}
	}
	
	
	/**
	 * Execute exception command with delay.
	 * @param e the exception
	 */
	void executeExceptionCommand(Exception e){
		// Unlike fireLoadResult, any pending command is not cancelled here; only the reference is
		// replaced.
		command = new DelayedCommand(1);
		command.setTag(CID_EXCEPTION);
		command.setData(e);
		command.setOnCommandResult(this);
		command.execute();
	}
	
	@Override
	public void closeAdapter() {
		super.closeAdapter();
		if (this.adView != null) {
			this.adView.stopAd();
			this.adView.destroyAd();
			this.adView = null;
		}
		
		if (this.adInterstitial != null) {
			Logger.writeLog(Logger.LogLevel.Debug, "T-Ad close interstitial");
			this.adInterstitial.destroyAd();
			this.adInterstitial = null;
		}
		
		// Cancelling the pending command keeps a late load result or exception from firing events
		// after close.
		if(this.command != null){
			this.command.cancel();
			this.command = null;
		}
	}

	@Override
	public View getView() {
		return this.adView;
	}

	@Override
	public void onAdClicked() {}

	@Override
	public void onAdExpandClosed() {}

	@Override
	public void onAdExpanded() {}

	/**
	 * Cancelling first means that when callbacks arrive in quick succession, only the newest
	 * command is kept.
	 */
	void fireLoadResult(AdRequest.ErrorCode code){
		if(this.command != null){
			this.command.cancel();
		}
		
		this.command = new DelayedCommand(1);
		this.command.setTag(CID_LOAD_RESULT);
		this.command.setData(code);
		this.command.setOnCommandResult(this);
		this.command.execute();
	}
	
	@Override
	public void onAdFailed(AdRequest.ErrorCode code) {
		this.fireLoadResult(code);
	}

	@Override
	public void onAdLoaded() {
		this.fireLoadResult(null);
	}

	@Override
	public void onAdReceived() {}

	@Override
	public void onAdResizeClosed() {}

	@Override
	public void onAdResized() {}

	@Override
	public void onAdWillLoad() {}

	@Override
	public void onAdWillReceive() {}

	public void onAdDismissScreen() {}

	public void onAdLeaveApplication() {}

	public void onAdPresentScreen() {}

	/**
	 * Is Load only.
	 * @param isBanner ad view shape
	 * @return load only
	 */
	@Override
	public boolean canLoadOnly(boolean isBanner){
		// Banners are never preloaded; interstitials can be loaded with loadOnly and shown later
		// through show().
		if(isBanner) return false;
		
		return true;
	}
	
	/**
	 * Whether the Interstitial can close.
	 * @return true
	 */
	@Override
	public boolean isSupportInterstitialClose() {
		return true;
	}

	/**
	 * SHOW AD
	 */
	@Override
	public boolean show() {
		// Both a ready preloaded ad and a live interstitial are required; hasAd is cleared before
		// showing, so a second call returns false.
		if(this.hasAd && this.adInterstitial != null){
			this.hasAd = false;
			try{
				this.adInterstitial.showAd();
			}catch(Exception e){
				executeExceptionCommand(e);
				return false;
			}
			
			Logger.writeLog(Logger.LogLevel.Debug, "T-Ad manual showAd");
			
			this.fireOnInterstitialAdShown();
			Logger.writeLog(Logger.LogLevel.Debug, "T-Ad manual fireOnInterstitialAdShown");
			return true;
		}
		
		return false;
	}

	/**
	 * Load result event
	 */
	@Override
	public void onCommandCompleted(Command comm) {
		int tag = comm.getTag();
		// Tags other than the two command IDs are ignored.
		switch(tag){
		case CID_EXCEPTION:{
			Exception e = (Exception)comm.getData();
			
			if(e != null){	
				// -1 keeps exception failures apart from SDK error codes, whose ordinals start at
				// 0.
				this.fireOnAdReceiveAdFailed(-1, e.toString());
			}else{
				this.fireOnAdReceiveAdFailed(-1, "T-Ad Exception");
			}
		}
		break;
		
		case CID_LOAD_RESULT:{
			if(this.isBanner){
				this.handleBannerLoadResult(comm);
			}
			else{
				this.handleInterstitalLoadResult(comm);
			}
		}
		break;
		}
	}	
	
	/**
	 * Returns the first slot in table order whose dp size, scaled by density, fits the screen in
	 * pixels. With density 2.0 on a 720x1280 screen, 640 ≤ 720 and 100 ≤ 1280, so slot 2 is
	 * chosen. On a 600-pixel-wide screen the 640 check fails and 600 ≤ 600 selects slot 5. If
	 * nothing fits, the method returns 2.
	 */
	public static Integer getOptimalSlotSize(Activity ctxt){
		Display display = ((WindowManager) ctxt.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		double density = dm.density;
		double dWidth = dm.widthPixels;
		double dHeight= dm.heightPixels;
		// slot number, width (dp), height (dp)
		int[][] slots = new int[][]{ 
				{2, 320, 50 },
				{5, 300, 250},
				{6, 320, 100 },
		};
		for(int i=0; i<slots.length; i++){
			if(slots[i][1]*density <= dWidth && slots[i][2]*density <= dHeight) 
				return slots[i][0];
		}
		return 2;
	}
}

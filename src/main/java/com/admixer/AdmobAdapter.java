/*
 * Serves Google Mobile Ads banners through the BaseAdAdapter contract. loadAd creates a banner
 * whose ad unit id is appCode, centers it in the parent and requests an ad. The listener forwards
 * the result through fireOnAdReceived or fireOnAdReceiveAdFailed. closeAdapter destroys the banner
 * and nulls adView, and the listener checks that field to drop callbacks that arrive later.
 */
package com.admixer;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;

/**
 * Class providing Google Mobile Ads (AdMob) banner ads. The app code is the ad unit id.
 */
public class AdmobAdapter extends BaseAdAdapter {

	@Override
	public String getAdapterName() {
		return AdAdapter.ADAPTER_ADMOB;
	}

	com.google.android.gms.ads.AdView adView;

	@Override
	public boolean loadAd(Activity baseActivity, RelativeLayout parentAdView) {

		// Without an app code nothing is built, and false lets BaseAdView.loadModule count a load
		// failure and try the next adapter.
		if (this.appCode == null) return false;
		this.adView = new com.google.android.gms.ads.AdView(baseActivity);
		this.adView.setAdUnitId(this.appCode);
		this.adView.setAdSize(AdSize.BANNER);
		this.adView.setAdListener(new AdListener() {

			@Override
			public void onAdLoaded() {
				// A banner that arrives after closeAdapter is ignored.
				if(adView == null){
					return;
				}
				Logger.writeLog(Logger.LogLevel.Debug, "AdMob onAdLoaded");
				// Only reaching this callback reports success, since returning true from loadAd
				// means only that the request went out.
				fireOnAdReceived();
			}

			@Override
			public void onAdFailedToLoad(LoadAdError error) {
				if(adView == null){
					return;
				}
				Logger.writeLog(Logger.LogLevel.Debug, "AdMob onAdFailedToLoad : " + error.getMessage());
				// AdMob's own error code and message are passed through unchanged.
				fireOnAdReceiveAdFailed(error.getCode(), error.getMessage());
			}

			@Override
			public void onAdClicked() {
				// The click log and the app's click callback come from AdView's own touch handling.
				Logger.writeLog(Logger.LogLevel.Debug, "AdMob onAdClicked");
			}
		});
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		parentAdView.addView(this.adView, params);
		this.adView.loadAd(new AdRequest.Builder().build());
		Logger.writeLog(Logger.LogLevel.Debug, "AdMob load banner");
		return true;
	}

	/**
	 * Banner only.
	 */
	@Override
	public boolean loadInterstitialAd(Activity baseActivity, RelativeLayout parentAdView) {
		return false;
	}

	@Override
	public void closeAdapter() {
		// The base class is closed first, and the banner is destroyed afterwards.
		super.closeAdapter();
		if (this.adView != null) {
			Logger.writeLog(Logger.LogLevel.Debug, "AdMob close banner");
			this.adView.destroy();
			this.adView = null;
		}
	}

	@Override
	public View getView() {
		return this.adView;
	}

	@Override
	public boolean canInterstitialAd() {
		return false;
	}

	/**
	 * Returning false here means BaseAdView.canServe closes and skips this adapter for any
	 * load-only request.
	 */
	@Override
	public boolean canLoadOnly(boolean isBanner) {
		return false;
	}
}

/*
 * Stand-in for the Cauly SDK's interstitial ad, not the real SDK. requestInterstitialAd answers the
 * listener on the main thread (posted, never inside the call): an empty or missing app code is
 * refused with onFailedToReceiveInterstitialAd, any other code fills with a chargeable ad.
 * show() puts up a plain AlertDialog for a received ad and reports onClosedInterstitialAd when it
 * is dismissed. cancel() drops the listener and dismisses the dialog.
 */
package com.fsn.cauly;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

public class CaulyInterstitialAd {
	CaulyAdInfo adInfo;
	CaulyInterstitialAdListener listener;
	Activity activity;
	AlertDialog dialog;
	boolean hasAd;

	public void setAdInfo(CaulyAdInfo adInfo) {
		this.adInfo = adInfo;
	}

	public void setInterstialAdListener(CaulyInterstitialAdListener listener) {
		this.listener = listener;
	}

	public void requestInterstitialAd(Activity activity) {
		this.activity = activity;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (listener == null) return;
				String appCode = adInfo != null ? adInfo.appCode : null;
				if (appCode == null || appCode.length() == 0) {
					listener.onFailedToReceiveInterstitialAd(CaulyInterstitialAd.this, CaulyAdView.ERR_APP_CODE, "invalid app code");
				} else {
					hasAd = true;
					listener.onReceiveInterstitialAd(CaulyInterstitialAd.this, true);
				}
			}
		});
	}

	public void show() {
		if (!hasAd || activity == null) return;
		hasAd = false;
		dialog = new AlertDialog.Builder(activity)
				.setMessage("cauly interstitial ad")
				.setNegativeButton("Close", null)
				.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				dialog = null;
				if (listener != null) listener.onClosedInterstitialAd(CaulyInterstitialAd.this);
			}
		});
		dialog.show();
	}

	public void cancel() {
		listener = null;
		hasAd = false;
		if (dialog != null) dialog.dismiss();
	}
}

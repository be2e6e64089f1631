/*
 * Stand-in for the T-Ad SDK's interstitial ad, not the real SDK. loadAd(request) answers the
 * listener on the main thread (posted, never inside the call): an empty or missing client id is
 * refused with onAdFailed(ErrorCode.INVALID_CLIENT_ID), any other id fills (onAdLoaded). showAd()
 * puts up a plain AlertDialog for a loaded ad, reports onAdPresentScreen once it is up and
 * onAdDismissScreen when it is dismissed; with no loaded ad it throws IllegalStateException.
 * destroyAd() dismisses the dialog and stops all callbacks. Slot and test mode are accepted and not
 * used.
 */
package com.skplanet.tad;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

public class AdInterstitial {
	Context context;
	String clientId;
	AdInterstitialListener listener;
	AlertDialog dialog;
	boolean loaded;

	public AdInterstitial(Context context) {
		this.context = context;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public void setSlotNo(int slotNo) {
	}

	public void setTestMode(boolean testMode) {
	}

	public void setListener(AdInterstitialListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (listener == null) return;
				if (clientId == null || clientId.length() == 0) {
					listener.onAdFailed(AdRequest.ErrorCode.INVALID_CLIENT_ID);
				} else {
					loaded = true;
					listener.onAdLoaded();
				}
			}
		});
	}

	public void showAd() {
		if (!loaded) throw new IllegalStateException("no ad loaded");
		loaded = false;
		dialog = new AlertDialog.Builder(context)
				.setMessage("T-Ad interstitial ad")
				.setNegativeButton("Close", null)
				.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface d) {
				if (listener != null) listener.onAdPresentScreen();
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				dialog = null;
				if (listener != null) listener.onAdDismissScreen();
			}
		});
		dialog.show();
	}

	public void destroyAd() {
		listener = null;
		loaded = false;
		if (dialog != null) dialog.dismiss();
	}
}

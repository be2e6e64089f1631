/*
 * Stand-in for the Cauly SDK's close ad (the ad shown when the app is about to close), not the real
 * SDK. request(activity) answers the listener on the main thread (posted, never inside the call):
 * an empty or missing app code is refused with onFailedToReceiveCloseAd, any other code fills
 * (onReceiveCloseAd true) and isModuleLoaded() turns true. show(activity), after a successful
 * request, puts up a plain AlertDialog with the description and the two button texts it was given:
 * left (positive) reports onLeftClicked, right (negative) onRightClicked, and a neutral "AD" button
 * stands for a tap on the ad and reports onLeaveCloseAd. It reports onShowedCloseAd(true) once the
 * dialog is up. disableBackKey() makes the dialog non-cancelable; cancel() drops the listener and
 * dismisses it; resume(activity) does nothing visible.
 */
package com.fsn.cauly;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

public class CaulyCloseAd {
	CaulyAdInfo adInfo;
	CaulyCloseAdListener listener;
	String leftText, rightText, descriptionText;
	boolean backKeyDisabled, moduleLoaded;
	AlertDialog dialog;

	public void setButtonText(String left, String right) {
		leftText = left;
		rightText = right;
	}

	public void setDescriptionText(String text) {
		descriptionText = text;
	}

	public void disableBackKey() {
		backKeyDisabled = true;
	}

	public void setAdInfo(CaulyAdInfo adInfo) {
		this.adInfo = adInfo;
	}

	public void setCloseAdListener(CaulyCloseAdListener listener) {
		this.listener = listener;
	}

	public void request(Activity activity) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (listener == null) return;
				String appCode = adInfo != null ? adInfo.appCode : null;
				if (appCode == null || appCode.length() == 0) {
					listener.onFailedToReceiveCloseAd(CaulyCloseAd.this, CaulyAdView.ERR_APP_CODE, "invalid app code");
				} else {
					moduleLoaded = true;
					listener.onReceiveCloseAd(CaulyCloseAd.this, true);
				}
			}
		});
	}

	public boolean isModuleLoaded() {
		return moduleLoaded;
	}

	public void show(Activity activity) {
		if (!moduleLoaded || activity == null) return;
		dialog = new AlertDialog.Builder(activity)
				.setMessage(descriptionText)
				.setPositiveButton(leftText, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						if (listener != null) listener.onLeftClicked(CaulyCloseAd.this);
					}
				})
				.setNegativeButton(rightText, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						if (listener != null) listener.onRightClicked(CaulyCloseAd.this);
					}
				})
				.setNeutralButton("AD", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						if (listener != null) listener.onLeaveCloseAd(CaulyCloseAd.this);
					}
				})
				.setCancelable(!backKeyDisabled)
				.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface d) {
				if (listener != null) listener.onShowedCloseAd(CaulyCloseAd.this, true);
			}
		});
		dialog.show();
	}

	public void cancel() {
		listener = null;
		if (dialog != null) dialog.dismiss();
	}

	public void resume(Activity activity) {
		// The real SDK reloads its module here; the stand-in has nothing to do.
	}
}

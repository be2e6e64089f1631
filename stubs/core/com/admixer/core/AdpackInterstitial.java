/*
 * Stand-in for the downloaded AdMixer core module, not the real module: a plain stand-in on the
 * class path of the tests and the example only. It is never built into a module file.
 */
package com.admixer.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/**
 * RTB interstitial or half ad, driven by sendCommand (1 listener, 2 load(activity, config), 3 stop,
 * 4 display, 5 ad data, 6 request time). Events go to the listener's
 * handleAdPackInterstitialEvent or handleAdPackHalfAdEvent, posted on the main looper. The ad is
 * a plain dialog; a "popup_option" in the load config gives it its left (and right) button.
 */
public class AdpackInterstitial
{
	static final int CMD_SET_LISTENER = 1;
	static final int CMD_LOAD_AD = 2;
	static final int CMD_STOP = 3;
	static final int CMD_DISPLAY_AD = 4;
	static final int CMD_GET_AD_DATA = 5;
	static final int CMD_GET_AD_REQUEST_TIME = 6;
	
	final boolean halfAd;
	final String listenerMethod;
	final Handler mainHandler = new Handler(Looper.getMainLooper());
	
	Object listener;
	Activity activity;
	JSONObject loadConfig;
	JSONObject adData;
	String requestTime;
	boolean hasAd;
	AlertDialog dialog;
	
	AdpackInterstitial(boolean halfAd)
	{
		this.halfAd = halfAd;
		listenerMethod = halfAd ? "handleAdPackHalfAdEvent" : "handleAdPackInterstitialEvent";
	}
	
	public Object sendCommand(int command, Object arg1, Object arg2)
	{
		switch (command)
		{
		case CMD_SET_LISTENER:
			listener = arg1;
			return null;
		case CMD_LOAD_AD:
			load((Activity)arg1, (JSONObject)arg2);
			return null;
		case CMD_STOP:
			stop();
			return null;
		case CMD_DISPLAY_AD:
			return Boolean.valueOf(display());
		case CMD_GET_AD_DATA:
			return adData;
		case CMD_GET_AD_REQUEST_TIME:
			return requestTime;
		}
		return null;
	}
	
	void load(Activity activity, final JSONObject config)
	{
		this.activity = activity;
		loadConfig = config;
		adData = AdpackBannerView.adDataOf(config);
		requestTime = AdpackBannerView.timestamp();
		mainHandler.post(new Runnable()
		{
			public void run()
			{
				String appCode = config == null ? "" : config.optString("app_code", "");
				if (appCode.length() == 0)
				{
					notifyListener("onFailedToReceiveAd", BaseAdView.ERR_NO_APP_CODE, BaseAdView.MSG_NO_APP_CODE);
					return;
				}
				hasAd = true;
				notifyListener("onReceviedAd", null, null);
			}
		});
	}
	
	boolean display()
	{
		if (!hasAd || dialog != null || activity == null || activity.isFinishing()) return false;
		hasAd = false;
		
		String label = (halfAd ? "RTB half ad " : "RTB interstitial ") + loadConfig.optString("app_code", "");
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(label);
		JSONObject popup = loadConfig.optJSONObject("popup_option");
		if (popup != null)
		{
			builder.setCancelable(!popup.optBoolean("disable_backKey", false));
			builder.setNegativeButton(popup.optString("left_button_text", "Close"), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface d, int which)
				{
					postEvent("onLeftButtonClicked", null, null);
				}
			});
			if (popup.optBoolean("use_right_button", false))
			{
				builder.setPositiveButton(popup.optString("right_button_text", "OK"), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface d, int which)
					{
						postEvent("onRightButtonClicked", null, null);
					}
				});
			}
		}
		else
		{
			builder.setPositiveButton("Close", null);
		}
		
		dialog = builder.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			public void onDismiss(DialogInterface d)
			{
				dialog = null;
				postEvent("onClosedAd", null, null);
			}
		});
		dialog.show();
		postEvent("onDisplayedAd", null, null);
		return true;
	}
	
	void stop()
	{
		// nothing is reported after stop, not even the close of a dialog still showing
		listener = null;
		hasAd = false;
		mainHandler.removeCallbacksAndMessages(null);
		if (dialog != null)
		{
			dialog.dismiss();
			dialog = null;
		}
	}
	
	void postEvent(final String event, final Integer intArg, final Object objArg)
	{
		mainHandler.post(new Runnable()
		{
			public void run()
			{
				notifyListener(event, intArg, objArg);
			}
		});
	}
	
	void notifyListener(String event, Integer intArg, Object objArg)
	{
		AdpackBannerView.notifyListener(listener, listenerMethod, this, event, intArg, objArg);
	}
}

/*
 * Stand-in for the downloaded AdMixer core module, not the real module: a plain stand-in on the
 * class path of the tests and the example only. It is never built into a module file.
 */
package com.admixer.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import org.json.JSONObject;

/**
 * House-ad view. A banner (start) draws itself in the layout; an interstitial (loadInterstitialAd)
 * takes no room and shows a plain dialog. Results go to the given handler as AdMixerAdapter's
 * EVT_* messages, always from a post on the main looper.
 */
public class BaseAdView extends View
{
	static final int EVT_AD_RECEIVED = 1, EVT_AD_RECEIVE_FAILED = 2, EVT_AD_INTERSTITIAL_AD_RECEIVED = 3, EVT_AD_INTERSTITIAL_AD_RECEIVE_FAILED = 4, EVT_AD_INTERSTITIAL_AD_CLOSED = 5, EVT_AD_CLICKED = 6, EVT_AD_DISPLAYED = 7;
	
	// Error reported by every stand-in object for a load without an app code.
	static final int ERR_NO_APP_CODE = 1;
	static final String MSG_NO_APP_CODE = "no app_code";
	
	final boolean interstitial;
	final Handler mainHandler = new Handler(Looper.getMainLooper());
	final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	JSONObject adConfig;
	Handler handler;
	Activity activity;
	AlertDialog dialog;
	boolean loaded;
	boolean displayed;
	
	BaseAdView(Context context, boolean interstitial)
	{
		super(context);
		this.interstitial = interstitial;
		paint.setColor(Color.WHITE);
		paint.setTextSize(14 * getResources().getDisplayMetrics().density);
		setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				if (loaded) send(EVT_AD_CLICKED, 0, null);
			}
		});
	}
	
	public void setAdConfig(JSONObject adConfig)
	{
		this.adConfig = adConfig;
	}
	
	String getAppCode()
	{
		return adConfig == null ? "" : adConfig.optString("app_code", "");
	}
	
	// banner
	public void start(Handler handler)
	{
		this.handler = handler;
		mainHandler.post(new Runnable()
		{
			public void run()
			{
				if (getAppCode().length() == 0)
				{
					send(EVT_AD_RECEIVE_FAILED, ERR_NO_APP_CODE, MSG_NO_APP_CODE);
					return;
				}
				loaded = true;
				invalidate();
				send(EVT_AD_RECEIVED, 0, null);
			}
		});
	}
	
	// interstitial: shown at once unless the config says load_only
	public void loadInterstitialAd(Activity activity, Handler handler)
	{
		this.activity = activity;
		this.handler = handler;
		mainHandler.post(new Runnable()
		{
			public void run()
			{
				if (getAppCode().length() == 0)
				{
					send(EVT_AD_INTERSTITIAL_AD_RECEIVE_FAILED, ERR_NO_APP_CODE, MSG_NO_APP_CODE);
					return;
				}
				loaded = true;
				send(EVT_AD_INTERSTITIAL_AD_RECEIVED, 0, null);
				if (!adConfig.optBoolean("load_only", false)) displayAd();
			}
		});
	}
	
	// "1" when the loaded interstitial is shown now, "0" when there is nothing to show
	public String displayAd()
	{
		if (!interstitial || !loaded || displayed || activity == null || activity.isFinishing()) return "0";
		
		displayed = true;
		dialog = new AlertDialog.Builder(activity)
				.setMessage("AdMixer house ad " + getAppCode())
				.setPositiveButton("Close", null)
				.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			public void onDismiss(DialogInterface d)
			{
				dialog = null;
				send(EVT_AD_INTERSTITIAL_AD_CLOSED, 0, null);
			}
		});
		dialog.show();
		send(EVT_AD_DISPLAYED, 0, null);
		return "1";
	}
	
	public void stop()
	{
		// nothing is reported after stop, not even the close of a dialog still showing
		handler = null;
		loaded = false;
		mainHandler.removeCallbacksAndMessages(null);
		if (dialog != null)
		{
			dialog.dismiss();
			dialog = null;
		}
	}
	
	void send(int what, int arg1, Object obj)
	{
		Handler target = handler;
		if (target != null) target.sendMessage(target.obtainMessage(what, arg1, 0, obj));
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		if (interstitial)
		{
			setMeasuredDimension(0, 0);
			return;
		}
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int)(320 * density), widthMeasureSpec), resolveSize((int)(50 * density), heightMeasureSpec));
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		if (interstitial) return;
		canvas.drawColor(loaded ? Color.rgb(0x2e, 0x7d, 0x32) : Color.GRAY);
		canvas.drawText("House ad " + getAppCode(), 8 * getResources().getDisplayMetrics().density, getHeight() / 2f + paint.getTextSize() / 3f, paint);
	}
}

/*
 * Stand-in for the downloaded AdMixer core module, not the real module: a plain stand-in on the
 * class path of the tests and the example only. It is never built into a module file.
 */
package com.admixer.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * RTB banner, driven by sendCommand (1 listener, 2 parent rect, 3 load, 4 stop, 5 ad data,
 * 6 request time). Events go to the listener's handleAdPackBannerEvent, posted on the main looper.
 */
public class AdpackBannerView extends View
{
	static final int CMD_SET_LISTENER = 1;
	static final int CMD_SET_PARENT_RECT = 2;
	static final int CMD_LOAD_AD = 3;
	static final int CMD_STOP = 4;
	static final int CMD_GET_AD_DATA = 5;
	static final int CMD_GET_AD_REQUEST_TIME = 6;
	
	final Handler mainHandler = new Handler(Looper.getMainLooper());
	final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	Object listener;
	Rect parentRect;
	JSONObject loadConfig;
	JSONObject adData;
	String requestTime;
	boolean loaded;
	
	AdpackBannerView(Context context)
	{
		super(context);
		paint.setColor(Color.WHITE);
		paint.setTextSize(14 * getResources().getDisplayMetrics().density);
		setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				if (loaded) postEvent("onClickedAd", null, null);
			}
		});
	}
	
	public Object sendCommand(int command, Object arg1, Object arg2)
	{
		switch (command)
		{
		case CMD_SET_LISTENER:
			listener = arg1;
			return null;
		case CMD_SET_PARENT_RECT:
			parentRect = (Rect)arg1;
			return null;
		case CMD_LOAD_AD:
			load((JSONObject)arg1);
			return null;
		case CMD_STOP:
			listener = null;
			loaded = false;
			mainHandler.removeCallbacksAndMessages(null);
			return null;
		case CMD_GET_AD_DATA:
			return adData;
		case CMD_GET_AD_REQUEST_TIME:
			return requestTime;
		}
		return null;
	}
	
	void load(final JSONObject config)
	{
		loadConfig = config;
		adData = adDataOf(config);
		requestTime = timestamp();
		mainHandler.post(new Runnable()
		{
			public void run()
			{
				String appCode = config == null ? "" : config.optString("app_code", "");
				if (appCode.length() == 0)
				{
					notifyListener(listener, "handleAdPackBannerEvent", AdpackBannerView.this, "onFailedToReceiveAd", BaseAdView.ERR_NO_APP_CODE, BaseAdView.MSG_NO_APP_CODE);
					return;
				}
				loaded = true;
				requestLayout();
				invalidate();
				notifyListener(listener, "handleAdPackBannerEvent", AdpackBannerView.this, "onReceivedAd", null, null);
			}
		});
	}
	
	void postEvent(final String event, final Integer intArg, final Object objArg)
	{
		mainHandler.post(new Runnable()
		{
			public void run()
			{
				notifyListener(listener, "handleAdPackBannerEvent", AdpackBannerView.this, event, intArg, objArg);
			}
		});
	}
	
	// what the ad was requested with (the ad data field stays null before any load)
	static JSONObject adDataOf(JSONObject config)
	{
		JSONObject data = new JSONObject();
		try
		{
			if (config != null)
			{
				data.put("rtb_type", config.opt("rtb_type"));
				data.put("app_code", config.optString("app_code", ""));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return data;
	}
	
	static String timestamp()
	{
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
	}
	
	/**
	 * Calls listener.method(sender, event, intArg, objArg) by reflection. Does nothing without a
	 * listener; an exception thrown by the listener itself is passed on.
	 */
	static void notifyListener(Object listener, String method, Object sender, String event, Integer intArg, Object objArg)
	{
		if (listener == null) return;
		call(listener, method, new Class<?>[] { Object.class, String.class, Integer.class, Object.class }, sender, event, intArg, objArg);
	}
	
	/**
	 * Calls target.method(args) by reflection; an exception thrown by the target itself is passed on.
	 */
	static void call(Object target, String method, Class<?>[] types, Object... args)
	{
		try
		{
			target.getClass().getMethod(method, types).invoke(target, args);
		}
		catch (InvocationTargetException e)
		{
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) throw (RuntimeException)cause;
			if (cause instanceof Error) throw (Error)cause;
			throw new RuntimeException(cause);
		}
		catch (ReflectiveOperationException e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		float density = getResources().getDisplayMetrics().density;
		int width = (parentRect != null && parentRect.width() > 0) ? parentRect.width() : (int)(320 * density);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize((int)(50 * density), heightMeasureSpec));
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		canvas.drawColor(loaded ? Color.rgb(0x15, 0x65, 0xc0) : Color.GRAY);
		String label = "RTB ad " + (loadConfig == null ? "" : loadConfig.optString("app_code", ""));
		canvas.drawText(label, 8 * getResources().getDisplayMetrics().density, getHeight() / 2f + paint.getTextSize() / 3f, paint);
	}
}

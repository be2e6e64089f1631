/*
 * Stand-in for the downloaded AdMixer core module, not the real module: a plain stand-in on the
 * class path of the tests and the example only. It is never built into a module file.
 */
package com.admixer.core;

import android.content.Context;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * The factory LoadCoreModuleCommand instantiates: version, SDK settings and the ad objects.
 */
public class AdViewFactory
{
	// Values given through setAdObject (server urls, ad id, sdk version...), by key.
	static final Map<String, Object> adObjects = new HashMap<String, Object>();
	
	public AdViewFactory()
	{
	}
	
	public String getVersion()
	{
		return "1.0";
	}
	
	public boolean isSupportInterstitialAd()
	{
		return true;
	}
	
	public void setAdObject(String key, Object value)
	{
		synchronized(adObjects)
		{
			adObjects.put(key, value);
		}
	}
	
	public View createAdView(Context context)
	{
		return new BaseAdView(context, false);
	}
	
	public View createInterstitialAdView(Context context)
	{
		return new BaseAdView(context, true);
	}
	
	public View createAdpackView(Context context)
	{
		return new AdpackBannerView(context);
	}
	
	public Object createAdpackInterstitial()
	{
		return new AdpackInterstitial(false);
	}
	
	public Object createAdpackHalfAd()
	{
		return new AdpackInterstitial(true);
	}
}

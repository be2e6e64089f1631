package com.admixer;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.lang.reflect.Method;

import org.json.JSONObject;

/**
 * Holds what LoadCoreModuleCommand found in the downloaded core module: its class loader, the
 * AdViewFactory instance and the methods looked up on it, on BaseAdView and on UserDialog.
 * A method the module lacks stays null; each call below then gives null or false.
 */
class AdMixerProxy
{
	ClassLoader classLoader;
	Object adViewFactory;
	
	// AdViewFactory (instance methods, invoked on adViewFactory)
	Method getVersionMethod;
	Method isSupportInterstitialAdMethod;
	Method createAdViewMethod;
	Method createInterstitialAdViewMethod;
	Method setAdObjectMethod;
	Method createAdpackViewMethod;
	Method createAdpackInterstitialMethod;
	Method createAdpackHalfAdMethod;
	
	// BaseAdView (invoked on the house-ad view)
	Method displayAdMethod;
	Method stopHouseAdViewMethod;
	
	// UserDialog (static methods, invoked with a null receiver)
	Method startUserDialogMethod;
	Method stopUserDialogMethod;
	Method checkIssuePageMethod;
	Method pushServerConfigDataMethod;
	
	public View createAdpackView(Context context)
	{
		try
		{
			return (View)createAdpackViewMethod.invoke(adViewFactory, context);
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	public Object createAdpackInterstitial()
	{
		try
		{
			return createAdpackInterstitialMethod.invoke(adViewFactory);
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	public Object createAdpackHalfAd()
	{
		try
		{
			return createAdpackHalfAdMethod.invoke(adViewFactory);
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	public boolean startUserDialog(Activity activity, String axKey, Object listener)
	{
		try
		{
			// A null or non-Boolean answer ends in the catch and gives false.
			return (Boolean)startUserDialogMethod.invoke(null, activity, axKey, listener);
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	public void stopUserDialog()
	{
		try
		{
			stopUserDialogMethod.invoke(null);
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
	}
	
	public void checkIssuePage(Activity activity, String pageName)
	{
		try
		{
			checkIssuePageMethod.invoke(null, activity, pageName);
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
	}
	
	public void pushServerConfigData(JSONObject configData)
	{
		try
		{
			pushServerConfigDataMethod.invoke(null, configData);
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
	}
}

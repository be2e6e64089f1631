/*
 * Runs as a ThreadCommand that reads the advertising id and the limit-tracking flag from
 * AdvertisingIdClient by reflection and stores both in Common. With useCachedId it returns at once
 * if Common already holds an id.
 */
package com.admixer;

import android.content.Context;

import com.admixer.Logger.LogLevel;

/**
 * Reads the advertising id and the limit-ad-tracking flag into Common.
 * <p>AdvertisingIdClient is reached by reflection, so the library builds without it.</p>
 */
class GetAndroidAdIdCommand extends ThreadCommand
{
	Context context;
	boolean useCachedId;
	
	public GetAndroidAdIdCommand(Context context, Command.OnCommandCompletedListener listener, boolean useCachedId, int tag)
	{
		this.context = context;
		this.useCachedId = useCachedId;
		if(listener != null)
			setOnCommandResult(listener);
		setTag(tag);
	}
	
	public void handleCommand()
	{
		// A cached id skips the lookup, so the limit flag stays at whatever Common last held.
		if(useCachedId && Common.getAndroidAdId(context) != null)
			return;
		
		try
		{
			Class<?> clientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
			Object info = clientClass.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
			String adId = (String)info.getClass().getMethod("getId").invoke(info);
			// A null Boolean throws when it is unboxed on the next line, and the catch below
			// handles it.
			Boolean limited = (Boolean)info.getClass().getMethod("isLimitAdTrackingEnabled").invoke(info);
			
			Common.setAndroidAdId(adId);
			Common.setAdIdLimited(limited.booleanValue());
		}
		catch(Throwable t)
		{
			Logger.writeLog(LogLevel.Debug, "Can't get the advertising id : " + t);
			// Any failure, from a missing class to a null answer, ends here with Common left
			// unchanged and errorCode set to -1.
			errorCode = -1;
		}
	}
}

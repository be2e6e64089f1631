/*
 * A shared loader handles each loadConfig call in one of three ways: it answers from the cached
 * config through a zero-delay DelayedCommand while that config is fresh for the key, joins a
 * download already running for the same key, or cancels that download and starts one for the new
 * key. onCommandCompleted takes the server body, or the local copy when the network fails. It
 * applies that body to static Common URLs, tells each waiting listener once, then forgets them.
 */
package com.admixer;

import android.content.Context;
import android.os.SystemClock;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

import com.admixer.Logger.LogLevel;

/**
 * Loads the server (dispatch) config for an AdMixer key and keeps a copy of it.
 */
class ServerConfigLoader implements Command.OnCommandCompletedListener
{
	interface ServerConfigListener
	{
		void onServerConfigReady();
		void onServerConfigFailed(int errorCode, String errorMsg);
	}
	
	static ServerConfigLoader instance;
	
	JSONObject configData;
	int RTBCloseButtonDelay;
	
	Context context;
	String axKey;
	// key of the config last taken from the server, and when
	String loadedKey;
	/**
	 * SystemClock.elapsedRealtime at the last good server load; a cached answer is given only
	 * while less than Common.DEFAULT_RELOAD_CONFIG_TIME has passed since then.
	 */
	long loadedTime;
	JSONCommand command;
	/**
	 * At most one pending cached answer; later cached requests just add their listener and share
	 * it.
	 */
	DelayedCommand readyCommand;
	ArrayList<ServerConfigListener> listeners = new ArrayList<ServerConfigListener>();
	
	static ServerConfigLoader getInstance()
	{
		if(instance == null)
			instance = new ServerConfigLoader();
		return instance;
	}
	
	JSONObject getConfigData()
	{
		return configData;
	}
	
	void loadConfig(Context context, String axKey, ServerConfigListener listener)
	{
		if(!listeners.contains(listener))
			listeners.add(listener);
		
		// A fresh config for the same key is used at once, answered from the handler after the
		// caller's start has returned.
		if(configData != null && axKey != null && axKey.equals(loadedKey)
				&& SystemClock.elapsedRealtime() - loadedTime < Common.DEFAULT_RELOAD_CONFIG_TIME)
		{
			if(readyCommand == null)
			{
				readyCommand = new DelayedCommand(0);
				readyCommand.setOnCommandResult(this);
				readyCommand.execute();
			}
			return;
		}
		
		if(command != null)
		{
			// Another key, or a null one, cancels the running download; its late completion is
			// then dropped because it is no longer command.
			if(axKey != null && axKey.equals(this.axKey))
				return;
			command.cancel();
		}
		
		// The singleton keeps the application context, which outlives any Activity passed in, and
		// falls back to the passed context when that is null.
		Context appContext = context.getApplicationContext();
		this.context = (appContext != null) ? appContext : context;
		this.axKey = axKey;
		
		String url = Common.SERVER_CONFIG_URL + "?axkey=" + JSONCommand.encodeUrl(axKey)
				+ "&sdk_ver=" + Common.SDK_VERSION
				+ "&platform=" + Common.PLATFORM
				+ "&os_ver=" + JSONCommand.encodeUrl(Common.getOSVersion())
				+ "&model=" + JSONCommand.encodeUrl(Common.getDeviceModel())
				+ "&network=" + JSONCommand.encodeUrl(Common.getNetworkType(this.context));
		
		command = new JSONCommand(this.context, url);
		command.setFilename(Common.getLocalServerConfigPath(this.context));
		command.setOnCommandResult(this);
		command.execute();
	}
	
	void removeListener(ServerConfigListener listener)
	{
		listeners.remove(listener);
	}
	
	void clearConfig()
	{
		configData = null;
	}
	
	public void onCommandCompleted(Command cmd)
	{
		if(cmd == readyCommand)
		{
			// If clearConfig ran meanwhile, configData is null and the listeners get
			// onServerConfigFailed(0, null).
			readyCommand = null;
			notifyListeners(configData, 0, null);
			return;
		}
		if(cmd != command)
			return;
		command = null;
		
		JSONCommand jsonCommand = (JSONCommand)cmd;
		int errorCode = jsonCommand.getErrorCode();
		String errorMsg = jsonCommand.getErrorMsg();
		JSONObject body = null;
		
		if(errorCode == Command.ERR_SUCCESS)
		{
			body = jsonCommand.getBody();
			if(body == null)
			{
				errorCode = JSONCommand.ERR_JSON_INVALID_FORMAT;
				errorMsg = "No body";
			}
			else
			{
				loadedKey = axKey;
				loadedTime = SystemClock.elapsedRealtime();
			}
		}
		else if(errorCode == JSONCommand.ERR_JSON_NO_CONNECTION || errorCode == HttpCommand.ERR_HTTP_IO
				|| errorCode == HttpCommand.ERR_HTTP_STATUS)
		{
			// Without the server the kept copy is used; the next loadConfig asks the server again.
			body = loadLocalConfig();
			loadedKey = null;
		}
		
		// A local copy counts as ready even though errorCode still holds the network error; other
		// error codes leave body null.
		if(body != null)
			applyConfig(body);
		else
			Logger.writeLog(LogLevel.Warn, "Server config failed : " + errorCode + " " + errorMsg);
		
		notifyListeners(body, errorCode, errorMsg);
	}
	
	void notifyListeners(JSONObject body, int errorCode, String errorMsg)
	{
		ArrayList<ServerConfigListener> list = new ArrayList<ServerConfigListener>(listeners);
		// The list is cleared before calling out, so each listener hears once, and one that calls
		// loadConfig from its callback waits for the next answer.
		listeners.clear();
		for(ServerConfigListener listener : list)
		{
			if(body != null)
				listener.onServerConfigReady();
			else
				listener.onServerConfigFailed(errorCode, errorMsg);
		}
	}
	
	JSONObject loadLocalConfig()
	{
		File file = new File(Common.getLocalServerConfigPath(context));
		if(!file.exists())
			return null;
		
		try
		{
			// Only the reply's "body" object is the config; a missing "body" or bad JSON throws
			// and yields null.
			return new JSONObject(FileUtil.getFileString(file)).getJSONObject("body");
		}
		catch(Exception e)
		{
			return null;
		}
	}
	
	void applyConfig(JSONObject body)
	{
		configData = body;
		// optString falls back to null, so a key absent from the body clears the matching Common
		// URL.
		RTBCloseButtonDelay = body.optInt("rtb_close_delay", 0);
		
		Common.HOUSE_AD_IMPRESS_URL = body.optString("house_ad_impress_url", null);
		Common.HOUSE_AD_IMPRESS_RTB_URL = body.optString("house_ad_impress_rtb_url", null);
		Common.HOUSE_AD_CLICK_URL = body.optString("house_ad_click_url", null);
		Common.HOUSE_AD_AP_REQUEST_URL = body.optString("house_ad_ap_request_url", null);
		Common.HOUSE_AD_AP_NCPI_REQUEST_URL = body.optString("house_ad_ap_ncpi_request_url", null);
	}
}

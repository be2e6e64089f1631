package com.admixer;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Loads the custom popup config for an AdMixer key, keeps a copy of it and fetches it again while repeating.
 */
class PopupConfigLoader implements Command.OnCommandCompletedListener
{
	interface PopupConfigListener
	{
		void onPopupConfigReady(boolean isChanged);
		void onPopupConfigFailed();
		void onServerConfigLoaded();
	}
	
	static PopupConfigLoader instance;
	
	Context context;
	String axKey;
	boolean isRepeat;
	int retrySeconds;
	
	// key of the config that has come, its body and its hash
	String loadedKey;
	JSONObject configData;
	String hashStr;
	
	JSONCommand command;
	DelayedCommand delayCommand;
	ArrayList<PopupConfigListener> listeners = new ArrayList<PopupConfigListener>();
	
	static PopupConfigLoader getInstance()
	{
		if(instance == null)
			instance = new PopupConfigLoader();
		return instance;
	}
	
	void init(Context context)
	{
		this.context = context;
	}
	
	JSONObject getConfigData()
	{
		return configData;
	}
	
	/**
	 * Fetches the config now. With isRepeat it is fetched again after Common.DEFAULT_POPUP_CONFIG_TIME,
	 * or after retrySeconds when the fetch failed. A running or waiting download is restarted.
	 */
	void startDownload(String axKey, boolean isRepeat, int retrySeconds)
	{
		if(command != null)
		{
			command.cancel();
			command = null;
		}
		if(delayCommand != null)
		{
			delayCommand.cancel();
			delayCommand = null;
		}
		
		this.axKey = axKey;
		this.isRepeat = isRepeat;
		this.retrySeconds = retrySeconds;
		download();
	}
	
	void download()
	{
		String url = Common.POPUP_CONFIG_URL + "?axkey=" + JSONCommand.encodeUrl(axKey);
		command = new JSONCommand(context, url);
		command.setFilename(Common.getLocalPopupConfigPath(context));
		command.setCheckHash(true);
		command.setOnCommandResult(this);
		command.execute();
	}
	
	void addPopupConfigListener(String axKey, PopupConfigListener listener)
	{
		if(!listeners.contains(listener))
			listeners.add(listener);
		
		// The config has already come: the new listener hears at once.
		if(configData != null && axKey != null && axKey.equals(loadedKey))
		{
			listener.onServerConfigLoaded();
			if(listeners.contains(listener))
				listener.onPopupConfigReady(false);
		}
	}
	
	void removePopupConfigListener(PopupConfigListener listener)
	{
		listeners.remove(listener);
	}
	
	public void onCommandCompleted(Command cmd)
	{
		if(cmd == delayCommand)
		{
			delayCommand = null;
			download();
		}
		else if(cmd == command)
		{
			command = null;
			handleDownload((JSONCommand)cmd);
		}
	}
	
	void handleDownload(JSONCommand cmd)
	{
		int errorCode = cmd.getErrorCode();
		boolean isFetched = (errorCode == Command.ERR_SUCCESS && cmd.getBody() != null);
		boolean isGood = isFetched;
		
		// Without the server the kept copy is used like a good reply.
		if(errorCode == JSONCommand.ERR_JSON_NO_CONNECTION || errorCode == HttpCommand.ERR_HTTP_IO
				|| errorCode == HttpCommand.ERR_HTTP_STATUS)
		{
			File file = new File(Common.getLocalPopupConfigPath(context));
			if(file.exists())
			{
				cmd.parseJSONString(FileUtil.getFileString(file));
				isGood = (cmd.getErrorCode() == Command.ERR_SUCCESS && cmd.getBody() != null);
			}
		}
		
		// The next fetch is set up first, so a listener may restart the download.
		if(isRepeat)
		{
			delayCommand = new DelayedCommand(isFetched ? Common.DEFAULT_POPUP_CONFIG_TIME : retrySeconds * 1000);
			delayCommand.setOnCommandResult(this);
			delayCommand.execute();
		}
		
		ArrayList<PopupConfigListener> list = new ArrayList<PopupConfigListener>(listeners);
		if(isGood)
		{
			String newHash = cmd.getHashStr();
			boolean isChanged = (newHash == null) ? (hashStr != null) : !newHash.equals(hashStr);
			hashStr = newHash;
			configData = cmd.getBody();
			loadedKey = axKey;
			
			for(PopupConfigListener listener : list)
			{
				listener.onServerConfigLoaded();
				// It may have removed itself to wait.
				if(listeners.contains(listener))
					listener.onPopupConfigReady(isChanged);
			}
		}
		else
		{
			for(PopupConfigListener listener : list)
				listener.onPopupConfigFailed();
		}
	}
}

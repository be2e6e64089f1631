/*
 * Gives back a proxy to a code module loaded at runtime from admixer.apk in the app's files
 * folder, downloading it first when the file is missing or the stored version is below the
 * server's. The flow is execute, then downloadAdmixer and handleDownloadModule when needed, then
 * loadAdMixer, whose LoadCoreCommand looks up the module's methods by reflection, then
 * handleLoadModule, which checks the minimum version and publishes the proxy. Each sub-command
 * reports to onCommandCompleted, which dispatches on its tag. The static isLoading flag makes a
 * second execute retry every 10 ms until Fire or cancel clears it. Once admixerProxy is set,
 * execute only reapplies settings and finishes.
 */
package com.admixer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.admixer.Logger.LogLevel;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Constructor;

import org.json.JSONObject;

class LoadCoreModuleCommand extends BaseCommand implements Command.OnCommandCompletedListener {
	
	/**
	 * Runs through ThreadCommand and builds a new proxy on each run; errorCode becomes -1 whenever
	 * the factory instance could not be created.
	 */
	class LoadCoreCommand extends ThreadCommand
	{
		public AdMixerProxy proxy;
		
		public void handleCommand() 
		{
			proxy = new AdMixerProxy();
			String admixerFolder = context.getFilesDir().getAbsolutePath() + "/admixer";
			String admixerFile = admixerFolder + "/admixer.apk";
			// The folder serves as the location of the apk and as the output directory for
			// optimized code; the parent loader is this class's loader.
			proxy.classLoader =	new DexClassLoader(admixerFile, admixerFolder, null, this.getClass().getClassLoader());
			Class<?> objClass = null;
			try
			{
				// These lookups are required: a failure here jumps to the outer catch and skips
				// the optional lookups and applySDKSettings.
				objClass = proxy.classLoader.loadClass("com.admixer.core.AdViewFactory");
				Constructor<?> constructor = objClass.getConstructor();
				proxy.adViewFactory = constructor.newInstance();
			
				//common 
				proxy.getVersionMethod = objClass.getMethod("getVersion");
				proxy.isSupportInterstitialAdMethod = objClass.getMethod("isSupportInterstitialAd");
				proxy.createAdViewMethod = objClass.getMethod("createAdView", Context.class);
				proxy.createInterstitialAdViewMethod = objClass.getMethod("createInterstitialAdView", Context.class);
				
				// Optional lookups: a missing method leaves it, and any later methods in this
				// block, unset while loading goes on.
				try
				{
					proxy.setAdObjectMethod = objClass.getMethod("setAdObject", String.class, Object.class);
					
					proxy.createAdpackViewMethod = objClass.getMethod("createAdpackView", Context.class);
					proxy.createAdpackInterstitialMethod = objClass.getMethod("createAdpackInterstitial");
					
					try
					{
						proxy.createAdpackHalfAdMethod = objClass.getMethod("createAdpackHalfAd");
					}
					catch(Throwable e)
					{
						proxy.createAdpackHalfAdMethod = null;
					}
					
				}
				catch(Throwable t)
				{
					
				}
				
				// Optional methods on the module's own BaseAdView class; their absence does not
				// fail the load.
				try
				{
					objClass = proxy.classLoader.loadClass("com.admixer.core.BaseAdView");
					proxy.displayAdMethod = objClass.getMethod("displayAd");
					proxy.stopHouseAdViewMethod = objClass.getMethod("stop");
				}
				catch(Throwable t)
				{
					
				}
				
				try
				{
					objClass = proxy.classLoader.loadClass("com.admixer.core.UserDialog");
					if(objClass != null)
					{
						proxy.startUserDialogMethod = objClass.getMethod("startUserDialog", Activity.class, String.class, Object.class);
						proxy.stopUserDialogMethod = objClass.getMethod("stopUserDialog");
						proxy.checkIssuePageMethod = objClass.getMethod("checkIssuePage", Activity.class, String.class);
					
						proxy.pushServerConfigDataMethod = objClass.getMethod("pushServerConfigData", JSONObject.class);
					}
				}
				catch(Throwable t)
				{
					
				}
				
				applySDKSettings(proxy);
				
			}
			catch(Throwable e)
			{
				Logger.writeLog(LogLevel.Debug, "Has no dynamic module");
			}
			
			// Success is judged only by whether a factory instance exists.
			if(proxy.adViewFactory == null)
			{
				// module could not be loaded
				errorCode = -1;
			}
			
		}
	}
	
	/**
	 * Skipped when the module has no setAdObject. The first exception stops the remaining calls
	 * and is only printed. It runs after a fresh load and again on every execute that finds a
	 * cached proxy.
	 */
	void applySDKSettings(AdMixerProxy proxy)
	{
		if(proxy.setAdObjectMethod != null)
		{
			try
			{
				//AD_DEVICE_ID
				proxy.setAdObjectMethod.invoke(proxy.adViewFactory, "3", Common.getAndroidAdId(context));
				//AD_DEVICE_LIMIT_TRACKING
				proxy.setAdObjectMethod.invoke(proxy.adViewFactory, "5", Common.getAdIdLimited());
				//AD_SDK_VERSION
				proxy.setAdObjectMethod.invoke(proxy.adViewFactory, "6", Common.SDK_VERSION);
				// The key "7" is set to true, unlike the other keys, which have their own comments
				// above.
				proxy.setAdObjectMethod.invoke(proxy.adViewFactory, "7", true);
				
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
		}
	
	}
	
	/**
	 * Tags that tell onCommandCompleted which sub-command finished.
	 */
	final int CID_DELAYED_FINISH = 1;
	final int CID_DELAYED_EXECUTE = 2;
	final int CID_LOAD_MODULE = 3;
	final int CID_DOWNLOAD_MODULE = 4;
	
	/**
	 * Static, so one loaded module is shared by all instances and reused on later executes.
	 */
	static AdMixerProxy admixerProxy = null;
	static boolean isLoading = false;
	
	Context context;
	String serverVersion;
	String limitVersion;
	String moduleUrl;
	
	DelayedCommand delayedCommand;
	LoadCoreCommand loadCommand;
	HttpCommand downloadCommand;
	
	public void setModuleInfo(String serverVersion, String limitVersion, String moduleUrl)
	{
		this.serverVersion = serverVersion;
		this.limitVersion = limitVersion;
		this.moduleUrl = moduleUrl;
	}
	
	public LoadCoreModuleCommand(Context context)
	{
		this.context = context;
	}
	
	
	public AdMixerProxy getResult()
	{
		 return admixerProxy;
	}
	
	public void execute()
	{
		if(isLoading)
		{
			delayedExecute();
			return;
		}
		
		isLoading = true;
		
		try
		{
			if(serverVersion == null)
			{
				// Used when setModuleInfo was not called; a missing config key throws and ends
				// with errorCode -2.
				serverVersion = ServerConfigLoader.getInstance().configData.getString("module_version");
				limitVersion = ServerConfigLoader.getInstance().configData.getString("min_version");
				moduleUrl = ServerConfigLoader.getInstance().configData.getString("module_url");
			}
			
			String localPrefVersion = getLocalPrefVersion();
			Logger.writeLog(LogLevel.Verbose, "admixerProxy : " + admixerProxy);
			if(admixerProxy == null)
			{
				// Versions are compared as floats: the stored default "0" against a server "1.5"
				// leads to a download, and "1.5" against "1.5" with the file present loads the
				// existing file.
				float local = Float.parseFloat(localPrefVersion);
				float server = Float.parseFloat(serverVersion);
				
				Logger.writeLog(LogLevel.Verbose, "Local : " + local + ", Server : " + server);
				String admixerFolder = context.getFilesDir().getAbsolutePath() + "/admixer";
				String admixerFile = admixerFolder + "/admixer.apk";
				
				boolean isExistModule = false;
				File file = new File(admixerFile);
				if(file.exists())
					isExistModule = true;
				
				Logger.writeLog(LogLevel.Verbose, "Is exist module : " + isExistModule);
				if(local < server || !isExistModule)
				{
					downloadAdmixer();
				}
				else
				{
					loadAdMixer();
				}
			}
			else
			{
				applySDKSettings(admixerProxy);
				delayedFinish();
			}
		}
		catch(Throwable t)
		{
			t.printStackTrace();
			errorCode = -2;
			delayedFinish();
		}
	}
	
	public void cancel()
	{
		if(delayedCommand != null)
		{
			delayedCommand.cancel();
			delayedCommand = null;
		}
		if(downloadCommand != null)
		{
			downloadCommand.cancel();
			downloadCommand = null;
		}
		if(loadCommand != null)
		{
			loadCommand.cancel();
			loadCommand = null;
		}
		
		// Clears the shared flag so later executes, including pending retries, can go ahead.
		isLoading = false;
	}
	
	void delayedFinish()
	{
		// Finishing 10 ms later means Fire runs after execute has returned.
		delayedCommand = new DelayedCommand(10);
		delayedCommand.setTag(CID_DELAYED_FINISH);
		delayedCommand.setOnCommandResult(this);
		delayedCommand.execute();
	}
	
	void delayedExecute()
	{
		delayedCommand = new DelayedCommand(10);
		delayedCommand.setTag(CID_DELAYED_EXECUTE);
		delayedCommand.setOnCommandResult(this);
		delayedCommand.execute();
	}
	
	void downloadAdmixer() 
	{
		String admixerFolder = context.getFilesDir().getAbsolutePath() + "/admixer";
		String admixerFile = admixerFolder + "/admixer.apk";
		
		Logger.writeLog(LogLevel.Verbose, "Start Download HouseAd Module");
		downloadCommand = new HttpCommand();
		downloadCommand.setUrl(moduleUrl);
		downloadCommand.setOnCommandResult(this);
		// The download writes straight to the same admixer.apk path that LoadCoreCommand reads.
		downloadCommand.setFilename(admixerFile);
		downloadCommand.setTag(CID_DOWNLOAD_MODULE);
		downloadCommand.execute();
	}
	
	void loadAdMixer()
	{
		loadCommand = new LoadCoreCommand();
		loadCommand.setOnCommandResult(this);
		loadCommand.setTag(CID_LOAD_MODULE);
		loadCommand.execute();
		return;
	}

	String getLocalPrefVersion()
	{
		SharedPreferences pref = PrefUtil.getPref(context, "HouseAd");
		// "0" stands for nothing stored yet, so the first run compares 0 with the server version.
		String version = pref.getString("local_version", "0");
		return version;
	}
	
	
	public void onCommandCompleted(Command command)
	{
		int tag = command.getTag();
		// Cleared for every tag, including the load and download completions.
		delayedCommand = null;
		switch(tag)
		{
		case CID_DELAYED_FINISH:
			Fire();
			break;
		case CID_DELAYED_EXECUTE:
			execute();
			break;
		case CID_LOAD_MODULE:
			handleLoadModule();
			break;
		case CID_DOWNLOAD_MODULE:
			handleDownloadModule();
			break;
		}
	}
	
	void saveLocalPrefVersion(String version)
	{
		SharedPreferences pref = PrefUtil.getPref(context, "HouseAd");
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("local_version", version);
		editor.commit();
	
	}
	
	String getLocalVersion(AdMixerProxy proxy)
	{
		String localVersion = "0";
		try 
		{
			// Returns "0" when the call fails; the cast gives null if the module returns null, and
			// the null check in handleLoadModule covers that case.
			localVersion =  (String)proxy.getVersionMethod.invoke(proxy.adViewFactory);
		} 
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		
		return localVersion;
	}
	
	void handleLoadModule()
	{	
		errorCode = loadCommand.getErrorCode();
		if(errorCode == ERR_SUCCESS)
		{
			String localVersion = getLocalVersion(loadCommand.proxy);
							
			// Saved before the minimum check, so the stored version follows the file on disk even
			// when that file is rejected.
			saveLocalPrefVersion(localVersion);
			if(localVersion != null)
			{
				float local = Float.parseFloat(localVersion);
				float limit = Float.parseFloat(limitVersion);
				
				// For example, a module reporting "1.2" against a minimum of "1.3" gives -3, and
				// the proxy is not published.
				if(local < limit)
				{
					Logger.writeLog(LogLevel.Warn, "Core module version is too low : " + localVersion);
					errorCode = -3;
				}
			}
			
			if(errorCode == ERR_SUCCESS)
			{
				// Only a proxy that passed the check is put into the shared static field.
				admixerProxy = loadCommand.proxy;
				Logger.writeLog(LogLevel.Debug, "");
			}
		}
		
		loadCommand = null;
		Fire();
	}
	
	void handleDownloadModule()
	{
		errorCode = downloadCommand.getErrorCode();
		downloadCommand = null;
		// A failed download fires with the HTTP error code; a successful one goes on to load the
		// file just written.
		if(errorCode != ERR_SUCCESS)
		{
			//fail
			Fire();
		}
		else
		{
			//success
			loadAdMixer();
		}
	}
	
	public void Fire()
	{
		// Clears isLoading before the listeners run, so a waiting or new execute can start.
		isLoading = false;
		super.Fire();
	}
	
	
}

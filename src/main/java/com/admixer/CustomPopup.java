/*
 * Drives the custom popup feature through a single lazily created instance. Starting it stops any
 * earlier session, registers for popup config from PopupConfigLoader, and, on the first config,
 * loads a core module whose proxy shows the dialogs. The dialogs begin only once both the config
 * and the proxy are present, whichever arrives last; configs that arrive later are pushed to the
 * running proxy. If the activity window is hidden or the screen is locked when the server config
 * loads, it stops listening. It then polls every 500 ms until the window is visible and unlocked.
 * Dialog events from the proxy are forwarded to the static CustomPopupListener.
 */
package com.admixer;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.view.Window;

import org.json.JSONObject;

public class CustomPopup implements PopupConfigLoader.PopupConfigListener, Command.OnCommandCompletedListener {
	
	final static int EVT_ID_STARTED = 1;
	final static int EVT_ID_WILL_SHOW = 2;
	final static int EVT_ID_SHOW = 3;
	final static int EVT_ID_WILL_CLOSE = 4;
	final static int EVT_ID_CLOSE = 5;
	final static int EVT_ID_NO_DIALOG = 6;
	
	final int MAX_CONFIG_COUNT = 2;
	final int CID_LOAD_DIALOG = 1;
	final int CID_CHECK_ACTIVE = 2;
	
	/**
	 * This is created on the first getInstance call and shared by all the static entry points.
	 */
	static CustomPopup instance = null;
	
	Activity mainActivity;
	String axKey;
	JSONObject configData;
	AdMixerProxy proxy;
	boolean isStarted;
	boolean initialized;

	static CustomPopupListener dialogListener;
	
	LoadCoreModuleCommand loadCommand;
	/**
	 * The same field holds the single pending visibility poll. Both stop and stopCheckActive
	 * cancel it.
	 */
	DelayedCommand delayCommand;
	
	private CustomPopup()
	{
	}
	
	public static void startCustomPopup(Activity mainActivity, String axKey)
	{
		 getInstance().initCustomPopup(mainActivity, axKey);
	}
	
	public static void stopCustomPopup() {
		getInstance().stop();
	}
	
	public static void checkPopupPage(Activity activity, String pageName)
	{
		getInstance().checkPoint(activity, pageName);
	}
	
	public static void setCustomPopupListener(CustomPopupListener listener)
	{
		dialogListener = listener;
	}
	
	static CustomPopup getInstance()
	{
	    if (instance == null)
	    	instance = new CustomPopup();
	    return instance;
	}

	void initCustomPopup(Activity mainActivity, String axKey)
	{
		// Tears down any previous session first, so calling start again replaces the old activity,
		// key and listener registration.
		stop();
		this.mainActivity = mainActivity;
		this.axKey = axKey;
		initialized = true;
		
		PopupConfigLoader.getInstance().init(mainActivity.getApplicationContext());
		// The argument 5 is passed through to the loader unchanged.
		PopupConfigLoader.getInstance().startDownload(axKey, true, 5);
		PopupConfigLoader.getInstance().addPopupConfigListener(axKey, this);
	}
	
	void stop()
	{
		// Calling this when not initialized does nothing, so repeated stops are harmless.
		if (!initialized) return;
		// stopUserDialog is called only when a dialog session was started, because proxy may be
		// null before that.
		if (isStarted) proxy.stopUserDialog();
		
		initialized = false;
		configData = null;
		isStarted = false;
		proxy = null;
		
		mainActivity = null;
		axKey = null;
		
		PopupConfigLoader.getInstance().removePopupConfigListener(this);
		if (loadCommand != null)
		{
			loadCommand.cancel();
			loadCommand = null;
		}
		if (delayCommand != null)
		{
			delayCommand.cancel();
			delayCommand = null;
		}
	}
	
	void checkPoint(Activity activity, String pointName)
	{
		if (isStarted)
		{
			proxy.checkIssuePage(activity, pointName);
		}
	}
	
	void startCheckActive()
	{
		// Cancels any earlier poll so that only one delayed check is ever pending.
		stopCheckActive();
		try
		{
			// Checks again after 500 ms. The CID_CHECK_ACTIVE tag routes the completion to
			// handleCheckActive. If setup throws, the error is only printed and polling stops.
			delayCommand = new DelayedCommand(500);
			delayCommand.setOnCommandResult(this);
			delayCommand.setTag(CID_CHECK_ACTIVE);
			delayCommand.execute();
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	void stopCheckActive()
	{
		if (delayCommand == null) return;
		
		delayCommand.cancel();
		delayCommand = null;
	}
	
	public void onPopupConfigReady(boolean isChanged)
	{
		// A repeated notice with an unchanged config is ignored once a config is held.
		if (configData == null || isChanged)
		{
			configData = PopupConfigLoader.getInstance().getConfigData();
			if (!isStarted)
			{
				// A null loadCommand means no module load is in flight, which prevents a second
				// download while one is pending.
				if (proxy == null && loadCommand == null) {
					String serverVersion = null;
					String limitVersion = null;
					String moduleUrl = null;
					// getString throws on the first missing key, so that key and every key after
					// it stay null. For example, a config without "min_version" leaves moduleUrl
					// null even when "module_url" is present.
					try {
						serverVersion = configData.getString("module_version");
						limitVersion = configData.getString("min_version");
						moduleUrl = configData.getString("module_url");
					} catch (Exception e) {}

					loadCommand = new LoadCoreModuleCommand(mainActivity.getApplicationContext());
					loadCommand.setTag(CID_LOAD_DIALOG);
					loadCommand.setModuleInfo(serverVersion, limitVersion, moduleUrl);
					loadCommand.setOnCommandResult(this);
					loadCommand.execute();
				}
				
				// This succeeds only if the proxy is already present; otherwise the start happens
				// when the load completes.
				checkStart();
			}
			else
			{
				// A config that arrives while dialogs are running is forwarded instead of starting
				// a new session.
				proxy.pushServerConfigData(configData);
			}
		}
	}
	
	public void onPopupConfigFailed() {
		
	}
	
	@Override
	public void onServerConfigLoaded() 
	{
		Window window = mainActivity.getWindow();
		boolean isActive = (window != null && window.isActive());
		boolean isVisible = (isActive && window.getDecorView() != null && window.getDecorView().isShown());

		// If the window is hidden or the keyguard is up, config listening is suspended. Polling
		// then takes over until handleCheckActive registers the listener again.
		if (!isVisible || isKeyguardOn())
		{
			PopupConfigLoader.getInstance().removePopupConfigListener(this);
			startCheckActive();
		}
	}

	boolean isKeyguardOn() {
		// With no activity (for example after stop), this returns false rather than querying the
		// service.
		if (mainActivity == null) return false;
		
		KeyguardManager keyguardManager = (KeyguardManager)mainActivity.getSystemService(Context.KEYGUARD_SERVICE);
		return keyguardManager.inKeyguardRestrictedInputMode();
	}
	
	void handleCheckActive()
	{
		Window window = mainActivity.getWindow();
		boolean isActive = (window != null && window.isActive());
		boolean isVisible = (isActive && window.getDecorView() != null && window.getDecorView().isShown());

		// The listener is registered again only once the window is visible and unlocked; otherwise
		// the 500 ms poll repeats indefinitely.
		if (isVisible && !isKeyguardOn())
		{
			PopupConfigLoader.getInstance().addPopupConfigListener(axKey, this);
		}
		else
		{
			startCheckActive();
		}
	}

	@Override
	public void onCommandCompleted(Command command) {
		switch (command.getTag())
		{
		case CID_LOAD_DIALOG:
			if (command.getErrorCode() == Command.ERR_SUCCESS)
			{
				// Only a successful load sets the proxy.
				proxy = loadCommand.getResult();
				checkStart();
			}

			// Cleared on success and on failure alike, so a later config notice can try the load
			// again while proxy is still null.
			loadCommand = null;
			break;
		case CID_CHECK_ACTIVE:
			handleCheckActive();
			break;
		}
	}
	
	void checkStart()
	{
		// Both pieces are needed. Config and module load complete in either order, and each path
		// calls this.
		if (!(configData != null && proxy != null)) return;
		
		if (!isStarted)
		{
			// isStarted takes the proxy's answer; the config is pushed only after a successful
			// start.
			isStarted = proxy.startUserDialog(mainActivity, axKey, this);
			if (isStarted)
			{
				proxy.pushServerConfigData(configData);
			}
		}
	}
	
	public void handleDialogEvent(Integer eventId, Object param)
	{
		// Events are dropped when no listener is set.
		if (dialogListener == null) return;
		
		switch (eventId.intValue())
		{
			case EVT_ID_STARTED:
				dialogListener.onStartedCustomPopup();
				break;
			case EVT_ID_WILL_SHOW:
				// This case requires a String param, while the other cases accept any non-null
				// object through toString.
				dialogListener.onWillShowCustomPopup((String)param);
				break;
			case EVT_ID_SHOW:
				dialogListener.onShowCustomPopup(param.toString());
				break;
			case EVT_ID_WILL_CLOSE:
				dialogListener.onWillCloseCustomPopup(param.toString());
				break;
			case EVT_ID_CLOSE:
				dialogListener.onCloseCustomPopup(param.toString());
				break;
			case EVT_ID_NO_DIALOG:
				dialogListener.onHasNoCustomPopup();
				break;
		}
	}
}
